/*
 * Holds an atomic model's data, which can be set as a string or as an object.
 */
package zalmerio.logic.atomic.model;

import zalmerio.logic.common.DataModel;

/**
 * The data of an atomic model.
 */
public interface AtomicDataModel extends DataModel {

	public void setData(String data);

	public void setDataObject(Object data);
}

/*
 * Sets out what a data source's paradigm has to supply so that atomic models can be built three
 * ways: from a raw data unit, from stored data with its metadata string, or from a data reference
 * alone. It also reports the id of the source it reads.
 */
package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.ModelParadigm;

/**
 * The template of the atomic models taken from one data source: it turns a unit of the source's
 * data into an atomic model, and rebuilds an atomic model from stored data or from a reference to
 * the data in the source.
 */
public abstract class AtomicModelParadigm extends ModelParadigm {

	private static final long serialVersionUID = -4305536779893632287L;

	/**
	 * @return the atomic model made from the data unit, or null when the data does not belong to
	 *         this paradigm
	 */
	public abstract AtomicModel buildAtomic(Object obj, AtomicMetaDataModel metaData);

	public abstract AtomicModel buildAtomicFromData(String data, String metaData, String dataRef);

	public abstract AtomicModel buildAtomicFromDataRef(String dataRef, String metaData);

	public abstract String getDataSourceId();

	public String getType() {
		// The type is the concrete subclass's fully qualified class name, so all instances of one
		// subclass report the same type.
		return getClass().getName();
	}
}

/*
 * Node data that can be serialized, read both as a string and as an object, and combined with
 * other models through merge.
 */
package zalmerio.logic.common;

import java.io.Serializable;

/**
 * The data carried by a node: an atomic table, or the data gathered for a transaction.
 */
public interface DataModel extends Serializable {

	/**
	 * @return the correlation key built from the data, or null
	 */
	public String createKey();

	public String getData();

	public Object getDataObject();

	/**
	 * Adds the data of the given model to this one.
	 */
	public void merge(DataModel model);
}

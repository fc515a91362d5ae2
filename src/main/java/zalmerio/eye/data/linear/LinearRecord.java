/*
 * Record that also carries the data reference of its place in the source, and takes its key from
 * it.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;

/**
 * A record read from a linear data source; it knows the reference of its position in the source.
 */
public class LinearRecord extends Record {
	private static final long serialVersionUID = 5126993042611867717L;

	/** the position of this record in its data source */
	protected DataReference dataReference;

	public LinearRecord() {
		super();
	}

	public LinearRecord(Object[] _fields) {
		super(_fields);
	}

	public DataReference getDataReference() {
		return dataReference;
	}

	/**
	 * Stored as passed; getKey always follows the reference currently set.
	 */
	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}

	/**
	 * @return the key of this record's reference, or null when it has none
	 */
	public String getKey() {
		// Null when no reference is set, otherwise the reference's own key.
		return dataReference == null ? null : dataReference.getKey();
	}
}

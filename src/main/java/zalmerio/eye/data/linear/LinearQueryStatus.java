/*
 * Counts a linear query's progress: records to read and records read, with setters, a reset and a
 * copy.
 */
package zalmerio.eye.data.linear;

import java.io.Serializable;

/**
 * Progress of a running linear query: how many records it must read and how many it has read.
 */
public class LinearQueryStatus implements Serializable, Cloneable {
	private static final long serialVersionUID = -2301833409517203941L;

	protected int recordsToRead = 0;
	protected int recordsReaded = 0;

	/**
	 * clears the counters
	 */
	public void reset() {
		recordsToRead = 0;
		recordsReaded = 0;
	}

	public int getRecordsToRead() {
		return recordsToRead;
	}

	public void setRecordsToRead(int recordsToRead) {
		this.recordsToRead = recordsToRead;
	}

	public int getRecordsReaded() {
		return recordsReaded;
	}

	public void setRecordsReaded(int recordsReaded) {
		this.recordsReaded = recordsReaded;
	}

	/**
	 * counts one more record read
	 */
	public void addRecordsReaded() {
		recordsReaded++;
	}

	public Object clone() {
		try {
			// A shallow copy is enough because both fields are ints.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			return null;
		}
	}
}

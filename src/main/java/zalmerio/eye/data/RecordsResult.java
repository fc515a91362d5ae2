/*
 * Holds a list of records together with the data-source status they were read under. append merges
 * another result by adding its records at the end and taking over its status when it has one.
 */
package zalmerio.eye.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.DataStatus;

/**
 * <p>Records result</p>
 * the records a <code>DataBuilder</code> returns for a query, with the status of the data source
 */
public class RecordsResult implements Serializable {
	private static final long serialVersionUID = 4150719218861213870L;

	/** the records of this result */
	protected List records = new ArrayList();
	/** the data source status when the result was built */
	protected DataStatus dsStatus;

	public RecordsResult() {
	}

	/**
	 * @return the records of this result (never null)
	 */
	public List getRecords() {
		return records;
	}

	/**
	 * @param records the records of this result
	 */
	public void setRecords(List records) {
		// A null list is replaced by an empty one, so getRecords never returns null; a non-null
		// list is kept as the same instance.
		this.records = records == null ? new ArrayList() : records;
	}

	/**
	 * adds a record at the end of this result
	 */
	public void add(Record rec) {
		records.add(rec);
	}

	/**
	 * appends the records of the passed result after this result's records
	 */
	public void append(RecordsResult result) {
		if (result == null)
			return;
		records.addAll(result.getRecords());
		// A null status in the appended result keeps this result's status; otherwise the appended
		// result's status replaces it.
		if (result.getDsStatus() != null)
			setDsStatus(result.getDsStatus());
	}

	/**
	 * @return the number of records
	 */
	public int size() {
		return records.size();
	}

	public DataStatus getDsStatus() {
		return dsStatus;
	}

	public void setDsStatus(DataStatus dsStatus) {
		this.dsStatus = dsStatus;
	}
}

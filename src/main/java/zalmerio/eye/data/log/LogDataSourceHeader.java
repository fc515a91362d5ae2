/*
 * Serializable holder for a log data source's header: the source id, the fields of its first
 * record, a reference date and whether that date is the first or the last. Values are set and read
 * through plain accessors with no checks.
 */
package zalmerio.eye.data.log;

import java.io.Serializable;
import java.util.Date;

/**
 * The header of a log data source: the data of its first record and the date it starts at.
 * Transformers use it to complete dates that the lines do not carry in full (no year, no date).
 */
public class LogDataSourceHeader implements Serializable {
	private static final long serialVersionUID = -1570447126924932373L;

	/** the id of the data source this header belongs to */
	protected String dataSourceId;
	/** the fields of the first record of the data source */
	protected Object[] headerData;
	/** the reference date of the data source */
	protected Date dataSourceDate;
	/**
	 * true when the reference date is the date of the first record, so later records are after it;
	 * false when it is the last date (e.g. the file modification time), so records are before it.
	 */
	protected boolean dateForward = true;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public Object[] getHeaderData() {
		return headerData;
	}

	/**
	 * The array is kept as passed, not copied, so changes to it show in the header.
	 */
	public void setHeaderData(Object[] headerData) {
		this.headerData = headerData;
	}

	public Date getDataSourceDate() {
		return dataSourceDate;
	}

	/**
	 * Kept as passed; Date is mutable, so changing the passed object changes the header.
	 */
	public void setDataSourceDate(Date dataSourceDate) {
		this.dataSourceDate = dataSourceDate;
	}

	public boolean isDateForward() {
		return dateForward;
	}

	/**
	 * Defaults to true, reading the date as the first one.
	 */
	public void setDateForward(boolean dateForward) {
		this.dateForward = dateForward;
	}
}

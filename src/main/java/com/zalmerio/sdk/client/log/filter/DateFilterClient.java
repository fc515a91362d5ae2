/*
 * Serializable date range with its own id and type fields. Both bounds default to -1, and the
 * two-argument constructor sets them without checking that the minimum is below the maximum.
 */
package com.zalmerio.sdk.client.log.filter;

/**
 * Date filter: records between the minimal and maximal times (milliseconds; -1 for no bound).
 */
public class DateFilterClient extends FilterClient {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected long minDate = -1;
	protected long maxDate = -1;

	public DateFilterClient() {
	}

	/**
	 * Sets only the bounds, leaving id and type null.
	 */
	public DateFilterClient(long minDate, long maxDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getMinDate() {
		return minDate;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	public long getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}
}

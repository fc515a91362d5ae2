/*
 * Serializable bean for one aggregated period: start and end times in milliseconds, the values,
 * and an optional link; GetMercuryAggResultConsumerHandler fills one per period.
 */
package com.zalmerio.sdk.ext.mercury.pr.client;

import java.io.Serializable;

/**
 * One aggregation result the pattern-report server returns: its time range, values and the link
 * back to the records in the product.
 */
public class PRAggResult implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long startTime;
	protected long endTime;
	/**
	 * Typed as Serializable so any serializable holder can travel; the consumer puts a
	 * LinkedHashMap of log name to Long count here.
	 */
	protected Serializable values;
	protected String returnLink;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Serializable getValues() {
		return values;
	}

	public void setValues(Serializable values) {
		this.values = values;
	}

	public String getReturnLink() {
		return returnLink;
	}

	public void setReturnLink(String returnLink) {
		this.returnLink = returnLink;
	}

	public String toString() {
		// Example: times 0 and 1000 with values {a=3} and no link give "[0-1000] {a=3}"; the link
		// is appended after a space only when set.
		return "[" + startTime + "-" + endTime + "] " + values + (returnLink != null ? " " + returnLink : "");
	}
}

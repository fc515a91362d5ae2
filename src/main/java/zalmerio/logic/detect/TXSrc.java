/*
 * Configures one input of TXDetector. readSource loads the log by logId, applies the filter
 * collection named by filterId when there is one, and builds each record's key from keyIndex.
 */
package zalmerio.logic.detect;

/**
 * A source of events for the detection: a log, optionally through one of its filters, and the
 * columns whose values make an event's key.
 */
public class TXSrc {

	protected String logId;

	protected String filterId;

	/**
	 * Empty by default, which makes TXDetector use its per-log key columns instead.
	 */
	protected int[] keyIndex = new int[0];

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public int[] getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int[] keyIndex) {
		this.keyIndex = keyIndex;
	}
}

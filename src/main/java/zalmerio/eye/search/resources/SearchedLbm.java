/*
 * Pairs a log id with its LogBrowsingManager and the times it was last used and last updated. The
 * manager refreshes the usage time, and the disposer compares it with the inactive interval to
 * decide when to dispose.
 */
package zalmerio.eye.search.resources;

import zalmerio.eye.LogBrowsingManager;

public class SearchedLbm {
	protected String logId;

	protected LogBrowsingManager lbm;

	protected long lastUsageTimestamp;

	protected long lastUpdateTimestamp;

	public SearchedLbm(String logId, LogBrowsingManager lbm) {
		this.logId = logId;
		this.lbm = lbm;
		lastUsageTimestamp = System.currentTimeMillis();
		// Both timestamps start at the construction time, so a new entry counts as freshly used.
		lastUpdateTimestamp = lastUsageTimestamp;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public long getLastUsageTimestamp() {
		return lastUsageTimestamp;
	}

	public void setLastUsageTimestamp(long lastUsageTimestamp) {
		this.lastUsageTimestamp = lastUsageTimestamp;
	}

	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

}

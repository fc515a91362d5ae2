/*
 * Holds limits on opened logs: idle time before closing and the number open at once.
 */
package zalmerio.eye.search.resources;

/**
 * How long an opened (searched) log may stay open unused, and how many may be open at once
 * (-1: no limit).
 */
public class SearchLogsResourcesPolicy {

	/**
	 * 300000 ms, that is five minutes.
	 */
	protected long maxIdleTime = 5 * 60 * 1000;

	protected int maxOpenLogs = -1;

	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public int getMaxOpenLogs() {
		return maxOpenLogs;
	}

	public void setMaxOpenLogs(int maxOpenLogs) {
		this.maxOpenLogs = maxOpenLogs;
	}

	/**
	 * @return true when a log last used at lastUsed should be closed at now
	 */
	public boolean isExpired(long lastUsed, long now) {
		// A negative maxIdleTime means never expire. The test is strict: with the default,
		// lastUsed 0 and now 300000 give false, and now 300001 gives true.
		return maxIdleTime >= 0 && now - lastUsed > maxIdleTime;
	}
}

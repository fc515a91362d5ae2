package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

/**
 * Scope of a dashboard cache update. A null id set means no id restriction is given, and -1 times
 * mean unset.
 */
public class DashboardUpdateCacheQuery {

	protected HashSet logsIds = null;
	protected HashSet hostsIds = null;
	protected long startTime = -1;
	protected long endTime = -1;
	
	public DashboardUpdateCacheQuery(){
		
	}
	
	public DashboardUpdateCacheQuery(HashSet logsIds, long startTime, long endTime){
		this.logsIds = logsIds;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Leaves logsIds and hostsIds null.
	 */
	public DashboardUpdateCacheQuery(long startTime, long endTime){
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * @return the logsIds
	 */
	public HashSet getLogsIds() {
		return logsIds;
	}

	/**
	 * @param logsIds the logsIds to set
	 */
	public void setLogsIds(HashSet logsIds) {
		this.logsIds = logsIds;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the hostsIds
	 */
	public HashSet getHostsIds() {
		return hostsIds;
	}

	/**
	 * @param hostsIds the hostsIds to set
	 */
	public void setHostsIds(HashSet hostsIds) {
		this.hostsIds = hostsIds;
	}
	
}

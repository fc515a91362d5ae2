/*
 * Holds one dashboard cache snapshot: three DashboardDataUnit levels (daily, hourly, minutes) plus
 * the time range, search term and uid they were built for. clone gives each level its own copy
 * rather than a shared reference. getExectionInfo searches the levels from finest to coarsest for
 * a log's execution info.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionInfo;

public class DashboardCacheResults implements Cloneable {

	protected DashboardDataUnit dailyComputationResults;
	protected DashboardDataUnit hourlyComputationResults;
	protected DashboardDataUnit minutesComputationResults;
	/**
	 * Start and end stay at -1 until a setter assigns a real time.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected String searchTerm = null;
	protected String uid = null;
	
	/**
	 * @return the dailyComputationResults
	 */
	public DashboardDataUnit getDailyComputationResults() {
		return dailyComputationResults;
	}
	/**
	 * @param dailyComputationResults the dailyComputationResults to set
	 */
	public void setDailyComputationResults(DashboardDataUnit dailyComputationResults) {
		this.dailyComputationResults = dailyComputationResults;
	}
	/**
	 * @return the hourlyComputationResults
	 */
	public DashboardDataUnit getHourlyComputationResults() {
		return hourlyComputationResults;
	}
	/**
	 * @param hourlyComputationResults the hourlyComputationResults to set
	 */
	public void setHourlyComputationResults(DashboardDataUnit hourlyComputationResults) {
		this.hourlyComputationResults = hourlyComputationResults;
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
	 * super.clone alone would leave the copy pointing at this object's three units. Each unit is
	 * cloned through its own clone method instead, and a null unit stays null. If an exception
	 * occurs, the trace is printed and whatever was built so far is returned: null if super.clone
	 * itself failed.
	 */
	@Override
	public Object clone(){
		DashboardCacheResults result = null;
		try {
			result = (DashboardCacheResults)super.clone();
			result.dailyComputationResults = dailyComputationResults==null?null:(DashboardDataUnit)dailyComputationResults.clone();
			result.hourlyComputationResults = hourlyComputationResults==null?null:(DashboardDataUnit)hourlyComputationResults.clone();
			result.minutesComputationResults = minutesComputationResults==null?null:(DashboardDataUnit)minutesComputationResults.clone();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * @return the minutesComputationResults
	 */
	public DashboardDataUnit getMinutesComputationResults() {
		return minutesComputationResults;
	}
	/**
	 * @param minutesComputationResults the minutesComputationResults to set
	 */
	public void setMinutesComputationResults(DashboardDataUnit minutesComputationResults) {
		this.minutesComputationResults = minutesComputationResults;
	}
	
	
	/**
	 * Looks up logId in the minutes level, then hourly, then daily, and returns the first non-null
	 * ExecutionInfo found. It returns null when no level holds one. Each logs map value is cast to
	 * ComputationResults.
	 */
	public ExecutionInfo getExectionInfo(String logId){
		ExecutionInfo info = null;
		
		if(minutesComputationResults!=null){
			ComputationResults result = (ComputationResults)minutesComputationResults.getLogsMap().get(logId);
			if(result!=null)
				info = result.getExecutionInfo();
		}
		
		// A coarser level is consulted only when the finer ones gave nothing. That covers both a
		// missing entry and an entry whose ExecutionInfo is null.
		if((info==null) && (hourlyComputationResults!=null)){
			ComputationResults result = (ComputationResults)hourlyComputationResults.getLogsMap().get(logId);
			if(result!=null)
				info = result.getExecutionInfo();
			
		}
		
		if((info==null) && (dailyComputationResults!=null)){
			ComputationResults result = (ComputationResults)dailyComputationResults.getLogsMap().get(logId);
			if(result!=null)
				info = result.getExecutionInfo();
			
		}
		
		return info;
	}
	
	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return searchTerm;
	}
	/**
	 * @param searchTerm the searchTerm to set
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}
	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

}

/*
 * Filter criteria for computation execution results, read by ComputationExecutionResult.accept.
 * Each check flag decides whether the matching part is compared at all. When a check is on and its
 * key list is non-empty, the keys are matched against the result's keys and the ran flag is
 * ignored; otherwise the result's ran flag must equal this filter's flag. Both constructors call
 * setNonDirtyOnly after any superclass setup.
 */
package zalmerio.eye.computation.execution;

import zalmerio.eye.reports.ExecutionResultFilter;

public class ComputationExecutionResultFilter extends ExecutionResultFilter{
	/**
	 * When false, statisticsRan and statisticsCompLogicKeys are not consulted during acceptance.
	 */
	protected boolean checkStatisticsRan;
	protected boolean statisticsRan;
	
	/**
	 * When false, anomalyRan and anomaliesCompLogicKeys are not consulted during acceptance.
	 */
	protected boolean checkAnomalyRan;
	protected boolean anomalyRan;
	
	/**
	 * Comma-separated keys; a result holding any one of them is rejected, and a null or empty list
	 * switches the comparison to the ran flag.
	 */
	protected String statisticsCompLogicKeys;
	protected String anomaliesCompLogicKeys;
	
	public ComputationExecutionResultFilter(){
		setNonDirtyOnly();
	}
	
	public ComputationExecutionResultFilter(long startTime, long endTime){
		super(startTime, endTime);
		setNonDirtyOnly();
	}

	
	/**
	 * Adds the Statistics computation logic key to the comma-separated statisticsCompLogicKeys list
	 * @param key statistics computation logic key
	 */
	public void addStatisticsCompLogicKey(String key){
		// A null or empty list is replaced by the key; otherwise it is appended after a comma, so
		// "s1" then "s2" gives "s1,s2".
		if (this.statisticsCompLogicKeys == null || this.statisticsCompLogicKeys.length() == 0)
			this.statisticsCompLogicKeys = key;
		else
			this.statisticsCompLogicKeys += ("," + key);
	}
	
	/**
	 * Adds the Anomaly computation logic key to the comma-separated anomaliesCompLogicKeys list
	 * @param key Anomaly computation logic key
	 */
	public void addAnomaliesCompLogicKey(String key){
		// Builds the anomaly key list the same way, so "a1" then "a2" gives "a1,a2".
		if (this.anomaliesCompLogicKeys == null || this.anomaliesCompLogicKeys.length() == 0)
			this.anomaliesCompLogicKeys = key;
		else
			this.anomaliesCompLogicKeys += ("," + key);
	}
	public boolean isAnomalyRan() {
		return anomalyRan;
	}

	public void setAnomalyRan(boolean anomalyRan) {
		this.anomalyRan = anomalyRan;
	}
	
	public boolean isCheckAnomalyRan() {
		return checkAnomalyRan;
	}

	public void setCheckAnomalyRan(boolean checkAnomalyRan) {
		this.checkAnomalyRan = checkAnomalyRan;
	}

	public boolean isCheckStatisticsRan() {
		return checkStatisticsRan;
	}

	public void setCheckStatisticsRan(boolean checkStatisticsRan) {
		this.checkStatisticsRan = checkStatisticsRan;
	}



	public boolean isStatisticsRan() {
		return statisticsRan;
	}

	public void setStatisticsRan(boolean statisticsRan) {
		this.statisticsRan = statisticsRan;
	}

	public String getStatisticsCompLogicKeys() {
		return statisticsCompLogicKeys;
	}

	public void setStatisticsCompLogicKeys(String statisticsCompLogicKeys) {
		this.statisticsCompLogicKeys = statisticsCompLogicKeys;
	}

	public String getAnomaliesCompLogicKeys() {
		return anomaliesCompLogicKeys;
	}

	public void setAnomaliesCompLogicKeys(String anomaliesCompLogicKeys) {
		this.anomaliesCompLogicKeys = anomaliesCompLogicKeys;
	}
	
	
}

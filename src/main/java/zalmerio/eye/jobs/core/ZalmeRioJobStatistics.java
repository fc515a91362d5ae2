/*
 * Holds the timing values for one job run, each starting at -1 to mean unset. getWorkingTime adds
 * the init and execute times, counting unset values as zero, and getAuditTime returns that sum for
 * audit events. toString writes all five values as name=value pairs and prints unset values as
 * empty.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class ZalmeRioJobStatistics implements Serializable {

	private static final long serialVersionUID = 6973565293144213023L;
	
	public static final String INIT_TIME_ATT ="initTime";
	public static final String EXECUTION_TIME_ATT ="executeTime";
	public static final String START_TIME_ATT  ="startTime";
	public static final String JOB_TIME_ATT  ="jobTime";
	public static final String JOB_START_ATT  ="jobStartTime";
	
	
	/**
	 * -1 marks a value that was never set. The getters return it as is, while getWorkingTime
	 * counts it as zero.
	 */
	protected long initTime = -1;
	protected long executeTime = -1;
	protected long startTime = -1;
	protected long jobTime = -1;
	protected long jobStartTime = -1;
	
	public ZalmeRioJobStatistics() {
		
	}

	public long getInitTime() {
		return initTime;
	}

	public void setInitTime(long initTime) {
		this.initTime = initTime;
	}

	/**
	 * For example, an initTime of 200 with executeTime unset gives 200, and when both are unset
	 * the result is 0.
	 */
	public long getWorkingTime() {
		return (executeTime == -1? 0 : executeTime)
				+ (initTime == -1 ? 0 : initTime);
	}
	
	public long getAuditTime() {
		return getWorkingTime();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}

	public long getJobTime() {
		return jobTime;
	}

	public void setJobTime(long jobTime) {
		this.jobTime = jobTime;
	}

	public long getJobStartTime() {
		return jobStartTime;
	}

	public void setJobStartTime(long jobsStartTime) {
		this.jobStartTime = jobsStartTime;
	}
	
	/**
	 * Adds a leading comma only when the buffer already has content. A fresh object renders as
	 * "initTime=,executeTime=,startTime=,jobTime=,jobStartTime=".
	 */
	protected void updateStatisticsString(StringBuffer buffer) {
		if (buffer.length() > 0)
			buffer.append(",");
		
		buffer.append(INIT_TIME_ATT).append("=").append(getInitTime() == -1 ? "" : String.valueOf(getInitTime()));
		buffer.append(",").append(EXECUTION_TIME_ATT).append("=").append(getExecuteTime() == -1 ? "" : String.valueOf(getExecuteTime()));
		buffer.append(",").append(START_TIME_ATT).append("=").append(getStartTime() == -1 ? "" : String.valueOf(getStartTime()));
		
		buffer.append(",").append(JOB_TIME_ATT).append("=").append(getJobTime() == -1 ? "" : String.valueOf(getJobTime()));
		buffer.append(",").append(JOB_START_ATT).append("=").append(getJobStartTime() == -1 ? "" : String.valueOf(getJobStartTime()));
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		updateStatisticsString(buffer);
		return buffer.toString();
	}
}

/*
 * Adds jobsTime to the group's statistics. It is -1 until set, and it is appended to the
 * statistics string the base class builds.
 */
package zalmerio.eye.jobs.core;

/**
 * Statistics of a group job: besides the group's own times, the time from the start of the first
 * job of the group until all of its jobs finished (jobsTime).
 */
public class ZalmeRioJobGroupStatistics extends ZalmeRioJobStatistics
{
	private static final long serialVersionUID = -5360307213093416372L;

	public static final String JOBS_TIME_ATT = "jobsTime";

	protected long jobsTime = -1;

	public long getJobsTime()
	{
		return jobsTime;
	}

	public void setJobsTime(long jobsTime)
	{
		this.jobsTime = jobsTime;
	}

	protected void updateStatisticsString(StringBuffer buffer)
	{
		super.updateStatisticsString(buffer);
		// Appends ",jobsTime=" and then the value, or nothing after '=' while unset. Examples:
		// ",jobsTime=2500" or ",jobsTime=".
		buffer.append(",").append(JOBS_TIME_ATT).append("=").append(getJobsTime() == -1 ? "" : String.valueOf(getJobsTime()));
	}
}

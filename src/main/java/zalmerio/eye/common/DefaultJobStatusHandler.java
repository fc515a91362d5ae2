package zalmerio.eye.common;

/**
 * DefaultJobStatusHandler is a default handler for retrieving status and
 * position information from JobStatus
 * 
 */
public class DefaultJobStatusHandler implements JobStatusHandler {

	/**
	 * May be null; every getter then returns a neutral value instead of throwing.
	 */
	protected JobStatus jobStatus;

	/**
	 * Constuctor
	 * 
	 * @param jobStatus
	 *            the jobStatus
	 */
	public DefaultJobStatusHandler(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getCurrentStatus() {
		if (jobStatus == null)
			return "";
		return jobStatus.getCurrentStatus();
	}

	/**
	 * A missing JobStatus gives 0 for position and size, not the -1 the interface uses for "can't
	 * tell".
	 */
	public long getPosition() {
		return (jobStatus == null ? 0 : jobStatus.getPosition());
	}

	public long getTotalSize() {
		return (jobStatus == null ? 0 : jobStatus.getTotalSize());
	}

	/**
	 * @return Returns the jobStatus.
	 */
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	/**
	 * @param jobStatus
	 *            The jobStatus to set.
	 */
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
}

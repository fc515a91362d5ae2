package zalmerio.eye.common;

/**
 * JobStatusHandler is an interface for retrieving status and position
 * information from some source object.<br>
 * The status is a message describing current status of a job, while the
 * position hold a quantitive indicator of the progress of the job. If the
 * source object can't retrieve the position it should return -1
 * 
 */
public interface JobStatusHandler {
	/**
	 * Returns the current status in String format
	 * 
	 * @return the current status
	 */
	public String getCurrentStatus();

	/**
	 * Returns the current position of the job or -1 if can't.
	 * 
	 * @return the current position
	 */
	public long getPosition();

	/**
	 * Returns the total size of the job, or -1 if can't.
	 * 
	 * @return the total size of the job
	 */
	public long getTotalSize();
}

/*
 * Receives each status change event of the job it listens to.
 */
package zalmerio.eye.common;

/**
 * Listens to the status changes of a job.
 */
public interface JobStatusListener
{
	public void statusChanged(JobStatusEvent evt);
}

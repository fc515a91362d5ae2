/*
 * Mutable carrier that hands one queued job to an executer. job stays null until setJob is called.
 */
package zalmerio.eye.jobs.core;

/**
 * What an executer gets to initialize its task: the job to run
 */
public class ZalmeRioJobTaskRequest
{
	protected ZalmeRioQueueJob job;

	public ZalmeRioQueueJob getJob()
	{
		return job;
	}

	public void setJob(ZalmeRioQueueJob job)
	{
		this.job = job;
	}
}

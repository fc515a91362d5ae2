/*
 * A job status that follows its queued job. It shows the executer's status once the job has
 * started, and a waiting message while the job is queued.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.common.JobStatus;

/**
 * The status of work handed to the job queue: while its job waits in the queue it says so, and
 * once the job runs it shows the status of the job's executer.
 */
public class ZalmeRioQueueJobStatus extends JobStatus
{
	private static final long serialVersionUID = 8153307406001463221L;

	protected transient ZalmeRioQueueJob job;

	public ZalmeRioQueueJob getJob()
	{
		return job;
	}

	public void setJob(ZalmeRioQueueJob job)
	{
		this.job = job;
	}

	public String getCurrentStatus()
	{
		// The field is read once into a local, so every check below looks at the same job even if
		// setJob runs meanwhile.
		ZalmeRioQueueJob job = this.job;
		if (job != null)
		{
			JobStatus jobStatus = job.getJobStatus();
			// The jobStatus != this check stops endless recursion when the job reports this very
			// object. A job that started shows its executer's text. A job not yet started or
			// completed shows its queue state. Any other case, or no job at all, falls back to the
			// base status.
			if (jobStatus != null && jobStatus != this && job.isJobStarted())
				return jobStatus.getCurrentStatus();
			if (!job.isJobCompleted() && !job.isJobStarted())
				return "Waiting in queue (" + job.getJobStateString() + ")";
		}
		return super.getCurrentStatus();
	}
}

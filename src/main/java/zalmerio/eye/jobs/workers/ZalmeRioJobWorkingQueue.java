/*
 * Job queue backed by a BlockingQueue that init creates, so init must run before add or next. add
 * marks each job WORKING_QUEUE_STATE before pushing it, so the state is already set when a
 * consumer pops the job. dispose releases the base queue and then the blocking queue, and it
 * tolerates a queue that was never initialized.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.BlockingQueue;

/**
 * The queue of jobs handed to one working unit, read in arrival order; next blocks until a job
 * arrives or the queue is disposed.
 */
public class ZalmeRioJobWorkingQueue extends ZalmeRioJobsQueue
{
	protected BlockingQueue queue = null;

	public void init() throws Exception
	{
		queue = new BlockingQueue(10000);
		queue.setBlockOnMax(false);
	}

	public void add(ZalmeRioQueueJob job) throws Exception
	{
		job.setQueueState(ZalmeRioQueueJob.WORKING_QUEUE_STATE);
		queue.push(job);
	}

	public ZalmeRioQueueJob next() throws Exception
	{
		return (ZalmeRioQueueJob)queue.pop();
	}

	public void dispose() throws Exception
	{
		super.dispose();
		if (queue != null)
			queue.dispose();
	}
}

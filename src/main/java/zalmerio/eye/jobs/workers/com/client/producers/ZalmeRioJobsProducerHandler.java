/*
 * Base for messages a worker sends. It holds the worker id given at construction, which may be
 * null and can be replaced later through setWorkerId.
 */
package zalmerio.eye.jobs.workers.com.client.producers;

import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * A message a cluster node's worker sends to the master's job server, in the name of the worker
 */
public abstract class ZalmeRioJobsProducerHandler extends ZalmerioMessageProducerHandler
{
	protected String workerId = null;

	public ZalmeRioJobsProducerHandler(String workerId)
	{
		this.workerId = workerId;
	}

	public String getWorkerId()
	{
		return workerId;
	}

	public void setWorkerId(String workerId)
	{
		this.workerId = workerId;
	}
}

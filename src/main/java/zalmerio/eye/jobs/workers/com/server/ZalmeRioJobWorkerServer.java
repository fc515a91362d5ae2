/*
 * Base server whose init and start do nothing. dispose only raises the volatile isCancel flag,
 * which other threads see at once and running loops can check, and setCancel can lower the flag
 * again.
 */
package zalmerio.eye.jobs.workers.com.server;

import org.apache.log4j.Logger;

/**
 * The master's server that answers the job messages of the cluster nodes' workers. It runs until
 * it is disposed (isCancel).
 */
public abstract class ZalmeRioJobWorkerServer
{
	protected Logger log = Logger.getLogger(getClass());

	protected volatile boolean isCancel = false;

	public void init()
	{
	}

	public void start()
	{
	}

	public void dispose()
	{
		isCancel = true;
	}

	public boolean isCancel()
	{
		return isCancel;
	}

	public void setCancel(boolean isCancel)
	{
		this.isCancel = isCancel;
	}
}

/*
 * Abstract contract for one stage. Jobs enter through add or through the input queue set by
 * setInputQueue, and leave through getOuputQueue. init, start and dispose drive the stage's life.
 * The logger is per instance and named after the concrete class.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

/**
 * A stage of the job engine: it takes jobs from its input queue and hands them on through its
 * output queue (management, local executers, cluster workers).
 */
public abstract class ZalmeRioJobUnit
{
	protected Logger log = Logger.getLogger(getClass());

	public abstract void init() throws Exception;

	public abstract void start() throws Exception;

	public abstract void dispose();

	public abstract void add(ZalmeRioQueueJob job) throws Exception;

	public abstract ZalmeRioJobsQueue getInputQueue();

	public abstract void setInputQueue(ZalmeRioJobsQueue inputQueue);

	public abstract ZalmeRioJobsQueue getOuputQueue();
}

/*
 * Event passed to ZalmeRioJobStateListener with the job as its source and both states as int
 * codes. getJob casts the source back, which the only constructor makes valid. EventObject keeps
 * the source transient, so the job is gone after serialization.
 */
package zalmerio.eye.jobs.core;

import java.util.EventObject;

/**
 * A state change of a queued job (the source), from the old to the new ZalmeRioQueueJob state
 */
public class ZalmeRioJobStateEvent extends EventObject
{
	private static final long serialVersionUID = 2790815407366526171L;

	protected int oldState;
	protected int newState;

	public ZalmeRioJobStateEvent(ZalmeRioQueueJob job, int oldState, int newState)
	{
		super(job);
		this.oldState = oldState;
		this.newState = newState;
	}

	public ZalmeRioQueueJob getJob()
	{
		return (ZalmeRioQueueJob)getSource();
	}

	public int getOldState()
	{
		return oldState;
	}

	public int getNewState()
	{
		return newState;
	}
}

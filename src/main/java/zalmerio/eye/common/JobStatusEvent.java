/*
 * Carries a job's new status text to JobStatusListener, with the changed object as the event
 * source.
 */
package zalmerio.eye.common;

import java.util.EventObject;

/**
 * A job status change: the source of the change and its new status text.
 */
public class JobStatusEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	protected String status;

	public JobStatusEvent(Object source, String status)
	{
		super(source);
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}
}

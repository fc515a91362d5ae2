/*
 * A mutable holder for one value: the time a log update last ran. Nothing else about the request
 * is kept.
 */
package zalmerio.eye.util;

/**
 * A request to update a log's data, with the time the update last ran.
 */
public class LbmUpdateRequest
{
	protected long lastExecution;

	public LbmUpdateRequest(long lastExecution)
	{
		this.lastExecution = lastExecution;
	}

	public long getLastExecution()
	{
		return lastExecution;
	}

	public void setLastExecution(long lastExecution)
	{
		this.lastExecution = lastExecution;
	}
}

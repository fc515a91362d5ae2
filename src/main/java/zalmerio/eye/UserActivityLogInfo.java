/*
 * Records that a user viewed a log: its id, its name and the view time. It is immutable and
 * serializable, and toString gives the name.
 */
package zalmerio.eye;

import java.io.Serializable;

/**
 * A log a user viewed: its id, name and the time of the view.
 */
public class UserActivityLogInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected long viewTime;

	public UserActivityLogInfo(String id, String name, long viewTime)
	{
		this.id = id;
		this.name = name;
		this.viewTime = viewTime;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public long getViewTime()
	{
		return viewTime;
	}

	public String toString()
	{
		// The name is the display text of the entry.
		return name;
	}
}

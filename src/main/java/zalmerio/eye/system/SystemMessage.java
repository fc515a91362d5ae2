/*
 * Holds the fields of one user-facing system message as a serializable, cloneable bean that
 * MessageTip extends. Every field is either a String or a long, so a clone shares the same
 * immutable strings and can have its fields changed without affecting the original.
 */
package zalmerio.eye.system;

import java.io.Serializable;

/**
 * A message of the system to its users (shown in the pages and the messages feed).
 */
public class SystemMessage implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Key and type start as empty strings rather than null, while the other text fields start as
	 * null.
	 */
	protected String key = "";
	protected String type = "";
	protected String message;
	protected String title;
	protected String groupId;
	protected String linkURL;
	protected long time;
	protected String user;
	protected String channel;

	/**
	 * Uses a shallow field copy from Object.clone, which also copies subclass fields such as those
	 * of MessageTip; because the class is Cloneable, the catch branch is not reached in practice.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getLinkURL()
	{
		return linkURL;
	}

	public void setLinkURL(String linkURL)
	{
		this.linkURL = linkURL;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public String toString()
	{
		// The title prefixes the text when it is present: title Update with message Done gives
		// "Update: Done", and a null message prints as "null".
		return (title != null ? title + ": " : "") + message;
	}
}

/*
 * Holds one audited event and derives two values from it. The acting user's display name is
 * reached through the user context and its user security. This machine's address is looked up once
 * and kept for all events.
 */
package zalmerio.eye.audit.event;

import java.net.InetAddress;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

/**
 * One audited event: its level, the user context it happened in, its type, action, context and
 * message, the thread it happened on and this machine's address.
 */
public class AuditEvent
{
	/**
	 * Shared by every event and filled on the first getLocalIP call; null until then.
	 */
	protected static String localIP = null;

	protected int level;
	protected UserContext userContext;
	protected String type;
	protected String action;
	protected String context;
	protected String message;
	/**
	 * Set when the event object is created, so it names the creating thread unless setThreadName
	 * replaces it.
	 */
	protected String threadName = Thread.currentThread().getName();

	public AuditEvent()
	{
	}

	public AuditEvent(int level, UserContext userContext, String type, String action, String context, String message)
	{
		this.level = level;
		this.userContext = userContext;
		this.type = type;
		this.action = action;
		this.context = context;
		this.message = message;
	}

	public int getLevel()
	{
		return level;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public String getType()
	{
		return type;
	}

	public String getAction()
	{
		return action;
	}

	public String getContext()
	{
		return context;
	}

	public String getMessage()
	{
		return message;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}

	/**
	 * @return the user of the event, from its user context
	 */
	protected ZalmerioUser getUser()
	{
		// Any missing link, whether no context or no user security, gives null instead of failing.
		if (userContext == null)
			return null;
		UserSecurity security = userContext.getUser();
		return security == null ? null : security.getUser();
	}

	/**
	 * @return the display name of the event's user (its name when it has none), null without user
	 */
	public String getDisplayName()
	{
		ZalmerioUser user = getUser();
		if (user == null)
			return null;
		String name = user.getDisplayName();
		// An empty display name counts as missing: a display name "" with a name "admin" gives
		// "admin".
		return name != null && name.length() > 0 ? name : user.getName();
	}

	/**
	 * @return the address of this machine
	 */
	public String getLocalIP()
	{
		// The lookup runs only while the cache is empty; a failed lookup caches the loopback
		// address, so it is not tried again.
		if (localIP == null)
		{
			try
			{
				localIP = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e)
			{
				localIP = "127.0.0.1";
			}
		}
		return localIP;
	}
}

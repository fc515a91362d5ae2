/*
 * Holds what is tracked about one HTTP session: the id and creation time taken from the session,
 * the user details set later, and a flag for destruction.
 */
package zalmerio.eye.site;

import javax.servlet.http.HttpSession;

/**
 * 
 * SessionInfo
 *
 * What ZalmerioSessionsManager keeps of one http session: its id, the user logged in with it and
 * the user's ip and host, and whether the session was marked for destruction.
 * 
 */
public class SessionInfo
{
	protected String sessionId = null;
	protected String userName = null;
	protected String userIp = null;
	protected String host = null;
	/**
	 * Stays -1, and sessionId stays null, when the constructor gets a null session.
	 */
	protected long creationTime = -1;
	protected boolean invalidated = false;
	
	public SessionInfo(HttpSession session)
	{
		if (session != null)
		{
			sessionId = session.getId();
			creationTime = session.getCreationTime();
		}
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserIp()
	{
		return userIp;
	}

	public void setUserIp(String userIp)
	{
		this.userIp = userIp;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	/**
	 * Marks the session for destruction
	 */
	public void invalidate()
	{
		// Nothing resets the flag, so once invalidated a SessionInfo stays invalidated.
		invalidated = true;
	}

	public boolean isInvalidated()
	{
		return invalidated;
	}

	/**
	 * Returns if the session is still in use (not marked for destruction)
	 */
	public boolean isOk()
	{
		// Always the opposite of isInvalidated.
		return !invalidated;
	}
}

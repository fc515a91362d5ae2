/*
 * Holds a copy of one HTTP session's details for support output. init copies them from a
 * SessionInfo, getAsXml adds them as attributes to the element the parent builds, and toString
 * gives a one-line form. Apart from init, the fields change only through their setters, so a copy
 * does not follow later changes to the session.
 */
package zalmerio.support.sessions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.SessionInfo;
import zalmerio.support.SupportInfo;

/**
 * A copy of an HTTP session's information (user, address, session id, status), as listed in the
 * support pages and the activity dumps.
 */
public class HTTPSessionInfo extends SupportInfo
{
	private static final long serialVersionUID = 1L;

	public static final String HTTP_SESSION_INFO_TAG = "HTTPSession";
	public static final String ATT_USER_NAME = "userName";
	public static final String ATT_USER_IP = "userIp";
	public static final String ATT_USER_HOST_NAME = "userHostName";
	public static final String ATT_SESSION_ID = "sessionId";
	public static final String ATT_SESSION_CREATION_TIME = "sessionCreationTime";
	public static final String ATT_SESSION_STATUS = "sessionStatus";

	public static final int SESSION_STATUS_OK = 0;
	public static final int SESSION_STATUS_INVALIDATED = 1;

	protected String userName;
	protected String userIp;
	protected String userHostName;
	protected String sessionId;
	/**
	 * -1 marks a creation time that was never set, and it is written to XML as "-1".
	 */
	protected long sessionCreationTime = -1;
	protected int sessionStatus = SESSION_STATUS_OK;

	public HTTPSessionInfo()
	{
		this.exists = true;
		// The type is fixed here, while the XML tag name comes from getTagName.
		this.type = "HTTPSession";
	}

	/**
	 * Copies the session's information, once.
	 */
	public void init(SessionInfo info)
	{
		// The session id fills both the session id and the inherited id, and the user name fills
		// both the inherited name and userName. The info argument must be non-null, since it is
		// read straight away.
		setSessionId(info.getSessionId());
		setId(info.getSessionId());
		setName(info.getUserName());
		setUserName(info.getUserName());
		setUserIp(info.getUserIp());
		setUserHostName(info.getHost());
		setSessionCreationTime(info.getCreationTime());
		// Any session that is not ok is recorded as invalidated; no other status value is made
		// here.
		setSessionStatus(info.isOk() ? SESSION_STATUS_OK : SESSION_STATUS_INVALIDATED);
	}

	public String getTagName()
	{
		return HTTP_SESSION_INFO_TAG;
	}

	public Element getAsXml(Document doc)
	{
		// Null string fields are left out of the element, but the creation time and status are
		// always written, as "-1" and "0" for an info that init never filled.
		Element elem = super.getAsXml(doc);
		if (userName != null)
			elem.setAttribute(ATT_USER_NAME, userName);
		if (userIp != null)
			elem.setAttribute(ATT_USER_IP, userIp);
		if (userHostName != null)
			elem.setAttribute(ATT_USER_HOST_NAME, userHostName);
		if (sessionId != null)
			elem.setAttribute(ATT_SESSION_ID, sessionId);
		elem.setAttribute(ATT_SESSION_CREATION_TIME, String.valueOf(sessionCreationTime));
		elem.setAttribute(ATT_SESSION_STATUS, String.valueOf(sessionStatus));
		return elem;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("session: ").append(sessionId);
		sb.append(", user: ").append(userName);
		sb.append(", ip: ").append(userIp);
		sb.append(", host: ").append(userHostName);
		// Any status other than SESSION_STATUS_INVALIDATED is shown as "OK".
		sb.append(", status: ").append(sessionStatus == SESSION_STATUS_INVALIDATED ? "Invalidated" : "OK");
		return sb.toString();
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

	public String getUserHostName()
	{
		return userHostName;
	}

	public void setUserHostName(String userHostName)
	{
		this.userHostName = userHostName;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public long getSessionCreationTime()
	{
		return sessionCreationTime;
	}

	public void setSessionCreationTime(long sessionCreationTime)
	{
		this.sessionCreationTime = sessionCreationTime;
	}

	public int getSessionStatus()
	{
		return sessionStatus;
	}

	public void setSessionStatus(int sessionStatus)
	{
		this.sessionStatus = sessionStatus;
	}
}

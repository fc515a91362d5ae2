/*
 * Authenticates a web request by reading a user name, display name and group from it as an
 * SSOConfiguration directs, with user headers first, then cookies, then request parameters.
 * validate gets the HttpServletRequest through a RequestCallback and rejects servlet paths outside
 * the protected URL patterns. It fills the inherited username, displayName and associatedGroups
 * fields only where they are still empty. When a session limit is active, it then registers the
 * user on the HTTP session through ZalmerioSessionsManager. Subclasses can add a fallback
 * configuration through createDefaultConf and decode values through the two decrypt hooks, which
 * here return their input unchanged.
 */
package zalmerio.eye.jaas.sso;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * An SSO validator
 * This source takes the user and group from the request headers, cookies or parameters
 * as configured in the SSO configuration
 */
public class SSOValidator extends AbstractZalmerioValidator
{

	/**
	 * Takes precedence over createDefaultConf; when both are null, validate returns false before
	 * calling the handler.
	 */
	protected SSOConfiguration ssoConf;
	
    protected Logger log = Logger.getLogger(getClass());

	protected SSOConfiguration createDefaultConf()
	{
		return(null);
	}

	public boolean validate(CallbackHandler callbackHandler)
	{
    	if (callbackHandler == null)
    		return(false);
    	Callback callbacks[] = new Callback[1];
        callbacks[0] = new RequestCallback();
        SSOConfiguration conf = (ssoConf != null) ? ssoConf : createDefaultConf();
        if (conf == null)
        	return(false);
		try
		{
			// The handler must fill the RequestCallback with the request; an IOException or
			// UnsupportedCallbackException from it makes validate return false, while other
			// runtime exceptions propagate.
			callbackHandler.handle(callbacks);
			HttpServletRequest request = ((RequestCallback) callbacks[0]).getRequest();
			
			
			String protUrls = conf.getProtectedUrls();
			String requestUrl = request.getServletPath();
			if (!checkProtectedUrls(protUrls, requestUrl))
				return(false);
			
			// Get the display name from headers
			if ((displayName == null) || (displayName.length() == 0))
			{
				// Keys are split on commas without trimming, so "a, b" looks for a header named "
				// b".
				String displayNameHeaderKey = conf.getDisplayNameHeaderKey();
				if (displayNameHeaderKey != null && displayNameHeaderKey.length() > 0)
				{
					String[] keys = displayNameHeaderKey.split(",");
					for (int i=0;i<keys.length;i++)
					{
						displayName = request.getHeader(keys[i]);
						if ((displayName != null) && (displayName.length() > 0))
						{
							displayName = decryptHeaderToken(displayName);
							break;
						}
					}
				}
			}
			// This suffix has the form " (<display name>)" and is added to the audit lines below;
			// it is empty when no display name was found.
			String auditDisplayName = (displayName != null) && (displayName.length() > 0) ? " (" + displayName  + ")" : "";
			
			// Sso the headers bahevior should be by priority
			if ((username == null) || (username.length() == 0))
			{
				// The first key whose header is non-empty supplies the user and ends the search,
				// so key order sets priority.
				String userHeaderKey = conf.getUserHeaderKey();
				if (userHeaderKey != null && userHeaderKey.length() > 0)
				{
					String[] keys = userHeaderKey.split(",");
					for (int i=0;i<keys.length;i++)
					{
						username = request.getHeader(keys[i]);
						if ((username != null) && (username.length() > 0))
						{
							username = decryptHeaderToken(username);
							break;
						}
					}
				}
				if ((username != null) && (username.length() > 0))
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Find user in header " + username + auditDisplayName);
			}
			
			// Sso the request behavior is by the last cookie presented by the request
			if ((username == null) || (username.length() == 0))
			{
				// Unlike the header loop, this one does not break, so the last matching cookie in
				// the request's array wins. If that last cookie is empty, username ends up empty
				// even when an earlier cookie had a value.
				String cookieName = conf.getCookieName();
				if (cookieName != null && cookieName.length() > 0)
				{
					Cookie[] cookies = request.getCookies();
					if (cookies != null)
					{
						for (int i=0;i<cookies.length;i++)
						{
							if (cookies[i].getName().equalsIgnoreCase(cookieName))
							{
								username = cookies[i].getValue();
								if ((username != null) && (username.length() > 0))
								{
									username = decryptCookieToken(username);
								}
							}
						}
					}
				}
				// Cookie hits are audited only above NONE_LEVEL, while header and parameter hits
				// are always audited.
				if ((username != null) && (username.length() > 0) && (conf.getDebugLevel()> SSOConfiguration.NONE_LEVEL))
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Find user in cookie " + username + auditDisplayName);
			}

			
			// Get the user from the request parameters
			if ((username == null) || (username.length() == 0))
			{
				String userHttpRequestKey = conf.getUserHttpRequestKey();
				if (userHttpRequestKey != null && userHttpRequestKey.length() > 0)
				{
					
					String[] keys = userHttpRequestKey.split(",");
					for (int i=0;i<keys.length;i++)
					{
						username = request.getParameter(keys[i]);
						if ((username != null) && (username.length() > 0))
						{
							if ((username != null) && (username.length() > 0))
							{
								username = decryptHeaderToken(username);
							}
							break;
						}
					}
				}
				if ((username != null) && (username.length() > 0))
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Find user in request " + username + auditDisplayName);
			}
			
			// Get the groups from the headers
			String groupHeaderKey = conf.getGroupHeaderKey();
			// The group search stops at the first non-empty header even if no group id can be
			// taken from it; associatedGroups is replaced by a one-element array only when an id
			// is found.
			String groupName = null;
			if (groupHeaderKey != null && groupHeaderKey.length() > 0)
			{
				String[] keys = groupHeaderKey.split(",");
				for (int i=0;i<keys.length;i++)
				{
					String header = request.getHeader(keys[i]);
					if ((header != null) && (header.length() > 0))
					{
						groupName = decryptHeaderToken(header);
						groupName = (groupName == null) ? null : getGroupIdFromHeader(groupName);
						if (groupName != null && groupName.length() > 0)
						{
							associatedGroups = new String[1];
							associatedGroups[0] = groupName;
						}
						break;
					}
				}
			}
			
			boolean isAdmin = false;
			if ((groupName != null) && (groupName.length() > 0))
			{
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found group in header " + groupName);
				// Only the exact, case-sensitive id "administrators" marks the user as an admin
				// for updateSessionUser.
				if (groupName.equals("administrators"))
				{
					isAdmin = true;
				}				
			}
			
			// Audit the request headers and cookies for debugging
			boolean printHeaders = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jaas.sso.printHeaders", false);
			// When the debug level is above NONE_LEVEL, header and cookie names are audited.
			// Values are added at DETAILS_LEVEL or when the jaas.sso.printHeaders property is
			// true, and that property on its own also turns the dump on.
			if ((conf.getDebugLevel() > SSOConfiguration.NONE_LEVEL) || (printHeaders))
			{
				StringBuffer buffer = new StringBuffer("sso validators headres = ");
				boolean isFirst = true;
				for(Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
				{
					String key = e.nextElement().toString();
					String value = request.getHeader(key);
					if (!isFirst)
						buffer.append(",");
					else
						isFirst = false;
					buffer.append(key);
					if ((conf.getDebugLevel() == SSOConfiguration.DETAILS_LEVEL) || (printHeaders))
					{
						buffer.append("=");
						buffer.append((value == null) ? "" : value);
					}
				}
				buffer.append(" , sso validators cookies = ");
				Cookie[] cookies = request.getCookies();
				if (cookies != null && cookies.length > 0)
				{
					isFirst = true;
					for (int i = 0; i < cookies.length; i++)
					{
						String key = cookies[i].getName();
						String value = cookies[i].getValue();
						String domain = cookies[i].getDomain();
						if (!isFirst)
							buffer.append(",");
						else
							isFirst = false;
						buffer.append(key);
						// Each cookie is listed as name(domain), and the domain prints as null
						// when getDomain returns null.
						buffer.append("(").append(domain).append(")");

						if ((conf.getDebugLevel() == SSOConfiguration.DETAILS_LEVEL) || (printHeaders))
						{
							buffer.append("=");
							buffer.append((value == null) ? "" : value);
						}
					}
				}
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, buffer.toString());
			}

			// Check valid session for the user
			WebCallbackHandler webCallbackHandler = null;
			ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
	        // This check runs only for a WebCallbackHandler and only when
	        // MAXIMUN_NUMBER_OF_USER_SESSIONS is positive; otherwise webCallbackHandler stays null
	        // and no failure reason is recorded.
	        if ((callbackHandler instanceof WebCallbackHandler) && (ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0))
	        {
	        	webCallbackHandler = (WebCallbackHandler) callbackHandler;
	        	if (request != null)
	        	{
	        		HttpSession session = request.getSession();
	        		if (session != null)
	        		{
	        			// Get a good host and ip
	        			String address = request.getRemoteAddr();
	        			String host = request.getRemoteHost();
	        			if ((address != null) && (address.length() > 0))
	        			{
	        				try
	        				{
	        					// A reverse lookup of the remote IP replaces the container's host
	        					// name; if the lookup throws, the error is logged and the
	        					// getRemoteHost value is kept.
	        					host = InetAddress.getByName(address).getHostName();
	        				}
	        				catch(Exception e)
	        				{
	        					log.error("Failed to get host name from ip " + address, e);
	        				}
	        			}
	        			if ((host == null) || (host.length() == 0))
	        				host = request.getRemoteHost();
	        			
	        			// Update session with the user - assuming the user is valid
	        			boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
	        			// When the manager refuses the session, the handler is told the session
	        			// limit was exceeded, and validation fails before isValidate is set.
	        			if (!userSessionAllowed)
	        			{
        				   	webCallbackHandler.setMaxUserSessionsExceeded();
        				   	return(false);
	        			}
	        		}
	        	}
	        }
			// Apart from the session limit, success only requires that some source produced a
			// non-empty user name.
			isValidate = ((username != null) && (username.length() > 0));
			if (!isValidate)
				if (webCallbackHandler != null)
					webCallbackHandler.setWrongUserOrPassword();
		}
		catch (IOException e)
		{
			return(false);
		}
		catch (UnsupportedCallbackException e)
		{
			return(false);
		}
		return(isValidate);
	}


	
	
	/**
	 * @return the ssoConf
	 */
	public SSOConfiguration getSSOConf()
	{
		return ssoConf;
	}

	/**
	 * @param ssoConf the ssoConf to set
	 */
	public void setSSOConf(SSOConfiguration ssoConf)
	{
		this.ssoConf = ssoConf;
	}


	/**
	 * Check the level of the protected URL
	 * 
	 * @param protectedUrlString comma separated list of protected urls
	 * @param urlPath
	 * @return true iff on of the url (by convert the * to .* reg exp of the conf is to match this urlPath
	 */
	private boolean checkProtectedUrls(String protectedUrlString, String urlPath)
	{
		if ((protectedUrlString == null) || (protectedUrlString.length() == 0))
			return(true);
		if (urlPath == null)
			return(false);
		// Each entry has * rewritten to .* and must match the whole path, because Pattern.matches
		// anchors both ends.
		String[] urls = protectedUrlString.split(",");
		if (urls == null)
			return(false);
		for(int i = 0; i < urls.length; i++)
		{
			String url = urls[i];
			url = ZalmerioUtil.replaceAll(url, "*", ".*");
			if (Pattern.matches(url, urlPath))
				return(true);
		}
		return(false);
	}
	
	/**
	 * Extract the key for the header associated group from the headerStr
	 * 
	 * @param headerStr
	 * @return the group id, or null if none was found
	 */
	private String getGroupIdFromHeader(String headerStr)
	{
		SSOConfiguration conf = (ssoConf != null) ? ssoConf : createDefaultConf();
		String groupIdPattern = conf.getGroupIdPattern();
		if ((groupIdPattern == null) || (groupIdPattern.length() == 0))
			return(null);
		// {0} becomes a capture group of word characters. Example: pattern "cn={0}" on header
		// "xcn=a,cn=b" first tries "[\W]+cn=(\w+)", which matches ",cn=b" and gives "b"; the bare
		// pattern, which would find "a", runs only if that first try fails.
		groupIdPattern = ZalmerioUtil.replaceAll(groupIdPattern, "{0}", "(\\w+)");
		Pattern p = Pattern.compile("[\\W]+" + groupIdPattern);
		Matcher m = p.matcher(headerStr);
		if (m.find())
		{
			// Group 1 is the first capture in the whole expression, so it is the {0} group only
			// when the configured pattern has no capture group before it.
			String groupId = m.group(1);
			return (groupId);
		}
		else
		{
			p = Pattern.compile(groupIdPattern);
			m = p.matcher(headerStr);
			if (m.find())
				return m.group(1);
		}
			
		return(null);
	}

	/**
	 * @param token
	 * @return am optional internal header value decryption
	 */
	protected String decryptHeaderToken(String token)
	{
		// A hook for subclasses whose headers and request parameters carry encoded values; it is
		// applied to user, display name and group values.
		return(token);
	}

	/**
	 * @param token
	 * @return am optional internal cookie value decryption
	 */
	protected String decryptCookieToken(String token)
	{
		// A hook applied to a matching cookie's value before it becomes the user name.
		return(token);
	}

}

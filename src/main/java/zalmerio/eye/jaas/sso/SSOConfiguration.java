/*
 * Holds the SSO settings that SSOValidator uses to find a user, display name and group in a
 * request: header keys, cookie details, request parameter keys, protected URL patterns and a debug
 * level. The settings round-trip through XML attributes. createSSOConf parses a file under
 * Configuration.ZALMERIO_ROOT_PATH, picks the class named by the root element or else the instance
 * it is given, and fills it with setConfiguration. saveSSOConf goes the other way through
 * updateConfiguration, using a root element that a subclass supplies by overriding
 * createEmptyElement.
 */
package zalmerio.eye.jaas.sso;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * A generic sso Configuration holder
 * The sso configuration object have the specific information about the Configuration of the SSO site
 * minder of the site.
 * it also holds the object configuration read and write interfaces, and factory method to the configuration objects
 */

public class SSOConfiguration implements SecurityFactoryConfiguration
{

	/**
	 * These are debug levels as SSOValidator reads them: above NONE_LEVEL it audits header and
	 * cookie names and any user found in a cookie, and at DETAILS_LEVEL it adds their values.
	 */
	public static final int NONE_LEVEL = 0;
	public static final int BASIC_LEVEL = 1;
	public static final int DETAILS_LEVEL = 2;


	
    protected Logger log = Logger.getLogger(getClass());

	/**
	 * These are XML attribute names; setConfiguration and updateConfiguration must use the same
	 * constant for a setting to survive a save and reload.
	 */
	public final static String USER_HEADER_KEY_ATT = "userHeaderKey";
	public final static String DISPLAY_NAME_HEADER_KEY_ATT = "displayNameHeaderKey";
	public final static String COOKIE_NAME_ATT = "cookieName";
	public final static String COOKIE_DOMAIN_ATT = "cookieDomain";
	public final static String COOKIE_SEP_ATT = "cookieSep";
	public final static String COOKIE_USER_KEY_ATT = "cookieUserKey";
	public final static String DEBUG_LEVEL_ATT = "debugLevel";
	public final static String PROTECTED_URLS_ATT = "protectedUrls";
	public final static String REDIRECT_URL_ATT = "redirectUrl";
	public final static String GROUP_HEADER_KEY_ATT = "groupHeaderKey";
	public final static String GROUP_ID_PATTERN_ATT = "groupIdPattern";
	public final static String USER_HTTP_REQUEST_KEY_ATT = "userHttpRequestKey";

	/**
	 * An empty string switches a source off, since SSOValidator skips any empty key list or cookie
	 * name; an empty protectedUrls instead lets every servlet path through.
	 */
	protected String userHeaderKey = "";
	protected String displayNameHeaderKey = "";
	protected String cookieName = "";
	protected String cookieDomain = "";
	protected String cookieSep = "";
	protected String cookieUserKey = "";
	protected int debugLevel = 0;
	protected String protectedUrls = "";
	protected String redirectUrl= "";
	protected String groupHeaderKey= "";
	protected String groupIdPattern= "";
	protected String userHttpRequestKey= "";


	
	/**
	 * Set the attributes for the object from the XML conf stream
	 * @param elem
	 */
	public void setConfiguration(Element elem)
	{
		// The two header keys fall back to their current values when the attribute is missing, so
		// a default set before this call survives; every other setting resets to empty or to
		// NONE_LEVEL.
		setUserHeaderKey(XMLUtil.getAttribute(elem, USER_HEADER_KEY_ATT, getUserHeaderKey()));
		setDisplayNameHeaderKey(XMLUtil.getAttribute(elem, DISPLAY_NAME_HEADER_KEY_ATT, getDisplayNameHeaderKey()));		
		setCookieName(XMLUtil.getAttribute(elem, COOKIE_NAME_ATT, ""));
		setCookieDomain(XMLUtil.getAttribute(elem, COOKIE_DOMAIN_ATT, ""));
		setCookieSep(XMLUtil.getAttribute(elem,COOKIE_SEP_ATT , ""));
		setCookieUserKey(XMLUtil.getAttribute(elem,COOKIE_USER_KEY_ATT , ""));
		setDebugLevel(XMLUtil.getAttribute(elem, DEBUG_LEVEL_ATT, NONE_LEVEL));
		setProtectedUrls(XMLUtil.getAttribute(elem, PROTECTED_URLS_ATT, ""));
		setRedirectUrl(XMLUtil.getAttribute(elem, REDIRECT_URL_ATT, ""));
		setGroupHeaderKey(XMLUtil.getAttribute(elem, GROUP_HEADER_KEY_ATT, ""));
		setGroupIdPattern(XMLUtil.getAttribute(elem, GROUP_ID_PATTERN_ATT, ""));
		setUserHttpRequestKey(XMLUtil.getAttribute(elem, USER_HTTP_REQUEST_KEY_ATT, ""));
	}

	/**
	 * This method sets all the atributes to the XML DOM structure
	 * @param doc
	 * @param elem
	 */
	public void updateConfiguration(Document doc, Element elem)
	{
		// Only the header and group keys are checked for null; the other string getters go
		// straight to setAttribute, so those fields are expected to hold non-null values.
		if (getUserHeaderKey() != null)
			elem.setAttribute(USER_HEADER_KEY_ATT, getUserHeaderKey());
		if (getDisplayNameHeaderKey() != null)
			elem.setAttribute(DISPLAY_NAME_HEADER_KEY_ATT, getDisplayNameHeaderKey());		
		elem.setAttribute(COOKIE_NAME_ATT, getCookieName());
		elem.setAttribute(COOKIE_DOMAIN_ATT, getCookieDomain());
		elem.setAttribute(COOKIE_SEP_ATT, getCookieSep());
		elem.setAttribute(COOKIE_USER_KEY_ATT, getCookieUserKey());
		elem.setAttribute(DEBUG_LEVEL_ATT, String.valueOf(getDebugLevel()));
		elem.setAttribute(PROTECTED_URLS_ATT, getProtectedUrls());
		elem.setAttribute(REDIRECT_URL_ATT, getRedirectUrl());
		if (getGroupHeaderKey() != null)
			elem.setAttribute(GROUP_HEADER_KEY_ATT, getGroupHeaderKey());
		if (getGroupIdPattern() != null)
			elem.setAttribute(GROUP_ID_PATTERN_ATT, getGroupIdPattern());
		getUserHttpRequestKey();
		elem.setAttribute(USER_HTTP_REQUEST_KEY_ATT, String.valueOf(getUserHttpRequestKey()));
	}


	/**
	 * Creates the sso configuration object and initialise it from the configuration file
	 * @param ssoConfPath
	 * @param ssoConfig the configuration to use when the file names no class
	 * @return the configuration, or null if it could not be read
	 */
	public static SSOConfiguration createSSOConf(String ssoConfPath, SSOConfiguration ssoConfig)
	{
		// A null or empty path returns null without reading any file.
		if ((ssoConfPath == null) || (ssoConfPath.length() == 0))
			return(null);
		SSOConfiguration result = null;
		// The path is joined directly onto Configuration.ZALMERIO_ROOT_PATH; if parsing yields no
		// document, the method returns null.
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + ssoConfPath);
		if (doc != null)
		{
			Element e = doc.getDocumentElement();
			if (e != null)
			{
				// A class attribute on the root element picks the SSOConfiguration subclass to
				// create. When the attribute is absent or creation returns null, the caller's
				// ssoConfig is configured in place and returned, so the caller's own object is
				// changed.
				if (e.hasAttribute("class"))
					result = (SSOConfiguration) ClassResourceManager.createObject(e.getAttribute("class"));
				if (result == null)
					result = ssoConfig;  
				if (result != null)
					result.setConfiguration(e);
			}
		}
		return(result);
	}

	/**
	 * Save the SSO configuration to XML file
	 * @param ssoConfPath The configuration path for the file
	 */
	public void saveSSOConf(String ssoConfPath)
	{
		try
		{
			Document doc = XMLUtil.buildXml();
			// The root comes from the createEmptyElement hook; the base version returns null, so
			// on a plain SSOConfiguration this only logs an error and writes no file.
			Element elem = createEmptyElement(doc);
			if (elem != null)
			{
				updateConfiguration(doc, elem);
				doc.appendChild(elem);
				// The file is written to the same root-relative location that createSSOConf reads,
				// so it can be reloaded with the same path.
				XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + ssoConfPath));
			}
			else
				log.error("No sso configuration element for file " + ssoConfPath);
		}
		catch(Exception e)
		{
			// Failures are logged, not thrown, so callers get no sign that the save failed.
			log.error("Failed to save siteminder conf", e);
		}

	}

	/**
	 * The factory method for creating the sso element
	 * @param doc
	 * @return The generated element
	 */
	protected Element createEmptyElement(Document doc)
	{
		// Subclasses override this to return a new element from doc as the document root;
		// returning null skips the save.
		return(null);
	}

	/**
	 * @return Returns the userHeaderKey.
	 */
	public String getUserHeaderKey()
	{
		// This is a comma-separated list of header names, tried in order; the first header with a
		// non-empty value supplies the user.
		return userHeaderKey;
	}

	/**
	 * @param userNameKey
	 *            The userHeaderKey to set.
	 */
	public void setUserHeaderKey(String userNameKey)
	{
		this.userHeaderKey = userNameKey;
	}

	/**
	 * @return the cookie name
	 */
	public String getCookieName()
	{
		// Compared with each request cookie name, ignoring case; when several match, the last one
		// wins.
		return cookieName;
	}

	/**
	 * @param cookieName
	 *            the cookie name to set
	 */
	public void setCookieName(String cookieName)
	{
		this.cookieName = cookieName;
	}

	/**
	 * @return the cookieSep
	 */
	public String getCookieSep()
	{
		return cookieSep;
	}

	/**
	 * @param cookieSep
	 *            the cookieSep to set
	 */
	public void setCookieSep(String cookieSep)
	{
		this.cookieSep = cookieSep;
	}

	/**
	 * @return the cookieDomain
	 */
	public String getCookieDomain()
	{
		return cookieDomain;
	}

	/**
	 * @param cookieDomain
	 *            the cookieDomain to set
	 */
	public void setCookieDomain(String cookieDomain)
	{
		this.cookieDomain = cookieDomain;
	}

	/**
	 * @return the cookieUserKey
	 */
	public String getCookieUserKey()
	{
		return cookieUserKey;
	}

	/**
	 * @param cookieUserKey
	 *            the cookieUserKey to set
	 */
	public void setCookieUserKey(String cookieUserKey)
	{
		this.cookieUserKey = cookieUserKey;
	}

	

	/**
	 * @return the debugging level
	 */
	public int getDebugLevel()
	{
		return debugLevel;
	}

	/**
	 * @param debugLevel
	 *            the debugging level to set
	 */
	public void setDebugLevel(int debugLevel)
	{
		this.debugLevel = debugLevel;
	}


	/**
	 * @return the protectedUrls
	 */
	public String getProtectedUrls()
	{
		// A comma-separated list of servlet path patterns in which * means any run of characters;
		// other characters keep their regular-expression meaning.
		return protectedUrls;
	}

	/**
	 * @param protectedUrls the protectedUrls to set
	 */
	public void setProtectedUrls(String protectedUrls)
	{
		this.protectedUrls = protectedUrls;
	}

	/**
	 * @return the redirectUrl
	 */
	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	/**
	 * @param redirectUrl the redirectUrl to set
	 */
	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	/**
	 * In case we want to assosiate groups from out groups IDs
	 * @return the expected key for the associated group
	 */
	public String getGroupHeaderKey()
	{
		// SSOValidator reads only the first non-empty header among these comma-separated keys and
		// takes a group id from it using groupIdPattern.
		return groupHeaderKey;
	}

	/**
	 * @param groupHeaderKey the groupHeaderKey to set
	 */
	public void setGroupHeaderKey(String groupHeaderKey)
	{
		this.groupHeaderKey = groupHeaderKey;
	}

	/**
	 * @return the groupIdPattern
	 */
	public String getGroupIdPattern()
	{
		// {0} in this pattern marks where the group id is captured.
		return groupIdPattern;
	}

	/**
	 * @param groupIdPattern the groupIdPattern to set
	 */
	public void setGroupIdPattern(String groupIdPattern)
	{
		this.groupIdPattern = groupIdPattern;
	}

	

	/**
	 * @return the userHttpRequestKey
	 */
	public String getUserHttpRequestKey()
	{
		// Comma-separated request parameter names, tried only after headers and cookies gave no
		// user.
		return userHttpRequestKey;
	}

	/**
	 * @param userHttpRequestKey the userHttpRequestKey to set
	 */
	public void setUserHttpRequestKey(String userHttpRequestKey)
	{
		this.userHttpRequestKey = userHttpRequestKey;
	}


	/**
	 * @return the displayNameHeaderKey
	 */
	public String getDisplayNameHeaderKey()
	{
		return displayNameHeaderKey;
	}

	/**
	 * @param displayNameHeaderKey the displayNameHeaderKey to set
	 */
	public void setDisplayNameHeaderKey(String displayNameHeaderKey)
	{
		this.displayNameHeaderKey = displayNameHeaderKey;
	}


}

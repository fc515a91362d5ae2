/*
 * Guards web requests and handles web login and logout through one shared instance, which keeps
 * the authenticated UserSecurity in the HTTP session under the userSecurity attribute. login
 * checks lockout state and authenticates through the inherited autenticate. It then stores the
 * result in the session, the user context and UserContextManager, or counts the failure.
 * checkForPermission runs for each guarded request: it sets the base URL on first use, rejects
 * invalid configuration or invalidated sessions, and tries external or automatic login when the
 * session has no user. It then applies external validation and the permission check, redirecting
 * when it refuses. Failed-login counts live in an in-memory map guarded by the instance lock,
 * while a lockout is a marker file per user, and the two together decide whether a user may try
 * again.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioAuthenticatorFactory;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ZalmerioSessionsManager;

public class WebSecurityManager extends BaseSecurityManager {

	protected static Logger log = Logger.getLogger(WebSecurityManager.class);
	
	
	public static final String USERNAME_PARAMETER = "username";
	public static final String PASSWORD_PARAMETER = "password";
	public static final String USER_SECURITY_ATT_PARAMETER = "userSecurity";
	public static final String SHOW_LOGOUT_PARAMETER = "showLogout";
	
	/**
	 * Lockout settings are read once, when the class loads. Lockout applies only when isActive is
	 * true and the allowed attempts are above zero. An interval of -1, the default, turns off the
	 * time-based reset of the counter.
	 */
	public static final boolean USER_LOCKOUT_IS_ACTIVE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.userLockout.isActive", false);
	public static final int NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.security.userLockout.numberOfAllowedFailedLoginAttempts", 5);
	public static final long INTERVAL_OF_FAILED_LOGIN_ATTEMPTS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.security.userLockout.intervalOfFailedLoginAttempts", -1);
	/**
	 * Each locked user gets USERS_LOCKOUT_FOLDER/<username>/userLockedOut.file, and the presence
	 * of that file is the lock.
	 */
	public static final String USERS_LOCKOUT_FOLDER = Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/";
	public static final String USER_LOCKOUT_FILE_NAME = "userLockedOut.file";
	
	/**
	 * Created eagerly at class load; the protected constructor leaves getInstance as the way to
	 * reach it.
	 */
	private static WebSecurityManager manager = new WebSecurityManager();
	
	/**
	 * Page a request is sent to when external login is configured but produced no user; the
	 * request's query string is appended to it.
	 */
	private static String DEF_EXT_LOGIN_REDIRECT_URL = "security/auth/externalLoginAction.jsp";
	
	/**
	 * Validator recorded per user name by addExternalSuccessValidator, paired by key with its time
	 * in externalSuccessValidatorsTime; getExternalSuccess needs both entries.
	 */
	public HashMap externalSuccessValidators = new HashMap();
	public HashMap externalSuccessValidatorsTime = new HashMap();

	/**
	 * Maps a user name to its UserLockoutWrapper. It is read and changed only through the
	 * synchronized count methods, and a user's entry is removed on release or on a time-based
	 * reset.
	 */
	protected HashMap userFailedLoginAttempts = new HashMap();

	
	protected WebSecurityManager()
	{
		
	}
	
	public static WebSecurityManager getInstance()
	{
		return manager;
	}

	
	/**
	 * Uses getSession(false), so logging out never creates a session. The attribute is removed
	 * before invalidation, and the result is true whether or not a session existed.
	 */
	public boolean logout(HttpServletRequest request) throws Exception 
	{
		HttpSession session = request.getSession(false);
		if (session!=null)
		{
			session.removeAttribute(USER_SECURITY_ATT_PARAMETER);
			session.invalidate();
		}
		return true;
	}
	
	/**
	 * Returns null both when there is no session and when nobody has logged in, and never creates
	 * a session.
	 */
	public UserSecurity getUserSecurity(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session!=null)
		{
			return  (UserSecurity) session.getAttribute(USER_SECURITY_ATT_PARAMETER);
		}
		return null;
	}

	
	/**
	 * The lockout check runs first, with isDuringLogin true so the time-based counter reset can
	 * apply, and a locked user is refused without calling the authenticator. On success the
	 * UserSecurity goes into the session, which is created if needed, and is linked to the
	 * request's user context. Lockout state is then cleared and the context is registered. On
	 * failure the attempt counts toward lockout.
	 */
	public boolean login(HttpServletRequest request, WebCallbackHandler callbackHandler) throws Exception 
	{
		if (isUserLockedOut(callbackHandler, true)) {
			callbackHandler.setUserLockedOut();
            return false;
        } 
		
		UserSecurity user = autenticate(callbackHandler);
		
		if (log.isDebugEnabled())
			log.debug("login result " + (user == null ? "No Security" : (user.getUser() == null ? user + "(No User)": (user + "(" + user.getUser().getName() +")"))) + " for " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
		
		if (user!=null)
		{
			request.getSession().setAttribute(USER_SECURITY_ATT_PARAMETER, user);
			user.setShowLogout(true);
			UserContext userContext = UserEnvironment.getUserContext(request);
			if (userContext!=null)
			{		
				userContext.setUser(user);
			}
			handleSuccessfulLogin(callbackHandler);
			
			String userName = user.getUser().getName();
			// The context is added only if UserContextManager holds none for this user name, or
			// holds one that UserContext.userContextsEquals finds different.
			UserContext serUserContext = UserContextManager.getInstance().getUserContext(userName);
			if (serUserContext == null || !UserContext.userContextsEquals(userContext, serUserContext)) 
			{
				UserContextManager.getInstance().addUserContext(userContext);
			}
			return true;
		} 
		else 
		{
			handleFailedLogin(callbackHandler);
			
		}
		
		return false;
	}

	/**
	 * Builds the callback handler from the username and password request parameters, either of
	 * which may be null. The attempt therefore goes through the same lockout check and failure
	 * counting as any login.
	 */
	public boolean login(HttpServletRequest request) throws Exception 
	{
		String username = request.getParameter(USERNAME_PARAMETER);
		String password = request.getParameter(PASSWORD_PARAMETER);
		
		WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request);
		
		return login(request, callbackHandler);
	}

	
	/**
	 * Returns true only when the request may proceed. Most refusals send a redirect first. The two
	 * refusals that depend on doRedirect, a missing permission and no valid user, only return
	 * false when it is false and leave the response to the caller.
	 */
	public boolean checkForPermission(HttpServletRequest request, HttpServletResponse response, String permission, boolean doRedirect) throws IOException 
	{
		if (log.isDebugEnabled()) log.debug("check permission for " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
		
		// Without a context path, the fixed /logeye prefix is used for every redirect built below.
		String contextPath = request == null ? null : request.getContextPath();
		if (contextPath == null ) contextPath = "/logeye";
		
		if (request !=null && Configuration.getInstance().getBaseURL() == null)
        {
    	   String schema = request.getScheme();
    	   String host = request.getServerName();
    	   int port = request.getServerPort();
    	   
    	   SiteManagment.getAdminInstance().getServerAdministrator().updatePort(request);
    	   
    	   if (schema != null && host != null && port >= 0)
    	   {    	
    		   String path = schema + "://" + host + ":" + port + contextPath;
		    	 Configuration.getInstance().setBaseURL(path);
		    	 if (Configuration.isWar())
		         {
		       	  ServerAdmin serverAdmin = SiteManagment.getAdminInstance().getServerAdministrator();
		       	  if (serverAdmin != null)
		       	  {
		       		serverAdmin.updatePort(request);
		       	    serverAdmin.setBaseUrl(path);
		       	    
		       	    serverAdmin.save();
		       	  }
		         }	    	   
    	   }
        }
		
		if (!Configuration.getInstance().isConfigurationValid())
		{
			response.sendRedirect(contextPath + "/errors/ConfigurationLoadedError.jsp");
			return false;
		}
		
		// With security disabled every request is allowed, after only the configuration check
		// above.
		if (!ZalmerioSecurityManager.getInstance().isEnabled())
		{
			return true;
		}
		
		
		ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
		HttpSession session = request.getSession();
		SessionInfo sessionInfo = zalmerioSessionsMgr.getSessionInfo(session.getId());
		// A session that ZalmerioSessionsManager marks as invalidated is logged out, and a logout
		// failure is only logged. The error model is stored in the new session that getSession()
		// creates after invalidation, so the error page can read it.
		if (sessionInfo!=null && sessionInfo.isInvalidated())
		{
			try
			{
				logout(request);
			}
			catch (Exception e)
			{
				log.error("Failed to logout",e);
			}
			ErrorModel errmodel =  new ErrorModel();
	        errmodel.addError("User session is invalid. Please login again");
	        request.getSession().setAttribute("ERROR_OBJ",errmodel);
			response.sendRedirect(contextPath + "/common/errorpage.jsp?okURL=root.html");
			return false;
		}
		
		UserSecurity security = getUserSecurity(request);
		ZalmerioSecurityManager manager = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
		// Below, only whether this URL is set matters; the redirect target itself is always
		// DEF_EXT_LOGIN_REDIRECT_URL under the context path.
		String redirectExtLoginUrl = manager.getVerifyExternalUrl();
		if (log.isDebugEnabled()) log.debug("check permission security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
		// With no user in the session and external verification on, authentication is tried with
		// empty credentials, relying on the request carried by the handler. An exception only
		// leaves security null. This path skips the lockout check and failure counting that login
		// applies.
		if (security == null && ZalmerioSecurityManager.getInstance().isVerifyExternalLogin())
		{
			try
			{
				security = autenticate(new WebCallbackHandler("", "", request));
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled()) log.debug("check permission autinticate error security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false),e);
			}
			if (log.isDebugEnabled()) log.debug("check permission autinticate result on security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
			if (security!=null)
			{
				request.getSession().setAttribute(USER_SECURITY_ATT_PARAMETER, security);
				UserContext userContext = UserEnvironment.getUserContext(request);
				if (userContext!=null)
				{		
					userContext.setUser(security);
				}
				// A non-empty showLogout parameter overrides the flag: true in any letter case
				// shows the logout, and any other value hides it.
				String showLogout = request.getParameter(SHOW_LOGOUT_PARAMETER);
				if (showLogout != null && showLogout.length() > 0)
					security.setShowLogout(showLogout.equalsIgnoreCase("true"));
			}
			else if (redirectExtLoginUrl!=null && redirectExtLoginUrl.length() > 0)
			{
				// For example, context /logeye and query a=1 give
				// /logeye/security/auth/externalLoginAction.jsp?a=1.
				redirectExtLoginUrl = contextPath + "/" +  DEF_EXT_LOGIN_REDIRECT_URL + "?" + request.getQueryString();
				if (log.isDebugEnabled()) log.debug("check permission redirectExtLoginUrl " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
				response.sendRedirect(redirectExtLoginUrl);
				return false;
			}
			else
			{ 
				// Falls back to auto login only when the request carries autoLogin=true.
				// login(request) then reads the username and password parameters, and on success
				// the new session user replaces security.
				String autoLoginStr = request.getParameter("autoLogin");
				
				if (autoLoginStr!=null && autoLoginStr.equals("true") && (security == null || !security.isValid()))
				{
					try
					{
						boolean suc = login(request);
						if (suc)
							security = getUserSecurity(request);
					}
					catch (Exception e)
					{
						log.error("Failed to perform auto login",e);
					}
				}
			}
		}
		else
		{
			// Same auto-login fallback, used when external verification is off or a session user
			// already exists; a user that is already valid is not logged in again.
			String autoLoginStr = request.getParameter("autoLogin");
			if (autoLoginStr!=null && autoLoginStr.equals("true") && (security == null || !security.isValid()))
			{
				try
				{
					boolean suc = login(request);
					if (suc)
						security = getUserSecurity(request);
				}
				catch (Exception e)
				{
					log.error("Failed to perform auto login",e);
				}
			}
		}
		
		if (security!=null)
		{
			// A validator is attached once per UserSecurity. The first choice is a validator
			// recorded for this user name within the last 30 seconds. Otherwise the one from a
			// ZalmerioAuthenticatorFactory is used, which may itself be null.
			Validator externalValidator = security.getExternalValidator();
			if (externalValidator == null)
			{
				externalValidator = getExternalSuccess(security);
				if (externalValidator!= null)
				{
					if (log.isDebugEnabled()) log.debug("getExternalSuccess for security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " , time=" +  System.currentTimeMillis()  + " ,validator=" + externalValidator + " , valid = " + externalValidator.isValid());
					security.setExternalValidator(externalValidator);
				}
					
			}
			
			if (externalValidator == null)
			{
				AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
				ZalmerioAuthenticatorFactory zalmerioFactory = factory != null && factory instanceof ZalmerioAuthenticatorFactory ? (ZalmerioAuthenticatorFactory) factory : null;
				externalValidator = zalmerioFactory == null ? null : zalmerioFactory.getExternalValidator(null);
				security.setExternalValidator(externalValidator);
				if (log.isDebugEnabled()) log.debug("check permission set external validator on security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession(false));
			}
		}
		if (security!=null && security.isValid())
		{
			// A valid user who fails external validation is sent to the validator's URL if it has
			// one. A URL without // is taken as relative to the context path, so ext/check.jsp
			// becomes /logeye/ext/check.jsp. With no URL, the check falls through to the
			// permission test.
			if (!security.isExternalValid())
			{
				String extValidatorUrl = security.getExternalValidatorURL();
				if (extValidatorUrl!=null && extValidatorUrl.length() > 0)
				{
					if (extValidatorUrl.indexOf("//") == -1)
					{
						extValidatorUrl = contextPath + "/" +  extValidatorUrl;
					}
					if (log.isDebugEnabled()) log.debug("check permission external security is not valid and redirect to " + extValidatorUrl + " on security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
					
					response.sendRedirect(extValidatorUrl);
					return false;
				}
			}
			// Permission matching is done by the inherited isHavePermission.
			if (!isHavePermission(security, permission))
			{
				if (doRedirect)
				{
					if (log.isDebugEnabled()) log.debug("check permission security doesn't have permission and redirect to " + contextPath + "/security/common/accessDenied.jsp" + " on security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
					
					response.sendRedirect( contextPath + "/security/common/accessDenied.jsp");
				}
				return false;
			}
			if (log.isDebugEnabled()) log.debug("check permission OK " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
			
			return true;
		}
		else
		{
		
			if (doRedirect)
			{
				Integer counter = (Integer) request.getSession().getAttribute("PermsCounter");
				if (counter == null)
					counter = new Integer(0);
				if (counter != null && counter.intValue() > 2)
				{
					request.getSession().removeAttribute("PermsCounter");
					redirectExtLoginUrl = "security/auth/login.jsp";
				}
				counter = new Integer(counter.intValue() + 1);
				request.getSession().setAttribute("PermsCounter", counter);
				
				String params = "";
				// The forward URL is escaped twice so that it stays a single parameter value. % is
				// replaced first so that the % signs added for ? and & are not escaped again. For
				// example a.jsp?x=1&y=2 becomes a.jsp%253Fx=1%2526y=2, which one decoding turns
				// into a.jsp%3Fx=1%26y=2.
				String forwardUrl = (String) request.getAttribute("loginForwardURL");
				if (forwardUrl != null && forwardUrl.length() > 0)
				{
					forwardUrl = forwardUrl.replaceAll("%","%2525");
					forwardUrl= forwardUrl.replaceAll("\\?","%253F");
					forwardUrl= forwardUrl.replaceAll("\\&","%2526");

					params = "?loginForwardURL=" + forwardUrl;
				}
				if (log.isDebugEnabled()) log.debug("check permission not valid do redirect to " + contextPath + "/security/auth/logoutRedirect.jsp" + params + "  on security " + (security == null ? "No Security" : (security.getUser() == null ? security + "(No User)": (security + "(" + security.getUser().getName() +")"))) + " for path " + request.getServletPath() + " with query " + request.getQueryString() + " and session object " + request.getSession());
	
				response.sendRedirect(contextPath + "/security/auth/logoutRedirect.jsp" + params);
			}
			return false;
			
		}
	}
	

	
	/**
	 * Ignored when there is no user; otherwise keyed by the user's name.
	 */
	public void addExternalSuccessValidator(UserSecurity userSec, long time, Validator validator)
	{
		if (userSec ==null || userSec.getUser() == null) return;
		addExternalSuccessValidator(userSec.getUser().getName(), time, validator);
	}

	
	/**
	 * Records the validator and its time. A later call for the same user replaces both, and
	 * getExternalSuccess returns the validator only for 30000 ms after that time.
	 */
	public void addExternalSuccessValidator(String user,long time, Validator validator)
	{
		if (user==null) return;
		if (log.isDebugEnabled()) log.debug("addExternalSuccessValidator for user " + user + " , time=" +  time + " ,validator=" + validator);
		externalSuccessValidatorsTime.put(user, new Long(time));
		externalSuccessValidators.put(user, validator);
	}
	

	public Validator getExternalSuccess(UserSecurity userSec)
	{
		if (userSec ==null || userSec.getUser() == null) return null;
		return getExternalSuccess(userSec.getUser().getName());
	}

	
	/**
	 * Returns the stored validator only while fewer than 30000 ms have passed since its recorded
	 * time. Recorded at t and read at t+29999 ms it is returned; at t+30000 it is null. Expired
	 * entries stay in both maps.
	 */
	public Validator getExternalSuccess(String user)
	{
		if (user==null) return null;
		Long l = (Long) externalSuccessValidatorsTime.get(user);
		if (l!=null && System.currentTimeMillis() - l < 30000)
		{
			return (Validator)externalSuccessValidators.get(user);
		}
		return null;
	}
	
	/**
	 * The handler and name overloads treat a null handler, or a null or empty name, as having no
	 * record: 0 attempts here and -1 for the timestamp.
	 */
	protected int getUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return getUserNumberOfFailedLoginAttempts(username);
			}
		}
		
		return 0;
	}
	
	/**
	 * Synchronized on the shared instance, like every method that touches userFailedLoginAttempts,
	 * because the map is a plain HashMap.
	 */
	protected synchronized int getUserNumberOfFailedLoginAttempts(String username) {
		if (username != null && username.length() > 0) {
			UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper)userFailedLoginAttempts.get(username);
			if (lockoutWrapper != null) {
				return lockoutWrapper.numberOfFailedLoginAttempts;
			}
		}
		
		return 0;
	}	
	
	protected long getUserFirstFailedLoginAttemptTimestamp(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return getUserFirstFailedLoginAttemptTimestamp(username);
			}
		}
		
		return -1; 
	}
	
	protected synchronized long getUserFirstFailedLoginAttemptTimestamp(String username) {
		if (username != null && username.length() > 0) {
			UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper)userFailedLoginAttempts.get(username);
			if (lockoutWrapper != null) {
				return lockoutWrapper.firstFailedLoginAttemptTimestamp;
			}
		}
		
		return -1; 
	}
	
	/**
	 * The first failure creates the record with the current time, which starts the interval that
	 * releaseUserLockBasedOnTime measures; later failures only raise the count.
	 */
	protected synchronized void increaseUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				UserLockoutWrapper lockoutWrapper = (UserLockoutWrapper)userFailedLoginAttempts.get(username);
				if (lockoutWrapper == null) {
					lockoutWrapper = new UserLockoutWrapper(username);
					lockoutWrapper.firstFailedLoginAttemptTimestamp = System.currentTimeMillis();
					userFailedLoginAttempts.put(username, lockoutWrapper);
				}
				lockoutWrapper.numberOfFailedLoginAttempts++;
			}
		}
	}
	
	protected void resetUserNumberOfFailedLoginAttempts(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				resetUserNumberOfFailedLoginAttempts(username);
			}
		}
	}
	
	/**
	 * Removing the record resets both the count and the first-failure time.
	 */
	protected synchronized void resetUserNumberOfFailedLoginAttempts(String username) {
		if (username != null && username.length() > 0) {
			userFailedLoginAttempts.remove(username);
		}
	}

	/**
	 * A successful login clears both the counter and any lockout file for the user.
	 */
	protected void handleSuccessfulLogin(WebCallbackHandler callbackHandler) {
		releaseUser(callbackHandler);
	}
	
	/**
	 * Counts a failure only when lockout is active with a positive limit and the user is not
	 * listed in the safeUsernames property. That property is a |-separated list, such as a|b, and
	 * is read on each failure.
	 */
	protected void handleFailedLogin(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0 && USER_LOCKOUT_IS_ACTIVE && NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS > 0) {
				String safeUsernamesStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.userLockout.safeUsernames");
				if (safeUsernamesStr != null && safeUsernamesStr.length() > 0) {
					final String[] safeUsernames = safeUsernamesStr.split("\\|");
					String safeUsername = null;
					for (int i = 0; i < safeUsernames.length; i++) {
						safeUsername = safeUsernames[i];
						if (username.equals(safeUsername)) {
							return;
						}
					}
				}
				
				// When the count is already at the limit, the user's record and lock file are
				// cleared first, so this failure starts a new round at 1. Otherwise the increment
				// may reach the limit and lock the user: with a limit of 5, the fifth failure
				// creates the lock file.
				int numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(callbackHandler);
				if (numberOfFailedLoginAttempts >= NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
					releaseUser(username);
				} 
				
				increaseUserNumberOfFailedLoginAttempts(callbackHandler);
				
				numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(callbackHandler);
				if (numberOfFailedLoginAttempts >= NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
					lockUser(callbackHandler);
				} 
			}
		}
	}	
	
	protected void releaseUser(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				releaseUser(username);
			}
		}
	}
	
	/**
	 * Audits the release, removes the in-memory record and deletes the lock file.
	 * getUserLockoutFile may create the user's folder as a side effect.
	 */
	public void releaseUser(String username)
	{
		if (username != null && username.length() > 0) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN","login/logout","SECURITY", "release user " + username);
			
			resetUserNumberOfFailedLoginAttempts(username);
			final File userLockoutFile = getUserLockoutFile(username);
			if (userLockoutFile != null && userLockoutFile.exists()) {
				userLockoutFile.delete();
			}
			
		}
	}

	protected void lockUser(WebCallbackHandler callbackHandler) {
		if (callbackHandler != null) {
			String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				lockUser(username);
			}
		}
	}
	
	/**
	 * Only creates the marker file and leaves the counter as it is. createNewFile returns false
	 * when the file already exists, and that case is logged as an error.
	 */
	public void lockUser(String username) {
		if (username != null && username.length() > 0) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN","login/logout","SECURITY", "lock user " + username);
			final File userLockoutFile = getUserLockoutFile(username);
			try {
				if (userLockoutFile != null && !userLockoutFile.createNewFile()) {
					log.error("Failed to create user lockout file " + userLockoutFile);
				}
			} catch (IOException e) {
				log.error("Failed to create user lockout file " + userLockoutFile, e);
			}
		}
	}	
	
	/**
	 * Passes false for isDuringLogin, so the time-based counter reset is not applied.
	 */
	protected boolean isUserLockedOut(WebCallbackHandler callbackHandler) {
		return isUserLockedOut(callbackHandler, false);
	}
	
	protected boolean isUserLockedOut(WebCallbackHandler callbackHandler, boolean isDuringLogin) {
		if (callbackHandler != null) {
			final String username = callbackHandler.getUsername();
			if (username != null && username.length() > 0) {
				return isUserLockedOut(username, isDuringLogin);
			}
		}
		
		return false;		
	}
	
	public boolean isUserLockedOut(String username) {
		return isUserLockedOut(username, false);
	}
	
	/**
	 * A user counts as locked when the count read before any time-based reset is above the limit,
	 * or when the lock file exists. The file outlives the in-memory map, so a lock still holds
	 * when no count is recorded, such as after the process restarts. With a limit of 5, five
	 * failures leave a count of 5 plus the file, so the file test decides; deleting only the file
	 * lets the user try again.
	 */
	public boolean isUserLockedOut(String username, boolean isDuringLogin) {
		if (username != null && username.length() > 0 && USER_LOCKOUT_IS_ACTIVE && NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS > 0) {
			final int numberOfFailedLoginAttempts = getUserNumberOfFailedLoginAttempts(username);
			
			// check if the lock should be released based on the time interval between failed logins
			releaseUserLockBasedOnTime(username, isDuringLogin, numberOfFailedLoginAttempts);
			
			final File userLockoutFile = getUserLockoutFile(username);
			// Above the limit the user is refused even without a file. In that case the record is
			// cleared first, so the next check starts from zero.
			if (numberOfFailedLoginAttempts > NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
				if (userLockoutFile == null || !userLockoutFile.exists()) {
					releaseUser(username);
				}
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN","login/logout","SECURITY", "user " + username + " is locked out but tried to login (1)");
				return true;
			} else if (userLockoutFile != null && userLockoutFile.exists()) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN","login/logout","SECURITY", "user " + username + " is locked out but tried to login (2)");
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Clears the counter only during login, and only when the interval is not -1, a first failure
	 * is recorded, more than the interval in ms has passed since it, and the count is still below
	 * the limit. For example, with an interval of 60000 and a limit of 5, three failures whose
	 * first was 90 s ago are forgotten. A user already at five stays locked through the file.
	 */
	private void releaseUserLockBasedOnTime(String username,
			boolean isDuringLogin, final int numberOfFailedLoginAttempts) {
		if (INTERVAL_OF_FAILED_LOGIN_ATTEMPTS > -1 && isDuringLogin) {
			final long firstFailedLoginAttemptTimestamp = getUserFirstFailedLoginAttemptTimestamp(username);
			if (firstFailedLoginAttemptTimestamp != -1 && (System.currentTimeMillis() - firstFailedLoginAttemptTimestamp) > INTERVAL_OF_FAILED_LOGIN_ATTEMPTS && numberOfFailedLoginAttempts < NUMBER_OF_ALLOWED_FAILED_LOGIN_ATTEMPTS) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN","login/logout","SECURITY", "release user " + username + " based on time between failed login attempts");
				resetUserNumberOfFailedLoginAttempts(username);	
			}
		}
	}
	
	/**
	 * Returns null instead of a file when a folder cannot be created or the name resolves outside
	 * the lockout folder. The canonical-path test requires the user folder to start with the base
	 * path plus a separator, so a name such as . or .. that resolves to the base or above it is
	 * rejected.
	 */
	protected File getUserLockoutFile(String username) {
		final File usersLockoutFolder = new File(USERS_LOCKOUT_FOLDER);
		if (!usersLockoutFolder.exists() && !usersLockoutFolder.mkdirs()) {
			log.error("Failed to create users lockout folder " + usersLockoutFolder);
			return null;
		}
		
		File userLockoutFolder = new File(usersLockoutFolder, username);
		try {
			final String basePath = usersLockoutFolder.getCanonicalPath();
			final String userPath = userLockoutFolder.getCanonicalPath();
			final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!userPath.startsWith(basePrefix)) {
				log.error("User lockout folder is outside users lockout folder " + usersLockoutFolder);
				return null;
			}
		} catch (IOException e) {
			log.error("Failed to resolve user lockout folder " + userLockoutFolder, e);
			return null;
		}
		// The user's folder is created only after the path check passes.
		if (!userLockoutFolder.exists() && !userLockoutFolder.mkdirs()) {
			log.error("Failed to create user lockout folder " + userLockoutFolder);
			return null;
		}
		
		return new File(userLockoutFolder, USER_LOCKOUT_FILE_NAME);
	}
	
	/**
	 * Failure record for one user: the count, and the time of the first failure in ms, which is -1
	 * until set.
	 */
	class UserLockoutWrapper {
		String username;
		int numberOfFailedLoginAttempts = 0;
		long firstFailedLoginAttemptTimestamp = -1;
		
		UserLockoutWrapper(String username) {
			this.username = username;
		}
	}
}

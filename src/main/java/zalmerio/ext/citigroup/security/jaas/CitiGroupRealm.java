/*
 * Resolves the user behind a login request and grants access from an external entitlement lookup,
 * on top of an in-memory realm. getUser with a callback handler gets the HTTP request through a
 * RequestCallback. It looks for the user name in a configured cookie, then in headers (pulling an
 * id out with a regex), then in request parameters, and finally uses the passed name. It then
 * loads or builds the user and reads an application id from the query string to fill the context's
 * include set. It asks whichever entitlement service is set for a role, which three Properties
 * tables map to a policy, an admin flag and a group. Display names taken from a cookie are kept in
 * a properties file that is saved on each such login and reloaded when a file watcher reports a
 * change.
 */
package zalmerio.ext.citigroup.security.jaas;

import com.citi.cibtech.elf.elfentitlements.service.ELFEntitlementsImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;
import zalmerio.ext.citigroup.security.validator.CitigroupValidator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.base.ZalmerioAuthenticatorFactory;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.siteminder.SiteminderConfiguration;
import zalmerio.eye.jaas.siteminder.SiteminderValidatorFactory;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioUtil;

public class CitiGroupRealm extends ZalmerioMemoryRealm {
	/**
	 * One of two role sources; getUser prefers cgEntitlement when both are set and returns null
	 * when both are null.
	 */
	ELFEntitlementsImpl citigroupEntitlement;
	CitiGroupEntitlement cgEntitlement;
	/**
	 * Maps role to policy name; a role with no entry is used as the policy name itself.
	 */
	Properties roleToPolicy = new Properties();
	/**
	 * Maps role to an admin flag string, filled by loadRoleToAdminOrDev; a missing entry reads as
	 * "false".
	 */
	Properties roleToAdmin = new Properties();
	/**
	 * Maps role to group name; an unmapped role is used as the group name.
	 */
	Properties roleToGroup = new Properties();
	/**
	 * Group 1 must capture the id; setApplication falls back to this same expression when the
	 * field is null or empty.
	 */
	protected String applicationParameterPattern = "Application~(\\d+)"; //e.g. Application~1234567890
	/**
	 * Comma-separated header names tried in order; the first non-empty header is used even if the
	 * id pattern then finds nothing in it.
	 */
	protected String userHeaderKey = "sm_userdn";
	/**
	 * Group 1 becomes the user name taken from the header value.
	 */
	protected String userIdPattern = "ritsid=(\\d+)"; //e.g. ritsid=1234567890
	protected String fullNameCookieName = "cts_fullname";
	protected String guestAccount;
	protected boolean useGuestAccount = true;
	/**
	 * Maps user name to display name; loadUserNames replaces it wholesale and saveUserNames writes
	 * all of it to USER_NAMES_FILE.
	 */
	protected Properties userNames = new Properties(); 
	public static final String USER_NAMES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cgUserNames.properties";
	/**
	 * Watches the names file so checkForChanged reloads it only after a change; this is separate
	 * from the inherited watcher that saveUserNames updates.
	 */
	protected FileWatcher fileChange = new FileWatcher(USER_NAMES_FILE);
	
	private static Logger log = Logger.getLogger(CitiGroupRealm.class);
	
	/**
	 * Names are loaded at construction so the first lookup already sees display names saved
	 * earlier; a missing file leaves the map empty.
	 */
	public CitiGroupRealm() {
		super();	
		loadUserNames();
	}

	/**
	 * Calls this() first so the names file is loaded, then replaces the inherited files and points
	 * the inherited watcher at the new ones.
	 */
	public CitiGroupRealm(File usersFile, File groupsFile, File policiesFile) {
		this();
		this.usersFile = usersFile;
		this.groupsFile = groupsFile;
		this.policiesFile = policiesFile;	
		this.watcher.setFiles(new File[]{this.usersFile, this.groupsFile, this.policiesFile});
	}

	@Override
	public ZalmerioUser getUser(String name) {
		return super.getUser(name);
	}

	/**
	 * Returns null when no entitlement service or handler is set, when no request is obtained, or
	 * when no user name is found at all. Throws FailedLoginException when a user has no role and
	 * no guest account applies.
	 */
	@Override
	public ZalmerioUser getUser(String name, CallbackHandler callbackHandler)
			throws Exception {
		String userName = null;
		if ((citigroupEntitlement==null&&cgEntitlement==null) || callbackHandler == null) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "citigroupEntitlement AND cgEntitlement is null OR callbackHandler is null");
			return null;
		}		
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		HttpServletRequest request = null;
		UserContext userContext = null;
		String fullName = null;
		try {
			// A handler failure is only logged; the null-request check below turns it into a null
			// result.
			callbackHandler.handle(callbacks);
			request = ((RequestCallback)callbacks[0]).getRequest();
		} catch (Exception e) {
			log.error("failed to get request from callback handler",e);
		}
		if (request == null) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "request is null, returning null");
			return null;
		}
		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		// The cookie name comes only from the configuration behind the validator with this id;
		// without that factory or configuration the cookie step is skipped, so the full-name
		// cookie is not read either.
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory)factory : null;
		SiteminderConfiguration siteminderConf = null;
		if(zalmerioFactory!=null) {
			SiteminderValidatorFactory siteminderFactory = (SiteminderValidatorFactory)zalmerioFactory.getValidatorById("siteminder");
			if(siteminderFactory!=null) {
				siteminderConf = SiteminderConfiguration.createSMConf(siteminderFactory.getSmConfPath());
			}
		}
		String cookieName = (siteminderConf==null ? null : siteminderConf.getCookieName());
		if (cookieName != null && cookieName.length() > 0) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				// The loop does not break: with duplicate matching cookies the last one wins, and
				// the same pass also picks up the full-name cookie.
				for (int i=0; i<cookies.length; i++) {
					if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
						userName = cookies[i].getValue();			
					}
					if (cookies[i].getName().equalsIgnoreCase(this.fullNameCookieName)) {
						fullName = cookies[i].getValue();
					}
				}
			}
		}	
		if (userName != null && userName.length() > 0) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in cookie " + userName);
		}
		if (userName == null || userName.length() == 0) { //user not found in cookie
			if (userHeaderKey != null && userHeaderKey.length() > 0) {
				// Example: with keys "a,b", header a empty and header b "uid=x,ritsid=42",
				// getUserFromHeader returns "42".
				String[] keys = userHeaderKey.split(",");
				for (int i=0; i<keys.length; i++) {
					String header = request.getHeader(keys[i]);
					if (header != null && header.length() > 0) {
						userName = getUserFromHeader(header);
						break;
					}
				}
			}
			if (userName != null && userName.length() > 0) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in header " + userName);
			}
		}
		String userRequestHeaderKey = (siteminderConf!=null ? siteminderConf.getUserHttpRequestKey() : null); 
		if (userName == null || userName.length() == 0) { //user not found in header
			if (userRequestHeaderKey != null && userRequestHeaderKey.length() > 0) {
				// Request parameters named in the configuration, comma-separated; the first
				// non-empty value wins.
				String[] keys = userRequestHeaderKey.split(",");
				for (int i=0; i<keys.length; i++) {
					userName = request.getParameter(keys[i]);
					if (userName != null && userName.length() > 0) break;
				}
			}
			if (userName != null && userName.length() > 0) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in request " + userName);
			}
		}
		if (userName == null || userName.length() == 0) {
			userName = name;
		}
		// look if the user found above (cookie, header, request or else the passed name) is in the users list
		ZalmerioUser user = userName == null ? null : getUser(userName);
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "ZalmeRio user found - " + user);
		UserContext tmpUserContext = null;
		MetaData[] userApps = null;
		//when an user is exist then it's possible to get the list of MetaData to map applicationId against them
		if(user!=null) {
			tmpUserContext = new UserContext();
			//create security principal for the existing user
			SecurityPrincipal securityPrincipal = new SecurityPrincipal(user , new CitigroupValidator());
			tmpUserContext.setUser(new UserSecurity(securityPrincipal, WebSecurityManager.getInstance()));
			//get list of MetaData accessible for the existing user
			userApps = SiteManagment.getInstance().getMetaDataMgr().getAllSystemMetaDatas(tmpUserContext);
		}
		
		if (userName != null && userName.length() != 0) 
		{
			String applicationIdStr = "";
			String queryStr  = request.getQueryString();
			userContext = UserEnvironment.getUserContext(request);
			UserEnvironment env = UserEnvironment.getUserEnvironment(request);
			env.setUserContext(userContext);
			// setApplication also sets the include set on userContext as a side effect, and only
			// when the pattern matches.
			if (queryStr != null) {
				applicationIdStr = setApplication(queryStr, userContext, userApps);
			}
			// no application id in the query defaults to application 0
			if (applicationIdStr == null || applicationIdStr.length()==0) applicationIdStr = "0"; 
			int applicationId;
			try {
				applicationId = Integer.parseInt(applicationIdStr);
			} catch (Exception e) {
				applicationId = 0;
			}
			// Each login carrying the full-name cookie rewrites the whole names file.
			if (fullName != null) {
				userNames.setProperty(userName, decodeFromHtml(fullName));
				saveUserNames();
			}
			// An unlisted user becomes a temporary user. The names file is reloaded first if it
			// changed, and the display name comes from the stored name, then the passed name, then
			// the user name itself.
			if (user == null) {
				// if the user doesn't exist in the userList then add it
				checkForChanged();
				user = new ZalmerioUser();
				user.setName(userName);
				String fn = userNames.getProperty(userName);
				if (fn == null && name != null && name.length() > 0 ) {
					fn = name;
				}
				if (fn == null) {
					fn = userName;
				}
				user.setDisplayName(fn);
				user.setTemporery(true);					
			}
			// The check at the top of the method guarantees that at least one of the two services
			// is non-null here.
			String role = (cgEntitlement!=null?cgEntitlement.getApplicationIDandRole(userName, applicationId):citigroupEntitlement.getApplicationIDandRole(userName, applicationId));
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "get user from realm: user=" + userName +", application=" + applicationId + ", role=" + (role == null? "" : role));
			
			// "none" matches in any case. The guest account value becomes the role and also
			// replaces the include set, split on commas, overriding what setApplication set.
			if (role == null || role.length() == 0 || role.toLowerCase().equals("none")) {
				if (this.useGuestAccount && this.guestAccount != null) {
					role = this.guestAccount;				
					setApplicationById(this.guestAccount, userContext);
				}
				else {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "role is null, throwing exception");
					throw new FailedLoginException("");
				}
			}
			// A group found for the role is associated once and takes precedence; the policy is
			// applied only when no such group exists.
			if (role != null) {
				String policyName = roleToPolicy.getProperty(role);
				if (policyName == null) policyName = role;
				ZalmerioPolicy cconnect_policy = getPolicy(policyName);
				String isAdmin = roleToAdmin.getProperty(role);
				if (isAdmin == null) isAdmin = "false";				
				String groupName = roleToGroup.getProperty(String.valueOf(role));
				if (groupName == null) groupName = role;
				ZalmerioGroup group = getGroup(groupName);	
				if(group != null) {
					if (user.getAssociatedGroup(groupName)==null) {
						user.addAssociatedGroup(group, true);
					}									
				}
				else {
					if (cconnect_policy != null) {
						user.setPolicy(cconnect_policy);
					}
				}
			}
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "returning user - " + user);
			
			//reset application id for admin
			if (userContext!=null && user.isAdmin())
				resetApplication(userContext);
			
			return user;
		}
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "the user name is null, returning null");
		return null;
	}
	
	/**
	 * Stores the full map, then marks the inherited watcher as updated.
	 */
	private void saveUserNames() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(USER_NAMES_FILE));
			userNames.store(fos, "Acme user names");
			this.watcher.updateLastChanged();
		}
		catch (Exception e) {
			log.error("failed to save user names file", e);
		}
		finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A new Properties replaces the old map before loading, so entries are not merged with earlier
	 * ones; a missing file keeps the current map.
	 */
	private void loadUserNames() {
		FileInputStream fis = null;
		File file = new File(USER_NAMES_FILE);
		if (!file.exists()) return;
		try {
			fis = new FileInputStream(file);
			userNames = new Properties();
			userNames.load(fis);
		} catch (IOException e) {
			log.error("failed to read user names file", e);
		}
		finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}		
	}
	
	/**
	 * Synchronized so concurrent logins do not reload the names file at the same time.
	 */
	protected synchronized void checkForChanged() {
		if (this.fileChange.isFileChanged(true)) {
			loadUserNames();
		}
	}

	
	/**
	 * A null or empty name or a missing file keeps the current mapping; otherwise a new table
	 * replaces it before loading.
	 */
	public void loadRoleToPolicy(String fileName)
	{		
		if ((fileName == null) || (fileName.length()==0)){
			return;		}
		File file = new File(fileName);
		if( !file.exists()  ){
			return;		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream( file );
			roleToPolicy = new Properties();		    	    
			roleToPolicy.load( fis );
		}
		catch (Exception e){		
			log.error("Failed to load role to policy mapping from " + fileName );
		}
		finally{
			try {fis.close();}catch (Exception e){}	
		}
	}
	
	/**
	 * Same load rules as loadRoleToPolicy, for the role-to-admin table.
	 */
	public void loadRoleToAdminOrDev(String fileName)
	{		
		if ((fileName == null) || (fileName.length()==0)){
			return;		}
		File file = new File(fileName);
		if( !file.exists()  ){
			return;		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream( file );
			roleToAdmin = new Properties();		    	    
			roleToAdmin.load( fis );
		}
		catch (Exception e){		
			log.error("Failed to load role to policy mapping from " + fileName );
		}
		finally{
			try {fis.close();}catch (Exception e){}	
		}
	}
	
	/**
	 * Same load rules as loadRoleToPolicy, for the role-to-group table.
	 */
	public void loadRoleToGroup(String fileName)
	{		
		if ((fileName == null) || (fileName.length()==0)){
			return;		}
		File file = new File(fileName);
		if( !file.exists()  ){
			return;		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream( file );
			roleToGroup = new Properties();		    	    
			roleToGroup.load( fis );
		}
		catch (Exception e){		
			log.error("Failed to load role to policy mapping from " + fileName );
		}
		finally{
			try {fis.close();}catch (Exception e){}	
		}
	}
	
	/**
	 * Only the first match in the query is used, and the raw captured id is returned even when it
	 * is mapped below. With no match the include set is left untouched and "" is returned.
	 */
	private String setApplication(String queryStr, UserContext userContext, MetaData[] userApps) {
		String result = "";
		String appPattern = (this.applicationParameterPattern != null && this.applicationParameterPattern.length() > 0) ? this.applicationParameterPattern : "Application~(\\d+)";
		Pattern p = Pattern.compile(appPattern);
		Matcher m = p.matcher(queryStr);
		if (m.find()) {
			String applicationId = m.group(1);
			result = applicationId;
				
			if(applicationId!=null && applicationId.length()>0){
				//only the first detected application id and mapped applications will be included to the include list
				HashSet set = new HashSet();				
				// The default pattern captures only digits, so a comma can appear only with a
				// configured pattern.
				if(applicationId.indexOf(",")!=-1) {
					String[] apps = applicationId.split(",");
					for (int i=0; i<apps.length; i++) set.add(apps[i]);				
				} else {
					set.add(applicationId);
				}
				
				//if user is logged then applications in the include list is replaced by an existing application id if exist
				if(userApps!=null && userApps.length>0){
					HashSet tmpSet = new HashSet();
					Iterator it = set.iterator();
					//iterating through the list of applicationIds
					while (it.hasNext()) {
						String setApp = (String) it.next();
						// Example: for id "12" and metadata ids "7_x", "12_a", "12_b", only "12_a"
						// is added, because the loop breaks at the first id starting with "12_".
						for(int i=0;i<userApps.length;i++){
							//getting the id of every MetaData from the list with userApps
							String appId = userApps[i].getId();									
							//if appId starts from the setApp+"_" there were found the mapped application
							if(appId!=null && appId.startsWith(setApp+"_")){
								//the MetaDataId was added to the tmpSet
								tmpSet.add(userApps[i].getId());
								//breaking searching of all mapped MetaData
								break;
							}
						}						
					}
					//if there were found mapped applications
					if(tmpSet.size()>0){
						set = tmpSet;
					}
				}				
				userContext.setIncludeSet(set);
			} else {
				HashSet set = new HashSet();
				userContext.setIncludeSet(set);				
			}
		}		
		return result;
	}
	
	/**
	 * Splits on commas, as setApplication does, and replaces the include set.
	 */
	private void setApplicationById(String applicationId, UserContext userContext) {
		HashSet set = new HashSet();				
		if(applicationId.indexOf(",")!=-1) {
			String[] apps = applicationId.split(",");
			for (int i=0; i<apps.length; i++) set.add(apps[i]);				
		} else {
			set.add(applicationId);
		}
		userContext.setIncludeSet(set);				
	}
	
	/**
	 * The returned "" is not used by getUser.
	 */
	private String resetApplication(UserContext userContext) {		
			String result = ""; //reset ID
			HashSet set = new HashSet();				
			userContext.setIncludeSet(set);						
			return result;		
	}
	
	/**
	 * Returns null when the pattern does not match, which leaves the lookup to the next source.
	 */
	private String getUserFromHeader(String headerStr) {
		String result = null;
		String userIdP = (this.userIdPattern != null && this.userIdPattern.length() > 0) ? this.userIdPattern : "ritsid=(\\d+)";
		Pattern p = Pattern.compile(userIdP);
		Matcher m = p.matcher(headerStr);
		if (m.find()) {
			String userId = m.group(1);
			result = userId;
		}
		return result;		
	}
	
	/**
	 * Only "%20" is decoded; other escapes stay as they are.
	 */
	private String decodeFromHtml(String s) {
		if (s==null) return null;
		
		s = ZalmerioUtil.replaceAll(s, "%20", " ");		
		
		return s;
	}

	//------------------------- generated setters and getters -------------------------------
	public ELFEntitlementsImpl getCitigroupEntitlement() {
		return citigroupEntitlement;
	}

	/**
	 * Setting either entitlement service lets getUser resolve users; cgEntitlement wins when both
	 * are set.
	 */
	public void setCitigroupEntitlement(ELFEntitlementsImpl citigroupEntitlement) {
		this.citigroupEntitlement = citigroupEntitlement;
	}

	public CitiGroupEntitlement getCgEntitlement() {
		return cgEntitlement;
	}

	public void setCgEntitlement(CitiGroupEntitlement cgEntitlement) {
		this.cgEntitlement = cgEntitlement;
	}

	public String getApplicationParameterPattern() {
		return applicationParameterPattern;
	}

	public void setApplicationParameterPattern(String applicationParameterPattern) {
		this.applicationParameterPattern = applicationParameterPattern;
	}

	public String getUserHeaderKey() {
		return userHeaderKey;
	}

	public void setUserHeaderKey(String userHeaderKey) {
		this.userHeaderKey = userHeaderKey;
	}

	public String getUserIdPattern() {
		return userIdPattern;
	}

	public void setUserIdPattern(String userIdPattern) {
		this.userIdPattern = userIdPattern;
	}

	public String getGuestAccount() {
		return guestAccount;
	}

	/**
	 * Used only when useGuestAccount is true; the value serves both as the role and as the
	 * comma-separated include-set ids.
	 */
	public void setGuestAccount(String guestAccount) {
		this.guestAccount = guestAccount;
	}

	public boolean isUseGuestAccount() {
		return useGuestAccount;
	}

	public void setUseGuestAccount(boolean useGuestAccount) {
		this.useGuestAccount = useGuestAccount;
	}
}

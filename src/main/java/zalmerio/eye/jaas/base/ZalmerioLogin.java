/*
 * Authenticates a user through JAAS callbacks. It reads a user name from the handler, lets an
 * optional validator approve the same handler, and looks the user up in the realm held by the
 * configured security info. A user the realm does not know is built on the spot, with groups taken
 * from a details validator or else the "All" group. The user is wrapped in a SecurityPrincipal,
 * and when auto-connect is on, the request's user context also gets the id of every system
 * metadata. The setters must run before authenticate: info with a realm is required, while the
 * validator is optional.
 */
package zalmerio.eye.jaas.base;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class ZalmerioLogin implements Authenticator{
	
	protected String loginContextName;
	
	protected SecurityInfo info;
	
	protected Validator validator;
	
	/**
	 * When true, users the realm does not know are marked temporary and not deletable and are
	 * never stored in the realm; when false they are added to it.
	 */
	protected boolean externalUsersTemp = true;
	
	/**
	 * When true, authenticate calls setUserApplications after the principal is built.
	 */
	protected boolean autoConnectApp = false;
	
	
	/**
	 * @param loginContextName The loginContextName to set.
	 */
	public void setLoginContext(String loginContextName) {
		this.loginContextName = loginContextName;
	}
	
	/**
     * @param info The info to set.
     */
	public void setSecurityInfo(SecurityInfo info)
	{
	    this.info = info;
	}
	/**
     * @param validator The validator to set.
     */
	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	
	/**
     * @param externalUsersTemp The externalUsersTemp to set.
     */
	public void setExternalUsersTemp(boolean externalUsersTemp) {
		this.externalUsersTemp = externalUsersTemp;
	}
	
	
	/**
     * @return Returns the autoConnectApp.
     */
    public boolean isAutoConnectApp()
    {
        return autoConnectApp;
    }
    /**
     * @param autoConnectApp The autoConnectApp to set.
     */
    public void setAutoConnectApp(boolean autoConnectApp)
    {
        this.autoConnectApp = autoConnectApp;
    }
    
    
    /**
	  * authenticates
	  * @param callbackHandler The callback handler to use for callbacks required by LoginModules used during authentication
	  * @throws Exception if has an error
	  * @return rv SecurityPrincipal if authenticated, else null
	  */
	public SecurityPrincipal authenticate(CallbackHandler callbackHandler) throws Exception
	{
		// A missing info or realm is audited and gives null rather than an exception, and this
		// check runs before the handler is checked for null.
		if(this.info==null)
		{
		    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"no info exists");
		    return null;
		}
		if (info.getRealm()==null)
		{
		    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"no realm available");
		    return null;
		}
			
		if(callbackHandler==null)
			throw new LoginException("No CallbackHandler specified");
		String userName = null;
		// The handler may leave the name null or empty, which the details validator fallback below
		// covers.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new NameCallback("Username: ");
		try
		{
		   callbackHandler.handle(callbacks);
		   userName = ((NameCallback)callbacks[0]).getName();
		}
		catch(IOException ioe)
		{
		    // Both handler failures become a LoginException that carries only the original
		    // exception's text.
		    throw new LoginException(ioe.toString());
		}
		catch(UnsupportedCallbackException uce)
		{
		    throw new LoginException(uce.toString());
		}

		if(validator!=null)
		{
		    // The validator receives the same handler after the name was read; a false result
		    // returns null without any audit entry.
		    boolean vr = validator.validate(callbackHandler);
		    if(!vr)
		        return null;
		}
		
		DetailsValidator detailsValidator = null;
		if(validator!=null && validator instanceof DetailsValidator)
		    detailsValidator = (DetailsValidator)validator;
		
		// A name from the handler always wins, and the details validator supplies one only when it
		// is null or empty.
		if(detailsValidator!=null && (userName==null || userName.length()==0))	
		    userName = detailsValidator.getUserName();
		    	
		ZalmerioUser user = info.getRealm().getUser(userName,callbackHandler);
		
		// A null from the realm means an unknown user, so one is built here instead of failing the
		// login.
		if(user==null)
		{
		    user = new ZalmerioUser(userName);
		    
		    if(detailsValidator!=null)
		    {
		        String displayName = detailsValidator.getDisplayName();
		        if(displayName!=null && displayName.length()>0)
		            user.setDisplayName(displayName);
		    }
		    
		    	  
		
		    if(externalUsersTemp)
			{
				user.setTemporery(true);
				user.setDeletable(false);
			}
		    
		    String[] assGroups = (detailsValidator==null)?null:detailsValidator.getAssociatedGroups();
		    // This stays true unless at least one requested group exists in the realm. For
		    // example, with groups {"a","b"} and neither found, the audit entry below is still
		    // written and the user then gets "All".
		    boolean addAllGroup = true;
		    
		    if(assGroups!=null && assGroups.length>0)
		    {
		        for(int i=0; i<assGroups.length; i++)
		        {
		            ZalmerioGroup group = info.getRealm().getGroup(assGroups[i]);
		            
		            if(group!=null)
		            {
		                user.addAssociatedGroup(group);
		                addAllGroup = false;
		            }
		        }
		        
		        // The audit entry lists the requested names next to the groups that were actually
		        // associated, so unresolved names show up as the difference.
		        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null, "LOGIN", "zalmerio login", "SECURITY",new StringBuilder().append("User ").append(userName).
                append(" get the following groups ").append(Arrays.asList(assGroups)).
                append(" and associate the following groups ").append(user.getAssociatedGroups()).toString());
		    }
		    
		    if(addAllGroup)
		    {
//		         No group associated, add the All group to the user
	            ZalmerioGroup allGroup = info.getRealm().getGroup("All");
	            user.addAssociatedGroup(allGroup);
		    }
		    
		    // Only non-temporary users are persisted, so with the default setting a new user
		    // exists just inside the returned principal.
		    if(!externalUsersTemp)
		        info.getRealm().addUser(user);
		}
		
		SecurityPrincipal principal = new SecurityPrincipal(user,validator);
		
		if(isAutoConnectApp())
		    setUserApplications(callbackHandler,principal);
		
		return principal;
	}
	
	/**
     * Adds the ids of all system metadatas to the include set of the request's user context.
     * @param callbackHandler The callback handler used to obtain the request
     * @param principal The authenticated principal
     */
    protected void setUserApplications(CallbackHandler callbackHandler, SecurityPrincipal principal)
    {
        // Admin users, a principal without a user, or a missing handler leave the include set
        // untouched.
        if(principal.getUser()==null || callbackHandler==null || principal.getUser().isAdmin())
            return;
            
        Callback[] callbacks = new Callback[1];
	    HttpServletRequest request = null;
	    UserContext userContext = null;
	    
        callbacks[0] = new RequestCallback();
        
        try
        {
           // Any failure here, including an unsupported RequestCallback, ends the method quietly
           // instead of failing the login that already succeeded.
           callbackHandler.handle(callbacks);
           request = ((RequestCallback)callbacks[0]).getRequest();
        }
        catch(Exception e)
        {
            return;
        }
        
        if(request==null)
            return;
        
        userContext = UserEnvironment.getUserContext(request);
        
        if(userContext==null)
            return;
        
        // An existing UserSecurity is kept; a new one is created only when the context has none.
        if(userContext.getUser()==null)
            userContext.setUser(new UserSecurity(principal,WebSecurityManager.getInstance()));
        
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        
        MetaData[] apps = metaDataMgr.getAllSystemMetaDatas(userContext);
        
        if(apps!=null && apps.length>0)
        {
            // The existing include set is extended rather than replaced, so ids added earlier
            // remain, and the HashSet drops duplicate ids.
            HashSet appIds = (userContext.getIncludeSet()==null)?new HashSet():userContext.getIncludeSet();
	
	        for(int i=0; i<apps.length; i++)
	            appIds.add(apps[i].getId());
	    
	        userContext.setIncludeSet(appIds);
        }
    }
    /**
     * This class holds only configuration and no per-login state, so logout has nothing to
     * release.
     */
    public void logout() throws Exception
	{
	    
	}
}

/*
 * Authenticates a web request by taking a user identifier from configured HTTP headers, or from a
 * debug override file, and resolving it to an internal user, building a temporary user when none
 * is stored. getUser(String, CallbackHandler) drives the flow: it gets the servlet request through
 * a RequestCallback and runs prepared statements on a database account to find the servers, role
 * and name tied to the identifier. It then fills the request's UserContext include set through
 * setApplication and setApplicationById. The role is mapped through three Properties tables, which
 * the loadRoleTo methods read from files, to a policy, an admin value and a group. Server names
 * found along the way get a Module and MetaData entry created on demand under a "servers" module,
 * so the setters and loaders must run before any login.
 */
package zalmerio.ext.bear.security.jaas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

/**
 * Aoto registration realm.
 * 
 * This realm captures the user name from a specific http header, then try to
 * find a user in the list of internal users. In case the user does not exist,
 * it creates its internal user entry. This implementation correlates between
 * the user role and a policy name, using the user role as the policy name. 
 */
public class BearRealm extends ZalmerioMemoryRealm
{
	/**
	 * Maps a role to a policy name; a role with no entry is used as the policy name itself.
	 * loadRoleToPolicy replaces the whole table.
	 */
	Properties roleToPolicy=new Properties();
	/**
	 * Looked up by role during login, with "false" used when the role has no entry.
	 */
	Properties roleToAdmin=new Properties();
	/**
	 * Maps a role to a group name; a role with no entry is used as the group name itself.
	 */
	Properties roleToGroup=new Properties();
    /**
     * Comma-separated header names tried in order; the first header with a non-empty value
     * supplies the identifier, so with "DID,X" the header X is read only when DID is missing or
     * empty.
     */
    protected String snacIdHeader="DID";
    /**
     * Comma-separated header names for the display name, read the same first-non-empty way as
     * snacIdHeader.
     */
    protected String displayNameHeader="SnacsName";
	/**
	 * Role used when the database gives no role. It is also added to the include set as
	 * application ids, and since setApplicationById splits on commas it may name several.
	 */
	protected String guestAccount;
    /**
     * When false, a user without a database role fails to log in even if guestAccount is set.
     */
    protected boolean useGuestAccount=true;
    
    /**
     * Account every query connects with. At login, if its user name is empty, it is replaced by
     * the AddressBook account with the same id.
     */
    protected DBAccount dbAuthAccount=null;
    /**
     * Unparameterised query whose first column lists server names; used only by loadServers.
     */
    protected String getServersStmt=null;
    /**
     * Query with one parameter bound to the identifier; each non-empty first-column value is a
     * server the user may access.
     */
    protected String getUserAuthStmt=null;
    /**
     * Query with one parameter bound to the identifier; the first column of the first row is the
     * role.
     */
    protected String getUserRoleStmt=null;
    /**
     * Query with one parameter bound to the identifier; the first column of the first row is a
     * display name fallback.
     */
    protected String getUserNameStmt=null;
    /**
     * Turns on the header dump audit and the re-reading of qaFile on every login, as well as extra
     * audit records on failed connections.
     */
    protected boolean debug=false;
    /**
     * Path of the override file; a relative path is resolved against
     * Configuration.ZALMERIO_ROOT_PATH.
     */
    protected String qaFile;
    
    /**
     * When non-empty, used as the identifier in place of any header value. readQaFile clears it
     * before each read.
     */
    protected String qaSnacId=null;
    
	private static Logger log=Logger.getLogger(BearRealm.class);

	
	public BearRealm(){
		super();
	}

	/**
	 * Only assigns the users, groups and policies files held by the base realm; this constructor
	 * reads none of them.
	 */
	public BearRealm(File users, File groups, File policies){
		this();
		usersFile = users;
		groupsFile = groups;
		policiesFile = policies;
	}

	/**
	 * Checks stored users only. The two-argument overload calls it first with the given name, and
	 * again after the identifier has been resolved.
	 */
	@Override
	public ZalmerioUser getUser(String username)
	{
		return super.getUser(username);
	}
    
    /**
     * Order of resolution: stored user by the given name, then identifier from the QA file or
     * headers, then application setup, stored user by identifier, and last a temporary user built
     * from the database role.
     */
    @Override
    public ZalmerioUser getUser(String username, CallbackHandler handler) throws Exception
    {
        String snacId = null;
        
        // Every failure in this method ends in a FailedLoginException with an empty message;
        // details go only to the log or the audit trail.
        if (handler == null)
        {
            log.error("Callback is null");
            throw new FailedLoginException("");            
        }
        
        ZalmerioUser user = null; 
        // A stored user found under the given name returns at once, with no header, database or
        // include set work.
        if (username != null)
            user = getUser(username);
        
        
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"ZalmeRio user returned - " + user);
        if(user != null)
        	return user;
        
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new RequestCallback();
        HttpServletRequest request = null;
        UserContext userContext = null;
        try
        {
            // An exception from the handler is only logged; the request stays null and the check
            // below turns that into a failed login.
            handler.handle(callbacks);
            request = ((RequestCallback) callbacks[0]).getRequest();            
        }catch(Exception e)
        {
            log.error("failed to get request from callback handler", e);
        }

        if (request == null)
        {
            log.error("request is null, returning null");
            throw new FailedLoginException("");
        }
        
        // Joins every header as name=value with commas into one audit record, so headers DID=42
        // and Host=h give "User headres = DID=42,Host=h". The QA file is then re-read, so its
        // override can change between logins.
        if (debug)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("User headres = ");
            boolean isFirst = true;
            Enumeration enumeration = request.getHeaderNames();
            while(enumeration.hasMoreElements())
            {
                String key = enumeration.nextElement().toString();
                String value = request.getHeader(key);
                if(!isFirst)
                {
                    buf.append(",");
                }else isFirst = false;
    
                buf.append(key).append("=");
                buf.append((value == null)?"":value);
            }
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", buf.toString());
            readQaFile(qaFile);
        }
        
        // A QA override takes precedence over all headers; headers are read only when no override
        // is set.
        if ((this.qaSnacId != null) && (this.qaSnacId.length() > 0))
        {
            snacId = this.qaSnacId;
            
        }else if((this.snacIdHeader !=null) && (this.snacIdHeader.length() > 0))
        {
            // Parts are not trimmed, so a setting of "DID, X" looks up a header named " X" with a
            // leading space.
            String[] headerKeys = this.snacIdHeader.split(",");
            if (headerKeys != null)
            {
                for(int i=0; i<headerKeys.length; i++)
                {
                    String userFromHeader =  request.getHeader(headerKeys[i]);
                    if ((userFromHeader != null) && (userFromHeader.length() > 0 ))
                    {
                        snacId = getUserFromHeader(userFromHeader);
                        break;
                    }
                }
            }
        }
         
        if ((snacId != null) && (snacId.length() > 0))
        {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", 
            									"LOGIN", "found snac id in header " + snacId);
            // From here the identifier replaces the given name for every user lookup and for the
            // temporary user's name.
            username = snacId;
            
            userContext = UserEnvironment.getUserContext(request);
            
            try
            {
                // An account whose user name is still empty is swapped for the AddressBook entry
                // with the same id; the cast requires that entry to be a DBAccount.
                if ((dbAuthAccount != null) && ((dbAuthAccount.getUserName() == null) || (dbAuthAccount.getUserName().length() == 0)) )
                {
                    Account a =AddressBook.getInstance().getAccountById(dbAuthAccount.getId());
                    if(a != null)
                        dbAuthAccount = (DBAccount) a;
                }
                // setApplication replaces the include set with the user's database servers, so
                // "general" must be added after it or it would be lost. Any exception in this
                // block, including a failed connection, becomes a failed login.
                setApplication(snacId, userContext);
                setApplicationById("general", userContext);
            }catch(Exception e)
            {
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
                									"bear realm login", "LOGIN", "failed to set application for user " + snacId + " - connection might have failed");
                throw new FailedLoginException("");
            }
            
            String displayName = null;
            if ((this.displayNameHeader != null) && (this.displayNameHeader.length() > 0))
            {
                String[] headerKeys = this.displayNameHeader.split(",");
                if (headerKeys != null)
                {
                    for(int i=0; i<headerKeys.length; i++)
                    {
                        String userFromHeader =  request.getHeader(headerKeys[i]);
                        if ((userFromHeader != null) && (userFromHeader.length() > 0 ))
                        {
                            displayName = getUserFromHeader(userFromHeader);
                            break;
                        }
                    }
                }
            }
            // The context is fetched again and attached to the request's UserEnvironment, so that
            // later code reading the environment sees the include set built above.
            userContext = UserEnvironment.getUserContext(request);
            
            UserEnvironment env = UserEnvironment.getUserEnvironment(request);
            env.setUserContext(userContext);
            
            // A stored user matching the identifier is returned as is, without any role lookup.
            // For an admin, the include set is cleared first.
            user = (username == null)?null:getUser(username);
            if(user != null){
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"ZalmeRio user returned - " + user);
                if(userContext != null && user.isAdmin())
                    resetApplication(userContext);
            	return user;
            }
            
            if (user == null)
            {
                // Marked temporary because it is built from headers and the database and is not
                // stored by this method.
                user = new ZalmerioUser();
                user.setName(username);
                // Display name falls back to the name query and then to the identifier. A failure
                // in the name query is not turned into a FailedLoginException and propagates as
                // thrown.
                if ((displayName == null) || (displayName.length() == 0))
                    displayName = getUserName(snacId);
                
                if ((displayName != null) && (displayName.length() > 0))
                    user.setDisplayName(displayName);
                else
                    user.setDisplayName(username);
                user.setTemporery(true);
            }
                        
            String role = "";
            try
            {
                // Returns null when the query yields no row, which is handled below like an empty
                // role.
                role = getUserRole(snacId);
            }catch(Exception e)
            {
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
                									"bear realm login", "LOGIN", "failed to get user role - connection might have failed");
                throw new FailedLoginException("");
            }
            
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", 
            									"LOGIN", "get user from realm: user=" + username + ", role=" + (role == null?"":role));
                        
            // Null, empty or "none" in any letter case count as no role. The guest account then
            // becomes the role and its ids are added to the include set, unless guest use is off
            // or no guest is set, which fails the login.
            if ((role == null) || (role.length() == 0) || (role.toLowerCase().equals("none")) )
            {
                if(!this.useGuestAccount || guestAccount == null)           
                {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", 
                    		"LOGIN", "role is null, throwing exception");
                    throw new FailedLoginException("");                    
                }
                role = guestAccount;
                setApplicationById(guestAccount, userContext);
            }
            
            if(role != null)
            {
            	// Example: role "ops" with no entries in any table gives policy "ops", group "ops"
            	// and user type "false".
            	String policyName = roleToPolicy.getProperty(role);
            	if (policyName == null) {
					policyName = role;
            	}
            	ZalmerioPolicy p=getPolicy(policyName);
            	
                
                String userType = roleToAdmin.getProperty(role);
            	if (userType == null) {
            		userType = "false";
            	}
                String groupName = roleToGroup.getProperty(String.valueOf(role));
            	if (groupName == null) {
					groupName = role;
            	}

				ZalmerioGroup grp = getGroup(groupName);
				
				// The group is attached only if it exists and the user is not already associated
				// with that group name, so repeated calls add no duplicates.
				if (grp != null)
				{
                    if (user.getAssociatedGroup(groupName) == null)
                        user.addAssociatedGroup(grp, true);
				}


                                // A policy name with no matching policy leaves the user's policy
                                // as this method found it.
                                if (p != null)
                                {
                                    user.setPolicy(p);
                                }
            }
            
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "returning user - " + user);
            // Admins leave with an empty include set, after setApplication and the guest step have
            // filled it.
            if(userContext != null && user.isAdmin())
                resetApplication(userContext);
            return user;
        }
        else
        {
            // Reached when neither the QA file nor any configured header gave a non-empty
            // identifier.
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "the snac id  is null, returning null");
            throw new FailedLoginException("");
        }
    }
    
    /**
     * Loads the role to policy properties.
     * 
     * @param file
     */
	public void loadRoleToPolicy(String file)
	{
		// A null or empty path, or a file that does not exist, keeps the current table. A relative
		// path is resolved against Configuration.ZALMERIO_ROOT_PATH.
		if ((file == null) || (file.length() == 0))
			return;

		File fl = new File(file);
		if (!fl.isAbsolute())
		{
			fl = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), file);
		}

		if (!fl.exists())
		{
			return;
		}

		FileInputStream fis = null;

		try
		{
			fis=new FileInputStream(fl);
			// The table is replaced before loading, so a load that fails partway leaves an empty
			// or partial table in place of the old one.
			roleToPolicy = new Properties();
			roleToPolicy.load(fis);

		}catch(Exception e)
		{
            log.error("Failed to load role to policy mapping from " + file);
		}finally
		{
			try
			{
				fis.close();
			}catch(Exception e){}
		}

	}

	
	/**
	 * Same steps as loadRoleToPolicy, filling the role-to-admin table. Its entries are read during
	 * login, with "false" used when a role is missing.
	 */
	public void loadRoleToAdminOrDev(String file)
	{
		if ((file == null) || (file.length() == 0))
			return;

		File fl = new File(file);
		if (!fl.isAbsolute())
		{
			fl = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), file);
		}

		if (!fl.exists())
		{
			return;
		}

		FileInputStream fis = null;

		try
		{
			fis=new FileInputStream(fl);
			roleToAdmin = new Properties();
			roleToAdmin.load(fis);

		}catch(Exception e)
		{
            log.error("Failed to load role to policy mapping from " + file);
		}finally
		{
			try
			{
				fis.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Same steps as loadRoleToPolicy, filling the role-to-group table used to pick the group
	 * attached to temporary users.
	 */
	public void loadRoleToGroup(String file)
	{
		if ((file == null) || (file.length() == 0))
			return;

		File fl = new File(file);
		if (!fl.isAbsolute())
		{
			fl = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), file);
		}

		if (!fl.exists())
		{
			return;
		}

		FileInputStream fis = null;

		try
		{
			fis=new FileInputStream(fl);
			roleToGroup = new Properties();
			roleToGroup.load(fis);

		}catch(Exception e)
		{
            log.error("Failed to load role to policy mapping from " + file);
		}finally
		{
			try
			{
				fis.close();
			}catch(Exception e){}
		}
	}
	
	
	/**
	 * Sets qaSnacId to the file's last line, so a file with lines "a" and "b" gives "b". An empty
	 * or missing file leaves it null, and a blank last line leaves it "", which login treats as no
	 * override. Read errors are ignored and keep the last line read before them.
	 */
	public void readQaFile(String file)
    {
        this.qaSnacId = null;
        if ((file == null) || (file.length() == 0))
            return;

        File fl = new File(file);
        if (!fl.isAbsolute())
        {
            fl = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), file);
        }

        if (!fl.exists())
        {
            return;
        }

        BufferedReader bufferedReader = null;
        try
        {
            bufferedReader = new BufferedReader (new InputStreamReader(new FileInputStream(fl)));
            String line;
            // the last line of the file is used as the snac id
            while((line = bufferedReader.readLine()) != null)
            {
            	this.qaSnacId = line;
            }
            
        }catch(Exception e)
        {
           
        }finally
        {
            if(bufferedReader != null){
				try
				{
					bufferedReader.close();
				}catch(Exception e){}
            }
        }
    }
	
	
    /**
     * Ensures every server named by getServersStmt has a module and metadata. A missing account or
     * statement is only audited, and any query or connection error is logged and not rethrown.
     */
    public void loadServers() throws Exception
    {
        MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
        if (dbAuthAccount == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            						"bear realm login", "LOGIN", "cannot load servers - account is empty");
        if (getServersStmt == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            						"bear realm login", "LOGIN", "cannot load servers - no query supplied");
            
        DBMedia media = null;
        ResultSet rs = null;
        
        try
        {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            						"bear realm login", "LOGIN", "loading servers from db using statement " + getServersStmt);
            
            media = MediaManager.newInstace().getDBMedia();
            boolean res = media.connect(dbAuthAccount);
            
            if (!res)
            {
                if (this.isDebug())
                {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
                    						"bear realm login", "LOGIN", "failed to load servers from db");
                }
                throw new Exception("Failed to connect to database");
            }

            
            rs = media.executeQuery(getServersStmt);
            while (rs.next())
            {
                // Only the first column is read; null values are skipped, but empty strings are
                // passed on to checkServer.
                String s = rs.getString(1);
                if (s != null)
                {
                    checkServer(mgr, s);
                }
            }
        }catch(Exception e)
        {
            log.error("Failed to create query " + getServersStmt, e);
            
        }finally
        {
            if (rs != null)
            {
                try 
                {
                    rs.close();
                }catch(SQLException e){}
            }
            
            if (media != null)
            {
                media.close();
            }
        }
    }
    
    /**
     * Cheap check without locking; createServerMetaData checks again under the lock before
     * creating anything.
     */
    public void checkServer(MetaDataManager mgr, String s)
    {
        MetaData md = mgr.getMetaData(s);
        if (md == null)
        {
            createServerMetaData(s);
        }            
    }
    
    /**
     * 
     * create a module and a meta data for a new server
     * 
     * @param s
     */
    protected synchronized void createServerMetaData(String s)
    {
        // The lookup is repeated inside the synchronized method, so two logins that both passed
        // checkServer do not create the same server twice. The lock covers only this realm
        // instance.
        MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
        MetaData md = mgr.getMetaData(s);
        if (md == null)
        {
            Module mem = null;
            Module rootModule = null;
            
            // Lookup errors are ignored. With no "rootModule" nothing is created and the method
            // returns without any log entry.
            try{
                rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");
                mem = SiteManagment.getInstance().getModuleFromId("servers");
            }catch(Exception e){}
            
            if (rootModule == null)
                return;
            
            if (mem == null)
            {
                // The "servers" parent module is created under the root only once, on the first
                // server that needs it.
                mem = new Module();;
                mem.setId("servers");
                mem.setName("Servers");
                
                try{
                    SiteManagment.getAdminInstance().addModule(mem, rootModule);
                }catch(Exception e){log.error("Failed to save servers module", e); return;}
            }
            
            // For server "db1" this creates module "server_db1" named "db1", and metadata with id,
            // name and host all "db1", linked to that module. If adding the module fails, no
            // metadata is saved, so a later call tries again.
            Module serverModule = new Module();
            serverModule.setId("server_" + s);
            serverModule.setName(s);
            try{
                SiteManagment.getAdminInstance().addModule(serverModule, mem);
            }catch(Exception e){log.error("Failed to save new module for server " + s, e); return;}                    
            
            md = new MetaData();
            md.setId(s);
            md.setName(s);
            md.setProperty("host", s);
            mgr.saveMetaData(md);
            mgr.addXplgObjMetaData("Module", serverModule.getId(), md.getId(), true);
            
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            							"bear realm login", "LOGIN", "create new application for server " + s);
            
        }
    }
    
    
    
    /**
     * 
     * Loads the user role, using the getUserRoleStmt
     * 
     * @param snacsId
     * @return
     * @throws Exception
     */
    public String getUserRole(String snacsId) throws Exception
    {
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
        							"bear realm login", "LOGIN", "loading user role from db for " + snacsId);
        // Returns the first column of the first row, or null when there is no row.
        return getQueryResult(snacsId, getUserRoleStmt);
    }
    

    /**
     * 
     * Loads the user name, using the getUserName statemant
     * 
     * @param snacsId
     * @return
     * @throws Exception
     */
    public String getUserName(String snacsId) throws Exception
    {
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
        									"bear realm login", "LOGIN", "loading user name from db for " + snacsId);
        return getQueryResult(snacsId, getUserNameStmt);
    }


    /**
     * Opens a new connection for each call and closes statement, result set and connection in
     * finally. Connection and SQL exceptions propagate to the caller. A missing account or
     * statement is only audited before the attempt.
     */
    public String getQueryResult(String snacsId, String stmt) throws Exception
    {
        String role = null;
        if (dbAuthAccount == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            									"bear realm login", "LOGIN", "cannot execute query - account is empty");
        if (stmt == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            									"bear realm login", "LOGIN", "cannot execute query - no query supplied");
            
        DBMedia media = null;
        ResultSet rs = null;
        PreparedStatement st=null;

        try
        {
            media = MediaManager.newInstace().getDBMedia();
            
            boolean res = media.connect(dbAuthAccount);
            if (!res)
            {
                if (this.isDebug())
                {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
                    							"bear realm login", "LOGIN", "failed to execute query for " + snacsId);
                }
                throw new Exception("Failed to connect to database");
            }
            st = media.getConnection().prepareStatement(stmt);
            // The statement must have one parameter placeholder, which is bound to the identifier
            // as a string.
            st.setString(1, snacsId);
            
            rs = st.executeQuery();
            
            // Only the first row counts; further rows are ignored.
            if (rs.next())
            {
                role = rs.getString(1);
            }
        }finally
        {
            if (st != null)
            {
                try 
                {
                    st.close();
                }catch(SQLException e){}

        	}
            if (rs != null)
            {
                try 
                {
                    rs.close();
                }catch(SQLException e){}
            }
            
            if (media != null)
            {
                media.close();
            }
        }

        return role;
    }
    
        
    /**
     * 
     * Loads the servers the user is permitted to access
     * 
     * @param snacsId
     * @return
     * @throws Exception
     */
    private HashSet getUserServers(String snacsId) throws Exception
    {
        // Collects the non-empty first-column values for the identifier; duplicate rows collapse
        // to one entry because of the set.
        HashSet servers = new HashSet();
        
        if (dbAuthAccount == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            									"bear realm login", "LOGIN", "cannot get user role - account is empty");
        if (getUserAuthStmt == null)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
            									"bear realm login", "LOGIN", "cannot get user role - no query supplied");
            
        DBMedia media = null;
        ResultSet rs = null;
        PreparedStatement ps=null;
        
        try
        {
            media = MediaManager.newInstace().getDBMedia();
            boolean res = media.connect(dbAuthAccount);
            if (!res)
            {
                if (this.isDebug())
                {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
                    								"bear realm login", "LOGIN", "failed to load user servers from db for " + snacsId);
                }
                throw new Exception("Failed to connect to database");
            }
            ps = media.getConnection().prepareStatement(getUserAuthStmt);
            ps.setString(1, snacsId);
            rs = ps.executeQuery();
            
            while (rs.next())
            {
                String s = rs.getString(1);
                if ((s != null) && (s.length() > 0))
                {
                    servers.add(s);
                }
            }
        }finally
        {
            if (ps != null)
            {
                try 
                {
                    ps.close();
                }catch(SQLException e){}

        	}
            
            if (rs != null)
            {
                try 
                {
                    rs.close();
                }catch(SQLException e){}
            }
            
            if (media != null)
            {
                media.close();
            }
        }
        
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,  SystemUserConext.getSystemUserContext(), "VIEW", 
        								"bear realm login", "LOGIN", "loading user servers from db for " + snacsId + " = " + servers);
        return servers;
    }
    
    /**
     * 
     * set the user application based on the db settings
     * 
     * @param snacsId
     * @param userContext
     * @throws Exception
     */
    private void setApplication(String snacsId, UserContext userContext ) throws Exception
    {
        // Replaces the include set instead of merging with it, after making sure every listed
        // server has a module and metadata.
        HashSet includes = getUserServers(snacsId);
        MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
        
        String s;
        for(Iterator i=includes.iterator(); i.hasNext(); )
        {
            s = (String)i.next();
            checkServer(mgr, s);
        }
        
        userContext.setIncludeSet(includes);
        
    }

    
    private void setApplicationById(String applicationId, UserContext userContext){
    	// Adds to the existing include set, or to a new one. "a,b" adds "a" and "b", while
    	// "general" adds itself. An empty id adds "" since it has no comma.
    	HashSet includes = (userContext.getIncludeSet() == null)?new HashSet():userContext.getIncludeSet();
    	
    	if(applicationId.indexOf(",") != -1){
    		String[] applications = applicationId.split(",");
        	for(int i = 0; i < applications.length; i++){
        		includes.add(applications[i]);
        	}
    		
    	} else{
    		includes.add(applicationId);
    		
    	}
        userContext.setIncludeSet(includes);
    	
    }
    
    /**
     * Installs a new empty include set; the returned string is always "".
     */
    private String resetApplication(UserContext userContext){
        HashSet includes = new HashSet<String>();
        userContext.setIncludeSet(includes);
        
        return "";
    	
    }
    
    /**
     * Header values are used verbatim, with no trimming or decoding.
     */
    private String getUserFromHeader(String headerStr)
    {
        return headerStr;
    }
	

    public String getGuestAccount()
    {
        return guestAccount;
    }


    public void setGuestAccount(String guestAccount)
    {
        this.guestAccount = guestAccount;
    }


    public boolean isUseGuestAccount()
    {
        return useGuestAccount;
    }


    public void setUseGuestAccount(boolean useGuestAccount)
    {
        this.useGuestAccount = useGuestAccount;
    }


    public Account getDbAuthAccount()
    {
        return dbAuthAccount;
    }


    /**
     * At login this account is replaced by the AddressBook entry when its user name is empty.
     */
    public void setDbAuthAccount(DBAccount dbAuthAccount)
    {
        this.dbAuthAccount = dbAuthAccount;
    }


    public String getGetServersStmt()
    {
        return getServersStmt;
    }


    public void setGetServersStmt(String getServersStmt)
    {
        this.getServersStmt = getServersStmt;
    }


    public String getGetUserAuthStmt()
    {
        return getUserAuthStmt;
    }


    public void setGetUserAuthStmt(String getUserAuthStmt)
    {
        this.getUserAuthStmt = getUserAuthStmt;
    }


    public String getGetUserRoleStmt()
    {
        return getUserRoleStmt;
    }


    public void setGetUserRoleStmt(String getUserRoleStmt)
    {
        this.getUserRoleStmt = getUserRoleStmt;
    }


    public String getGetUserNameStmt()
    {
        return getUserNameStmt;
    }


    public void setGetUserNameStmt(String getUserNameStmt)
    {
        this.getUserNameStmt = getUserNameStmt;
    }


    public boolean isDebug()
    {
        return debug;
    }


    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }


    public String getQaFile()
    {
        return qaFile;
    }


    /**
     * The file is read only during logins made while debug is on.
     */
    public void setQaFile(String qaFile)
    {
        this.qaFile = qaFile;
    }
    
    @Override
    public Validator createValidator()
    {
        // Supplies the validator used for this realm in place of the base realm's.
        return new BearValidator();
    }
    
    /**
     * Both checks return true unconditionally, whatever handler is passed.
     */
    public class BearValidator implements Validator {
        
        public boolean validate(CallbackHandler handler)
        {
            boolean validate = true;
            
            return validate;
        }
        
        
        public boolean isValid()
        {
            return true;
        }
    }


    public String getSnacIdHeader()
    {
        return snacIdHeader;
    }


    /**
     * Accepts a comma-separated list; see snacIdHeader for the order in which headers are tried.
     */
    public void setSnacIdHeader(String snacIdHeader)
    {
        this.snacIdHeader = snacIdHeader;
    }


    public String getDisplayNameHeader()
    {
        return displayNameHeader;
    }


    /**
     * Accepts a comma-separated list, tried the same way as the identifier headers.
     */
    public void setDisplayNameHeader(String displayNameHeader)
    {
        this.displayNameHeader = displayNameHeader;
    }
}

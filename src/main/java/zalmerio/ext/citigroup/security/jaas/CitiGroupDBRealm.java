/*
 * Database realm whose two-argument getUser adds per-application roles. It takes the HTTP request
 * from a callback handler and reads its applicationID parameter. It then asks an entitlement
 * object for the user's role in that application and turns the role into a policy, group
 * membership and possibly group admin rights. Three Properties maps drive the translation
 * (application id to group, role to policy, role to admin flag), and the load methods fill them
 * from properties files. getUser reads the maps and the entitlement at call time, so they must be
 * set first; without an entitlement, the user comes back without roles.
 */
package zalmerio.ext.citigroup.security.jaas;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.db.ZalmerioDBRealm;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

/**
 * A database realm, it will get user from there when given name. It also use
 * callback handler to get parameters to determine roles and policies.
 * 
 */
public class CitiGroupDBRealm extends ZalmerioDBRealm {

	public CitiGroupDBRealm(DBAccount dbAccount) {
		super(dbAccount);
	}
	/**
	 * Source of a user's role per application; null turns role mapping off.
	 */
	CitiGroupEntitlement citigroupEntitlement;
	/**
	 * Each map starts empty, so lookups fall back to the raw id or role until a load method
	 * replaces it.
	 */
	Properties applicationIdToGroup = new Properties();
	Properties roleToPolicy = new Properties();
	Properties roleToAdmin = new Properties();
	
	@Override
	public ZalmerioUser getUser(String name) {
		// The two-argument overload treats a null result as an unknown user.
		return super.getUser(name);
	}

	@Override
	public ZalmerioUser getUser(String name,CallbackHandler callbackHandler) {
		// An unknown name still gets a user, marked temporary, with the name also used as display
		// name.
		ZalmerioUser user = getUser(name);
		if (user == null){
			user = new ZalmerioUser();
			user.setName(name);
			user.setDisplayName(name);
			user.setTemporery(true);
		}
		if (citigroupEntitlement == null){
			return user;
		}
		if (callbackHandler == null){
			return user;
		}
		// A single RequestCallback asks the handler for the current request; if the handler throws
		// or leaves it null, the user is returned without roles.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		HttpServletRequest request = null;
		try{
			callbackHandler.handle(callbacks);
			request = ((RequestCallback)callbacks[0]).getRequest();
		}catch(Exception e){
			log.error("failed to get request from callback handler",e);
		}
		if (request == null){
			return user;
		}
		
		String applicationIdStr = request.getParameter("applicationID");
		if (applicationIdStr == null || applicationIdStr.length()==0){
			return user;
		}
		// A non-numeric applicationID throws NumberFormatException, which is not caught here.
		int applicationId = Integer.parseInt(applicationIdStr);
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// The key is the parsed number, so "007" looks up "7"; an unmapped id such as 42 uses the
		// group name "42".
		String groupName = applicationIdToGroup.getProperty(String.valueOf(applicationId));
		if (groupName == null){
			groupName = String.valueOf(applicationId);
		}
		String role = citigroupEntitlement.getApplicationIDandRole(name, applicationId);
		if (role != null){
			// An unmapped role is used as the policy name itself; a policy is set only if
			// getPolicy finds one.
			String policyName = roleToPolicy.getProperty(role);
			if (policyName == null){
				policyName = role;
			}
			ZalmerioPolicy policy = getPolicy(policyName);
			if (policy != null){
				user.setPolicy(policy);
			}
			// Only the exact string "true" grants admin rights; a missing or other value means no
			// admin.
			String isAdmin = roleToAdmin.getProperty(role);
			if (isAdmin == null){
				isAdmin = "false";
			}
			// Both admin rights and membership need an existing group of that name.
			ZalmerioGroup group = getGroup(groupName);
			if (group != null){
				MetaData md = metaDataMgr.getMetaData(groupName);
				if (isAdmin.equals("true")){
					// The lookups before each add keep a repeated call from adding the group
					// twice.
					if (user.getAdministeredGroup(groupName) == null){
						user.addAdministeredGroup(group, true);
					}
					if (md != null){
						ModuleMemberPermissions perms = md.getPermissions();
						if (perms != null){
							// Admins are also added as edit members of the group's metadata
							// permissions, when both exist.
							perms.addEditMember(name);
						}
					}
				}
				if (user.getAssociatedGroup(groupName) == null){
					user.addAssociatedGroup(group, true);
				}
			}
		}
		return user;
	}

	   /**
     * Load an application id to group mapping
     */
    public void loadApplicationIdToGroup(String fileName) {
    	// A null or empty name, or a missing file, leaves the current map untouched.
    	if ((fileName == null) || (fileName.length() == 0)
                ) {
            return;
        }

        File file = new File(fileName);

        if (!file.exists()) {
            return;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // The map is replaced before loading, so after a read error the previous mapping is
            // gone and the new map holds only what was read.
            applicationIdToGroup = new Properties();
            applicationIdToGroup.load(fis);
        } catch (Exception e) {
            log.error("Failed to load application id mapping from " +
                fileName);
        } finally {
            // Errors from closing are ignored, including when the stream was never opened.
            try {
                fis.close();
            } catch (Exception x) {
            }
        }
    }

    /**
     * Load a role to policy mapping
     */
    public void loadRoleToPolicy(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)
                ) {
            return;
        }

        File file = new File(fileName);

        if (!file.exists()) {
            return;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // Keys are role names and values are policy names, as looked up in getUser.
            roleToPolicy = new Properties();
            roleToPolicy.load(fis);
        } catch (Exception e) {
            log.error("Failed to load role to policy mapping from " +
                fileName);
        } finally {
            try {
                fis.close();
            } catch (Exception x) {
            }
        }
    }
    /**
     * Load a role to admin flag mapping
     */
    public void loadRoleToAdminOrDev(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)
                ) {
            return;
        }

        File file = new File(fileName);

        if (!file.exists()) {
            return;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // getUser compares each value to "true" to decide admin rights.
            roleToAdmin = new Properties();
            roleToAdmin.load(fis);
        } catch (Exception e) {
            log.error("Failed to load role to policy mapping from " +
                fileName);
        } finally {
            try {
                fis.close();
            } catch (Exception x) {
            }
        }
    }

	/**
	 * @return the citigroupEntitlement
	 */
	public CitiGroupEntitlement getCitigroupEntitlement() {
		return citigroupEntitlement;
	}

	/**
	 * @param citigroupEntitlement the citigroupEntitlement to set
	 */
	public void setCitigroupEntitlement(CitiGroupEntitlement citigroupEntitlement) {
		// Setting null makes getUser skip role mapping.
		this.citigroupEntitlement = citigroupEntitlement;
	}

	
}

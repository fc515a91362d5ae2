/*
 * Answers access questions for one principal: whether its validators still accept it, whether it
 * holds a named permission, and whether it may view or edit many kinds of site objects. Most
 * object checks look the object up through its own manager, take its ModuleMemberPermissions, and
 * pass them to isVisible or isEditable. Those two methods treat null permissions as open, let
 * admins through, and otherwise expand the listed group names into users through the
 * BaseSecurityManager. Permission names are resolved against the permission-group tree of
 * ZalmerioSecurityManager, climbing from a group to its parents. The principal can be replaced
 * with setUser, and clone gives the copy its own principal while sharing the manager.
 */
package zalmerio.eye.security;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ExternalValidator;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;

/**
 * Represents the security of specific user in specific domain (Principal)
 * 
 */

public class UserSecurity implements Cloneable
{
    
    /**
     * Shared by all instances; most checks below log a failure here and then answer false instead
     * of throwing.
     */
    protected final static Logger log =  Logger.getLogger(UserSecurity.class);
    
	/**
	 * Source of the user and both validators. When it is null, getUser, getValidator and
	 * getExternalValidator return null and isValid returns false; isHavePermission reads it
	 * without a null check, so it must be set before that call.
	 */
	protected SecurityPrincipal  userPrincipal;
	/**
	 * Expands group names held in permissions into member users for isVisible and isEditable;
	 * clone copies the reference, so copies share one manager.
	 */
	protected BaseSecurityManager manager;
	/**
	 * Only stored and returned by this class; it starts as false.
	 */
	protected boolean showLogout = false;
	
	/**
	 * Names that isHavePermission refuses before any group lookup unless the user is an admin or
	 * administers at least one group; filled once in the static block below.
	 */
	private static Set adminPerms = new HashSet();
	
	static 
	{
	    adminPerms.add("EditUsers");
	    adminPerms.add("EditGroups");
	    adminPerms.add("EditPolicies");
	}
	
	/**
	 * The principal is stored through setUser, so a subclass override of setUser also runs during
	 * construction.
	 */
	public UserSecurity(SecurityPrincipal user , BaseSecurityManager manager)
	{
		setUser(user);
		this.manager = manager;
	}
	
	public void setUser(SecurityPrincipal user)
	{
		this.userPrincipal = user;
	}
	
	public ZalmerioUser getUser()
	{
	    if (userPrincipal != null){
	        return userPrincipal.getUser();
	    }
	    return null;
	}
	
	public Validator getValidator() {
	    if (userPrincipal != null){
	        return userPrincipal.getValidator();
	    }
	    return null;
	}
	
	/**
	 * Only the user's own admin flag counts here; administering groups does not, unlike the
	 * isAdmin value that isHavePermission computes.
	 */
	public boolean isAdmin()
	{
        if (getUser() != null && getUser().isAdmin())
            return true;
        
        return false;
	}
	
	/**
	 * No principal means invalid, but a principal with no validator counts as valid.
	 */
	public boolean isValid()
	{ 
	    if (userPrincipal != null){
	        Validator validator = userPrincipal.getValidator();
	        if (validator != null)
	            return validator.isValid();
	        else
	            return true;
	    }
	    return false;
	}
	
	/**
	 * A missing external validator counts as valid, so this returns true even when there is no
	 * principal, unlike isValid.
	 */
	public boolean isExternalValid()
	{
	    Validator externalValidator = getExternalValidator();
	    if (externalValidator != null)
	        return externalValidator.isValid();
	    else
	        return true;
	}
	
	/**
	 * A null or empty string grants access; otherwise "|" separates alternatives and "," joins
	 * names that must all be held. For "A,B|C" the user passes if it holds both A and B, or else
	 * C. Each name is granted when the user holds its permission group or any ancestor of that
	 * group, and a name with no group fails.
	 */
	public boolean isHavePermission(String permission)
	{	 
	    ZalmerioUser user = userPrincipal.getUser(); 
	    if (user == null)
	        return false;
	    
	    HashSet groups = new HashSet(user.getAdministeredGroups());
	    groups.addAll(user.getAssociatedGroups());
	    
	    // A non-empty collection of groups for this user lifts the adminPerms restriction below,
	    // so a group administrator who is not an admin may still pass for EditUsers and similar
	    // names; the group lookup must still succeed.
	    Collection administeredGroups = ZalmerioSecurityHelper.getGroupsCollectionFromUser(this);
	    
	    boolean isAdmin = user.isAdmin() || (administeredGroups != null && administeredGroups.size() > 0);
	    
	    
		boolean result = false;
		// Null or empty asks for nothing and falls through to the else branch, which grants.
		if (permission != null && permission.length() > 0)
		{
		    // "|" separates alternatives, "," separates permissions that are all required
		    if (permission.indexOf(",") >= 0 || permission.indexOf("|") >= 0)
		    {
		        // The bar sits in a character class because a bare "|" is regex alternation;
		        // String.split drops trailing empty pieces, so "A|" yields just "A".
		        String[] permsOr = permission.split("[|]");
		        if (permsOr != null && permsOr.length > 0)
		        {
		            // The loop stops at the first alternative that is fully granted; with "A,B|C",
		            // C is only checked when A or B fails.
		            for (int j = 0 ; !result && j < permsOr.length ; j ++)
		            {
		                String[] perms = permsOr[j].split(",");
		                
		                if (perms != null && perms.length > 0)
		                {
		                    // Each alternative starts granted, and any one of its names can reset
		                    // it to false, which ends the inner loop.
		                    result = true;
		                    for (int i = 0; result && i < perms.length; i++) {
		                        
		                        // The admin-only rule runs before the group lookup, so a denied
		                        // name here never reaches the group tree.
		                        if (!isAdmin && adminPerms.contains(perms[i])){
		                            result = false;
		                            break;
		                        }
		                        
		                        // A name with no permission group fails, as in the single-name path.
		                        ZalmerioSecurityManager.ZalmerioPermissionGroup permissionGroup = ZalmerioSecurityManager.getInstance().getPermissionGroupByName(perms[i]);
		                        if (permissionGroup == null)
		                            result = false;
		                        
		                        // Climbs from the named group through its parents. For a group X
		                        // whose parent is Y, a user holding Y but not X passes at the
		                        // second step. If no level matches, result ends false, because
		                        // each step overwrites it.
		                        while(permissionGroup != null)
		                        {
		                            result = userPrincipal.getUser().isHavePermission (permissionGroup.getName());
		                            
		                            if (result)
		                                break;
		                            
		                            permissionGroup = permissionGroup.getParent();
		                        }
		                    }
		                } 
		            }
		        }
		        
		    } else {
		        
		        // Same admin-only rule as above, but it can return at once because there are no
		        // alternatives to try.
		        if (!isAdmin && adminPerms.contains(permission)){
		            return false;
		        }
		        
		        // An unknown name yields null, skips the loop, and leaves result false.
		        ZalmerioSecurityManager.ZalmerioPermissionGroup permissionGroup = ZalmerioSecurityManager.getInstance().getPermissionGroupByName(permission);
		        
		        while(permissionGroup != null)
		        {
		            result = userPrincipal.getUser().isHavePermission (permissionGroup.getName());
		            
		            if (result)
		                break;
		            
		            permissionGroup = permissionGroup.getParent();
		        }
		    }
		}
		else
		{
			// No permission was asked for, so nothing is required.
			result = true;
		}
	
		return result;        
	}
	
	
	
	/**
	 * Without a cache map, the permissions always come from SiteManagment.
	 */
	public boolean isModuleMemberVisible(String id) {
	    return isModuleMemberVisible(id, null);
	}
	
	/**
	 * Permissions are taken first from the caller's map, keyed by id, and otherwise from
	 * SiteManagment, which also receives the map; any exception logs and denies.
	 */
	public boolean isModuleMemberVisible(String id, HashMap modulePermissions)
	{
		try
		{
		    ModuleMemberPermissions permissions = null;
		    
		    if (modulePermissions != null) {
		        permissions = (ModuleMemberPermissions)modulePermissions.get(id);
		    }
		    
		    if (permissions == null) {
			    permissions = SiteManagment.getInstance().getModuleMemberPermissions(id, modulePermissions);
			}
		    
			return isVisible(permissions);
		} 
		catch (Exception e)
		{
		    log.error("Failed to check if module member is visible",e);
			return false;
		}
	}
	
	public boolean isModuleMemberEditable(String id)
	{
		try
		{
			ModuleMemberPermissions permissions = SiteManagment.getInstance().getModuleMemberPermissions(id);
			return isEditable(permissions);
		} 
		catch (Exception e)
		{
			log.error("Failed to check if module member is editable",e);
			return false;
		}
	}
	
	
	/**
	 * Null permissions mean no restriction; an admin always sees; otherwise the user must belong
	 * to a group named in either the edit or view list. Failures log and deny.
	 */
	public boolean isVisible(ModuleMemberPermissions permissions)
	{
		try
		{
			if (permissions == null)
				return true;
			
			// if permissions are defined , only an admin can see module if not in one of the view group
			if (getUser() != null && getUser().isAdmin())
			{
				return true;
			} 
			
			// Edit members are added to the view list, so anyone who can edit can also see.
			Collection col = permissions.getEditMembers();
			col.addAll(permissions.getViewMembers());
			// The combined group names are replaced by the users who belong to them; the result is
			// compared to this user below.
			col = manager.getGroupsMembersByNames(col, true);
			
			return col.contains(getUser());
			
		} 
		catch (Exception e)
		{
			log.error("Failed to check if module member permissions is visible",e);
			return false;
		}
	}
	
	public boolean isEditable(ModuleMemberPermissions permissions)
	{
		try
		{	
			if (permissions == null)
				return true;
			
			// Editing zalmerioLog is available only to admin or to edit permission
			if (getUser() != null &&  getUser().isAdmin()) {
				return true;
			}
				
			// Only the edit list counts here, so members named only for viewing cannot edit.
			Collection col = permissions.getEditMembers();
			col = manager.getGroupsMembersByNames(col, true);
			
			return col.contains(getUser());
			
		} 
		catch (Exception e)
		{
			log.error("Failed to check if module member permission is editable",e);
			return false;
		}
	}
	
	
	/**
	 * Visibility of a node comes from permissions stored for it in SiteManagment, checked with the
	 * same rules as any module member.
	 */
	public boolean isVisible(ZalmerioNode node)
	{
	    try
	    {
	        ModuleMemberPermissions permissions = SiteManagment.getInstance().getZalmerioNodePermissions(node);
	        return isVisible(permissions);
	    } 
	    catch (Exception e)
	    {
	        log.error("Failed to check if zalmerio node is visible",e);
			return false;
	    }
	}
	
	/**
	 * Edit rights for a node use its SiteManagment permissions and the editable rules; failure
	 * logs and denies.
	 */
	public boolean isEditable(ZalmerioNode node)
	{
        try
        {
            ModuleMemberPermissions permissions = SiteManagment.getInstance().getZalmerioNodePermissions(node);
            return isEditable(permissions);
        } 
        catch (Exception e)
        {
            log.error("Failed to check if zalmerio node is editable",e);
			return false;
        }
	}
	
	/**
	 * An unknown id or any failure answers false.
	 */
	public boolean isVerifierVisible(String id)
	{
	    try
	    {
	        Verifier ver = SiteManagment.getInstance().getVerifierManager().getVerfierFromId(id);
	        if (ver != null)
	            return isVerifierVisible(ver);
	    }
	    catch (Exception e)
	    {
	        log.error("Failed to check if verifier is visible",e);
	    }
	    return false;
	}
	
	/**
	 * A LogVerifier depends on its log's visibility, and a MultiVerifier on at least one child
	 * being visible; every other kind leaves result false. The verifier's own permissions must
	 * then also pass isVisible.
	 */
	public boolean isVerifierVisible(Verifier ver)
	{
	    boolean result = false;
	    
	    try
	    {
	        if (ver instanceof LogVerifier)
	        {
	            result = isModuleMemberVisible(((LogVerifier)ver).getLogId());
	        } else if (ver instanceof MultiVerifier) {
	            
	            // Each child is checked by id, so it is looked up again and may itself be a
	            // MultiVerifier, recursing further.
	            String[] ids = ((MultiVerifier)ver).getVerifiersIds();
	            
	            int n = ids.length;
	            
	            for (int i = 0; i < n ; i++) {
	                if (isVerifierVisible(ids[i])){
	                    result = true;
	                    break;
	                }
	            }
	            
	        }
	        
	        ModuleMemberPermissions permissions = SiteManagment.getInstance().getVerifierManager().getVerifierPermissions(ver.getId());
	        
	        // Both conditions must hold: its contents are visible and its own permissions allow
	        // viewing.
	        if (result && isVisible(permissions)){
	            return true;
	        } else {
	            return false;
	        }
	    }
	    catch (Exception e)
	    {
	        log.error("Failed to check if verifier is visible",e);
	        // On failure this returns whatever result the content check reached, which may be true
	        // even though the verifier's own permissions were never checked.
	        return result;
	    }
	}
	
	
	/**
	 * Mirrors isVerifierVisible with edit rules; an unknown id matches neither branch, so result
	 * stays false while the permissions lookup still runs.
	 */
	public boolean isVerifierEditable(String id)
	{
	    boolean result = false;
	    
	    try
	    {
	        Verifier ver = SiteManagment.getInstance().getVerifierManager().getVerfierFromId(id);
	        
	        if (ver instanceof LogVerifier)
	        {
	            result = isModuleMemberEditable(((LogVerifier)ver).getLogId());
	        } else if (ver instanceof MultiVerifier) {
	            
	            String[] ids = ((MultiVerifier)ver).getVerifiersIds();
	            
	            int n = ids.length;
	            
	            for (int i = 0; i < n ; i++) {
	                if (isVerifierEditable(ids[i])){
	                    result = true;
	                    break;
	                }
	            }
	        }
	        
	        // Permissions are fetched by the id passed in, since the verifier object may be null
	        // at this point.
	        ModuleMemberPermissions permissions = SiteManagment.getInstance().getVerifierManager().getVerifierPermissions(id);
	        
	        if (result && isEditable(permissions)){
	            return true;
	        } else {
	            return false;
	        }
	        
	    }
	    catch (Exception e)
	    {
	        log.error("Failed to check if verifier is editable",e);
	        return result;
	    }
	}
	
	/**
	 * System accounts ignore their stored permissions and are visible to admins only; an unknown
	 * id answers false.
	 */
	public boolean isAccountVisible(String id)
	{
	    Account acc = AddressBook.getInstance().getAccountById(id);
	    
	    if (acc != null) 
	    {
	        if (acc.isSystemAccount())
	        {
	            return isAdmin();
	        }
	        else 
	        {
	            ModuleMemberPermissions perms = acc.getPermissions();
	            return isVisible(perms);
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Same split as isAccountVisible: system accounts are editable only by admins, others use
	 * their permissions, unknown ids answer false.
	 */
	public boolean isAccountEditable(String id)
	{
        Account acc = AddressBook.getInstance().getAccountById(id);
        
        if (acc != null) 
        {
            if (acc.isSystemAccount())
            {
                return isAdmin();
            }
            else 
            {
                ModuleMemberPermissions perms = acc.getPermissions();
                return isEditable(perms);
            }
        }
        
        return false;
	}
	
	/**
	 * An unknown task id answers false; a known task uses its own permissions.
	 */
	public boolean isTaskVisible(String id)
	{
	    XpoTaskManager taskMgr = XpoTaskManager.getInstance();
	    
	    XpoTask task = taskMgr.getXpoTaskById(id);
	    if (task != null)
	    {
	        ModuleMemberPermissions perms = task.getPermissions();
	        return isVisible(perms);
	    }
	    
	    return false;
	}
	
	public boolean isTaskEditable(String id)
	{
        XpoTaskManager taskMgr = XpoTaskManager.getInstance();
        
        XpoTask task = taskMgr.getXpoTaskById(id);
        if (task != null)
        {
            ModuleMemberPermissions perms = task.getPermissions();
            return isEditable(perms);
        }
        
        return false;
	}
	
	/**
	 * Jobs are scheduled operations from the scheduling manager; an unknown id answers false.
	 */
	public boolean isJobVisible(String id)
	{
	    SchedulingMgr schMgr = ZalmeRioScheduleFactory.getSchdulingManager();
	    
	    XpoScheduledOperation schedOp = schMgr.getScheduedOp(id);
	    
	    if (schedOp != null)
	    {
	        ModuleMemberPermissions perms = schedOp.getPermissions();
	        return isVisible(perms);
	    }
	    
	    return false;
	}
	
	public boolean isJobEditable(String id)
	{
        SchedulingMgr schMgr = ZalmeRioScheduleFactory.getSchdulingManager();
        
        XpoScheduledOperation schedOp = schMgr.getScheduedOp(id);
        
        if (schedOp != null)
        {
            ModuleMemberPermissions perms = schedOp.getPermissions();
            return isEditable(perms);
        }
        
        return false;
	}
	
	/**
	 * An unknown template or a failed lookup answers false, the latter after logging.
	 */
	public boolean isTemplateVisible(String id)
	{
	    try{
    	    TemplateManager templateMgr = SiteManagment.getInstance().getTemplateManager();
    	    Template template = templateMgr.getTemplateById(id);
        	    
    	    if (template != null){
    	        ModuleMemberPermissions perms = template.getPermissions();
    	        return isVisible(perms);
    	    }
    	    
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
        return false;
	}
	
	public boolean isTemplateEditable(String id)
	{
	    try{
    	    TemplateManager templateMgr = SiteManagment.getInstance().getTemplateManager();
    	    Template template = templateMgr.getTemplateById(id);
    	    
    	    if (template != null)
    	    {
    	        ModuleMemberPermissions perms = template.getPermissions();
    	        return isEditable(perms);
    	    }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
        return false;
	}
	
	/**
	 * A null wizard answers false rather than being treated as unrestricted.
	 */
	public boolean isWizardVisible(WizardInfo wi)
	{
	    try
	    {
	        if (wi != null)
	        {
	            ModuleMemberPermissions perms = wi.getPermissions();
	            return isVisible(perms);
	        }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
        return false;
	}
	
	public boolean isWizardEditable(WizardInfo wi)
	{
	    try
	    {
	        if (wi != null)
	        {
	            ModuleMemberPermissions perms = wi.getPermissions();
	            return isEditable(perms);
	        }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
        return false;
	}
	
	/**
	 * An unknown report id answers false.
	 */
	public boolean isReportVisible(String id)
	{
	    ReportsManager reportMgr = ReportsManager.getInstance();
	    Report rep = reportMgr.getReportById(id);
	    
	    if (rep != null)
	    {
	        ModuleMemberPermissions perms = rep.getPermissions();
	        return isVisible(perms);
	    }
	    
        return false;
	}
	
	public boolean isReportEditable(String id)
	{
        ReportsManager reportMgr = ReportsManager.getInstance();
        Report rep = reportMgr.getReportById(id);
        
        if (rep != null)
        {
            ModuleMemberPermissions perms = rep.getPermissions();
            return isEditable(perms);
        }
        
        return false;
	}
	
	/**
	 * Cloud nodes are fetched from the CloudMgr; an unknown id or a failure answers false.
	 */
	public boolean isXplgNodeVisible(String id)
	{	    
	    try{
    	    CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
    	    XplgNode node = cloudMgr.getNodeById(id);
    	    
    	    if (node != null)
    	    {
    	        ModuleMemberPermissions perms = node.getPermissions();
    	        return isVisible(perms);
    	    }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
	    return false;     
	}
	
	public boolean isXplgNodeEditable(String id)
	{
	    try{
    	    CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
    	    XplgNode node = cloudMgr.getNodeById(id);
    	    
    	    if (node != null)
    	    {
    	        ModuleMemberPermissions perms = node.getPermissions();
    	        return isEditable(perms);
    	    }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
	    return false;    	    
	}
	
	/**
	 * An unknown configuration image or a failed lookup answers false.
	 */
	public boolean isConfImageVisible(String id)
	{
	    try{
    	    ConfigurationImageManager confMgr = ConfigurationImageManager.getInstance();
    	    ConfigurationImage confImage = confMgr.getConfigurationImageById(id);
    	    
    	    if (confImage != null)
    	    {
    	        ModuleMemberPermissions perms = confImage.getPermissions();
    	        return isVisible(perms);
    	    }
	    } catch (Exception e) {
	        log.error("Failed to check if tempalte is editable", e);	        
	    }
	    
	    return false;
	}
	
	public boolean isConfImageEditable(String id)
	{
        try{
        ConfigurationImageManager confMgr = ConfigurationImageManager.getInstance();
        ConfigurationImage confImage = confMgr.getConfigurationImageById(id);
        
        if (confImage != null)
        {
            ModuleMemberPermissions perms = confImage.getPermissions();
            return isEditable(perms);
        }
        } catch (Exception e) {
            log.error("Failed to check if tempalte is editable", e);            
        }
        
        return false;		
	}
	
	/**
	 * An unknown metadata id or a failed lookup answers false.
	 */
	public boolean isMetaDataVisible(String id)
	{
        try{
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            MetaData md = mdMgr.getMetaData(id, true);

            if (md != null)
            {
                ModuleMemberPermissions perms = md.getPermissions();
                return isVisible(perms);
            }

        } catch (Exception e) {
            log.error("Failed to check if meta data is visible", e);         
        }
        
        return false;
	}
	
	public boolean isMetaDataEditable(String id)
	{
        try{
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            MetaData md = mdMgr.getMetaData(id, true);

            if (md != null)
            {
                ModuleMemberPermissions perms = md.getPermissions();
                return isEditable(perms);
            }

        } catch (Exception e) {
            log.error("Failed to check if meta data is editable", e);         
        }
        
        return false;	    
	}
	
	/**
	 * No existence check is made: if the environment manager returns no permissions, isVisible
	 * treats that as unrestricted.
	 */
	public boolean isEnvVariableVisible(String id)
	{   
	    ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
	    
	    ModuleMemberPermissions perms = envMgr.getEnvVarPermissions(id);
	    
	    return isVisible(perms);
	    
	}
	
    /**
     * As with visibility, null permissions from the environment manager let anyone edit.
     */
    public boolean isEnvVariableEditable(String id)
    {
        ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
        
        ModuleMemberPermissions perms = envMgr.getEnvVarPermissions(id);
        
        return isEditable(perms);
        
    }
	
    /**
     * A collection unit is judged by the module member whose id getLbmId returns for it; a unit
     * with no such id, or an unknown unit, answers false.
     */
    public boolean isCollectionUnitVisible(String id)
    {
        boolean result = false;
        
        CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(id);
        
        if (cu != null){
            
            String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
            if (lbmId != null){
                result = isModuleMemberVisible(lbmId);
            }
            
            return result;
        }
        
        return result;
    }
    
    /**
     * Edit rights come from the mapped module member; when there is no unit or no mapped id, the
     * answer is false.
     */
    public boolean isCollectionUnitEditable(String id)
    {
        boolean result = false;
        
        CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(id);
        
        if (cu != null){
            
            String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
            if (lbmId != null){
                result = isModuleMemberEditable(lbmId);
            }
            
            return result;
        }
        
        return result;
    }
    
    /**
     * Permissions are read from the default widgets view for the id; when there is none, the
     * answer is false.
     */
    public boolean isWidgetsViewVisible(String id)
    {
        ZalmeRioWidgetsManager widgetsMgr = ZalmeRioWidgetsManager.getIntsance();
        WidgetsView widgetsView = widgetsMgr.getDefaultWidgetsView(id);
        
        if (widgetsView != null)
        {
            ModuleMemberPermissions perms = widgetsView.getPermissions();
            return isVisible(perms);
        }
        return false;
    }
    
    public boolean isWidgetsViewEditable(String id)
    {
        ZalmeRioWidgetsManager widgetsMgr = ZalmeRioWidgetsManager.getIntsance();
        WidgetsView widgetsView = widgetsMgr.getDefaultWidgetsView(id);
        
        if (widgetsView != null)
        {
            ModuleMemberPermissions perms = widgetsView.getPermissions();
            return isEditable(perms);
        }
        return false;
    }
    
    /**
     * A null saved search answers false rather than being treated as unrestricted.
     */
    public boolean isSavedSearchVisible(SavedSearch savedSearch)
    {
        try {
            if (savedSearch != null)
            {
                ModuleMemberPermissions perms = savedSearch.getPermissions();
                return isVisible(perms);
            }
        } catch (Exception e) {
            log.error("Failed to check if saved search is editable", e);            
        }

        return false;
    }
    
    /**
     * Editing follows the search's own permissions; a null search or a failure answers false.
     */
    public boolean isSavedSearchEditable(SavedSearch savedSearch)
    {
        try {
            if (savedSearch != null)
            {
                ModuleMemberPermissions perms = savedSearch.getPermissions();
                return isEditable(perms);
            }
        } catch (Exception e) {
            log.error("Failed to check if saved search is editable", e);            
        }

        return false;
    }
    
    public boolean isShowLogout()
    {
        return showLogout;
    }
    
    public void setShowLogout(boolean showLogout)
    {
        this.showLogout = showLogout;
    }
    
    /**
     * The external validator lives on the principal, so it follows whatever setUser last stored.
     */
    public Validator getExternalValidator() {
        if (userPrincipal != null){
            return userPrincipal.getExternalValidator();
        }
        return null;
    }
    
    /**
     * With no principal this does nothing, and the validator is not kept anywhere else.
     */
    public void setExternalValidator(Validator externalValidator) {
        if (userPrincipal != null){
            userPrincipal.setExternalValidator(externalValidator);
        }
    }

    /**
     * Only an ExternalValidator carries a validation URL; any other validator, or none, yields
     * null.
     */
    public String getExternalValidatorURL() {
        Validator extValidator = getExternalValidator();
        if (extValidator != null && extValidator instanceof ExternalValidator){
            return ((ExternalValidator)extValidator).getValidationURL();
        }
        return null;
    }
    
    /**
     * Object.clone copies the fields shallowly; the principal is then cloned, so setting an
     * external validator on the copy changes the copy's principal object rather than the original.
     */
    public Object clone(){
        UserSecurity userSecurity = null;
        try {
            userSecurity = (UserSecurity)super.clone();
            
            if (userPrincipal != null) {
                
                userSecurity.userPrincipal = (SecurityPrincipal)userPrincipal.clone();
            }
            
        }catch (Exception e){
            // If super.clone failed, null is returned; if only the principal clone failed, the
            // copy is returned still sharing the original principal.
            log.error("Failed to clone user security", e);
        }
        return userSecurity;
    }
    
}

/*
 * Carries out user, group and policy work for the realm: authentication through a fresh
 * Authenticator, listing and sorting groups and policies, filling and storing principals, and
 * permission checks. Reads and writes through getZalmerioRealm do nothing or return an empty
 * result when that realm is null, while getUser, getGroup, getPolicy and the fill methods use
 * getInfo().getRealm() without a null check. Many methods take a UserSecurity they never read;
 * getGroups, isHavePermission and getPrincicpalSearcher do use it. Permission checks grant
 * everything when security is disabled and no user is known.
 */
package zalmerio.eye.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioEntitiesHelper;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.base.UserCallbackHandler;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.site.UserContext;

/**
 * User, group and policy operations over the realms that ZalmerioSecurityManager supplies.
 */
public abstract class BaseSecurityManager {

    protected BaseSecurityManager() {
    }
    
   
    /**
     * Autenticate user
     * 
     * @param username - username
     * @param password - password
     * @return autenticated user security
     * @throws Exception
     */
    public UserSecurity autenticate(String username, String password) throws Exception {
        // The credentials are wrapped in a SimpleCallbackHandler and passed to the handler
        // overload, so both paths authenticate the same way.
        return autenticate(new SimpleCallbackHandler(username, password));
    }
   
    
    
    public UserSecurity autenticate(CallbackHandler handler) throws Exception {
        
    	// A new Authenticator is created on each call, so no login state carries over between
    	// attempts.
    	Authenticator login = ZalmerioSecurityManager.getInstance().createZalmerioLogin();
    	
    	SecurityPrincipal principal= login.authenticate(handler);
    	
    	// A principal without a user is treated as a failed login and yields null, just like no
    	// principal; exceptions from authenticate reach the caller.
    	if(principal!=null&&principal.getUser()!=null)
    	{
    		return new UserSecurity(principal,this);
    	}
       
    	return null;
    }
    
    /**
     * logout from user session
     * 
     * @return logout result
     * @throws Exception
     */
    public boolean logout() throws Exception {
        
    	// Holds no session state, so there is nothing to clear; ApplicationSecurityManager
    	// overrides this to drop its user.
    	return true;
    }
    
    /**
     * Is security enabled
     * 
     * @return result
     */
    public boolean isSecurityEnabled()
    {
    	return ZalmerioSecurityManager.getInstance().isEnabled();
    }

    
    
    /**
     * Get user groups
     * 
     * @param security - user security context
     * @param associatedGroups - add associated groups
     * @param administeredGroups  - add administered groups
     * @return collection of groups
     */
    public ZalmerioGroup[] getGroups(UserSecurity security,boolean associatedGroups,boolean administeredGroups)
    {
        // Walks every group in the realm and keeps those the user may see; security and its user
        // must be non-null, since getUser() is called on them without a check.
        ZalmerioRealm  realm =  ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        
        HashSet set = new HashSet();
        
        ZalmerioGroup[] result = null;
        
        if(realm!=null)
        {
        	Collection col  = realm.getGroups();
            
            Iterator it  = col.iterator();
            
            // Membership in the group named "administrators" makes every realm group pass,
            // whatever the two flags say.
            boolean isAdmin = security.getUser().getAssociatedGroup("administrators")!=null;
            
            while (it.hasNext()) 
            {
                
                boolean groupOk = false;
                
            	ZalmerioGroup group = (ZalmerioGroup)it.next();
                
                if(isAdmin)
                {
                	groupOk = true;
                }
                else
                {
                   // Either flag is enough to keep a group; with both false a non-admin gets an
                   // empty array.
                   if(associatedGroups)	
                   {
                    if(security.getUser().getAssociatedGroup(group.getName())!=null)
                    {
                        groupOk = true;
                    }
                   }
                  
                   if(administeredGroups)
                   {
                   
	                   if(security.getUser().getAdministeredGroup(group.getName())!=null)
	                   {
	                        groupOk = true;
	                   }
                   
                   }
                
                }
                
                if(groupOk)
                {
                    set.add(group);
                    // Members of type "group" add the groups that ZalmerioEntitiesHelper collects
                    // from them; the HashSet keeps one copy of a group reached both directly and
                    // through a parent, e.g. a user in A where A contains B gets A plus B's
                    // collected groups once each.
                    Iterator git = group.getMembers().iterator();
                    while (git.hasNext()) 
                    {
                        ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal)git.next();
                        if(p.getType().equals("group"))
                        {
                            set.addAll(ZalmerioEntitiesHelper.getGroupsCollectionFromGroup((ZalmerioGroup)p));
                        }
                    }
                }
                
            }
            
            
           
            
            // HashSet order is arbitrary; getGroupsByOrder sorts when order matters.
            result =  (ZalmerioGroup[])set.toArray(new ZalmerioGroup[set.size()]);
        }
        else
        {
            // Without a realm the result is an empty array, never null.
            result = new ZalmerioGroup[] {};
        }
        
        return result;
    }
    
    
    /**
     * Get user ordered groups
     * 
     * @param security - user security context
     * @param ascend - ascending symbols order
     * @return collection of groups
     */
    
    public ZalmerioGroup[] getGroupsByOrder(UserSecurity security, boolean ascend)
    {
        
    	// Both associated and administered groups are included.
    	return getGroupsByOrder(security,ascend,true,true);
    	
    }
    
    
    
    /**
     * Get user ordered groups
     * 
     * @param security - user security context
     * @param ascend - ascending symbols order
     * @param associatedGroups - add associated groups
     * @param administeredGroups  - add administered groups
     * @return collection of groups
     */
    
    public ZalmerioGroup[] getGroupsByOrder(UserSecurity security, boolean ascend,boolean associatedGroups,boolean administeredGroups)
    {
        
    	ZalmerioGroup[] result = getGroups(security,associatedGroups,administeredGroups);
        
        // The array from getGroups is sorted in place and returned as is.
        ZalmerioEntitiesHelper.sort(result,ascend);
        
        return result;
        
    }
    
    
    /**
     * Get user policies
     * 
     * @param security - user security context
     * @return collection of policies
     */
    public ZalmerioPolicy[] getPolicies(UserSecurity security)
    {
    
    	ZalmerioRealm  realm =  ZalmerioSecurityManager.getInstance().getZalmerioRealm();
       
        
        ZalmerioPolicy[] result = null;
        
        if(realm!=null)
        {
        	// Every policy in the realm is returned, whatever the user.
        	Collection col  = realm.getPolicies();
            result =  (ZalmerioPolicy[])col.toArray(new ZalmerioPolicy[col.size()]);
        }
        else
        {
            result = new ZalmerioPolicy[] {};
        }
        
        return result;
    }
    
    
    
    
    /**
     * Get policies ordered by name
     * 
     * @param context - system security context
     * @param ascend - if ascending sort 
     * @return policies array
     */
    public ZalmerioPolicy[] getPoliciesByOrder(UserSecurity context,boolean ascend)
    {
        ZalmerioPolicy[] result = getPolicies(context);
        
        ZalmerioEntitiesHelper.sort(result, ascend);
        
        return result;
    }
    
    
    /**
     * These three read the realm from getInfo().getRealm() rather than getZalmerioRealm(), and
     * ignore the security argument.
     */
    public ZalmerioUser getUser(UserSecurity security, String name)
    {
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getUser(name);
    }
    
    public ZalmerioGroup getGroup(UserSecurity security, String name)
    {
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getGroup(name);
    }
    
    public ZalmerioPolicy getPolicy(UserSecurity security, String name)
    {
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getPolicy(name);
    }
    
    public void fillZalmerioPrincipalParameters(ZalmerioPrincipal principal,String name, String displayName, String description)
    {
        // The name, display name and description are overwritten, including with null values.
        principal.setName(name);
        principal.setDisplayName(displayName);
        principal.setDescription(description);
    }
    
    public void fillGroupMemberParameters(ZalmerioGroupMemberPrincipal principal,String username, String displayName, 
            String description, String[] associatedGroups, String[] administeredGroups, String policy)
    {
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        fillZalmerioPrincipalParameters(principal, username, displayName, description);
        HashMap map = new HashMap();
        // Names missing from the realm are skipped; the map is keyed by group name, so a repeated
        // name keeps one entry. A null array leaves the principal's associated groups untouched,
        // whereas an empty array sets an empty map.
        if(associatedGroups != null)
        {
            for(int i = 0; i < associatedGroups.length; i++)
            {
                ZalmerioGroup group = realm.getGroup(associatedGroups[i]);
                if(group != null)
                {
                    map.put(group.getName(), group);
                }
            }
            
            principal.setAssociatedGroups(map);
        }
        if(administeredGroups != null)
        {
            // A new map is made so the administered groups never share the map already given to
            // setAssociatedGroups.
            map = new HashMap();
            for(int i = 0; i < administeredGroups.length; i++)
            {
                ZalmerioGroup group = realm.getGroup(administeredGroups[i]);
                if(group != null)
                {
                    map.put(group.getName(), group);
                }
            }
           
            principal.setAdministeredGroups(map);
        }
        // A null policy name removes the policy; otherwise whatever realm.getPolicy returns for
        // that name is set.
        if(policy != null)
        {
            ZalmerioPolicy principalPolicy = realm.getPolicy(policy);
            principal.setPolicy(principalPolicy);
        }else{
            principal.setPolicy(null);
        }
        
        
    }
    
    public void fillGroupParameters(ZalmerioGroup group,String groupname, String displayName,
            String description, String[] associatedGroups, String[] administeredGroups, String policy,
            String[] members,String[] admins)
    {
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        // Name, description, groups and policy are filled first with the same rules as for a
        // single member.
        fillGroupMemberParameters(group, groupname, displayName, description, associatedGroups, administeredGroups, policy);
        // Members are cleared before the rebuild, so the new list replaces the old one; members
        // must be non-null, while a null admins array just leaves no admins.
        group.clearMembers();
        for(int i = 0; i < members.length; i++)
        {
            // A group is looked up first, so when a group and a user share a name the group
            // becomes the member; names matching neither are skipped.
            ZalmerioGroupMemberPrincipal member = realm.getGroup(members[i]);
            if(member == null)
            {
                member = realm.getUser(members[i]);
            }
            if(member != null)
            {
                group.addMember(member);
            }
        }
        group.clearAdmins();
        if(admins != null)
        {
	        for(int i = 0; i < admins.length; i++)
	        {
	            
	            ZalmerioGroupMemberPrincipal admin = realm.getGroup(admins[i]);
	            if(admin == null)
	            {
	                admin = realm.getUser(admins[i]);
	            }
	            if(admin != null)
	            {
	                group.addAdmin(admin);
	            }
	        }
        }
        
    }
    
    
    public void setUser(UserSecurity security, ZalmerioUser user, String password)
    {
        
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
            // A null password adds the user through the overload without a password.
            if(password != null)
            {
                realm.addUser(user,password);
            }
            else
            {
                realm.addUser(user);
            }
        }
        
    }
    
   
    public void removeUser(UserSecurity security , String name)
    {
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
           realm.removeUser(name);
           
        }
    }
    
    public void setGroup(UserSecurity security , ZalmerioGroup group)
    {
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
           realm.addGroup(group);
           
        }
    }
    
    
    public void removeGroup(UserSecurity security, String name)
    {
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
           realm.removeGroup(name);
           
        }
    }
    
    
    public void setPolicy(UserSecurity security , ZalmerioPolicy policy)
    {
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
           realm.addPolicy(policy);
           
        }
    }
    
    
    public void removePolicy(UserSecurity security, String name)
    {
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
           realm.removePolicy(name);
           
        }
    }
    
    
    
    
    
    public boolean isHavePermission(UserSecurity security,String permission)
    {
    	
    	// With no user context, permission is granted only while security is disabled; otherwise
    	// the answer is the user's own isHavePermission.
    	if(security==null)
    	{
    		return !isSecurityEnabled();
    	}
    	
    	if(!security.isHavePermission(permission))
    	{
    		return false;
    	}
    	
    	return true;
    	
    }
    
    
    public boolean isHavePermission(UserContext userContext , String permission)
    {
    	
    	// Same rule as the UserSecurity overload, with a missing user treated like a missing
    	// context.
    	if(userContext==null||userContext.getUser()==null)
    	{
    		return !isSecurityEnabled();
    	}
    	
    	if(!userContext.getUser().isHavePermission(permission))
    	{
    		return false;
    	}
    	
    	return true;
    	
    }
    
    
    public Collection getGroupsMembersByNames(Collection col,boolean addAllChilds)
    {
        Set set = new HashSet();
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if(realm != null)
        {
            Iterator i = col.iterator();
            while (i.hasNext()) {
                // Each entry is turned into a name with toString; a group of that name wins over a
                // user of the same name, and names matching neither are dropped.
                String name = i.next().toString();
                ZalmerioGroup group =realm.getGroup(name);
                if(group!=null)
                {
                    if(addAllChilds)
                    {	
                    	// With addAllChilds the group itself and all its members come in through
                    	// getAllMembersIncludeMe; otherwise only the group is added.
                    	set.addAll(group.getAllMembersIncludeMe());
                    }
                    else
                    {
                    	set.add(group);
                    }
                }
                else
                {
                    ZalmerioUser user =realm.getUser(name);
                    if(user!=null)
                    {
                        set.add(user);
                    }
                }
            }
            
            return set;
        }
        
        // Without a realm the result is an empty set, never null.
        return set;
    }
    
    
    
    public PrincipalSearcher getPrincicpalSearcher(UserSecurity security)
    {
        // A null security or a missing searcher factory both give null, so callers must check the
        // result.
        if(security == null)
        {
            return null;
        }
        UserCallbackHandler handler = new UserCallbackHandler(security);
        PrincipalSearcherFactory factory = ZalmerioSecurityManager.getInstance().getSearcherFactory();
        
        return (factory == null) ? null : factory.createPrincipalSearcher(handler);
       
    }

    
    
    
   
  
}

/*
 * Works out which users, groups and policies fall under a logged-in principal's administration,
 * and uses those sets to strip group links, keep permission entries the caller cannot manage, and
 * gate API access. Admin users go straight to the "All" group or to the manager's full ordered
 * policy list. Other users are resolved from the groups they administer directly plus the groups
 * administered through their associated groups, found by recursion. Policy lookups combine
 * ancestor, descendant and group-admin sources, sort them by lower-cased display name, and can
 * fold them into one merged policy. The user-based lookups return null when the security or its
 * user is missing.
 */
package zalmerio.eye.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.entities.ZalmerioEntitiesHelper;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.error.ErrorModel;

public class ZalmerioSecurityHelper {

    /**
     * Used only to report a failed clone in getPermissionsFromRequest.
     */
    protected static Logger log = Logger.getLogger(ZalmerioSecurityHelper.class);
    
    /**
     * Admins get every member of the "All" group. Other users get the union of all members of each
     * group they administer directly or through their associated groups. A HashSet collapses a
     * user who appears in several of those groups into one entry.
     */
    public static Collection getUsersCollectionFromUser(UserSecurity security) {
        ZalmerioUser user = null;        
        ZalmerioGroup group = null;                    
        if (security != null && security.getUser() != null) {            
            user = security.getUser();
            if (user.isAdmin()) {                
                return WebSecurityManager.getInstance().getGroup(security, "All").getAllMembers();
            }
            HashSet set = new HashSet();
            // Copying into a new set means the addAll below never changes the collection handed
            // back by the user.
            Collection groups = new HashSet(user.getAdministeredGroups());
            groups.addAll(getAdministeredGroupsByGroups(user.getAssociatedGroups()));
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                group = (ZalmerioGroup)it.next();                
                set.addAll(group.getAllMembers());
            }                       
            return set;
        }
        return null;
    }
    
    /**
     * Admins get every group member of "All" plus "All" itself. For other users, each directly
     * administered group is expanded through ZalmerioEntitiesHelper.getGroupsCollectionFromGroup.
     * Groups reached through associated groups are added as getAdministeredGroupsByGroup already
     * expands them.
     */
    public static Collection getGroupsCollectionFromUser(UserSecurity security) {
        ZalmerioUser user = null;        
        ZalmerioGroup group = null;                    
        if (security != null && security.getUser() != null) {            
            user = security.getUser();
            if (user.isAdmin()) {
                Collection col = WebSecurityManager.getInstance().getGroup(security, "All").getAllGroupMembers();
                col.add(WebSecurityManager.getInstance().getGroup(security, "All"));
                return col;
            }
            HashSet set = new HashSet();
            Collection groups = user.getAdministeredGroups();                     
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                group = (ZalmerioGroup)it.next();                
                set.addAll(ZalmerioEntitiesHelper.getGroupsCollectionFromGroup(group));
            }                       
            set.addAll(getAdministeredGroupsByGroups(user.getAssociatedGroups()));
            return set;
        }
        return null;
    }
    
    /**
     * Users are added into the group collection, so the result mixes both kinds of principal. Both
     * lookups return null under the same condition, so the fallback return of users is null
     * whenever groups is null.
     */
    public static Collection getPrincipalsCollectionFromUser(UserSecurity security) {
        Collection groups = getGroupsCollectionFromUser(security);
        Collection users = getUsersCollectionFromUser(security);
        if (groups != null) {
            groups.addAll(users);
            return groups;
        }
        return users;
    }       
    
    /**
     * Returns the union of getAdministeredGroupsByGroup over every given group; an empty input
     * gives an empty set. The argument must not be null, since its iterator is taken directly.
     */
    public static Collection getAdministeredGroupsByGroups(Collection groups) {
        HashSet result = new HashSet();
        ZalmerioGroup group;
        Iterator it = groups.iterator();
        while (it.hasNext()) {
            group = (ZalmerioGroup)it.next();            
            result.addAll(getAdministeredGroupsByGroup(group));
        }
        return result;
    }
    
    /**
     * Administration is inherited upward through association. Each group this group administers is
     * expanded through the helper, and then every associated group is searched the same way by
     * recursion. Example: a user in A, where A is associated with B and B administers C, gets C
     * and its expansion through getAdministeredGroupsByUser -> ByGroups(A) -> ByGroup(A) ->
     * ByGroup(B).
     */
    public static Collection getAdministeredGroupsByGroup(ZalmerioGroup group) {
        HashSet set = new HashSet();
        Collection groups = group.getAdministeredGroups();
        ZalmerioGroup g;
        for (Iterator git = groups.iterator(); git.hasNext(); ) {
            g = (ZalmerioGroup)git.next();
            set.addAll(ZalmerioEntitiesHelper.getGroupsCollectionFromGroup(g));
        }
        for (Iterator it = group.getAssociatedGroups().iterator(); it.hasNext(); ) {
            ZalmerioGroup p = (ZalmerioGroup)it.next();
            set.addAll(getAdministeredGroupsByGroup(p));
        }
        return set;
    }
    
    /**
     * Collects the group's own policy, if set, and then the policies of every associated group,
     * recursively up the association chain. The set keeps a policy reached by two paths only once.
     */
    public static Collection getPoliciesFromGroupAndAncestors(ZalmerioGroup group) {
        Set result = new HashSet();
        if (group.getPolicy() != null) {
            result.add(group.getPolicy());
        }
        ZalmerioGroup g;
        for (Iterator it = group.getAssociatedGroups().iterator(); it.hasNext(); ) {
            g = (ZalmerioGroup)it.next();
            result.addAll(getPoliciesFromGroupAndAncestors(g));
        }
        return result;
    }
    
    
    /**
     * Only members whose type is "group" are descended into, and users are skipped. Nested calls
     * always pass true, so the flag only controls whether the starting group's own policy is
     * included; everything below it always contributes.
     */
    public static Collection getPoliciesFromGroupAndDescendants(ZalmerioGroup group, boolean includeOwnPolicy) {
        Set result = new HashSet();
        if (includeOwnPolicy && group.getPolicy() != null) {
            result.add(group.getPolicy());
        }        
        for (Iterator it = group.getMembers().iterator(); it.hasNext(); ) {
            ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal)it.next();
            if (p.getType().equals("group")) {
                result.addAll(getPoliciesFromGroupAndDescendants((ZalmerioGroup)p, true));
            }
            
        }
        return result;    
    }
    
    /**
     * Admins get the manager's ordered policy list, and the three flags are ignored. Other users
     * get a set built from their own policy (if requested), ancestor and/or descendant policies of
     * their administered groups, and all group-admin policies, which are added whatever the flags
     * are. The result is sorted alphabetically by display name.
     */
    public static ZalmerioPolicy[] getPoliciesFromUser(
            UserSecurity security, boolean includeOwnPolicy, 
                boolean searchInAncestors, boolean searchInDescendants) {
        ZalmerioUser user = null;
        if (security != null && security.getUser() != null) {
            user = security.getUser();
            if (user.isAdmin()) {
                return WebSecurityManager.getInstance().getPoliciesByOrder(security, true);
            }
            Set result = new HashSet();
            if (includeOwnPolicy && user.getPolicy() != null) {
                result.add(user.getPolicy());
            }
            // This is the same administered-group set that getUsersCollectionFromUser builds, so
            // policies and users are scoped identically.
            HashSet groups = new HashSet(user.getAdministeredGroups());
            groups.addAll(getAdministeredGroupsByGroups(user.getAssociatedGroups()));            
            Iterator it;
            if (searchInAncestors) {
                it = groups.iterator();
                while (it.hasNext()) {
                    ZalmerioGroup group = (ZalmerioGroup)it.next();
                    result.addAll(getPoliciesFromGroupAndAncestors(group));
                }
            }
            if (searchInDescendants) {
                it = groups.iterator();
                while (it.hasNext()) {
                    ZalmerioGroup group = (ZalmerioGroup)it.next();
                    result.addAll(getPoliciesFromGroupAndDescendants(group, false));                
                }
            }
            result.addAll(getAllPoliciesForGroupAdmin(security));
            LinkedList list = new LinkedList(result);
            // Nulls sort first, and names are compared lower-cased, so "alpha" sorts before
            // "Beta". Two policies with equal names compare as 0 but both stay in the list.
            Collections.sort(list, new Comparator() {     
                    public int compare(Object o1, Object o2) {
                        if (o1 == null && o2 == null) {
                            return 0;
                        }
                        if (o1 == null) {
                            return -1;
                        }
                        if (o2 == null) {
                            return 1;
                        }

                        ZalmerioPolicy policy1 = (ZalmerioPolicy) o1;
                        ZalmerioPolicy policy2 = (ZalmerioPolicy) o2;

                        return policy1.getDisplayName().toLowerCase().compareTo(policy2.getDisplayName().toLowerCase());
                    }
            });            
            return (ZalmerioPolicy[])list.toArray(new ZalmerioPolicy[list.size()]);
        }
        return null;
    }
    
    /**
     * A policy is kept when at least one of its associated groups matches, by name string, a group
     * the caller administers. Example: a policy associated with {"Sales","HR"} and a caller
     * administering {"HR"} leaves {"HR"} after retainAll, so the policy is included. The security
     * must carry a user, because the group collection is otherwise null.
     */
    public static Collection getAllPoliciesForGroupAdmin(UserSecurity security) {
        HashSet result = new HashSet();
        ZalmerioPolicy[] policies = WebSecurityManager.getInstance().getPolicies(security);
        Collection col = getGroupsCollectionFromUser(security);
        HashSet userGroupsIds = new HashSet();
        for (Iterator it = col.iterator(); it.hasNext(); ) {
            userGroupsIds.add(((ZalmerioGroup)it.next()).getName());            
        }
        for (int i = 0; i < policies.length; i++) {
            HashSet assGroups = new HashSet(policies[i].getAssociatedGroups());
            assGroups.retainAll(userGroupsIds);
            if (!assGroups.isEmpty()) {
                result.add(policies[i]);
            }
        }
        return result;
    }
    
    /**
     * Merges the sorted policies left to right, so three policies become merge(merge(p0,p1),p2). A
     * single policy is returned unmerged, and a null or empty result gives null.
     */
    public static ZalmerioPolicy getMergedPolicyFromUser(
            UserSecurity security, boolean includeOwnPolicy, 
                boolean searchInAncestors, boolean searchInDescendants) {
        ZalmerioPolicy[] policies = getPoliciesFromUser(security, includeOwnPolicy, searchInAncestors, searchInDescendants);
        if (policies == null || policies.length == 0) {
            return null;    
        }
        if (policies.length == 1) {
            return policies[0];
        }
        ZalmerioPolicy result = ZalmerioPolicy.mergePolicies(policies[0], policies[1]);
        if (policies.length > 2) {
            for (int i = 2; i < policies.length; i++) {
                result = ZalmerioPolicy.mergePolicies(result, policies[i]);
            }
            return result;
        }
        return result;        
    }    
    
    /**
     * Unknown user names are ignored without error.
     */
    public static void removeVisibleGroupsFromUser(UserSecurity security, String userName) {
        WebSecurityManager manager = WebSecurityManager.getInstance();
        ZalmerioUser user = manager.getUser(security, userName);
        if (user != null) {
            removeVisibleGroups(security, user);
        }
    }
    
    
    /**
     * Unknown group names are ignored without error.
     */
    public static void removeVisibleGroupsFromGroup(UserSecurity security, String groupName) {
        WebSecurityManager manager = WebSecurityManager.getInstance();
        ZalmerioGroup group = manager.getGroup(security, groupName);
        if (group != null) {
            removeVisibleGroups(security, group);
        }
    }
         
    
    /**
     * Removes from p every associated and administered group that the caller administers, saves p
     * through the manager according to its type, and then deletes it if no groups remain.
     * Principals of any type other than "group" or "user" are neither saved nor deleted.
     */
    public static void removeVisibleGroups(UserSecurity security, ZalmerioGroupMemberPrincipal p) {
        if (p == null) {
            return;
        }
        HashSet userSecurityGroups = new HashSet(getGroupsCollectionFromUser(security));
        // The loop walks a copy, so removing groups from p does not change the collection being
        // iterated.
        Collection assGroups = new HashSet(p.getAssociatedGroups());
        ZalmerioGroup group;        
        for (Iterator it = assGroups.iterator(); it.hasNext(); ) {
            group = (ZalmerioGroup)it.next();
            if (userSecurityGroups.contains(group)) {
                p.removeAssociatedGroup(group.getName());
            }
        }
        Collection adminGroups = new HashSet(p.getAdministeredGroups());
        for (Iterator it = adminGroups.iterator(); it.hasNext(); ) {
            group = (ZalmerioGroup)it.next();
            if (userSecurityGroups.contains(group)) {
                p.removeAdministeredGroup(group.getName());
            }
        }
        // Saving happens before the emptiness check, so the stored principal reflects the removals
        // even when it is deleted right after.
        WebSecurityManager manager = WebSecurityManager.getInstance();
        if (p.getType().equals("group")) {
            manager.setGroup(security, (ZalmerioGroup)p);
        } else if (p.getType().equals("user")) {
            manager.setUser(security, (ZalmerioUser)p, null);
        }
        // the principal is removed only when no associated and no administered groups are left
        if (p.getAssociatedGroups() == null || p.getAssociatedGroups().isEmpty()) {
            if (p.getAdministeredGroups() == null || p.getAdministeredGroups().isEmpty()) {
                if (p.getType().equals("group")) {
                    manager.removeGroup(security, p.getName());                
                } else if (p.getType().equals("user")) {
                    manager.removeUser(security, p.getName());
                }
            }
        }
    }
    
    /**
     * Returns the given groups that the caller does not administer. For admins, and for a null
     * security, it returns an empty set because nothing lies outside their control. A non-null
     * security must have a user, since isAdmin is called on it directly.
     */
    public static Collection getNonAdministeredGroups(UserSecurity security, Collection groups) {
        HashSet result = new HashSet();
        if (security == null || security.getUser().isAdmin()) {
            return result;
        }
        Collection userSecurityGroups = getGroupsCollectionFromUser(security);
        for (Iterator it = groups.iterator(); it.hasNext(); ) {
            ZalmerioGroup group = (ZalmerioGroup)it.next();
            if (!userSecurityGroups.contains(group)) {
                result.add(group);
            }
        }
        return result;
    }
    
    /**
     * Same filtering as getNonAdministeredGroups, applied to users against the caller's
     * administered users.
     */
    public static Collection getNonAdministeredUsers(UserSecurity security, Collection users) {
        HashSet result = new HashSet();
        if (security == null || security.getUser().isAdmin()) {
            return result;
        }
        Collection userSecurityUsers = getUsersCollectionFromUser(security);
        for (Iterator it = users.iterator(); it.hasNext(); ) {
            ZalmerioUser u = (ZalmerioUser)it.next();
            if (!userSecurityUsers.contains(u)) {
                result.add(u);
            }
        }
        return result;
    }
    
    /**
     * Same filtering against the combined group and user set from getPrincipalsCollectionFromUser.
     */
    public static Collection getNonAdministeredPrincipals(UserSecurity security, Collection principals) {
        HashSet result = new HashSet();
        if (security == null || security.getUser().isAdmin()) {
            return result;
        }
        Collection userSecurityPrincipals = getPrincipalsCollectionFromUser(security);
        for (Iterator it = principals.iterator(); it.hasNext(); ) {
            ZalmerioPrincipal p = (ZalmerioPrincipal)it.next();
            if (!userSecurityPrincipals.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }
    
    /**
     * Returns null unless the request's memberPolicy is "current"; in that case it builds fresh
     * edit and view lists. Each list holds the names selected in the form plus every existing
     * member the caller does not administer, so a group admin cannot drop entries outside their
     * control. Example: existing edit members {"HR","Ops"}, the caller administers only HR, and
     * the form selects {"Dev"}, giving {"Dev","Ops"}.
     */
    public static ModuleMemberPermissions getPermissionsFromRequest(HttpServletRequest request, ZalmerioNode member, ErrorModel errmodel) {
        if (member == null) {
            return null;
        }
        WebSecurityManager manager = WebSecurityManager.getInstance();
        UserSecurity security = manager.getUserSecurity(request);        
        try {            
            // The permissions are read from a copy. If cloning fails, the failure is logged and
            // the original member is read instead.
            member = (ZalmerioNode)member.clone();
        } catch (CloneNotSupportedException e) {
           log.error(new StringBuilder().append("Failed to clone ").append(member.getName()).toString());
        }
        ModuleMemberPermissions permissions = null;     
        String permissionsPolicy = request.getParameter("memberPolicy");     
        if (permissionsPolicy != null && permissionsPolicy.equals("current")) {
            ModuleMemberPermissions orgPermissions = member.getPermissions();
            Collection orgEditMembers = (orgPermissions != null)?orgPermissions.getEditMembers(): null;
            Collection orgViewMembers = (orgPermissions != null)?orgPermissions.getViewMembers(): null;
            Collection nonAdministeredEditMembers = null;
            Collection nonAdministeredViewMembers = null;
            if (orgEditMembers != null) {
                nonAdministeredEditMembers = getNonAdministeredPrincipals(security, manager.getGroupsMembersByNames(orgEditMembers, false));
            }        
            permissions = new ModuleMemberPermissions();
            String[] editNames = request.getParameterValues("selectedEditMembersList");                                                    
            HashSet editNamesCol = new HashSet();
            if (editNames != null && editNames.length > 0) {
                for (int i = 0; i < editNames.length; i++) {
                    editNamesCol.add(editNames[i]);
                }
            }
            if (nonAdministeredEditMembers != null) {
                for (Iterator it = nonAdministeredEditMembers.iterator(); it.hasNext(); ) {
                    ZalmerioPrincipal p = (ZalmerioPrincipal)it.next();
                    editNamesCol.add(p.getName());
                }
            }
            // An empty selection leaves the edit members unset on the new object rather than
            // setting an empty set.
            if (!editNamesCol.isEmpty()) {
                permissions.setEditMembers(editNamesCol);
            }

            if (orgViewMembers != null) {
                nonAdministeredViewMembers = getNonAdministeredPrincipals(security, manager.getGroupsMembersByNames(orgViewMembers, false));
            }
            String[] viewNames = request.getParameterValues("selectedViewMembersList");                    
            HashSet viewNamesCol = new HashSet();
            if (viewNames != null && viewNames.length > 0) {
                for (int i = 0; i < viewNames.length; i++) {
                    viewNamesCol.add(viewNames[i]);
                }
            }
            if (nonAdministeredViewMembers != null) {
                for (Iterator it = nonAdministeredViewMembers.iterator(); it.hasNext(); ) {
                    ZalmerioPrincipal p = (ZalmerioPrincipal)it.next();                
                    viewNamesCol.add(p.getName());
                }
            }
            // View members follow the same rule as edit members: they are set only when at least
            // one name was collected.
            if (!viewNamesCol.isEmpty()) {
                permissions.setViewMembers(viewNamesCol);
            }                        
        }                
        return permissions;
    }
    
    //--------------------------------------------------------------
    //API
    //--------------------------------------------------------------
    public final static String API_POLICY_NONE = "none";
    public final static String API_POLICY_ALL = "all";
    public final static String API_POLICY_USER_PASSWORD = "userPassword";
    public final static String API_POLICY_USER_PASSWORD_PREDEFINED = "userPaswordPredefined";
    public final static String API_POLICY_PREDEFINED = "predefined";
    
    /**
     * The license is checked before anything else. The "api.policy" property defaults to "none",
     * and a blank value is treated as "none"; both throw. The user-password policies require a
     * non-null userSecurity only while the security manager is enabled. Every other value,
     * including "all", "predefined" and unrecognised strings, is returned unchanged.
     */
    public static String checkForAPIPolicy(UserSecurity userSecurity) throws Exception {       
        if (!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid() ) {            
            throw new Exception("License is not valid");
        }
        String apiPolicy = Configuration.getInstance().getPropertiesManager().getProperty("api.policy", "none");
        if (apiPolicy.length() == 0) {
            apiPolicy = API_POLICY_NONE;
        }
        if (apiPolicy.equals(API_POLICY_NONE)) {
            throw new Exception("API is no permitted");
        }
        if (apiPolicy.equals(API_POLICY_USER_PASSWORD) || apiPolicy.equals(API_POLICY_USER_PASSWORD_PREDEFINED)) {
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {                                  
                if (userSecurity != null) {                        
                    return apiPolicy;
                } else {
                    throw new Exception("User login is invalid");
                }
            }
        }        
        return apiPolicy;
    }
    
    /**
     * Authenticates with the "username" and "password" properties only while security is enabled.
     * An empty or missing username, or a missing password, returns null without trying. An empty
     * password string is still passed on.
     */
    public static UserSecurity getUserSecurity(Properties prop) throws Exception {
        UserSecurity userSecurity = null;
        if (ZalmerioSecurityManager.getInstance().isEnabled()) {
            String user = prop.getProperty("username");
            String password = prop.getProperty("password");
            if (user != null && user.length() > 0 && password != null) {
                userSecurity = WebSecurityManager.getInstance().autenticate(user, password);
            }
        }
        return userSecurity;
    }
    
    /**
     * Triggers a login on the request and then reads the "userSecurity" session attribute.
     * getSession() creates a session if none exists. When security is disabled the result is null.
     */
    public static UserSecurity getUserSecurity(HttpServletRequest request) throws Exception {
        UserSecurity userSecurity = null;
        if (ZalmerioSecurityManager.getInstance().isEnabled()) {            
            WebSecurityManager.getInstance().login(request);
            userSecurity = (UserSecurity)request.getSession().getAttribute("userSecurity");
        }
        return userSecurity;
    }
}

/*
 * Static helpers that convert a UserContext to and from its serializable UserContextPersistancy
 * form and save or load it by user name, with no caching. storeUserContext builds the snapshot and
 * writes it, discarding the returned file. loadUserContext reads the snapshot and rebuilds the
 * context, resolving the saved policy and group names against the realm from
 * ZalmerioSecurityManager and wrapping the user in a new UserSecurity.
 */
package zalmerio.eye.site;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Utility.
 */
public class UserContextUtil_ {
    /**
     * Store user context.
     *
     * @param userContext user context
     */
    protected static void storeUserContext(UserContext userContext) {
        // Nothing is written when the context has no user. A failed write is only logged inside
        // save, and the caller gets no signal of it.
        UserContextPersistancy persistancy = createUserContextPersistancy(userContext);
        if (persistancy != null) {
            persistancy.save();
        }
    }

    /**
     * Null means there is no readable snapshot for this name.
     */
    protected static UserContext loadUserContext(String userName) {
        UserContextPersistancy persistancy = UserContextPersistancy.load(userName);
        if (persistancy != null) {
            return createUserContextFromPersistancy(persistancy);
        }
        return null;
    }

    protected static UserContext createUserContextFromPersistancy(UserContextPersistancy persistancy) {
        if (persistancy == null)
            return null;
        UserContext userContext = new UserContext();
        // Names are resolved when loading, so the rebuilt user reflects the realm as it is now; a
        // group name for which the realm returns null is dropped.
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        ZalmerioUser zalmerioUser = new ZalmerioUser(persistancy.getUserName());
        String policyName = persistancy.getPolicyName();
        // With no realm, the user is rebuilt with its name only, without policy or groups, but the
        // sets and flags below are still restored.
        if (realm != null) {
            if (policyName != null) {
                ZalmerioPolicy policy = realm.getPolicy(policyName);
                zalmerioUser.setPolicy(policy);
            }
            HashSet associatedGroups = persistancy.getAssociatedGroups();
            if (associatedGroups != null) {
                Iterator it = associatedGroups.iterator();
                while (it.hasNext()) {
                    String groupName = (String) it.next();
                    ZalmerioGroup group = realm.getGroup(groupName);
                    if (group != null) {
                        zalmerioUser.addAssociatedGroup(group);
                    }
                }
            }
            HashSet administeredGroups = persistancy.getAdministeredGroups();
            if (administeredGroups != null) {
                Iterator it = administeredGroups.iterator();
                while (it.hasNext()) {
                    String groupName = (String) it.next();
                    ZalmerioGroup group = realm.getGroup(groupName);
                    if (group != null) {
                        zalmerioUser.addAdministeredGroup(group);
                    }
                }
            }
        }
        // A new principal and UserSecurity are built on each load, tied to the instance from
        // WebSecurityManager.getInstance().
        UserSecurity security = new UserSecurity(new SecurityPrincipal(zalmerioUser), WebSecurityManager.getInstance());
        userContext.setUser(security);

        userContext.setIncludeSet(persistancy.getIncludeSet());
        userContext.setExcludeSet(persistancy.getExcludeSet());
        userContext.setIncludeMembersSet(persistancy.getIncludeMembersSet());
        userContext.setTreatEmptyIncSetAsAll(persistancy.isTreatEmptyIncSetAsAll());
        userContext.setAdmin(persistancy.isAdmin());
        userContext.setCheckIncludeMembersSet(persistancy.isCheckIncludeMembersSet());
        return userContext;
    }

    /**
     * Returns null when the context, its UserSecurity or its user is missing, and storeUserContext
     * then writes nothing.
     */
    protected static UserContextPersistancy createUserContextPersistancy(UserContext userContext) {
        if (userContext == null)
            return null;
        UserSecurity userSecurity = userContext.getUser();
        if (userSecurity == null)
            return null;
        ZalmerioUser zalmerioUser = userSecurity.getUser();
        if (zalmerioUser == null)
            return null;
        String userName = zalmerioUser.getName();
        ZalmerioPolicy policy = zalmerioUser.getPolicy();

        UserContextPersistancy persistancy = new UserContextPersistancy();
        persistancy.setUserName(userName);
        // A null policy leaves policyName null, which loading treats as having no policy.
        if (policy != null) {
            persistancy.setPolicyName(policy.getName());
        }
        Collection associatedGroups = zalmerioUser.getAssociatedGroups();
        if (associatedGroups != null) {
            Iterator it = associatedGroups.iterator();
            while (it.hasNext()) {
                ZalmerioGroup group = (ZalmerioGroup) it.next();
                // Only each group's getName() is kept; for example, a user in groups A and B
                // yields associatedGroups {A, B}.
                persistancy.addAssociatedGroup(group.getName());
            }
        }
        Collection administeredGroups = zalmerioUser.getAdministeredGroups();
        if (administeredGroups != null) {
            Iterator it = administeredGroups.iterator();
            while (it.hasNext()) {
                ZalmerioGroup group = (ZalmerioGroup) it.next();
                persistancy.addAdministeredGroups(group.getName());
            }
        }
        // The persistancy setters keep the passed references, so these sets stay shared with the
        // context until they are written.
        persistancy.setIncludeSet(userContext.getIncludeSet());
        persistancy.setExcludeSet(userContext.getExcludeSet());
        persistancy.setIncludeMembersSet(userContext.getIncludeMembersSet());
        persistancy.setTreatEmptyIncSetAsAll(userContext.isTreatEmptyIncSetAsAll());
        persistancy.setAdmin(userContext.isAdmin());
        persistancy.setCheckIncludeMembersSet(userContext.isCheckIncludeMembersSet());

        return persistancy;
    }
}

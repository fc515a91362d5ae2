/*
 * Caches one UserContext per user name in a single shared instance, with a serialized file behind
 * each user. getUserContext looks in the cache first. On a miss it loads the file through
 * UserContextPersistancy and hands the result to addUserContext, which writes it back, puts a
 * FileWatcher on the written file and caches a clone. On a hit whose watcher reports a changed
 * file, the context is reloaded from disk and swapped into the existing wrapper. The two create
 * methods convert between the live UserContext and its serializable form, turning the policy and
 * groups into names and back through the security realm.
 */
package zalmerio.eye.site;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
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
import zalmerio.eye.util.FileWatcher;

/**
 * Context manager.
 */
public class UserContextManager {
    /**
     * Cache entry holding the current context for a user and the watcher on its saved file.
     * fileWatcher is null when saving returned no file, and such an entry is never reloaded from
     * disk.
     */
    static class UserContextWrapper {
        String userName;
        UserContext userContext;
        FileWatcher fileWatcher;

        public UserContextWrapper(String userName, UserContext userContext, FileWatcher fileWatcher) {
            this.userName = userName;
            this.userContext = userContext;
            this.fileWatcher = fileWatcher;
        }
    }

    /**
     * Created lazily and assigned only inside the synchronized getInstance.
     */
    private static UserContextManager current = null;

    /**
     * Maps each user name to a UserContextWrapper; every get and put on the map is made while
     * holding the map's own monitor.
     */
    protected HashMap userContexts = new HashMap();

    private UserContextManager() {
    }

    /**
     * Synchronized so that two first callers cannot each create an instance and end up with
     * separate caches.
     */
    public static synchronized UserContextManager getInstance() {
        if (current == null) {
            current = new UserContextManager();
        }
        return current;
    }

    /**
     * Gets user context.
     *
     * @param userName user name
     * @return UserContext instance
     */
    public UserContext getUserContext(String userName) {
        // Only the map lookup is done under the map lock; the file check and any reload below run
        // without holding it.
        UserContextWrapper wrapper = null;
        synchronized (userContexts) {
            wrapper = (UserContextWrapper) userContexts.get(userName);
        }
        if (wrapper != null) {
            FileWatcher fileWatcher = wrapper.fileWatcher;
            // A changed file replaces the cached context in place. If the reload returns null (no
            // file, empty name or a failed read), the old cached context is still returned.
            if (fileWatcher != null && fileWatcher.isFileChanged(true)) {
                // reload file
                UserContext userContext = loadUserContext(userName);
                if (userContext != null) {
                    synchronized (wrapper) {
                        wrapper.userContext = userContext;
                    }
                }
            }
            return wrapper.userContext;
        }

        // load user context
        UserContext userContext = loadUserContext(userName);
        if (userContext != null) {
            addUserContext(userContext);
        }
        return userContext;
    }

    /**
     * Adds user context to the cache.
     *
     * @param userContext user context
     */
    public void addUserContext(UserContext userContext) {
        // A context with no UserSecurity or no user is skipped without any error, because the user
        // name is the cache key.
        if (userContext == null) {
            return;
        }
        UserSecurity userSecurity = userContext.getUser();
        if (userSecurity == null) {
            return;
        }
        ZalmerioUser zalmerioUser = userSecurity.getUser();
        if (zalmerioUser == null) {
            return;
        }
        String userName = zalmerioUser.getName();
        // The save happens before the map lock is taken, and a watcher is created only when a file
        // comes back.
        File file = storeUserContext(userContext);
        FileWatcher fileWatcher = null;
        if (file != null) {
            fileWatcher = new FileWatcher(file);
        }
        synchronized (userContexts) {
            // The cache keeps the object returned by clone(), not the caller's reference.
            userContext = (UserContext) userContext.clone();
            UserContextWrapper wrapper = (UserContextWrapper) userContexts.get(userName);
            // An existing entry keeps its original watcher and only has its context replaced; a
            // new entry gets the watcher made above.
            if (wrapper == null) {
                wrapper = new UserContextWrapper(userName, userContext, fileWatcher);
            } else {
                wrapper.userContext = userContext;
            }
            userContexts.put(userName, wrapper);
        }
    }

    /**
     * Store user context.
     *
     * @param userContext user context
     * @return file where user context is stored
     */
    public File storeUserContext(UserContext userContext) {
        // Returns the saved file, or null when the context has no user, the folder cannot be
        // created or the write fails.
        UserContextPersistancy persistancy = createUserContextPersistancy(userContext);
        if (persistancy != null) {
            return persistancy.save();
        }
        return null;
    }

    public UserContext loadUserContext(String userName) {
        UserContextPersistancy persistancy = UserContextPersistancy.load(userName);
        if (persistancy != null) {
            return createUserContextFromPersistancy(persistancy);
        }
        return null;
    }

    public UserContext createUserContextFromPersistancy(UserContextPersistancy persistancy) {
        if (persistancy == null)
            return null;
        UserContext userContext = new UserContext();
        // The policy and groups are stored by name, so they are resolved against the realm as it
        // is at load time. With no realm, the rebuilt user carries only its name.
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        ZalmerioUser zalmerioUser = new ZalmerioUser(persistancy.getUserName());
        String policyName = persistancy.getPolicyName();
        if (realm != null) {
            if (policyName != null) {
                ZalmerioPolicy policy = realm.getPolicy(policyName);
                // Whatever the realm returns for the name is set, with no null check.
                zalmerioUser.setPolicy(policy);
            }
            HashSet associatedGroups = persistancy.getAssociatedGroups();
            if (associatedGroups != null) {
                Iterator it = associatedGroups.iterator();
                while (it.hasNext()) {
                    String groupName = (String) it.next();
                    ZalmerioGroup group = realm.getGroup(groupName);
                    // Group names for which the realm returns null are skipped and do not appear
                    // on the rebuilt user.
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
        // The user gets a new principal and a UserSecurity tied to
        // WebSecurityManager.getInstance(); neither is part of the saved data.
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

    public UserContextPersistancy createUserContextPersistancy(UserContext userContext) {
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

        // Only names are written for the policy and groups. For example, a user with policy P in
        // groups A and B is saved as policyName P and associatedGroups {A, B}, and loading looks
        // each name up again.
        UserContextPersistancy persistancy = new UserContextPersistancy();
        persistancy.setUserName(userName);
        if (policy != null) {
            persistancy.setPolicyName(policy.getName());
        }
        Collection associatedGroups = zalmerioUser.getAssociatedGroups();
        if (associatedGroups != null) {
            Iterator it = associatedGroups.iterator();
            while (it.hasNext()) {
                ZalmerioGroup group = (ZalmerioGroup) it.next();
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
        // The persistancy setters only assign the reference, so these are the same set objects the
        // context returns, and they are serialized as they stand when save runs.
        persistancy.setIncludeSet(userContext.getIncludeSet());
        persistancy.setExcludeSet(userContext.getExcludeSet());
        persistancy.setIncludeMembersSet(userContext.getIncludeMembersSet());
        persistancy.setTreatEmptyIncSetAsAll(userContext.isTreatEmptyIncSetAsAll());
        persistancy.setAdmin(userContext.isAdmin());
        persistancy.setCheckIncludeMembersSet(userContext.isCheckIncludeMembersSet());

        return persistancy;
    }
}

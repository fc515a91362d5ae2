/*
 * Serializable snapshot of one user's context, written with Java object serialization to
 * usercontext.ser in a per-user folder under the configured root's conf/usersEnv. load reads it
 * back by user name, and save builds the same path from the userName field, creating the folder
 * when needed. Failures are logged and come back as a null or false result rather than as
 * exceptions. The policy and groups are kept as names only; the other fields are plain sets and
 * flags copied to and from the live context.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class UserContextPersistancy implements Serializable {
    /**
     * Files already on disk only deserialize while this value stays the same. A mismatch makes
     * readObject throw, which load logs and turns into null.
     */
    private static final long serialVersionUID = -5410215610172476171L;

    /**
     * Location of the user context persistancy folder.
     */
    public static final String USER_CONTEXT_PERSISTANCY_FOLDER =
            Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/";

    /**
     * Name of the user context persistancy file.
     */
    public static final String USER_CONTEXT_PERSISTANCY_FILE = "usercontext.ser";

    /**
     * Class logging.
     */
    protected static final Logger log = Logger.getLogger(UserContextPersistancy.class);

    protected String userName;
    protected String policyName;

    /**
     * These hold group names, not group objects, and repeated names collapse because they are
     * sets.
     */
    protected HashSet associatedGroups = new HashSet();
    protected HashSet administeredGroups = new HashSet();

    // default set
    protected HashSet includeSet = new HashSet();

    // exception set
    protected HashSet excludeSet = new HashSet();

    protected HashSet includeMembersSet = new HashSet();

    // if true than empty <includeSet> means "All"
    protected boolean treatEmptyIncSetAsAll = true;

    /**
     * A newly constructed instance starts with empty sets, admin false and both other flags true.
     * A deserialized instance takes its values from the file instead, since field initializers do
     * not run then.
     */
    protected boolean admin = false;

    // check includeMembersSet
    protected boolean checkIncludeMembersSet = true;

    /**
     * @param userName name
     * @return UserContextPersistancy instance
     */
    public static UserContextPersistancy load(String userName) {
        UserContextPersistancy userContextPersistancy = null;
        // Null or empty names return null before any path is built. Otherwise name u1 gives
        // ZALMERIO_ROOT_PATH + conf/usersEnv/u1/usercontext.ser.
        if (userName == null || userName.length() == 0) {
            return null;
        }
        File f = new File(new File(USER_CONTEXT_PERSISTANCY_FOLDER, userName), USER_CONTEXT_PERSISTANCY_FILE);
        // A missing file is treated as having no saved context and is not logged.
        if (!f.exists()) {
            return null;
        }

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(f));
            userContextPersistancy = (UserContextPersistancy) ois.readObject();
        } catch (Exception e) {
            log.error("Failed to open user context input stream for " + userName, e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    log.error("Failed to close user context input stream for " + userName, e);
                }
            }
        }
        return userContextPersistancy;
    }

    /**
     * Save persistancy instance.
     *
     * @return user context persistance file
     */
    public File save() {
        // Returns null when the folder cannot be created or when the write fails; otherwise it
        // returns the file written.
        File f = getUserContextPersistanceFile();
        if (f == null) {
            return null;
        }
        if (save(f)) {
            return f;
        }
        return null;
    }

    /**
     * @return location of the file
     */
    public File getUserContextPersistanceFile() {
        // Creates the user's folder as a side effect, and returns null only when the folder is
        // missing and mkdirs fails.
        File dir = new File(USER_CONTEXT_PERSISTANCY_FOLDER, userName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, USER_CONTEXT_PERSISTANCY_FILE);
    }

    /**
     * @param f the given file object
     * @return true if the instance was written
     */
    public boolean save(File f) {
        String userName = getUserName();
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates an existing file, so the previous snapshot is
            // overwritten.
            oos = new ObjectOutputStream(new FileOutputStream(f));
            oos.writeObject(this);
        } catch (Exception e) {
            // The finally block still closes the stream before false is returned. A failure while
            // closing is only logged and does not change the result.
            log.error("Failed to open user context output stream for " + userName, e);
            return false;

        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    log.error("Failed to close user context output stream for " + userName, e);
                }
            }
        }
        return true;
    }

    public void addAssociatedGroup(String groupName) {
        associatedGroups.add(groupName);
    }

    public void addAdministeredGroups(String groupName) {
        administeredGroups.add(groupName);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    /**
     * The getters return the live sets, so a caller's changes show up here and are written on the
     * next save.
     */
    public HashSet getAssociatedGroups() {
        return associatedGroups;
    }

    public void setAssociatedGroups(HashSet associatedGroups) {
        this.associatedGroups = associatedGroups;
    }

    public HashSet getAdministeredGroups() {
        return administeredGroups;
    }

    public void setAdministeredGroups(HashSet administeredGroups) {
        this.administeredGroups = administeredGroups;
    }

    public HashSet getIncludeSet() {
        return includeSet;
    }

    public void setIncludeSet(HashSet includeSet) {
        this.includeSet = includeSet;
    }

    public HashSet getExcludeSet() {
        return excludeSet;
    }

    public void setExcludeSet(HashSet excludeSet) {
        this.excludeSet = excludeSet;
    }

    public HashSet getIncludeMembersSet() {
        return includeMembersSet;
    }

    public void setIncludeMembersSet(HashSet includeMembersSet) {
        this.includeMembersSet = includeMembersSet;
    }

    public boolean isTreatEmptyIncSetAsAll() {
        return treatEmptyIncSetAsAll;
    }

    public void setTreatEmptyIncSetAsAll(boolean treatEmptyIncSetAsAll) {
        this.treatEmptyIncSetAsAll = treatEmptyIncSetAsAll;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isCheckIncludeMembersSet() {
        return checkIncludeMembersSet;
    }

    public void setCheckIncludeMembersSet(boolean checkIncludeMembersSet) {
        this.checkIncludeMembersSet = checkIncludeMembersSet;
    }
}

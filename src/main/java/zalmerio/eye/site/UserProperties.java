package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/**
 * This class manages custom properties for each user
 */
public class UserProperties {
    protected static final Logger log = Logger.getLogger(UserProperties.class);
    protected static final Object lockObject = new Object();
    protected Properties prop = new Properties();
    protected File userDir = null;
    /**
     * Stays true unless init finds a named user; saveProperties uses it to decide whether to lock.
     */
    protected boolean noSecurity = true;

    /**
     * Leaves userDir null, so saveProperties does nothing until init is called.
     */
    public UserProperties() {
    }

    public UserProperties(UserContext userContext) {
        init(userContext);
    }

    public void init(UserContext userContext) {
        String userId = "noSecurity";
        if(userContext != null &&
            userContext.getUser() != null &&
            userContext.getUser().getUser() != null) {
            userId = userContext.getUser().getUser().getName();
            noSecurity = false;
        }
        // For user "admin" this is ZALMERIO_ROOT_PATH + "conf/usersEnv/admin", and the file read is
        // info.properties inside it.
        userDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + userId).getAbsoluteFile();
        // A user without a directory starts with an empty set; the directory is created on the
        // first save.
        if(!userDir.exists()) {
            return;
        }
        FileInputStream in = null;
        // Failures to open or read the file are swallowed, leaving whatever was loaded, possibly
        // nothing.
        try {
            in = new FileInputStream(new File(userDir, "info.properties"));
            prop.load(in);
        } catch(Exception e) {
        } finally {
            try {
                in.close();
            } catch(Exception e) {
            }
        }
    }

    public void saveProperties() {
        if(userDir == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            if(!userDir.exists()) {
                // If the directory cannot be created, the save is dropped without logging.
                if(!userDir.mkdirs()) {
                    return;
                }
            }
            // the shared no-security directory may be written by several sessions at once
            if(noSecurity) {
                synchronized(lockObject) {
                    fos = new FileOutputStream(FileUtil.getFile(userDir, "info.properties"));
                    // Rewrites the whole file with every key currently in prop.
                    prop.store(fos, "");
                }
            } else {
                fos = new FileOutputStream(FileUtil.getFile(userDir, "info.properties"));
                prop.store(fos, "");
            }
        } catch(Exception e) {
            log.error("Property manager failed to store user properties - " + e.getMessage());
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch(Exception e) {
            }
        }
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        // Example: a key absent here but set to "20" in the global configuration gives "20";
        // absent in both, it gives defaultValue.
        String result = prop.getProperty(key);
        if(result == null) {
            result = Configuration.getInstance().getPropertiesManager().getProperty(key, defaultValue);
            // Guards against the properties manager returning null even when given a default.
            if(result == null) {
                result = defaultValue;
            }
        }
        return result;
    }

    public void setProperty(String key, String value) {
        prop.setProperty(key, value);
    }

    public void removeProperty(String key) {
        prop.remove(key);
    }

    public int getPropertyAsInt(String key) {
        return getPropertyAsInt(key, -1);
    }

    public int getPropertyAsInt(String key, int defaultValue) {
        // Looks up with no default, so the global configuration still applies; a missing or
        // unparsable value such as "abc" yields defaultValue, which is -1 in the one-argument
        // form.
        String val = getProperty(key);
        if(val != null) {
            try {
                return Integer.parseInt(val);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }

    public long getPropertyAsLong(String key) {
        return getPropertyAsLong(key, -1);
    }

    public long getPropertyAsLong(String key, long defaultValue) {
        String val = getProperty(key);
        if(val != null) {
            try {
                return Long.parseLong(val);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }

    public double getPropertyAsDouble(String key) {
        return getPropertyAsDouble(key, -1);
    }

    public double getPropertyAsDouble(String key, double defaultValue) {
        String val = getProperty(key);
        if(val != null) {
            try {
                return Double.parseDouble(val);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }

    public boolean getPropertyAsBoolean(String key) {
        return getPropertyAsBoolean(key, false);
    }

    public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
        String val = getProperty(key);
        if(val != null) {
            // Any present value other than "true" in any case, such as "yes", gives false;
            // defaultValue applies only when the key is absent everywhere.
            return val.equalsIgnoreCase("true");
        }
        return defaultValue;
    }
}

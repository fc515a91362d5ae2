/*
 * Singleton, built eagerly when the class loads, that finds which Kiwi Syslog version is installed
 * and loads the matching XML keys file that KiwiConfiguration and KiwiAction read. Detection first
 * loads the generic keys file, then checks version 9 and, failing that, version 8, using the
 * registry and an uninstall file in the install folder; a passing check sets version. init then
 * swaps in the version-specific keys file if it loads, and copies defaults from the keys
 * configuration into public fields. getKiwiRulesRegPath and getKiwiConfKeysFileName both branch on
 * version.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class KiwiConfigurationManager {

    protected static final Logger log = Logger
            .getLogger(KiwiConfigurationManager.class);

    /**
     * Fixed file names under the product root; the generic one is used until a version is known.
     */
    public static final String KIWI_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH
            + "collection/conf/general/syslog/kiwi.xml";

    public static final String KIWI_8_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH
            + "collection/conf/general/syslog/kiwi8.xml";

    public static final String KIWI_9_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH
            + "collection/conf/general/syslog/kiwi9.xml";

    /**
     * The default fields are filled by updateProperties only when a daemon was detected; otherwise
     * they keep null, 0 or false.
     */
    public String DEFAULT_RULE_INFO;

    public String DEFAULT_LOG_TO_FILE_ACTION_ID;

    public int DEFAULT_LOG_FILE_FORMAT;

    public boolean DEFAULT_ENABLE_LOG_FILE_ROTATION;

    public int DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;

    public int DEFAULT_MAXIMUM_LOG_FILE_SIZE;

    public int DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;

    public int DEFAULT_MAXIMUM_LOG_FILE_AGE;

    public int DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;

    public boolean DEFAULT_ROTATE_BY_FILE_SIZE;

    public String DEFAULT_FILE_NAME_SUFFIX;

    public long DEFAULT_DELETE_FILES_AGE;


    /**
     * Declared after log and the file-name constants, so those are initialized before the
     * constructor runs init. Moving it above them would leave them null during detection.
     */
    private static KiwiConfigurationManager current = new KiwiConfigurationManager();

    public static final int DEFAULT_FILE_ROTATION_AGE_IN_DAYS = 10;

    public static final String VERSION_8 = "8";

    public static final String VERSION_9 = "9";

    protected KiwiKeysConfiguration kiwiKeysConf;

    protected KiwiConfiguration kiwiConf;

    protected long lastUpdate;

    protected String version;

    protected boolean initizalied = false;

    /**
     * The instance already exists once the class is loaded; this only returns it.
     */
    public static synchronized KiwiConfigurationManager getInstance() {
        return current;
    }

    private KiwiConfigurationManager() {
        init();

    }

    /**
     * isSyslogDaemonInstalled sets version as a side effect, so it must run before version is
     * tested. The version-specific keys file then replaces the generic one stored during
     * detection, when it loads.
     */
    public void init() {
        if (isSyslogDaemonInstalled()) {
            KiwiKeysConfiguration keysConf = null;

            // If the version-specific file is missing or fails to load, the generic keys
            // configuration stored during detection stays in use.
            if (version != null) {
                if (version.equals(VERSION_8)) {
                    keysConf = loadConfiguration(KIWI_8_CONFIGURATION_KEYS_FILE_NAME);
                } else if (version.equals(VERSION_9)) {
                    keysConf = loadConfiguration(KIWI_9_CONFIGURATION_KEYS_FILE_NAME);
                }
            }
            if (keysConf != null) {
                setKiwiKeysConf(keysConf);
            }

            // Reached only after detection succeeded, which needs a loaded keys configuration, so
            // getKiwiKeysConf is not null on the first run.
            updateProperties();
        }
    }

    protected void updateProperties() {
        DEFAULT_RULE_INFO = getKiwiKeysConf().getProperty("ruleInfoData",
                "00021");
        DEFAULT_LOG_TO_FILE_ACTION_ID = getKiwiKeysConf().getProperty(
                "defaultLogToFileActionIdData", "11021");

        DEFAULT_LOG_FILE_FORMAT = getKiwiKeysConf().getPropertyAsInt(
                "defaultFileFormat", 0);

        DEFAULT_ENABLE_LOG_FILE_ROTATION = getKiwiKeysConf()
                .getPropertyAsBoolean("defaultEnableLogFileRotation", false);

        DEFAULT_TOTAL_NUMBER_OF_LOG_FILES = getKiwiKeysConf()
                .getPropertyAsInt("defaultTotalNumberOfLogFiles", 14);

        DEFAULT_MAXIMUM_LOG_FILE_SIZE = getKiwiKeysConf().getPropertyAsInt(
                "defaultMaximumLogFileSize", 10);

        DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE = getKiwiKeysConf()
                .getPropertyAsInt("defaultMaximumLogFileSizeUnitType", 2);

        DEFAULT_MAXIMUM_LOG_FILE_AGE = getKiwiKeysConf().getPropertyAsInt(
                "defaultMaximumLogFileAge", 1);

        DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE = getKiwiKeysConf()
                .getPropertyAsInt("defaultMaximumLogFileAgeUnitType", 2);

        DEFAULT_ROTATE_BY_FILE_SIZE = getKiwiKeysConf().getPropertyAsBoolean(
                "defaultRotateByFileSize", false);

        DEFAULT_FILE_NAME_SUFFIX = getKiwiKeysConf().getProperty(
                "defaultFileNameSuffix", "_%DateISO_%TimeHH");
        
        // 14 days in milliseconds
        DEFAULT_DELETE_FILES_AGE = getKiwiKeysConf().getPropertyAsLong("defaultDeleteFilesAge", 1209600000L);
        
    }

    public boolean isSyslogDaemonInstalled() {

        // Once a version is set the result is cached, and the registry and files are not checked
        // again.
        if (version != null) {
            return true;
        }
        boolean result = false;
        // With no version yet, this loads the generic kiwi.xml; loadConfiguration also stores it
        // as the current keys configuration.
        KiwiKeysConfiguration keysConf = loadConfiguration(getKiwiConfKeysFileName());

        if (keysConf == null) {
            return false;
        }

        // Version 9 is tried first, and version 8 is checked only when 9 is not found, so with
        // both present version becomes 9.
        if (isSyslog9DaemonInstalled(keysConf)) {
            result = true;
        } else {
            result = isSyslog8DaemonInstalled(keysConf);
        }
        return result;

    }

    /**
     * Version 8 needs three things: at least one value under its registry key, an installation
     * path value there, and the uninstall file in that folder.
     */
    public boolean isSyslog8DaemonInstalled(KiwiKeysConfiguration keysConf) {
        boolean inRegistry = KiwiConfiguration
                .checkInRegistry(KiwiConfiguration.KIWI_8_REG_PATH);

        if (!inRegistry) {
            if (log.isDebugEnabled()) {
                log.debug((new StringBuilder()).append(
                        "Failed to find key ")
                        .append(KiwiConfiguration.KIWI_8_REG_PATH)
                        .append(" in registry").toString());
            }
        }

        boolean result = inRegistry;

        if (inRegistry) {
            String instPath = KiwiConfiguration.getInstallationPath(keysConf,
                    KiwiConfiguration.KIWI_8_REG_PATH);
            if (instPath == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to find kiwi installation path");
                }
                result = false;
            } else {
                // The file name comes from the stored keys configuration rather than the keysConf
                // argument. During detection both are the same object, since loadConfiguration
                // stored it.
                String uninstallFile = kiwiKeysConf.getProperty(
                        "uninstallFileNameData", "uninst-Syslogd.exe");

                if (uninstallFile != null) {
                    File f = new File(instPath, uninstallFile);

                    if (!f.exists()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Failed to find uninst-Syslogd.exe");
                        }
                        result = false;
                    }
                }

            }
        }
        if (result) {
            version = VERSION_8;
        }
        return result;
    }

    public boolean isSyslog9DaemonInstalled(KiwiKeysConfiguration keysConf) {
        // Unlike version 8, no registry key check is made; a found installation path plus the
        // uninstall file is enough.
        boolean result = true;

        String instPath = KiwiConfiguration.getInstallationPath(keysConf,
                KiwiConfiguration.KIWI_9_REG_PATH);
        if (instPath == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to find kiwi installation path");
            }
            result = false;
        } else {
            String uninstallFile = kiwiKeysConf.getProperty(
                    "uninstallFileNameData", "uninst-Syslogd.exe");

            if (uninstallFile != null) {
                File f = new File(instPath, uninstallFile);

                if (!f.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to find uninst-Syslogd.exe");
                    }
                    result = false;
                }
            }

        }

        if (result) {
            version = VERSION_9;
        }
        return result;
    }

    public boolean isSyslogDaemonRunning() {
        return KiwiHelper.isDaemonServiceRunning();

    }

    /**
     * Returns null when the file is missing or cannot be parsed. On success it also replaces the
     * stored keys configuration and records the file's modification time, so a call with a valid
     * file always changes shared state.
     */
    private KiwiKeysConfiguration loadConfiguration(String path) {

        File f = new File(path);

        if (log.isDebugEnabled()) {
            log.debug("Loading kiwi configuration from " + path);
        }

        if (!f.exists()) {
            if (log.isDebugEnabled()) {
                log.debug((new StringBuilder()).append(
                        "Kiwi configuration file ").append(path).append(
                        " does not exist").toString());
            }
            return null;
        }

        KiwiKeysConfiguration conf = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(path);

            DocumentBuilder builder = XMLUtil.createDocumentBuilder();

            Document doc = builder.parse(fi);
            if (doc != null) {
                // The document's first child must be the root element; any other node type fails
                // the cast, and the catch turns that into a null result.
                Element e = (Element) doc.getFirstChild();

                conf = new KiwiKeysConfiguration();
                conf.setConfiguration(e);
                setKiwiKeysConf(conf);
                setLastUpdate(f.lastModified());

            }
        } catch (Exception e) {
            log.error("Failed to load kiwi configuration", e);
            return null;
        } finally {
            // Close errors are ignored, including the one raised when the stream was never opened.
            try {
                fi.close();
            } catch (Exception e) {
            }
        }

        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append(
                    "Kiwi configuration loaded successfully from ").append(
                    path).toString());
        }

        return conf;

    }

    public String getKiwiRulesRegPath() {
        if (version != null) {
            if (version.equals(VERSION_8)) {
                return KiwiConfiguration.KIWI_8_RULES_REG_PATH;
            } else if (version.equals(VERSION_9)) {
                return KiwiConfiguration.KIWI_9_RULES_REG_PATH;
            }
        }
        // Null when no version was detected.
        return null;
    }

    protected String getKiwiConfKeysFileName() {
        if (version != null) {
            if (version.equals(VERSION_8)) {
                return KIWI_8_CONFIGURATION_KEYS_FILE_NAME;
            } else if (version.equals(VERSION_9)) {
                return KIWI_9_CONFIGURATION_KEYS_FILE_NAME;
            }
        }
        return KIWI_CONFIGURATION_KEYS_FILE_NAME;
    }

    public KiwiKeysConfiguration getKiwiKeysConf() {
        KiwiKeysConfiguration kiwiKeysConf = this.kiwiKeysConf;
        return this.kiwiKeysConf;
    }

    public void setKiwiKeysConf(KiwiKeysConfiguration kiwiKeysConf) {
        this.kiwiKeysConf = kiwiKeysConf;
    }

    public KiwiConfiguration getKiwiConf() {
        // Each call builds a new KiwiConfiguration, re-reading the registry and replacing whatever
        // setKiwiConf stored.
        kiwiConf = new KiwiConfiguration();
        return kiwiConf;
    }

    public void setKiwiConf(KiwiConfiguration kiwiConf) {
        this.kiwiConf = kiwiConf;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isInitizalied() {
        return initizalied;
    }

    public void setInitizalied(boolean initizalied) {
        this.initizalied = initizalied;
    }

}

/*
 * Base for Kiwi Syslog rule actions. A static table maps action id strings from the keys
 * configuration to implementing class names, and getActionById builds an instance from the
 * matching name. Subclasses extend the registry read, write and remove steps by calling these
 * versions first and then handling their own values.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;

import java.util.HashMap;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.Configurator;

public abstract class KiwiAction extends KiwiRegistryRuleEntry implements
        SyslogAction {

    /**
     * Read once, when the class loads, from the manager singleton's keys configuration, so a keys
     * configuration must already be present by then. The value may list several ids separated by
     * commas.
     */
    protected static final String DISPLAY_ACTION_ID = KiwiConfigurationManager
            .getInstance().getKiwiKeysConf().getProperty("displayActionIdData",
                    "03011");

    protected static final String LOG_TO_FILE_ACTION_ID = KiwiConfigurationManager
            .getInstance().getKiwiKeysConf().getProperty(
                    "logToFileActionIdData", "03021");

    protected static final HashMap actions = new HashMap();

    // Maps every configured action id (comma separated) to its implementing class
    static {
        String id = DISPLAY_ACTION_ID;
        // For example "03011,13011" adds two keys that both map to the display class. Log-to-file
        // ids are put afterwards, so an id listed in both properties ends up mapped to the
        // log-to-file class.
        String[] ids = id.split(",");
        for (int i = 0; i < ids.length; i++) {
            actions
                    .put(
                            ids[i],
                            "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiDisplayAction");
        }
        id = LOG_TO_FILE_ACTION_ID;
        ids = id.split(",");
        for (int i = 0; i < ids.length; i++) {
            actions
                    .put(
                            ids[i],
                            "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiLogToFileAction");
        }

    }

    public static KiwiAction getActionById(String actionId) {
        // Unknown ids, and ids mapped to an empty name, give null; otherwise a new instance is
        // built by reflection from the class name.
        String cls = (String) actions.get(actionId);
        if (cls != null && cls.length() > 0) {
            return (KiwiAction) Configurator.createInstance(cls);
        }
        return null;
    }

    protected void update(WinRegistryReader winRegReader, String ruleSeq,
            String seq) {
        // Common rule-entry values are read first; the action name then comes from the value named
        // by actionNameKey, default "02".
        super.update(winRegReader, ruleSeq, seq);
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
                .getKiwiKeysConf();
        String actionNameKey = keysConf.getProperty("actionNameKey", "02");
        setEntryName(getValueFromRegistry(winRegReader, actionNameKey));
    }

    protected void updateKeyRegExp() {
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
                .getKiwiKeysConf();
        // The regexp and the format describe the same key with three numbers. Applied as a message
        // format, 1, 2 and 3 give R001-A002-L03, which the regexp splits back into its three
        // groups.
        setKeyRegExp(keysConf.getProperty("actionRegexp",
                "R(\\d+)-A(\\d+)-L(\\d+)"));
        setKeyFormat(keysConf.getProperty("actionMsgFormat",
                "R{0,number,000}-A{1,number,000}-L{2,number,00}"));
    }

    protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
        writeToRegistry(winRegReader, "actionIdKey", getEntryId());
        writeToRegistry(winRegReader, "actionNameKey", getEntryName());
    }

    protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
        removeFromRegistry(winRegReader, "actionIdKey");
        removeFromRegistry(winRegReader, "actionNameKey");
    }

}

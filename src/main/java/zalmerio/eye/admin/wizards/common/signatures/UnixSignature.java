/*
 * Describes a UNIX machine signature. It holds the per-machine search settings, reads and writes
 * them as attributes of a WizardSignature XML element, decides whether a machine's OS type
 * matches, and looks up OS-specific shell commands and regexps by OS type. The constructor first
 * loads the known OS type names from the "wizard.unixTypes" property. It then fills four
 * type-to-value maps from properties whose comma-separated entries have the form type, "delim",
 * value. initTypes must run before initCommands, because populateValues drops entries whose type
 * is not already in the set. getWizardSignatureHelper passes this object to a new
 * UnixSignatureHelper.
 */
package zalmerio.eye.admin.wizards.common.signatures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

/**
 * Provides functionality for standard UNIX machine signature.
 */
public class UnixSignature extends WizardSignature
{
        /**
         * XML attribute names shared by setConfiguration and getConfiguration, so both sides of a
         * round trip use the same keys.
         */
        public static final String MACHINE_NAME_ATT = "machineName";
        public static final String TYPE_ATT = "type";

        public static final String SEARCH_INSTALLATION_COMMAND_ATT = "searchInstallationCommand";
        public static final String SEARCH_INSTALLATION_REGEXP_ATT = "searchInstallationRegexp";

        public static final String SEARCH_PATH_COMMAND_ATT = "searchPathCommand";
        public static final String SEARCH_PATH_REGEXP_ATT = "searchPathRegexp";
        public static final String SEARCH_PATH_GREP_TERM_ATT = "searchPathGrepTerm";
        public static final String SEARCH_TERM_ATT = "searchTerm";

        public static final String CHECK_VERSION_ATT = "checkVersion";
        public static final String PROCESS_GREP_TERM_ATT = "processGrepTerm";
        public static final String PROCESS_REGEXP_ATT = "processRegexp";
        public static final String PROCESS_PATH_REGEXP_ATT = "processPathRegexp";

        /**
         * The default type. A signature whose type is empty, null or equal to this value accepts
         * any OS listed in types.
         */
        public static final String TYPE_UNIX = "unix";

        /**
         * Known OS type names as they appear in configuration. accept looks them up with the
         * lower-cased OS type, so only lower-case entries can ever match.
         */
        protected HashSet types;
        /**
         * These maps are keyed by OS type name. Each holds only types present in types, and each
         * entry is at most one command or regexp.
         */
        protected HashMap typesInstallationCommand;
        protected HashMap typesInstallationRegexp;
        protected HashMap typesPathCommand;
        protected HashMap typesProcessCommand;


        protected String machineName;

        protected String type;

        protected String searchPathRegexp;
        protected String searchPathGrepTerm;
        protected String searchTerm;

        /**
         * setConfiguration passes true as the default, and getConfiguration writes this only when
         * it is false.
         */
        protected boolean checkVersion;
        protected String processGrepTerm;
        protected String processRegexp;
        protected String processPathRegexp;

        /**
         * The order matters: populateValues filters by types, so types has to be filled first.
         */
        public UnixSignature() {
            initTypes();
            initCommands();
        }

        /**
         * With the default "linux,sunos" the set becomes {"linux","sunos"}. Items are not trimmed,
         * so "linux, sunos" would store " sunos" with a leading space, and that entry never
         * matches.
         */
        private void initTypes() {
            types = new HashSet();
            String unixTypes = Configuration.getInstance().getPropertiesManager().getProperty("wizard.unixTypes", "linux,sunos");
            String [] unixTypesArr = unixTypes.split(",");
            for (int i = 0; i < unixTypesArr.length; i++) {
                types.add(unixTypesArr[i]);
            }
        }


        /**
         * The whole property is split on commas first, so a command or regexp value cannot itself
         * contain a comma.
         */
        private void initCommands() {
            typesInstallationCommand = new HashMap();
            // The default entry "linuxdelimrpm -qi" maps linux to "rpm -qi".
            populateValues(typesInstallationCommand, "wizard.typesInstallationCommands", "linuxdelimrpm -qi,sunosdelimpkginfo -l");

            typesInstallationRegexp = new HashMap();
            populateValues(typesInstallationRegexp, "wizard.typesInstallationRegexps", "linuxdelim.*Version\\s+:\\s+(.*)\\s+Vendor.*,sunosdelim.*VERSION:(.*)");

            typesPathCommand = new HashMap();
            populateValues(typesPathCommand, "wizard.typesPathCommands", "linuxdelimrpm -ql,sunosdelimpkginfo -l");

            typesProcessCommand = new HashMap();
            populateValues(typesProcessCommand, "wizard.typesProcessCommands", "linuxdelimps -ef,sunosdelim/usr/ucb/ps -awwwx");
        }

        /**
         * Each comma item is split on the literal text "delim" and kept only if that gives exactly
         * two parts whose type is known. For example, "linuxdelim" gives one part (Java drops the
         * trailing empty string), and a value that contains "delim" gives three parts, so both are
         * skipped. A later item for the same type overwrites an earlier one.
         */
        private void populateValues(HashMap typeValueMap, String propertyName, String propertyDefaultValue) {
            String typeValues = null;
            String type = null;
            String value = null;
            String [] typeValuesArr = null, typesValueArr = null;

            typeValues = Configuration.getInstance().getPropertiesManager().getProperty(propertyName, propertyDefaultValue);
            typeValuesArr = typeValues.split(",");
            for (int i = 0; i < typeValuesArr.length; i++) {
                typesValueArr = typeValuesArr[i].split("delim");
                if (typesValueArr.length == 2) {
                    type = typesValueArr[0];
                    value = typesValueArr[1];
                    if (types.contains(type)) {
                        typeValueMap.put(type, value);
                    }
                }

            }
        }

    /**
     * this() runs first so that the type set and command maps exist. fromVersion, toVersion,
     * checkFile and the web container fields are not assigned here.
     */
    public UnixSignature(String machineName, String type, String searchPathRegexp, String searchPathGrepTerm ,String searchTerm, String defaultPath, boolean checkVersion, String processGrepTerm, String processRegexp, String processPathRegexp) {
        this();

        this.machineName = machineName;
        this.type = type;

        this.searchPathRegexp = searchPathRegexp;
        this.searchPathGrepTerm = searchPathGrepTerm;
        this.searchTerm = searchTerm;
        this.defaultPath = defaultPath;

        this.checkVersion = checkVersion;
        this.processGrepTerm = processGrepTerm;
        this.processRegexp = processRegexp;
        this.processPathRegexp = processPathRegexp;
        
    }


    /**
     * Every field is overwritten, so an attribute missing from elem clears any earlier value to
     * null. The exceptions are type, which falls back to getDefaultType(), and checkVersion, which
     * falls back to true.
     */
    public void setConfiguration(Element elem)
    {
        machineName = XMLUtil.getAttribute(elem, MACHINE_NAME_ATT, null);
        type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
        if (type == null) {
            type = getDefaultType();
        }

        searchPathRegexp = XMLUtil.getAttribute(elem, SEARCH_PATH_REGEXP_ATT, null);
        searchPathGrepTerm = XMLUtil.getAttribute(elem, SEARCH_PATH_GREP_TERM_ATT, null);
        searchTerm = XMLUtil.getAttribute(elem, SEARCH_TERM_ATT, null);
        defaultPath = XMLUtil.getAttribute(elem, "defaultPath", null);
        checkVersion = XMLUtil.getAttribute(elem, CHECK_VERSION_ATT, true);
        fromVersion = XMLUtil.getAttribute(elem, "fromVersion", null);
        toVersion = XMLUtil.getAttribute(elem, "toVersion", null);
        processGrepTerm = XMLUtil.getAttribute(elem, PROCESS_GREP_TERM_ATT, null);
        processRegexp = XMLUtil.getAttribute(elem, PROCESS_REGEXP_ATT, null);
        processPathRegexp = XMLUtil.getAttribute(elem, PROCESS_PATH_REGEXP_ATT, null);
        checkFile = XMLUtil.getAttribute(elem, "checkFile", null);
        canBeExecutedCheck = XMLUtil.getAttribute(elem, "canBeExecutedCheck", null);
        webContainerProperty = XMLUtil.getAttribute(elem, "webContainerProperty", null);
        webContainerPropertyRegexp = XMLUtil.getAttribute(elem, "webContainerPropertyRegexp", null);
    }

    /**
     * Mirrors setConfiguration. It records the runtime class name in "class" and writes only
     * non-null fields, so reading the element back yields the same values.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem=doc.createElement("WizardSignature");
        elem.setAttribute("class", this.getClass().getName());


        if (machineName != null)
            elem.setAttribute(MACHINE_NAME_ATT, machineName);
        if (type != null)
            elem.setAttribute(TYPE_ATT, type);
        if (searchPathRegexp != null)
            elem.setAttribute(SEARCH_PATH_REGEXP_ATT, searchPathRegexp);
        if (searchPathGrepTerm != null)
            elem.setAttribute(SEARCH_PATH_GREP_TERM_ATT, searchPathGrepTerm);
        if (searchTerm != null)
            elem.setAttribute(SEARCH_TERM_ATT, searchTerm);
        if (defaultPath != null)
            elem.setAttribute("defaultPath", defaultPath);
        // Writing only false keeps the element small, and it still round-trips because a missing
        // attribute reads back as true.
        if (checkVersion == false)
            elem.setAttribute(CHECK_VERSION_ATT, Boolean.toString(checkVersion));
        if (fromVersion != null)
            elem.setAttribute("fromVersion", fromVersion);
        if (toVersion != null)
            elem.setAttribute("toVersion", toVersion);
        if (processGrepTerm != null)
            elem.setAttribute(PROCESS_GREP_TERM_ATT, processGrepTerm);
        if (processRegexp != null)
            elem.setAttribute(PROCESS_REGEXP_ATT, processRegexp);
        if (processPathRegexp != null)
            elem.setAttribute(PROCESS_PATH_REGEXP_ATT, processPathRegexp);
        if (checkFile != null)
            elem.setAttribute("checkFile", checkFile);
        if (canBeExecutedCheck != null)
            elem.setAttribute("canBeExecutedCheck", canBeExecutedCheck);
        if (webContainerProperty != null)
            elem.setAttribute("webContainerProperty", webContainerProperty);
        if (webContainerPropertyRegexp != null)
            elem.setAttribute("webContainerPropertyRegexp", webContainerPropertyRegexp);
        return elem;
   }


    public String getType() {
        return type;
    }

        /**
         * Returns the set itself rather than a copy, so changes made by a caller affect later
         * accept calls.
         */
        public HashSet getTypes() {
            return types;
        }

    public String getDefaultType() {
        return TYPE_UNIX;
    }

        /**
         * A null props or a missing osType gives false. With the default type, the lower-cased
         * osType must be in types: "SunOS" becomes "sunos", which is in the default set, so the
         * result is true. Otherwise type is a comma list compared exactly, without trimming: type
         * "linux,aix" accepts osType "Linux".
         */
        public boolean accept(Properties props) {
            if (props == null)
                return false;

            String osType = props.getProperty("osType");
            if (osType == null)
                return false;

            // Calls getType() rather than reading the field, so an override of getType takes part
            // in the match.
            String type = getType();
            if ((type == null) || type.equals("") || type.equals(getDefaultType())) {
                return this.types.contains(osType.toLowerCase());
            } else {
                String [] typeArr = type.split(",");
                for (int i = 0; i < typeArr.length; i++) {
                    if (typeArr[i].equals(osType.toLowerCase()))
                        return true;
                }
                return false;
            }
            
            
        }

        /**
         * A new helper is built on every call and bound to this signature.
         */
        public WizardSignatureHelper getWizardSignatureHelper() {
            return new UnixSignatureHelper(this);
        }

        /**
         * Returns null for a null osType or an unconfigured type. Unlike accept, the key is not
         * lower-cased, so the caller must pass the name exactly as configured, e.g. "linux" gives
         * "rpm -qi" by default.
         */
        public String getSearchInstallationCommand(String osType) {
            if (osType == null)
                return null;

            return (String)typesInstallationCommand.get(osType);
        }

        public String getSearchInstallationRegexp(String osType) {
            if (osType == null)
                return null;

            return (String)typesInstallationRegexp.get(osType);
        }

        public String getSearchPathCommand(String osType) {
            if (osType == null)
                return null;

            return (String)typesPathCommand.get(osType);
        }

        /**
         * Defaults are "ps -ef" for linux and "/usr/ucb/ps -awwwx" for sunos.
         */
        public String getProcessCommand(String osType) {
            if (osType == null)
                return null;

            return (String)typesProcessCommand.get(osType);
        }

        public String getMachineName() {
            return machineName;
        }

        public void setMachineName(String machineName) {
            this.machineName = machineName;
        }

        public String getSearchPathRegexp() {
            return searchPathRegexp;
        }

        public void setSearchPathRegexp(String searchPathRegexp) {
            this.searchPathRegexp = searchPathRegexp;
        }

        public String getSearchPathGrepTerm() {
            return searchPathGrepTerm;
        }

        public void setSearchPathGrepTerm(String searchPathGrepTerm) {
            this.searchPathGrepTerm = searchPathGrepTerm;
        }

        

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public boolean isCheckVersion() {
            return checkVersion;
        }

        public void setCheckVersion(boolean checkVersion) {
            this.checkVersion = checkVersion;
        }

        public String getProcessGrepTerm() {
            return processGrepTerm;
        }

        public void setProcessGrepTerm(String processGrepTerm) {
            this.processGrepTerm = processGrepTerm;
        }

        public String getProcessRegexp() {
            return processRegexp;
        }

        public void setProcessRegexp(String processRegexp) {
            this.processRegexp = processRegexp;
        }

        public String getProcessPathRegexp() {
            return processPathRegexp;
        }

        public void setProcessPathRegexp(String processPathRegexp) {
            this.processPathRegexp = processPathRegexp;
        }


}

/*
 * Holds one monitored host's identity, OS type, account ids, measurement settings and the ids of
 * logs attached to it, and moves that state to and from a HostInfo XML element. setConfiguration
 * reads the attributes and nested HostMeasurementConfiguration elements, and getConfiguration
 * writes the same attribute names back, so the two must stay in step for saved documents to
 * reload. Log ids gathered through addLog drive getModuleIds and getMetadatas, which look up
 * parent modules and metadata through the SiteManagment singleton. clone copies the two id lists
 * and the measurement map so the copy's containers can change without touching the original's,
 * though the map's values stay shared.
 */
package zalmerio.eye.util.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;

/**
 * Host information
 */
public class HostInfo implements Cloneable {
    /**
     * Values for type; NA is the default and isUnknown also treats null as unknown, so any other
     * string makes all three checks false, e.g. type "linux" gives isWindows, isUnix and isUnknown
     * all false.
     */
    public static final String NA = "na";
    public static final String WINDOWS = "windows";
    public static final String UNIX = "unix";

    /**
     * Tag and attribute names used by both getConfiguration and setConfiguration; changing a value
     * stops setConfiguration from reading elements saved under the old name.
     */
    public static final String HOST_INFO_TAG = "HostInfo";
    public static final String ID_ATT = "id";
    public static final String HOST_ATT = "host";
    public static final String NAME_ATT = "name";
    public static final String TYPE_ATT = "type";
    public static final String OS_ATT = "os";
    public static final String OS_VERSION_ATT = "osVersion";
    public static final String ACCOUNTS_IDS_ATT = "accounts";
    public static final String DEFAULT_ACCOUNT_ID_ATT = "defaultAccount";
    public static final String COLLECT_MEASUREMENT_DATA_ATT = "collectMeasurementData";
    public static final String USE_IN_DASHBOARD_ATT = "useInDashboard";
    public static final String NAME_IN_MEASUREMENT_LOG_ATT = "nameInMeasuremntLog";

    /**
     * May stay null; getId then returns host, so code that needs the id should go through getId.
     */
    protected String id;
    protected String host;
    protected String name;
    /**
     * Starts as NA so a new instance reports isUnknown until a type is set.
     */
    protected String type = NA;
    protected String os;
    protected String osVersion;
    /**
     * Ordered account ids; addAccountId and setDefaultAccountId add without repeats, but
     * setAccountsIds and setAccounts assign a list as given.
     */
    protected List accountsIds;
    protected String defaultAccountId;
    /**
     * True until setConfiguration overwrites it; useInDashboardSet tells whether the value came
     * from the document.
     */
    protected boolean useInDashboard = true;
    /**
     * Keyed by the measurement type from getMeasurementType, so adding a second configuration of
     * the same type replaces the first.
     */
    protected HashMap measurementConfigurations = new HashMap(); //host configuration for measurements see HostMeasurementConfiguration class for more details
    protected String nameInMeasurementLog;
    /**
     * Set true only when a parsed element carried useInDashboard, because useInDashboard alone
     * cannot show whether its value came from the document or from the fallback.
     */
    protected boolean useInDashboardSet = false;

    protected final static Logger log = Logger.getLogger(HostInfo.class);

    /**
     * Ids of logs attached to this host; null until addLog or setLogIds, and null is handled apart
     * from empty by getModuleIds, getMetadatas and toString.
     */
    protected ArrayList logIds;

    public HostInfo() {
    }

    /**
     * Sets only host, name and type; id stays null so getId resolves to host.
     */
    public HostInfo(String host, String name, String type) {
        this();
        this.host = host;
        this.name = name;
        this.type = type;
    }

    /**
     * If host is windows computer 
     */
    public boolean isWindows() {
        if (type != null && type.equals(WINDOWS)) {
            return true;
        }

        return false;
    }

    /**
     * If host is unix computer
     */
    public boolean isUnix() {
        if (type != null && type.equals(UNIX)) {
            return true;
        }

        return false;
    }

    /**
     * If host type is unknown
     */
    public boolean isUnknown() {
        // A null type counts as unknown, as does NA.
        if (type != null && !type.equals(NA)) {
            return false;
        }

        return true;
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(HOST_INFO_TAG);

        // getId already falls back to host, so the written id equals host whenever no id was set,
        // and setConfiguration reads it back as that value.
        elem.setAttribute(ID_ATT, getId() == null ? getHost() : getId());
        elem.setAttribute(HOST_ATT, getHost());
        elem.setAttribute(NAME_ATT, getName());
        elem.setAttribute(TYPE_ATT, getType());
        if (getOs() != null) {
            elem.setAttribute(OS_ATT, getOs());
        }
        if (getOsVersion() != null) {
            elem.setAttribute(OS_VERSION_ATT, getOsVersion());
        }

        // Always written, so an element saved here always sets useInDashboardSet when reloaded.
        elem.setAttribute(USE_IN_DASHBOARD_ATT, String.valueOf(isUseInDashboard()));

        if (getNameInMeasurementLog() != null) {
            elem.setAttribute(NAME_IN_MEASUREMENT_LOG_ATT, getNameInMeasurementLog());
        }

        getAccounts(elem);

        //host measurement configurations
        if (measurementConfigurations != null && !measurementConfigurations.isEmpty()) {
            Element measurementConfigurationsElem = doc.createElement("HostMeasurementConfigurations");
            Iterator it = measurementConfigurations.values().iterator();
            HostMeasurementConfiguration measurementConfiguration = null;
            Element measurementConfigurationElem = null;
            while (it.hasNext()) {
                measurementConfiguration = (HostMeasurementConfiguration)it.next();
                measurementConfigurationElem = measurementConfiguration.getConfiguration(doc);
                if (measurementConfigurationElem != null) {
                    measurementConfigurationsElem.appendChild(measurementConfigurationElem);
                }
            }

            elem.appendChild(measurementConfigurationsElem);
        }

        return elem;
    }

    /**
     * Writes account ids joined by commas in list order, e.g. [a, b] becomes "a,b"; the attribute
     * is omitted when the list is null or empty, and defaultAccount is written on its own when
     * set.
     */
    protected void getAccounts(Element elem) {
        StringBuffer accounts = new StringBuffer();
        if (accountsIds != null && accountsIds.size() > 0) {
            for (int i = 0; i < accountsIds.size(); i++) {
                if (i > 0) {
                    accounts.append(",");
                }

                accounts.append((String)accountsIds.get(i));
            }
        }

        if (accounts.length() > 0) {
            elem.setAttribute(ACCOUNTS_IDS_ATT, accounts.toString());
        }

        if (getDefaultAccountId() != null) {
            elem.setAttribute(DEFAULT_ACCOUNT_ID_ATT, getDefaultAccountId());
        }
    }

    public void setConfiguration(Element elem) {
        // Absent attributes are read as null, clearing any earlier value of these fields.
        setId(XMLUtil.getAttribute(elem, ID_ATT, null));
        setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
        setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
        setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
        setOs(XMLUtil.getAttribute(elem, OS_ATT, null));
        setOsVersion(XMLUtil.getAttribute(elem, OS_VERSION_ATT, null));

        // A missing id is stored as the current host value, so id stays that string even if host
        // changes later.
        if (getId() == null) {
            setId(getHost());
        }

        // Recorded before reading the value, since the read below passes false as the fallback
        // when the attribute is missing.
        if (elem.hasAttribute(USE_IN_DASHBOARD_ATT)) {
            setUseInDashboardSet(true);
        }

        setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, false));
        setNameInMeasurementLog(XMLUtil.getAttribute(elem, NAME_IN_MEASUREMENT_LOG_ATT, null));

        // Reads accounts first, then defaultAccount, which also appends the default to the account
        // list.
        setAccounts(elem);

        //measurement configuration
        List list = XMLUtil.getChildsElementsByTagName(elem, "HostMeasurementConfigurations");
        // Only the first HostMeasurementConfigurations child is read; without one, list becomes
        // null and nothing is added.
        Element measurementConfigurationsElem = (list != null && list.size() > 0) ? (Element)list.get(0) : null;
        list = (measurementConfigurationsElem != null) ? XMLUtil.getChildsElementsByTagName(measurementConfigurationsElem, "HostMeasurementConfiguration") : null;
        if (list != null && list.size() > 0) {
            HostMeasurementConfiguration measurementConfiguration = null;
            Element e = null;
            for (int i = 0; i < list.size(); i++) {
                e = (Element)list.get(i);
                measurementConfiguration = new HostMeasurementConfiguration();
                measurementConfiguration.setConfiguration(e);

                // Each runner is pointed at this host alone, using the host read above, so host
                // must be set before this loop.
                if (measurementConfiguration.getMeasurementRunner() != null) {
                    measurementConfiguration.getMeasurementRunner().setHosts(new String[] {getHost()});
                }
                
                // Entries go into the existing map without clearing it, so a second
                // setConfiguration merges configurations and a repeated type replaces the earlier
                // one.
                addHostMeasurementConfiguration(measurementConfiguration);
            }
        }
        
    }

    protected void setAccounts(Element elem) {
        // A missing attribute leaves accountsIds unchanged; a present one replaces it, split on
        // commas without trimming, so "a, b" yields "a" and " b", and an empty value yields one
        // empty id.
        String accountsIdsStr = XMLUtil.getAttribute(elem, ACCOUNTS_IDS_ATT, null);
        if (accountsIdsStr != null) {
            String[] ids = accountsIdsStr.split(",");
            List list = new LinkedList();
            for (int i=0; i< ids.length; i++) {
                list.add(ids[i]);
            }

            this.accountsIds = list;
        }

        // Runs after the list is built so setDefaultAccountId appends the default when absent,
        // e.g. accounts "a,b" with defaultAccount "c" gives [a, b, c].
        this.setDefaultAccountId(XMLUtil.getAttribute(elem, DEFAULT_ACCOUNT_ID_ATT, null));
    }

    /**
     * Builds the host followed by its log ids, e.g. host h1 with logs a and b gives "h1 logIds=[a,
     * b], ", with placeholder text when logIds is null.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(host);
        buffer.append(" ");
        if (logIds != null) {
            buffer.append("logIds=[");
            Iterator it = logIds.iterator();
            boolean first = true;
            while (it.hasNext()) {
                String logId = (String)it.next();
                if (!first) {
                    buffer.append(", ");
                }
                first = false;

                buffer.append(logId);
            }

            buffer.append("]");
        } else {
            buffer.append("logsIds is null");
        }

        buffer.append(", ");
        
        return buffer.toString();
    }

    /**
     * False when logIds is null; matching uses equals through ArrayList.contains.
     */
    public boolean containsLog(String lbmId) {
        if (logIds != null && logIds.contains(lbmId)) {
            return true;
        }

        return false;
    }

    /**
     * Creates the list on first use and skips ids already present, keeping insertion order.
     */
    public void addLog(String lbmId) {
        if (logIds == null) {
            logIds = new ArrayList();
        }

        if (!containsLog(lbmId)) {
            logIds.add(lbmId);
        }
    }

    /**
     * Removes the first equal entry; a null list or an unknown id is ignored.
     */
    public void removeLog(String lbmId) {
        if (logIds != null) {
            logIds.remove(lbmId);
        }
    }

    /**
     * Module ids without the host prefix.
     */
    public ArrayList getModuleIds() {
        return getModuleIds(false);
    }

    /**
     * Get modules that contains one or more logs that belongs to this host
     *
     * @param addHostName add host name as prefix to module id
     * @return list of modules Id that contains one or more logs that belongs to this host
     */
    public ArrayList getModuleIds(boolean addHostName) {
        // A null log list yields null rather than an empty list, so callers must test for null.
        ArrayList logIds =  getLogIds();
        if (logIds != null) {
            ArrayList moduleIds = new ArrayList();
            SiteManagment mgmt = SiteManagment.getInstance();
            String logId = null;
            Module module = null;
            String modId = null;
            // An IOException from a lookup ends the walk for that log only, and the loop goes on
            // with the next log.
            for (int i = 0; i < logIds.size(); i++) {
                logId =  (String)logIds.get(i);

                //get log parents
                try {
                    // Walks from each log up its parent chain, stopping before the module with id
                    // rootModule or when no parent is returned; e.g. log L in B in A in
                    // rootModule, with host h1 and prefixing on, adds "h1^B" then "h1^A".
                    module = SiteManagment.getInstance().getParentModule(logId);
                    while (module != null && !module.getId().equals("rootModule")) {
                        modId =  (addHostName ? (getHost() + "^") : "")+module.getId();
                        // Modules shared by several logs are listed once, in first-seen order.
                        if (!moduleIds.contains(modId)) {
                            moduleIds.add(modId);
                        }

                        module = SiteManagment.getInstance().getParentModule(module.getId());
                    }

                    module = mgmt.getParentModule(logId);
                } catch (IOException ex) {
                }
            }

            return moduleIds;
        }

        return null;
    }

    /**
     * Get metadatas that describe one or more logs that belongs to this host
     *
     * @return metadatas that describe one or more logs that belongs to this host
     */
    public HashMap getMetadatas() {
        // Null when no log list exists; otherwise a map from metadata id to MetaData.
        ArrayList logIds =  getLogIds();
        if (logIds != null) {
            HashMap metadatas = new HashMap();
            SiteManagment mgmt = SiteManagment.getInstance();
            MetaDataManager metaDataMgr = mgmt.getMetaDataMgr();
            String logId = null;
            HashSet mds = null;
            Iterator itMds = null;
            MetaData md = null;

            for (int i = 0; i < logIds.size(); i++) {
                logId =  (String)logIds.get(i);
                mds = metaDataMgr.getMetaDatasByXplgObject("Log", logId, true);
                if (mds != null) {
                    itMds = mds.iterator();
                    while (itMds.hasNext()) {
                        md = (MetaData)itMds.next();
                        // Metadata found through several logs is kept once under its id, the first
                        // instance found staying in the map.
                        if (!metadatas.containsKey(md.getId())) {
                            metadatas.put(md.getId(), md);
                        }
                    }
                }
            }

            return metadatas;
        }

        return null;
    }

    /**
     * Clone this host info
     *
     * @return this host info clone
     */
    public Object clone() {
        HostInfo info = null;
        try {
            // Object.clone gives a shallow copy, so the steps below replace the shared containers;
            // HashMap.clone copies the map but not its HostMeasurementConfiguration values, which
            // stay shared with the original.
            info = (HostInfo)super.clone();
            if (measurementConfigurations != null) {
                info.measurementConfigurations = (HashMap)measurementConfigurations.clone();
            }
            if (logIds != null) {
                info.logIds = new ArrayList(logIds);
            }
            if (accountsIds != null) {
                // The copy is always an ArrayList, even when the original came from setAccounts as
                // a LinkedList.
                info.accountsIds = new ArrayList(accountsIds);
            }
        } catch(CloneNotSupportedException e) {
            //Failed to clone
            log.error("Failed to clone host info", e);
        }

        // Null if cloning failed, after the error is logged.
        return info;
    }

    /**
     * add host measurement configuration
     */
    protected void addHostMeasurementConfiguration(HostMeasurementConfiguration measurementConfiguration) {
        // A configuration without a measurement type is dropped, since the type is the map key.
        if (measurementConfiguration != null && measurementConfiguration.getMeasurementType() != null) {
            measurementConfigurations.put(measurementConfiguration.getMeasurementType(), measurementConfiguration);
        }
    }
    /**
     * get host measurement configuration
     */
    public HostMeasurementConfiguration getHostMeasurementConfiguration(String measurementType) {
        // Null for a type with no configuration.
        if (measurementConfigurations != null) {
            return (HostMeasurementConfiguration)measurementConfigurations.get(measurementType);
        }

        return null;
    }

    /**
     * get host measurement configurations
     */
    public HashMap getHostMeasurementConfigurations() {
       // Returns the live map, so changes made by the caller affect this host.
       return measurementConfigurations;
    }

    /**
     * clear host measurement configurations
     */
    public void clearHostMeasurementConfigurations() {
        measurementConfigurations.clear();
    }

    /**
     * clear host measurement configuration
     */
    public void clearHostMeasurementConfiguration(String measurementType) {
        measurementConfigurations.remove(measurementType);
    }

    public String getId() {
        // Falls back to host when no id was set.
        return id == null ? host : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setLogIds(ArrayList logIds) {
        this.logIds = logIds;
    }

    public ArrayList getLogIds() {
        return logIds;
    }

    public List getAccountsIds() {
        return accountsIds;
    }

    public void setAccountsIds(List accountsIds) {
        this.accountsIds = accountsIds;
    }

    public void addAccountId(String accountId) {
        if (accountId == null) {
            return;
        }

        if (accountsIds == null) {
            accountsIds = new ArrayList();
        }

        boolean found = false;

        for (int i=0; i<accountsIds.size(); i++) {
            if (accountId.equals(accountsIds.get(i))) {
                found = true;
                break;
            }
        }

        if (!found) {
            accountsIds.add(accountId);
        }
    }

    public String getDefaultAccountId() {
        return defaultAccountId;
    }

    public void setDefaultAccountId(String defaultAccountId) {
        this.defaultAccountId = defaultAccountId;
        // Also records the default in accountsIds if missing; a null default clears
        // defaultAccountId but leaves the list as it was.
        addAccountId(defaultAccountId);
    }

    public boolean isUseInDashboard() {
        return useInDashboard;
    }

    public void setUseInDashboard(boolean useInDashboard) {
        this.useInDashboard = useInDashboard;
    }

    public String getNameInMeasurementLog() {
        return nameInMeasurementLog;
    }

    public void setNameInMeasurementLog(String nameInMeasurementLog) {
        this.nameInMeasurementLog = nameInMeasurementLog;
    }

    public boolean isUseInDashboardSet() {
        return useInDashboardSet;
    }

    public void setUseInDashboardSet(boolean useInDashboardSet) {
        this.useInDashboardSet = useInDashboardSet;
    }

}

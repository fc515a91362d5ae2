package zalmerio.logic.data;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Provides all the necessary methods, needed to operate the data services.
 */
public class DataServicesConfiguration {

    /**
     * Constants.
     */
    public final String LOGIC_DATA_SERVICES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/logicDataConf.xml";
    
    /**
     * Root element name used when the configuration is saved.
     */
    public static final String LOGIC_DATA_ELE = "LogicData";
   
    public static final String AGGREGATION_CONF_ELE = "AggregationConfiguration";
    public static final String CLEANER_CONF_ELE     = "CleanerConfiguration";
    public static final String SQLSCRIPT_CONF_ELE   = "IntegrityConfiguration";
    
    
    /**
     * Members. 
     */
    private static final DataServicesConfiguration current = new DataServicesConfiguration();
    /**
     * Keyed by each DataService's type attribute, not its name.
     */
    private HashMap services = new HashMap();
    protected DBAccount dbDataAccount = null;
    
    /**
     * Field initialisers run in order, so LOGIC_DATA_SERVICES_FILE must stay declared before this
     * line or the watcher gets null.
     */
    protected FileWatcher fileWatcher = new FileWatcher(LOGIC_DATA_SERVICES_FILE);
    
    /**
     * These flags start true and are not read from the configuration file here.
     */
    private boolean isSweeerActive = true;
    private boolean isIntegrityActive = true;
    private boolean isAggregeationActive = true;
    
    /**
     * Runs at class initialisation through the eager singleton, so the configuration file is first
     * read then. Services are not loaded here, and loadConfiguration must be called separately.
     */
    private DataServicesConfiguration() {
        this.initLog4J();
        this.loadDBAccountInformation();
    }
    
    /**
     * Start Log4j.
     */
    private void initLog4J() {        
        // Only touches the Configuration singleton so that it initialises.
        Configuration.getInstance();
    }
    
    public static synchronized DataServicesConfiguration getInstance() {
        return current;
    }
    
    /**
     * Returns the root element of the logic data configuration file. 
     * 
     * @return The root element of the logic data configuration file.
     */
    public Element getLogicConfiguration() {
        // The file is parsed anew on every call, and nothing is cached.
        Document doc = XMLUtil.parseXML(this.LOGIC_DATA_SERVICES_FILE); 
        return doc.getDocumentElement();
    }
    
    /**
     * Loads the account (for LE) from the XML configuration.
     */
    protected void loadDBAccountInformation() {
        Element elem = getLogicConfiguration();

        // Without an Account element carrying an id, this empty account is kept. With an id, a
        // failed lookup by id and then by name leaves the account null.
        DBAccount account = new DBAccount();
        Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
        
        if (e != null && e.hasAttribute("id")) {
            AddressBook book = AddressBook.getInstance();
            String id = XMLUtil.getAttribute(e, "id", null);
            if(id != null) {
                account = (DBAccount) book.getAccountById(id);
            }
            
            if(account == null) {
                String name = XMLUtil.getAttribute(e, "name", null);
                if (name!=null) {
                    List list = book.getAllAccountList();
                    for (int i=0; i<list.size(); i++) {
                        Account acc = (Account) list.get(i);
                        // The name match ignores case, skips accounts that are not DBAccount, and
                        // takes the first hit.
                        if (name.equalsIgnoreCase(acc.getAccountName()) && acc instanceof DBAccount) {
                            account = (DBAccount) acc;
                            break;
                        }
                    }
                }
            }
        }
        
       this.setDbDataAccount(account);
    }
    
    /**
     * Reloads the account from the address book, and the configuration
     * when running in a cluster.
     */
    public void reload() {
        // Refreshes the account by id from the address book, and keeps the current one if the id
        // is no longer found.
        if (dbDataAccount != null
            && dbDataAccount.getId() != null) {
            DBAccount account = (DBAccount) AddressBook.getInstance().getAccountById(dbDataAccount.getId());
            
            if(account != null) {
                setDbDataAccount(account);
            }
        }
        
        // Only cluster nodes also reread the services.
        if (Configuration.getInstance().isCluster()) {
            loadConfiguration();
        }
    }
    
    /**
     * Loads the configuration, set on the data services XML file 
     * and creates all the data services it defines. 
     */
    public void loadConfiguration() {
        // The map is not cleared. A service of the same type is replaced, and a type removed from
        // the file stays in the map.
        Element elem = getLogicConfiguration();
        NodeList nl = elem.getElementsByTagName(DataService.DATA_SERVICE_ELE);
        Element el = null;
        Object obj =  null;
        
        DataService ds = null;
        for (int i=0; i<nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elType = el.getAttribute(DataService.TYPE_ATT);
            
            /*
             * Find if the DS exists (loaded by using the singleton factory 
             * or just new instance.
             */
            obj = Configurator.createSingletonInstance(el);
            // A reused singleton keeps its earlier job infos and runners, because
            // DataService.setConfiguration only adds to them.
            if(obj == null) {
                obj = Configurator.createInstance(el); 
            }
            
            if (obj != null) {
                ds = (DataService) obj;
                ds.setConfiguration(el);
                services.put(elType, ds);
            }
        }
    }
    
    /**
     * Returns the whole configuration for the LogicData.
     * 
     * @return The whole configuration for the LogicData.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(LOGIC_DATA_ELE);
        
        // Requires a non-null account, or this call throws.
        Element e = this.dbDataAccount.getConfiguration(doc);
        elem.appendChild(e);
        
        DataService ds = null;
        Iterator it = services.keySet().iterator();
        while (it.hasNext()) {
           ds = (DataService) services.get(it.next());
           e = ds.getConfiguration(doc);
           elem.appendChild(e);
        }
        
        return elem;
    }
    
    /**
     * Saves the data services configuration to an XML file.
     */
    public void saveDataServicesConfiguration() {
        // Failures are printed to standard error and not passed to the caller.
        try {
          Document doc = XMLUtil.buildXml();
          Element elem = getConfiguration(doc);
          doc.appendChild(elem);
          XMLUtil.saveXml(doc, new File(this.LOGIC_DATA_SERVICES_FILE));
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Returns all the services as a HashMap.
     * 
     * @return All the services as a HashMap.
     */
    public HashMap getServices() {
        // Returns the live map, so changes by the caller alter this configuration.
        return services;
    }

    /**
     * Return all the services as an array.
     * 
     * @return All the services as an array.
     */
    public DataService[] getServicesArray() {
        Iterator it = services.keySet().iterator();
        DataService ds;
        List list = new LinkedList();
        while(it.hasNext()) {
            ds = (DataService) services.get(it.next());
            list.add(ds);
        }
        
        // Sorted by name, so a service with a null name makes compareTo throw.
        Collections.sort(list, (new Comparator(){
            public int compare(Object o1, Object o2) {
                String s1 = ((DataService)o1).getName();
                String s2 = ((DataService)o2).getName();
                return s1.compareTo(s2);
            }
        }));
        
        return (DataService[]) list.toArray(new DataService[list.size()]);
    }
    
    /**
     * Returns a specific data service.
     *
     * @param dsName The name of the DS to get.
     * @return The data service, which this name.
     */
    public DataService getDataService(final String dsName) {
        DataService result = null;
        if (dsName != null) {
            // The map is keyed by type, so the argument must be a type for a match.
            result = (DataService) services.get(dsName);
        }
        
        return result;
    }
    
    /**
     * Returns the DB media that runs this data service.
     * 
     * @return The DB media that runs this data service.
     */
    public DBMedia getMedia() {
        // Returns null both without an account and on a failed connect. Each call creates a new
        // DBMedia.
        DBMedia result = null;

        DBAccount account = this.getDbDataAccount();
        if (account != null) {
            result = new DBMedia(); 
            if (!result.connect(account)) {
                return null;
            }
        }

        return result;
    }

    /**
     * Checks if the services configuration file has changed and if yes, it 
     * reloads the file without having to restart the application.
     */
    public synchronized void checkForFileChanged() {
        // Reloads the account before the services. The method is synchronized so two checks cannot
        // reload at once.
        if (fileWatcher.isFileChanged(true)) {
            this.loadDBAccountInformation();
            this.loadConfiguration();
        }
    }
    
    /**
     * @return Returns the isAggregeationActive.
     */
    public boolean isAggregeationActive() {
        return isAggregeationActive;
    }

    /**
     * @param isAggregeationActive The isAggregeationActive to set.
     */
    public void setAggregeationActive(final boolean isAggregeationActive) {
        this.isAggregeationActive = isAggregeationActive;
    }

    /**
     * @return Returns the isIntegrityActive.
     */
    public boolean isIntegrityActive() {
        return isIntegrityActive;
    }

    /**
     * @param isIntegrityActive The isIntegrityActive to set.
     */
    public void setIntegrityActive(final boolean isIntegrityActive) {
        this.isIntegrityActive = isIntegrityActive;
    }

    /**
     * @return Returns the isSweeerActive.
     */
    public boolean isSweeerActive() {
        return isSweeerActive;
    }

    /**
     * @param isSweeerActive The isSweeerActive to set.
     */
    public void setSweeerActive(final boolean isSweeerActive) {
        this.isSweeerActive = isSweeerActive;
    }

    /**
     * @return Returns the dbDataAccount.
     */
    public DBAccount getDbDataAccount() {
        return dbDataAccount;
    }

    /**
     * @param dbDataAccount The dbDataAccount to set.
     */
    public void setDbDataAccount(final DBAccount dbDataAccount) {
        this.dbDataAccount = dbDataAccount;
    }
}

package zalmerio.logic.data;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.Configurator;

/**
 * One data service read from a DataService element, with its server class, job infos and runners.
 * Job infos and runners are stored by their id attribute, and a repeated id replaces the earlier
 * entry.
 */
public class DataService {

    /**
     * Constants 
     */
    public static final String DATA_SERVICE_ELE = "DataService";
    public static final String DATA_SERVER_ELE  = "Server";
    
    public static final String NAME_ATT     = "name";
    public static final String ID_ATT       = "id";
    public static final String DESC_ATT     = "description";
    public static final String CLASS_ATT    = "classKey";
    public static final String ACTIVE_ATT   = "active";
    public static final String TYPE_ATT     = "type";
    public static final String CRON_ATT     = "cron";
    
    /**
     * Members 
     */
    private String name;
    private String type;
    private String desc;
    private String serverClass;
    private String serverName;
    private boolean active;
    
    private DBAccount dbDataAccount = null;
    
    protected String sqlModule = "";
    protected String className = "zalmerio.logic.data.DataService";
    
    /**
     * These are plain HashMaps, so getJobInfos, getRunners and getConfiguration return entries in
     * no fixed order.
     */
    protected HashMap jobInfos  = new HashMap(), 
                      runners   = new HashMap();
    
    public DataService() {
    }

    /**
     * Sets the configuration of this data service.
     * 
     * @param elem - The configuration {@link Element element}.
     */
    public void setConfiguration(Element elem) {
        name            = elem.getAttribute(NAME_ATT);
        type            = elem.getAttribute(TYPE_ATT);
        desc            = elem.getAttribute(DESC_ATT);
        String active   = elem.getAttribute(ACTIVE_ATT);
        
        // Only the exact lowercase "true" activates the service. Any other value, or no attribute,
        // leaves it inactive.
        if (active.equals("true")) {
            this.setActive(true);
        } else {
            this.setActive(false);
        }
        
        // getElementsByTagName searches all descendants, so Server, JobInfo and Runner elements
        // nested deeper are picked up too.
        NodeList nl = elem.getElementsByTagName(DATA_SERVER_ELE);
        if (nl == null || nl.getLength() == 0) {
            return;
        }
        
        // Only the first Server element is used, and any further ones are ignored.
        Element el      = (Element) nl.item(0);
        this.serverClass   = el.getAttribute(CLASS_ATT);
        this.serverName    = el.getAttribute(NAME_ATT);
        
        // Get all job infos
        nl = elem.getElementsByTagName("JobInfo");
        el = null;
        Object obj =  null;
        DataServiceJobInfo jobInfo = null;
        // Instances come from Configurator using the element itself, and a null instance is
        // skipped without notice. Nothing clears the map, so calling setConfiguration again on the
        // same object only adds or replaces entries.
        for (int i=0; i<nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elId = el.getAttribute(ID_ATT);
            obj = Configurator.createInstance(el);
            if (obj != null) {
                jobInfo = (DataServiceJobInfo) obj;
                jobInfo.setConfiguration(el);
                jobInfos.put(elId, jobInfo);
            }
        }
        
        // Get all runners. Each job info may have one or more runnable executions
        nl = elem.getElementsByTagName(DataServiceRunner.RUNNER_ELE);
        el = null;
        obj =  null;
        DataServiceRunner runner = null;
        // The same rules as for job infos apply: null instances are skipped and ids are the keys.
        for (int i=0; i<nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elId = el.getAttribute(ID_ATT);
            obj = Configurator.createInstance(el);
            if (obj != null) {
                runner = (DataServiceRunner) obj;
                runner.setConfiguration(el);
                runners.put(elId, runner);
            }
        }
       
    }

    /**
     * Returns the DS's configuration {@link Element element}
     * 
     * @return The DS's configuration {@link Element element}
     */
    public Element getConfiguration(Document doc) {
        // Written in the shape setConfiguration reads, except that classKey comes from the
        // className field rather than the runtime class. sqlModule and the DB account are not
        // written.
        Element elem = doc.createElement(DATA_SERVICE_ELE);
        elem.setAttribute(NAME_ATT, this.getName());
        elem.setAttribute(CLASS_ATT, this.className);
        elem.setAttribute(DESC_ATT, this.getDesc());       
        elem.setAttribute(ACTIVE_ATT, (this.active)?"true":"false");       
        elem.setAttribute(TYPE_ATT, this.getType());
        
        // Server Element
        Element e = doc.createElement(DataService.DATA_SERVER_ELE);
        e.setAttribute(DataService.NAME_ATT, this.serverName);
        e.setAttribute(DataService.CLASS_ATT, this.serverClass);
        elem.appendChild(e);
        
        // Add jobInfos
        Iterator it = jobInfos.keySet().iterator();
        while (it.hasNext()) {
           DataServiceJobInfo jobInfo = (DataServiceJobInfo) jobInfos.get(it.next());
           e = jobInfo.getConfiguration(doc);
           elem.appendChild(e);
        }
        
        // Add runners
        it = runners.keySet().iterator();
        while (it.hasNext()) {
           DataServiceRunner runner = (DataServiceRunner) runners.get(it.next());
           e = runner.getConfiguraton(doc);
           elem.appendChild(e);
        }
        
        return elem;
    }
    
    /**
     * Returns the DB media that runs this data service.
     * 
     * @return The DB media that runs this data service.
     */
    public DBMedia getMedia() {
        // Returns null both when no account is set and when the connection fails, so callers
        // cannot tell the two apart. Each call creates a new DBMedia.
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
     * Returns all the jobInfos.
     * 
     * @return All the jobInfos.
     */
    public DataServiceJobInfo[] getJobInfos() {
        DataServiceJobInfo[] result = new DataServiceJobInfo[this.jobInfos.size()];
        Iterator it = this.jobInfos.keySet().iterator();
        for (int i=0; it.hasNext(); i++) {
            result[i] = (DataServiceJobInfo) this.jobInfos.get(it.next());
        }
        
        return result;
    }
    
    /**
     * Returns all the runners.
     * 
     * @return All the runners.
     */
    public DataServiceRunner[] getRunners() {
        // Each call builds a new array. With no runners it is empty, and registerRunners then
        // schedules nothing.
        DataServiceRunner[] result = new DataServiceRunner[this.runners.size()];
        Iterator it = this.runners.keySet().iterator();
        for (int i=0; it.hasNext(); i++) {
            result[i] = (DataServiceRunner) this.runners.get(it.next());
        }
        
        return result;
    }
    
    /**
     * Returns a specific jobInfo.
     * 
     * @param jobInfoId The id of the jobInfo to get.
     * @return The jobInfo with the given id.
     */
    public DataServiceJobInfo getJobInfo(final String jobInfoId) {
        // A null id and an unknown id both give null.
        if (jobInfoId == null) {
            return null;
        }
        
        return (DataServiceJobInfo) this.jobInfos.get(jobInfoId);
    }
     
    /**
     * Return a specified runner by its <code>runnerId</code>.
     * 
     * @param runnerId The ID of the runner to get.
     * @return The specified runner by its <code>runnerId</code>.
     */
    public DataServiceRunner getRunner(final String runnerId) {
        DataServiceRunner result = null;
        if (runnerId != null) {
            result = (DataServiceRunner) this.runners.get(runnerId);
        }
        
        return result;
    }
    
    /**
     * Returns whether this data service is active or not.  
     * 
     * @return TRUE if data service is active, FALSE otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether this data service is active or not (TRUE or FALSE).  
     */
    public void setActive(final boolean active) {
        this.active = active;
    }
    
    /**
     * Returns the name of this data service.
     * 
     * @return The name of this data service.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this data service.
     * 
     * @param name The name of this data service.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the type of this data service.
     * 
     * @return The type of this data service.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of this data service.
     * 
     * @param type - The type of this data service.
     */
    public void setType(final String type) {
        this.type = type;
    }
    
    /**
     * Returns the class name of this data service's server.
     * 
     * @return The class name of this data service's server.
     */
    public String getServerClass() {
        return serverClass;
    }

    /**
     * Sets the class name of this data service's server.
     * 
     * @param className The class name of this data service's server.
     */
    public void setServerClass(final String className) {
        this.serverClass = className;
    }

    /**
     * Returns the DB account.
     * 
     * @return The DB account.
     */
    public DBAccount getDbDataAccount() {
        return dbDataAccount;
    }

    /**
     * Sets the DB account.
     * 
     * @param dbDataAccount The DB account.
     */
    public void setDbDataAccount(final DBAccount dbDataAccount) {
        this.dbDataAccount = dbDataAccount;
    }

    /**
     * Returns the description of the DS
     * 
     * @return The description of the DS
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Sets the description of the DS.
     * 
     * @param desc The description of the DS.
     */
    public void setDesc(final String desc) {
        this.desc = desc;
    }
    
    /**
     * Return the name of the SQL module.
     * 
     * @return The name of the SQL module.
     */
    public String getSqlModule() {
        return sqlModule;
    }

    /**
     * Set the name of the SQL module.
     * 
     * @param sqlModule The name of the SQL module.
     */
    public void setSqlModule(String sqlModule) {
        this.sqlModule = sqlModule;
    }
    
}

/*
 * Represents one entry of a module as a ZalmerioNode with extra XML attributes and a list of
 * ModuleFilterMember children. setConfiguration fills the flags, filters, version, log type,
 * collected flag and host from an element, and updateBasicMemberConfiguration writes these
 * attributes back. getMemberConfiguration adds each filter's element to the node's own element.
 * createComputationUnit turns the entry's type into a computation unit, and the indexing methods
 * pass a new IndexedObject wrapper to the SearchEngineManager's default adapters.
 */
package zalmerio.eye;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.computation.impl.ModuleComputationUnit;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ModuleMember extends ZalmerioNode {

    private static final long serialVersionUID = -396696800767496517L;

    /**
     * Written as the version attribute on every save, whatever value was read into the version
     * field.
     */
    public static final String MENU_VERSION = "2.0";
    public static final String COLLECTED_SUFFIX = "_COLLECTED";
    public static final String STORAGE_SUFFIX = "_STORAGE";
    public static final String MODULE_MEM_TAG = "ModuleMember";
    public static final String USE_INDEXING_ATT = "useIndexing";
    public static final String USE_IN_DASHBOARD_ATT = "useInDashboard";
    public static final String USE_IN_DASHBOARD_TASK_ATT = "useInDashboardTask";
    public static final String MENU_VER_ATT = "version";
    public static final String LOG_TYPE_ATT = "logType";
    public static final String COLLECTED_ATT = "collected";
    public static final String HOST_ATT = "host";

    
    /**
     * Private, unlike the other flags, so subclasses must use the accessor pair.
     */
    private boolean useIndexing = false;
    
    protected boolean useInDashboard = false;
    protected boolean useInDashboardTask  = false;
    protected String logType = null;
    
    protected boolean collected = false;
    
    protected String host = null;

    /**
     * Raw list that is expected to hold ModuleFilterMember objects: getMemberConfiguration casts
     * each entry to that type, but setFilters accepts any list.
     */
    public List filters = null;
    public String version = null;

    public ModuleMember() {
        super();
        filters = new ArrayList();
    }

    public String getTagName() {
        return MODULE_MEM_TAG;
    }

    /**
     * Filter elements are added in list order after the element built by super.getConfiguration;
     * any entry that is not a ModuleFilterMember throws ClassCastException.
     */
    public Element getMemberConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        for (int i = 0; i < filters.size(); i++) {
            ModuleFilterMember mfm = (ModuleFilterMember) filters.get(i);
            Element e = mfm.getMemberConfiguration(doc);
            elem.appendChild(e);
        }
        return elem;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // The three usage flags default to true when their attribute is missing, while collected
        // defaults to false and log type and host default to null.
        setUseIndexing(XMLUtil.getAttribute(elem, USE_INDEXING_ATT, true));
        setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, true));
        setUseInDashboardTask(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_TASK_ATT, true));
        List fe = XMLUtil.getElementsByTagName(elem, "FilterMember");
        // The list is rebuilt from scratch, so reloading an element drops every previously held
        // filter instead of appending to it.
        filters = new ArrayList();
        for (int i = 0; i < fe.size(); i++) {
            ModuleFilterMember mfm = new ModuleFilterMember();
            mfm.setConfiguration((Element) fe.get(i));
            filters.add(mfm);
        }
        // Read directly from the DOM, which gives an empty string when the attribute is absent;
        // getVersion returns this read value, not MENU_VERSION.
        version = elem.getAttribute(MENU_VER_ATT);
        logType = XMLUtil.getAttribute(elem, LOG_TYPE_ATT, null);
        setCollected(XMLUtil.getAttribute(elem, COLLECTED_ATT, false));
        setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
    }
    
    protected void updateBasicMemberConfiguration(Document doc, Element elem ) {
        super.updateBasicMemberConfiguration(doc, elem );
        elem.setAttribute(USE_INDEXING_ATT, (isUseIndexing() ? "true" : "false"));
        elem.setAttribute(USE_IN_DASHBOARD_ATT, (isUseInDashboard() ? "true" : "false"));
        elem.setAttribute(USE_IN_DASHBOARD_TASK_ATT, (isUseInDashboardTask() ? "true" : "false"));
        // Saving always stamps MENU_VERSION, so a file read with another version comes back with
        // "2.0" the next time it is written.
        elem.setAttribute(MENU_VER_ATT, MENU_VERSION);
        if (logType != null) {
        	elem.setAttribute(LOG_TYPE_ATT,logType);
        	}
        
        // The collected flag is written only for "Log" entries; for other types it is not saved
        // and reads back as false on reload.
        if(this.type!= null && this.type.equals("Log")){
        	elem.setAttribute(COLLECTED_ATT,String.valueOf(this.isCollected()));
        }
        
        if (host != null)
        {
            elem.setAttribute(HOST_ATT, host);
        }
    }

    /**
     * The parameter hides the filters field: only a "Log" unit receives the given filter ids, a
     * "Module" unit gets just the id, and any other type yields null.
     */
    public ComputationUnit createComputationUnit(String[] filters) {
        if (getType().equals("Module")) {
            ModuleComputationUnit unit = new ModuleComputationUnit();
            unit.setModuleId(getId());
            return unit;
        }
        if (getType().equals("Log")) {
            LogComputationUnit unit = new LogComputationUnit();
            unit.setLbmId(getId());
            unit.setFilterIds(filters);
            unit.setCalculateFilters(true);
            return unit;
        }
        return null;
    }

    public boolean isUseIndexing() {
        return useIndexing;
    }

    public void setUseIndexing(boolean useIndexing) {
        this.useIndexing = useIndexing;
    }

    public List getFilters() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return Returns the logType.
     */
    public String getLogType() {
        return logType;
    }

    /**
     * @param logType The logType to set.
     */
    public void setLogType(String logType) {
        this.logType = logType;
    }

    /**
     * Orders members by name without regard to case, by lower-casing both names before comparing;
     * a member whose name is null throws.
     */
    public static class ModuleMemberComp implements Comparator {

        public int compare(Object o1, Object o2) {
            ModuleMember mm1 = (ModuleMember) o1;
            ModuleMember mm2 = (ModuleMember) o2;
            return mm1.getName().toLowerCase().compareTo(mm2.getName().toLowerCase());
        }

    }
    
    /**
     * Builds a fresh wrapper on each call; the two indexing checks below each create their own.
     */
    public IndexedObject getIndexedObject(){
        return new IndexedObject(this);
    }
    
    /**
     * Returns false when no default index adapter is registered, rather than failing.
     */
    public boolean indexingAllowed(){
        IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
        return (indexer != null) ? indexer.isIndexedAllowed(this.getIndexedObject()) : false;
    }
    
    /**
     * Returns false when no default search adapter is registered.
     */
    public boolean isTextIndexed(){
        SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
        return (searcher != null) ? searcher.isIndexed(getIndexedObject()) : false;
    }

    /**
     * True only if the stored flag is set and the log type passes ZalmerioUtil.isLogUseInDashboard.
     * A stored true can therefore read back, and be saved, as false.
     */
    public boolean isUseInDashboard() {
        if (useInDashboard){
            if (ZalmerioUtil.isLogUseInDashboard(getLogType())){
                return true;
            }
        }

        return  false;
    }

    public void setUseInDashboard(boolean useInDashboard) {
        this.useInDashboard = useInDashboard;
    }

    /**
     * Unlike isUseInDashboard, returns the stored flag as is, without checking the log type.
     */
    public boolean isUseInDashboardTask() {
        return useInDashboardTask;
    }

    public void setUseInDashboardTask(boolean useInDashboardTask) {
        this.useInDashboardTask = useInDashboardTask;
    }

    
    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    
    public String getHost() {
        return host;
    }

    
    public void setHost(String host) {
        this.host = host;
    }
    

    
}

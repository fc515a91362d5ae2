/*
 * Loads Module definitions from the XML files in the modules configuration directory and caches
 * them in three shared fields. allModules holds the modules, hash maps module id to Module, and
 * moduleMemberParents maps member id to parent module id. buildModulesList builds new collections
 * and assigns all three at the end. getAllModules and getModuleFromId reload when nothing is
 * cached. In a cluster they also reload on every call when checkForChanged is set, checking
 * against ModuleMemberChecker's timestamp, or otherwise on a cheaper directory-time check. On the
 * first load, Log members without a log type get it from SiteManagment, and on the master the
 * module is saved again.
 */
package zalmerio.eye;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.util.XMLUtil;

public class ModuleMemberManager {

    static Logger log = org.apache.log4j.Logger.getLogger(ModuleMemberManager.class);
    public static final String MODULES_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/modules/";
    public static final String LOGS_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf/";
    /**
     * Defaults to false; when false, cluster nodes use the quick check below, which defaults to
     * true.
     */
    public static final boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.checkForChanged", false);
    public static final boolean QUICK_CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.quickCheckForChanged", true);
    public static final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().isDebugMode();

    /**
     * Null means nothing has been loaded yet; both null and an empty array make the update methods
     * rebuild.
     */
    public Module[] allModules = null;
    public Hashtable hash = new Hashtable();
    public HashMap moduleMemberParents = new HashMap();
    
    /**
     * Highest last-modified time among the files that loaded successfully, or among the directory
     * times of the quick check; it is compared against newer timestamps to decide on a reload.
     */
    protected long lastMemberModified = -1;
    protected long lastQuickCheck = -1;


    /**
     * If files is null, as listFiles returns for an unreadable directory, the loop throws inside
     * the try, the error is logged and empty collections replace the cache.
     */
    private void buildModulesList(File[] files) {
        Hashtable h = new Hashtable();
        HashMap parentsMap = new HashMap();
        ArrayList tmpArr = new ArrayList();
        long modified = -1;

        try {
            for (int i = 0; i < files.length; i++) {
                // A file that fails to parse gives null and is skipped, and its time does not
                // count toward lastMemberModified.
                Module mod = getModuleFromFile(files[i], parentsMap);

                if (mod != null) {
                    tmpArr.add(mod);
                    h.put(mod.getId(), mod);
                    modified = files[i].lastModified();
                    if (modified > lastMemberModified) {
                        lastMemberModified = modified;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to load modules from files", e);
        }
        // The three fields are assigned only after the loop, so readers keep seeing the old cache
        // while files are being parsed.
        hash = h;
        moduleMemberParents = parentsMap;
        allModules = (Module[]) tmpArr.toArray(new Module[tmpArr.size()]);

    }

    public synchronized void refreshModules() {

        String dir = MODULES_CONF_DIR;

        File mdir = new ZalmeRioFileWrapper(new File(dir));
        File[] files = mdir.listFiles(new LogModuleFileFilter());
        buildModulesList(files);
    }

    protected synchronized void updatedModuleList() {


        try {
            
            
            String dir = MODULES_CONF_DIR;

            File mdir = new ZalmeRioFileWrapper(new File(dir));
            File[] files = mdir.listFiles(new LogModuleFileFilter());

            // Computed before buildModulesList runs, because the rebuild fills allModules; it
            // marks the first load, when log types are filled in.
            boolean updateTypes = allModules == null || allModules.length == 0 ;

            
            ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
            moduleMemberChecker.update();
            long lastModified = moduleMemberChecker.getLastMemberModified();
            
            // Example: if the checker reports 5000 and the manager holds 4000, the cache is
            // rebuilt and lastMemberModified becomes the newest time among the loaded files.
            if (allModules == null || allModules.length == 0 || lastModified > lastMemberModified) {
                buildModulesList(files);
            	if(updateTypes){
            		updateLogTypes();
                }
            }
        } catch (Exception e) {
            log.error("Failed to load modules files", e);
        }

    }

    /**
     * Avoids listing files: it compares only the directory times of the modules folder and then
     * the logs configuration folder against lastMemberModified.
     */
    protected synchronized void quickUpdatedModuleList() {
        long modified = -1;
        try {

            boolean needToUpdate = false;

            boolean updateTypes = allModules == null || allModules.length == 0 ;

            File dir = new ZalmeRioFileWrapper(new File(MODULES_CONF_DIR));
            modified = dir.lastModified();
            if (modified > lastMemberModified) {
                needToUpdate = true;
                
            }

            // The logs folder is checked only if the modules folder did not trigger a reload, so
            // modified ends up holding the last directory time that was read.
            if (!needToUpdate) {
                dir = new ZalmeRioFileWrapper(new File(LOGS_CONF_DIR));
                modified = dir.lastModified();
                if (modified > lastMemberModified) {
                    needToUpdate = true;
                }
            }

            if (needToUpdate) {
                dir = new ZalmeRioFileWrapper(new File(MODULES_CONF_DIR));
                File[] files = dir.listFiles(new LogModuleFileFilter());

                buildModulesList(files);
                
                if(updateTypes){
                    updateLogTypes();
                }

                // Example: modules folder 3000, logs folder 7000, stored time 5000: the logs
                // folder triggers the rebuild, and afterwards the stored time is raised to 7000 if
                // no loaded file is newer.
                if (modified > lastMemberModified) {
                    lastMemberModified = modified;
                }
            }
        } catch (Exception e) {
            log.error("Failed to quick load modules files", e);
        }
    }

    /**
     * Outside a cluster, modules load only once; in a cluster with checkForChanged, every call
     * reloads if needed, and otherwise each call runs the quick check with no throttling.
     */
    public Module[] getAllModules() throws IOException {        
        if (allModules == null ||  (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)) {
            updatedModuleList();
        }else if( Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED &&  QUICK_CHECK_FOR_CHANGED){
            quickUpdatedModuleList();
        }
        return allModules;
    }

    public Module getModuleFromId(String id) throws IOException {

        if(log.isDebugEnabled() && isDebugMode){
            log.debug("loading module with id " + id);
        }
        
        if (allModules == null ||  (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)) {
            updatedModuleList();
        }else if( Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED &&  QUICK_CHECK_FOR_CHANGED){
        	// quick checks are throttled to at most one per second
        	if(lastQuickCheck == -1 || System.currentTimeMillis() - lastQuickCheck > 1000){
                quickUpdatedModuleList();
                lastQuickCheck = System.currentTimeMillis();
            }
        }
        
        // Gives null for an unknown id, or for a module whose file failed to load.
        return (Module) hash.get(id);

    }

    /**
     * parentsMap is shared across all files of one rebuild, so a member id listed in two modules
     * maps to the module from whichever file came later in the listing.
     */
    private Module getModuleFromFile(File file, HashMap parentsMap) throws IOException {

        FileInputStream fi = null;
        Module module = null;
        try {

            fi = new FileInputStream(file);
            DocumentBuilder builder = XMLUtil.createDocumentBuilder();
            Document doc = builder.parse(fi);

            if (doc != null) {
                // Takes the document's root element and configures only the
                // first "Module" element under it.
                Element e = doc.getDocumentElement();

                module = new Module();
                NodeList list = e.getElementsByTagName("Module");
                module.setConfiguration((Element) list.item(0));

                List members = module.getModuleMembers();
                if (members != null) {
                    for (int i = 0; i < members.size(); i++) {
                        ModuleMember mm = (ModuleMember) members.get(i);
                        parentsMap.put(mm.getId(), module.getId());
                    }
                }

            }

        } catch (Exception e) {
            // Returning null tells buildModulesList to skip this file instead of stopping the
            // whole rebuild.
            log.error("Failed to get Module from file " + file, e);
            return null;
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception e) {
               log.error("Failed to close stream",e);
            }
        }

        return module;

    }
    
    /**
     * Requires allModules to be non-null; it is called only right after buildModulesList has
     * assigned it.
     */
    private void updateLogTypes(){
        for(int i = 0 ; i < allModules.length ; i++){
            updateModuleMembersLogType(allModules[i]);
        }
    }
    
    private void updateModuleMembersLogType(Module mod){
        if(mod == null || mod.getModuleMembers() == null){
            return;
        }
        
        ModuleMember child = null;
        SiteManagment mgmt = SiteManagment.getInstance();
        boolean needToSaveModule = false;
        for(int i = 0 ; i < mod.getModuleMembers().size() ; i++){
            child = (ModuleMember)mod.getModuleMembers().get(i);
            
            if(child != null && child.getType().equals("Log")){
                String logType = child.getLogType();
                // Only Log members whose log type is null or empty are looked up, using the "type"
                // attribute of the browser element that SiteManagment finds for the member id.
                if(logType == null || logType.length() == 0){
        	        try{
        	            Element browserElement = mgmt.getBrowserElem(child.getId(), false);
        	            if(browserElement != null){
        	                logType = browserElement.getAttribute("type");
        	                if(logType != null){
        	                    child.setLogType(logType);
        	                    needToSaveModule = true;
        	                }
        	            }
        	        }catch(Exception e){
        	            log.error("Failed to get log type for " + child.getName(), e);
        	        }
                }
            }
        }
        
        // Only the master node writes changes back, and only for a module that SiteManagment
        // reports as having a parent; other nodes keep the filled-in types in memory only.
        if(needToSaveModule && Configuration.getInstance().isMaster()){
            try{
                Module parent = mgmt.getParentModule(mod.getId());
                if(parent != null){
                    SiteManagment.getAdminInstance().addModule(mod,parent);
                }
            }catch(Exception e){
                log.error("Failed save updated module " + mod.getName(),e);
            }
        }
    }

    /**
     * Accepts plain files whose lower-cased name ends in "xml"; no dot is required, so "confxml"
     * is accepted as well.
     */
    public static class LogModuleFileFilter implements FileFilter {

        public boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }
            if (file.getName().toLowerCase().endsWith("xml")) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Uses the parent map from the last rebuild; the call to getModuleFromId may reload the cache
     * first, and an IOException there gives null.
     */
    public Module getParent(String id){
        String parentId = (String)moduleMemberParents.get(id);
        if(parentId != null){
            Module mod = null;
            
            try {
                mod = getModuleFromId(parentId);
                return mod;
            } catch (IOException e) {                
                return null;
            }
            
        }
        return null;
    }
    
    /**
     * Goes through updatedModuleList, so it reloads only if the checker's timestamp is newer or
     * nothing is cached, then returns true.
     */
    public boolean checkForUpdate(){
        updatedModuleList();
        return true;
    }

}

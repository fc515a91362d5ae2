/*
 * Loads issue-tracker definitions from two directories under the configured root and keeps them in
 * memory. Each subdirectory of the templates directory that holds a readable issueTracking.xml
 * becomes a template keyed by template id, and each such subdirectory of the saved directory
 * becomes a tracker keyed by id. getInstance builds one shared instance on its first call, and in
 * cluster mode it re-runs init once checkForUpdate has flagged a change in the saved directory.
 * Saving writes the XML into a directory named after the tracker id, then updates the in-memory
 * collections. Getters hand out clone() results of the stored objects.
 */
package zalmerio.eye.issuetracking;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class IssueTrackingManager {

    protected Logger log = Logger.getLogger(IssueTrackingManager.class);    

    public static final File ISSUE_TRACKING_TEMPLATES_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/issuetracking/templates/").getAbsoluteFile();
    public static final File ISSUE_TRACKING_SAVED_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/issuetracking/saved/").getAbsoluteFile();
    
    /**
     * Shared instance, created on the first getInstance call while the class lock is held.
     */
    private static IssueTrackingManager current = null; 
    
    /**
     * The list keeps load and insert order, and the map gives lookup by getId(); addIssueTracking
     * and removeIssueTracking keep the two in step.
     */
    protected ArrayList issueTrackers = new ArrayList(); 
    protected HashMap issueTrackersMap = new HashMap();
    
    /**
     * Template list and a map keyed by getTemplateId(), both filled by addIssueTrackingTemplate.
     */
    protected ArrayList issueTrackersTemplates = new ArrayList(); 
    protected HashMap issueTrackersTemplatesMap = new HashMap();
    
    /**
     * Set by checkForUpdate and cleared at the start of init; only getInstance reads it, and only
     * in cluster mode.
     */
    protected boolean needToReload = false;
    
    protected FileWatcher watcher = null;
        
    public synchronized static IssueTrackingManager getInstance(){
        if (current == null){
            current = new IssueTrackingManager();
            current.init();
        }
        else if ((Configuration.getInstance().isCluster())&&(current.needToReload)){
            current.init();
        }
        return current;       
    }

    public boolean checkForUpdate(){
      // If the flag is already true, this clears it and returns false without asking the watcher;
      // otherwise it polls the watcher. A detected change therefore yields true once, and the next
      // call yields false even if no reload has happened.
      needToReload = !needToReload && watcher != null && watcher.isFileChanged(true);
      return needToReload;
    }
    
    /**
     * All four collections are cleared before rescanning, so trackers whose directories were
     * deleted disappear; templates are loaded before saved trackers.
     */
    protected void init(){
        needToReload = false;
        issueTrackers.clear();
        issueTrackersMap.clear();

        issueTrackersTemplates.clear();
        issueTrackersTemplatesMap.clear();
        
        File dir = ISSUE_TRACKING_TEMPLATES_DIR;
        if (dir.exists()){
            // listFiles can return null on an I/O error, and plain files in the directory are
            // skipped, because only subdirectories are loaded.
            File[] files = dir.listFiles();
            if (files != null){
                for(int i=0;i<files.length;i++){
                    File file = files[i];
                    if (file.isDirectory()){
                        IssueTracking tracking = createIssueTracking(file);
                        if (tracking != null){
                            addIssueTrackingTemplate(tracking);
                        }
                    }                
                }
            }
        }
        
        dir = ISSUE_TRACKING_SAVED_DIR;
        if (dir.exists()){
            File[] files = dir.listFiles();
            if (files != null){
                for(int i=0;i<files.length;i++){
                    File file = files[i];
                    if (file.isDirectory()){
                        IssueTracking tracking = createIssueTracking(file);
                        if (tracking != null){
                            // A repeated id replaces the earlier entry, so the last directory
                            // listed with that id wins.
                            addIssueTracking(tracking);
                        }
                    }                
                }
            }
        }
        
        // Each init replaces the watcher on the saved directory; before the first init
        // checkForUpdate sees null and returns false.
        watcher = new FileWatcher(ISSUE_TRACKING_SAVED_DIR);
    }
    
    /**
     * Returns null when issueTracking.xml is missing or unparseable, has no classKey attribute, or
     * the object factory yields null; exceptions are logged, not rethrown.
     */
    protected IssueTracking createIssueTracking(File trackingDir){
        File f = (new File(trackingDir, "issueTracking.xml")).getAbsoluteFile();        
        if (f.exists()){
            try{
                Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                if (doc != null){
                    Element elem =  doc.getDocumentElement();
                    if (elem != null){
                        String classKey = elem.getAttribute("classKey");
                        if ((classKey != null)&&(classKey.length() > 0)){
                            // classKey selects the implementation class; the base directory is set
                            // before the XML element is applied.
                            IssueTracking tracking = (IssueTracking)ClassResourceManager.createObject(classKey);
                            if (tracking != null){
                                tracking.setBaseDir(trackingDir);
                                tracking.setConfiguration(elem);
                                return tracking;
                            }
                        }
                    }                    
                }
            }
            catch(Exception e){
                log.error("Failed to load issue tracking for file " + f, e);
            }
        }
        return null;
    }
    
    protected void addIssueTracking(IssueTracking tracker){
        // An existing tracker with the same id is swapped in at its old list position, or appended
        // if it is absent from the list; the map entry is overwritten either way.
        IssueTracking oldTracker = (IssueTracking)issueTrackersMap.get(tracker.getId());
        if (oldTracker != null){
            int index = issueTrackers.indexOf(oldTracker);
            if (index >= 0){
                issueTrackers.set(index, tracker);
            }
            else{
                issueTrackers.add(tracker);
            }
            issueTrackersMap.put(tracker.getId(), tracker);
        }
        else{
            issueTrackers.add(tracker);
            issueTrackersMap.put(tracker.getId(), tracker);
        }
    }

    /**
     * Duplicate template ids are not filtered: the list keeps both entries while the map keeps the
     * last one added.
     */
    protected void addIssueTrackingTemplate(IssueTracking tracking){
        issueTrackersTemplates.add(tracking);
        issueTrackersTemplatesMap.put(tracking.getTemplateId(), tracking);
    }

    public IssueTracking[] getIssueTrackingList(){
        IssueTracking[] result = (IssueTracking[])null;
        // The array is copied while holding the list's monitor, the same lock saveIssueTracking
        // and removeIssueTracking hold.
        synchronized(issueTrackers){
            result = (IssueTracking[])issueTrackers.toArray(new IssueTracking[issueTrackers.size()]);
        }
        if (result != null){
            for (int i = 0; i < result.length; i++) {                
                // When clone() returns null the stored object itself stays in the array.
                IssueTracking issueTracking = (IssueTracking)result[i].clone();
                if (issueTracking != null){
                    result[i] = issueTracking;
                }
            }            
            return result;
        }
        else{
            result = new IssueTracking[0];
            return result;
        }
    }
    
    public IssueTracking[] getIssueTrackingTemplates(){
        IssueTracking[] result = (IssueTracking[])null;
        synchronized(issueTrackersTemplates){
            result = (IssueTracking[])issueTrackersTemplates.toArray(new IssueTracking[issueTrackersTemplates.size()]);
        }
        if (result != null){
            for (int i = 0; i < result.length; i++) {                
                IssueTracking issueTracking = (IssueTracking)result[i].clone();
                if (issueTracking != null){
                    result[i] = issueTracking;
                }
            }            
            return result;
        }
        else{
            result = new IssueTracking[0];
            return result;
        }        
    }
    
    public IssueTracking getIssueTrackingTemplateById(String templateId)
    {
      // Returns a clone of the matching template, or null for an unknown id.
      IssueTracking result = (IssueTracking)issueTrackersTemplatesMap.get(templateId);
      if (result != null) {
        return (IssueTracking)result.clone();
      }
      return result;
    }
    
    public IssueTracking getIssueTrackingById(String id)
    {
      // Returns a clone of the saved tracker, or null for an unknown id.
      IssueTracking result = (IssueTracking)issueTrackersMap.get(id);
      if (result != null) {
        return (IssueTracking)result.clone();
      }
      return result;
    }

    public String getIssueTrackingViewType(IssueTracking tracker)
    {
      // Result is the name of the template whose id equals the tracker's template id; it is an
      // empty string for a null tracker, a blank template id, or no matching template.
      String result = "";
      if ((tracker != null) && (tracker.getTemplateId() != null) && (tracker.getTemplateId().length() > 0))
      {
        String id = tracker.getTemplateId();
        IssueTracking templateTracker = getIssueTrackingTemplateById(id);
        if (templateTracker != null) {
          result = templateTracker.getName();
        }
      }
      return result;
    }
    
    /**
     * An empty id is filled with the current time in milliseconds, prefixed by the name when it
     * has text. Runs of whitespace, '|', '-', '/' and '\' become one underscore: "My Bug-Tracker" gives
     * "My_Bug_Tracker_" followed by the millis. The id is also the directory name.
     */
    public boolean saveIssueTracking(IssueTracking tracker){
        synchronized(issueTrackers){
            if ((tracker.getId() == null)||(tracker.getId().length() == 0)){
                // short pause so the timestamp-based id is unique
                try{
                    Thread.sleep(1);
                }
                catch(Exception e){
                }
                String result = String.valueOf(System.currentTimeMillis());
                String name = tracker.getName();
                if ((name != null)&&(name.trim().length() > 0)){
                    name = name.replaceAll("[\\s|\\-/\\\\]+", "_");                    
                    result = name + "_" + result;
                }
                tracker.setId(result);
            }
            
            if (log.isDebugEnabled()){
                log.debug("saveIssueTracking " + tracker.getName() + "(" + tracker.getId() + ")");
            }
            
            // The id is used directly as the directory name; if the directory cannot be created,
            // nothing is written and false is returned.
            File dir = new File(ISSUE_TRACKING_SAVED_DIR, tracker.getId()).getAbsoluteFile();
            if (!dir.exists()){
                if (!dir.mkdirs()){
                    log.error("Failed to create saved directory " + dir);
                    return false;
                }
            }
            
            File f = new File(dir, "issueTracking.xml").getAbsoluteFile();
            try{
                Document doc = XMLUtil.buildXml();
                if (doc != null){
                    // The tracker builds its own root element on doc; a null element means nothing
                    // is saved and false is returned.
                    Element elem = tracker.getConfiguration(doc);
                    if (elem != null){
                        doc.appendChild(elem);                    
                        XMLUtil.saveXml(doc, f);                        
                        // Memory is updated only after the file is written, though a generated id
                        // has already been set on the tracker even when saving fails.
                        addIssueTracking(tracker);
                        // Bumps the modification time of the saved directory, the directory that
                        // init's watcher observes.
                        ISSUE_TRACKING_SAVED_DIR.setLastModified(System.currentTimeMillis());
                        return true;
                    }
                }                
            }
            catch(Exception e){
                log.error("Failed to save issue tracking " + tracker.getId(), e);
            }
            return false;
        }
    }
    
    /**
     * An unknown id does nothing, and the directory is deleted only for a tracker present in
     * memory; errors from the delete propagate to the caller.
     */
    public void removeIssueTracking(String id) throws Exception{
        synchronized(issueTrackers){
            IssueTracking tracker = (IssueTracking)issueTrackersMap.get(id);
            if (tracker != null){
                if (log.isDebugEnabled()){
                    log.debug("removeIssueTracking " + tracker.getName() + "(" + tracker.getId() + ")");
                }
                issueTrackers.remove(tracker);
                issueTrackersMap.remove(id);
                File dir = (new File(ISSUE_TRACKING_SAVED_DIR, id)).getAbsoluteFile();
                if (dir.exists()){
                    FileUtil.deleteFile(dir);
                }
            }            
        }
    }
    
    public boolean isTemplatesValid(){
        String javaVersion = System.getProperty("java.version");
        boolean validJava = true;
        
        // False only when java.version starts with "1.4"; a missing property counts as valid.
        if ((javaVersion != null)&&(javaVersion.startsWith("1.4"))){
            validJava = false;
        }
        return validJava;
    }
}

/*
 * Holds the system-wide log collection settings read from system.xml under the collection root:
 * packet writers and storage handlers keyed by id, their default ids, a default cron trigger, a
 * default checksum location, a source policy, mail recipients and a security manager. getInstance
 * hands out one shared instance and builds a new one whenever the file watcher reports a change,
 * so state set through setters lives only until the next reload. The constructor calls load, which
 * parses the file and passes its root element to setConfiguration. getConfiguration writes the
 * same structure back, and save stores it at the same path.
 */
package com.zalmerio.logcollection.system;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.storage.StorageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class LogCollectionSystemManager {
  public static final String LOG_COLLECTION_SYSTEM_MGR_TAG = "LogCollectionSystemMgr";
  public static final String COLLECTION_TAG = "Collection";
  public static final String STORAGE_TAG = "Storage";
  
  public static final String DEFAULT_WRITER_ID_ATT = "defaultWriterId";
  public static final String DEFAULT_STORAGE_HANDLER_ID_ATT = "defaultStorageHandlerId";
  public static final String STORAGE_HANDLER_JOB_ID_ATT = "storageHandlerJobId";
  public static final String DEFAULT_MAIL_RECIPIENTS_ATT = "mailRecipients";
  
  public static final String DEFAULT_SCHEDULER_TAG = "DefaultScheduler";
  public static final String DEFAULT_CHECKSUM_LOCATION_INFO_TAG = "DefaultChecksumLocationInfo";
  
  public static final String DEFAULT_SYSLOG_ID = "defaultSyslogDaemon";
  public static final String DEFAULT_SYSLOG_NAME = "Internal Syslog Daemon";

  public static final String DEFAULT_ARCHIVE_FILE_PREFIX = "all";
  
  protected static final Logger log = Logger.getLogger(LogCollectionSystemManager.class);
  
  /**
   * Built eagerly at class initialisation, so the first load runs when the class is first used,
   * not on the first getInstance call.
   */
  private static LogCollectionSystemManager current = new LogCollectionSystemManager();

  protected String archiveFileName = DEFAULT_ARCHIVE_FILE_PREFIX;
  /**
   * Maps writer id to writer; a second writer with the same id replaces the first.
   */
  protected HashMap writers = new HashMap();
  protected String defaultWriterId;
  protected HashMap storageHandlers = new HashMap();
  protected String defaultStorageHandlerId;
  protected String storageHandlerJobId;
  protected FileLocationInfo defaultChecksumLocationInfo = null;
  protected XpoCronTrigger trigger;
  protected LogCollectionSecurityManager securityManager;

  
  /**
   * Watches the same path that load and save use, and getInstance consults it on every call.
   */
  protected FileWatcher fileWatcher = new FileWatcher(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml");

  protected SourcePolicy sourcePolicy;
  
  protected String mailRecipients;
  
  public static synchronized LogCollectionSystemManager getInstance() {
    // A reload replaces the shared reference only; callers still holding the old instance keep its
    // old state and any unsaved changes made on it.
    if(current == null || current.fileWatcher.isFileChanged(true)) {
      current = new LogCollectionSystemManager();
    }
    return current;
  }
  
  /**
   * Private, so getInstance is the only way to get an instance from outside this class.
   */
  private LogCollectionSystemManager() {
    load();
  }
  
  protected void load() {
    File f = new File(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml");
    FileInputStream fis = null;
    try {
      // When the file is missing, nothing is configured: the maps stay empty, every default id is
      // null and securityManager stays null.
      if(f.exists()) {
        fis = new FileInputStream(f);
        Document doc = XMLUtil.parseXML(fis);
        Element elem = doc.getDocumentElement();
        if(elem != null) {
          setConfiguration(elem);
        }
      }
    } catch(Exception e) {
      log.error("Failed to load system packet writers configuration from " + f.getAbsolutePath(), e);
    } finally {
      if(fis != null) {
        try {
          fis.close();
        } catch(IOException e) {
          //ignore
        }
      }
    }
  }
  
  /**
   * Expects the document root, not the LogCollectionSystemMgr element itself, and adds to the
   * existing maps rather than clearing them first.
   */
  public void setConfiguration(Element elem) {
    Element logCollectionSystemElem = XMLUtil.getFirstElementByTagName(elem, LOG_COLLECTION_SYSTEM_MGR_TAG);
    
    defaultWriterId = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_WRITER_ID_ATT, null);
    defaultStorageHandlerId = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_STORAGE_HANDLER_ID_ATT, null);
    storageHandlerJobId = XMLUtil.getAttribute(logCollectionSystemElem, STORAGE_HANDLER_JOB_ID_ATT, null);
    mailRecipients = XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_MAIL_RECIPIENTS_ATT, null);
    
    if (logCollectionSystemElem != null) {
      Element collectionElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, COLLECTION_TAG);
      if(collectionElement != null) {
        List list = XMLUtil.getChildsElementsByTagName(collectionElement, "PacketWriter");
        if(list != null) {
          for(int i = 0; i < list.size(); i++) {
            Element e = (Element)list.get(i);
              // A class that is not a PacketWriter throws ClassCastException here, which ends the
              // whole configuration pass when called from load.
              PacketWriter pw = (PacketWriter)Configurator.createInstance(e);
              // Example: with no defaultWriterId attribute and writers A then B, A is added as
              // default so defaultWriterId becomes "A", and B then sees a non-null id; the first
              // listed writer wins.
              if (pw != null) {
                pw.setConfiguration(e);
                // A writer becomes the default here only when the attribute set just above gave
                // no defaultWriterId.
                addWriter(pw, defaultWriterId == null);
              }
          }
        }
        
        Element e = XMLUtil.getFirstElementByTagName(collectionElement, DEFAULT_SCHEDULER_TAG);
        if(e != null) {
          Element triggerElem = XMLUtil.getFirstElementByTagName(e, "Trigger");
          // createTrigger returns null when the DefaultScheduler element has no Trigger child, so
          // the trigger is cleared in that case.
          trigger = createTrigger(triggerElem); 
        }
        
        e = XMLUtil.getFirstElementByTagName(collectionElement, DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
        if(e != null) {
          Element locationInfoElem = XMLUtil.getFirstElementByTagName(e, "LocationInfo");
          if (locationInfoElem != null) {
            LocationInfo info = (LocationInfo)Configurator.createInstance(locationInfoElem);
            if (info != null) {
              info.setConfiguration(locationInfoElem);
            }
            // A location of any other type, or a null one, is dropped without a log entry.
            if (info instanceof FileLocationInfo) {
              // During load, securityManager is still null at this point because it is only
              // created further down, so the setter records the location without moving any
              // metadata.
              setDefaultChecksumLocationInfo((FileLocationInfo)info);
            }
          }
        }
        
        e = XMLUtil.getFirstElementByTagName(collectionElement, "SourcePolicy");
        if(e != null) {
          Object o = null;
          o = Configurator.createInstance(e);
          // Objects of another type are ignored here, unlike packet writers, where a wrong type
          // throws.
          if (o instanceof SourcePolicy) {
            SourcePolicy sp = (SourcePolicy)o;
            sp.setConfiguration(e);
            setSourcePolicy(sp);
          }
        }
      }
  
      
      Element storageElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, STORAGE_TAG);
      if(storageElement != null) {
        List list = XMLUtil.getChildsElementsByTagName(storageElement, "StorageHandler");
        if(list != null) {
          for(int i = 0; i < list.size(); i++) {
            Element e = (Element)list.get(i);
            // Built directly rather than through Configurator, and flagged as system-owned before
            // it is registered.
            StorageHandler sh = new StorageHandler();
            sh.setConfiguration(e);
            sh.setSystem(true);
            // As with writers, a handler becomes the default here only when the
            // defaultStorageHandlerId attribute gave none.
            addStorageHandler(sh, defaultStorageHandlerId == null);
          }
        }
      }
     
      // A new manager replaces any earlier one on every call, even when no SecurityManager element
      // exists; it then keeps its own default state.
      securityManager = new LogCollectionSecurityManager();
      Element securityMgrElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, "SecurityManager");
      if (securityMgrElement != null) {
        securityManager.setConfiguration(securityMgrElement);
      }
    }
  }
  
  public void addWriter(PacketWriter writer) {
    addWriter(writer, true);
  }
  
  /**
   * A null writer is ignored, and a writer whose id is already present replaces the earlier entry.
   */
  public void addWriter(PacketWriter writer, boolean isDefault) {
    if(writer != null) {
      writers.put(writer.getId(), writer);
      // Every writer added through the one-argument overload becomes the default.
      if (isDefault) {
        defaultWriterId = writer.getId();
      }
    }
  }
  
  public PacketWriter getPacketWriter(String id) {
    return (PacketWriter)writers.get(id);
  }
  
  /**
   * Hands out the result of clone() rather than the map entry, and returns null when the default
   * id has no entry.
   */
  public PacketWriter getDefaultPacketWriter() {
    PacketWriter pw = null;
    if(defaultWriterId != null)
    {
      pw = (PacketWriter)writers.get(defaultWriterId);
      if(pw != null) pw = (PacketWriter)pw.clone();
    }
    return pw;
  }
  
  public void addStorageHandler(StorageHandler storageHandler) {
    addStorageHandler(storageHandler, true);
  }
  
  public void addStorageHandler(StorageHandler storageHandler, boolean isDefault) {
    if(storageHandler != null) {
      storageHandlers.put(storageHandler.getId(), storageHandler);
      if (isDefault) {
        defaultStorageHandlerId = storageHandler.getId();
      }
    }
  }  
  
  public StorageHandler getStorageHandler(String id) {
    return (StorageHandler)storageHandlers.get(id);
  }
  
  /**
   * Unlike the writer lookup, this returns the stored handler itself, not a copy.
   */
  public StorageHandler getDefaultStorageHandler() {
    StorageHandler sh = null;
    if(defaultStorageHandlerId != null) {
      sh = (StorageHandler)storageHandlers.get(defaultStorageHandlerId);
    }
    return sh;
  }
  
  /**
   * Writes a freshly built document over the file; any failure is logged and swallowed, so callers
   * get no signal that the save failed.
   */
  public void save() {
    File f = new File(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml");
    Document doc = null;
    try {
      doc = XMLUtil.buildXml();
      Element elem =  getConfiguration(doc);
      if(elem != null) {
        doc.appendChild(elem);
      }
      XMLUtil.saveXml(doc, f);
    } catch (Exception e) {
      log.error("Failed to save log collection system manager to " + f.getAbsolutePath(), e);
    }
  }
  
  public Element getConfiguration(Document doc) {
    Element elem = null;
    try {
      elem = XMLUtil.createZalmerioElement(doc);
      
      // Null attributes are left out, so a later load sees them as absent and falls back to the
      // first-listed default rule.
      Element logCollectionSystemElem = doc.createElement(LOG_COLLECTION_SYSTEM_MGR_TAG);
      if(defaultWriterId != null) logCollectionSystemElem.setAttribute(DEFAULT_WRITER_ID_ATT, defaultWriterId);
      if(defaultStorageHandlerId != null) logCollectionSystemElem.setAttribute(DEFAULT_STORAGE_HANDLER_ID_ATT, defaultStorageHandlerId);
      if(storageHandlerJobId != null) logCollectionSystemElem.setAttribute(STORAGE_HANDLER_JOB_ID_ATT, storageHandlerJobId);
      if(mailRecipients != null) logCollectionSystemElem.setAttribute(DEFAULT_MAIL_RECIPIENTS_ATT, mailRecipients);
      
      Element collectionElement = doc.createElement(COLLECTION_TAG);
      if(writers != null) {
        // HashMap order is unspecified, so writers may be saved in a different order than they
        // were loaded.
        Iterator it = writers.values().iterator();
        while(it.hasNext()) {
          PacketWriter pw = (PacketWriter)it.next();
          Element e = pw.getConfiguration(doc);
          if(e != null) {
            collectionElement.appendChild(e); 
          }
        }
      }
      // Appended before its scheduler, checksum and policy children are added; DOM nodes are
      // attached by reference, so those later children still end up inside it.
      logCollectionSystemElem.appendChild(collectionElement);
      
      if (trigger != null) {
        Element defaultSchedulerElem = doc.createElement(DEFAULT_SCHEDULER_TAG);
        Element triggerElem = trigger.getConfiguration(doc);
        if (triggerElem != null) {
          defaultSchedulerElem.appendChild(triggerElem);
          collectionElement.appendChild(defaultSchedulerElem);
        }
      }
      
      LocationInfo info = getDefaultChecksumLocationInfo();
      if (info != null) {
        Element defaultChecksumLocationInfoElem = doc.createElement(DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
        Element locationInfoElem = info.getConfiguration(doc);
        if (locationInfoElem != null) {
          defaultChecksumLocationInfoElem.appendChild(locationInfoElem);
          collectionElement.appendChild(defaultChecksumLocationInfoElem);
        }
      }
      
      if (sourcePolicy != null) {
        Element sourcePolicyElem = sourcePolicy.getConfiguration(doc);
        if(sourcePolicyElem != null) {
          collectionElement.appendChild(sourcePolicyElem);
        }
      }
      
      // Nests the manager element under the root, matching the lookup in setConfiguration.
      elem.appendChild(logCollectionSystemElem);

      Element storageElement = doc.createElement(STORAGE_TAG);
      if(storageHandlers != null) {
        Iterator it = storageHandlers.values().iterator();
        while(it.hasNext()) {
          StorageHandler sh = (StorageHandler)it.next();
          Element e = sh.getConfiguration(doc);
          if(e != null) {
            storageElement.appendChild(e); 
          }
        }
      }
      logCollectionSystemElem.appendChild(storageElement);
      
      if(securityManager != null) {
        Element securityMgrElement = securityManager.getConfiguration(doc);
        if (securityMgrElement != null) {
          logCollectionSystemElem.appendChild(securityMgrElement);
        }
      }
    } catch (Exception e) {
      // On an exception partway through, the element built so far is returned, so save may write a
      // partial configuration.
      log.error("Failed to get log collection system manager configuration", e);
    }
    return elem;
  }
  
  /**
   * Returns null for a missing element or when Configurator yields nothing; a non-trigger class
   * fails the cast.
   */
  protected XpoCronTrigger createTrigger(Element triggerElem) {
    XpoCronTrigger trigger = null;
    if(triggerElem != null) {
      trigger = (XpoCronTrigger)Configurator.createInstance(triggerElem);
      if(trigger != null) {
        trigger.setConfiguration(triggerElem);
      }
    }
    return trigger;
  }
  
  /**
   * Builds an operation whose id, job name and action id all share one fixed string. When no
   * trigger is set, the trigger list is empty.
   */
  public XpoScheduledOperation getDefaultSchedOp() {
    XpoScheduledOperation op = new XpoScheduledOperation();
    
    XpoJobDetails det = new XpoJobDetails();
    det.setPresName("defaultStroageScheduler");
    det.setDescription("defaultStroageScheduler");
    String id = "defaultStroageScheduler";
    det.setId(id);
    ActionJob job = new ActionJob();
    job.setActionrId(id);
    det.setXpoJob(job);
    det.setType("op");
    
    op.setDetails(det);
    
    ArrayList triggers = new ArrayList();
    // getTrigger returns a clone, so the renaming below is applied to that clone and not to the
    // stored trigger.
    XpoCronTrigger t = getTrigger();
    if(t != null) {
      t.setName(id);
      t.setJobName(id);
      t.setJobGroup("DEFAULT");
      t.setGroup("DEFAULT");
      triggers.add(t);
    }
    
    op.setTriggers(triggers);
    
    return op;
  }
  
  /**
   * Returns {bytes currently used, configured maximum}. The maximum stays 0 when there are no
   * constraints, and both stay 0 when the default writer is missing or is not file-based.
   */
  public long[] getCapacity() {
    long current = 0, total = 0;
    // Only a FilePacketWriter has a path to measure; any other writer type is treated as no writer.
    PacketWriter defaultWriter = getDefaultPacketWriter();
    FilePacketWriter pw = (defaultWriter instanceof FilePacketWriter) ? (FilePacketWriter)defaultWriter : null;
    FileLocationInfo writerLocationInfo = (pw != null) ? pw.getFileLocationInfo() : null;
    if(writerLocationInfo != null) {
      LocationInfoConstraints constraints = writerLocationInfo.getConstraints();
      if(constraints != null) { // max size
        total = constraints.getMaxSizeInBytes();
      }
      String path = writerLocationInfo.getPath();
      File dir = new File(path);
      current = FileUtil.getFileSize(dir);
    }
    return new long[] {current, total};
  }
  
  public String getArchiveFileName() {
    return archiveFileName;
  }
  
  public void setArchiveFileName(String archiveFileName) {
    this.archiveFileName = archiveFileName;
  }

  public String getStorageHandlerJobId() {
    return storageHandlerJobId;
  }

  public void setStorageHandlerJobId(String storageHandlerJobId) {
    this.storageHandlerJobId = storageHandlerJobId;
  }

  /**
   * clone may declare a checked exception; rethrow lets it escape unchanged without this method
   * declaring it.
   */
  public XpoCronTrigger getTrigger() {
    try {
      return (trigger != null) ? (XpoCronTrigger)trigger.clone() : null;
    } catch(Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public void setTrigger(XpoCronTrigger trigger) {
    this.trigger = trigger;
  }

  public FileLocationInfo getDefaultChecksumLocationInfo() {
    return defaultChecksumLocationInfo;
  }

  /**
   * The previous location is read before the field is overwritten, because it is the source for
   * the metadata move below.
   */
  public void setDefaultChecksumLocationInfo(FileLocationInfo defaultChecksumLocationInfo) {
    FileLocationInfo previousChecksumLocationInfo = getDefaultChecksumLocationInfo();
    this.defaultChecksumLocationInfo = defaultChecksumLocationInfo;
    
    // Compares references, so an equal but distinct location object still leads to a move.
    if (previousChecksumLocationInfo == defaultChecksumLocationInfo) {
      // the same -> do nothing
      return;
    }
    
    // With no earlier location, the collection infos directory acts as the source. If that
    // directory is null, the source passed on stays null.
    if (previousChecksumLocationInfo == null) {
      // create location info for default checksum file location
      String dir = LogCollectionHelper.getCollectionInfosDirectory();
      if (dir != null) {
        previousChecksumLocationInfo = new FileLocationInfo();
        previousChecksumLocationInfo.setPath(dir);
      }
    }
    
    // Without a security manager, the new location is recorded but no metadata is moved.
    if (securityManager != null) {
      securityManager.moveWritersMetaDatas(previousChecksumLocationInfo, defaultChecksumLocationInfo);
    }
  }
  
  /**
   * Delegates to the security manager and returns null when none exists, for example when
   * system.xml was missing.
   */
  public String getCollectionSecurityJobId() {
    if (securityManager != null) {
      return securityManager.getCollectionSecurityJobId();
    }
    return null;
  }

  public LogCollectionSecurityManager getSecurityManager() {
    return securityManager;
  }
  
  /**
   * Silently does nothing when no security manager has been configured.
   */
  public void setLastFileUpdateTime(long lastFileUpdateTime) {
    if (securityManager != null) {
      securityManager.setLastFileUpdateTime(lastFileUpdateTime);
    }
  }
  
  /**
   * Returns -1 when there is no security manager, so callers can tell that case from a real time.
   */
  public long getLastFileUpdateTime() {
    if (securityManager != null) {
      return securityManager.getLastFileUpdateTime();
    }
    return -1;
  }

  public SourcePolicy getSourcePolicy() {
    return sourcePolicy;
  }

  public void setSourcePolicy(SourcePolicy sourcePolicy) {
    this.sourcePolicy = sourcePolicy;
  }

  public String getMailRecipients() {
    return mailRecipients;
  }

  public void setMailRecipients(String mailRecipients) {
    this.mailRecipients = mailRecipients;
  }

  // rethrows any throwable unchecked, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so no check happens at run time and the original throwable
    // propagates. The declared RuntimeException return is never produced; it only lets callers
    // write "throw rethrow(...)".
    throw (T) thrown;
  }
}

/*
 * Represents one log in a wizard tree. On configuration it loads the log definition file named by
 * logConfigPath, found under the wizard's directory, into a LogBrowsingManager. It records that
 * log's ids in the wizard info's group, id and repository maps and stores the log as the node
 * value. When the wizard account type is "ssh", the loaded log is rebuilt as an SSH log that reads
 * from the node's root directory joined with the log's own directory. updateCurrentData later adds
 * the value to the first selected parent module, or reuses a same-named member when overriding is
 * enabled, and clone gives the copy its own log built from the original's settings.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.LogBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;

public class WizardLogNode extends WizardNode {

  public final static String LOG_CONFIG_PATH_ATT = "logConfigPath";
  /**
   * When read in setCurrentConfiguration, a missing attribute means true, although the field
   * itself starts as false.
   */
  public final static String ALLOW_PATTERN_OVERRIDE_ATT = "allowPatternOverride";
  
  public final static String WIZARD_LOG_NODE_TYPE = "WizardLog";
  
  protected boolean useTemplate = false;
  
  /**
   * Path of the log definition file, resolved under the wizard directory; updateLog loads nothing
   * when it is null or empty.
   */
  String logPath;
  
  // Log directory, relative to the root directory
  String nameExpDir = null;
  
  protected boolean allowLogPatternOverride = false;
  
  /**
   * Read once per node from the global properties, with false as default, and applied to both the
   * loaded log and its SSH rebuild.
   */
  protected boolean indexNullValues = 
    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("indexNullValues", false);
  
  protected boolean overrideExistingLog = false;
  protected boolean deleteExistingLogIfNoDataExists = false;
  
  public void setLogInfo(String name, String desc, LogBrowserBuilder builder) {
    setInfo(name, desc, builder);
  }
  protected void setCurrentConfiguration(Element elem) {
    super.setCurrentConfiguration(elem);
    // Both attributes must be read before updateLog, which uses logPath.
    logPath = elem.getAttribute(LOG_CONFIG_PATH_ATT);
    allowLogPatternOverride = XMLUtil.getAttribute(elem, ALLOW_PATTERN_OVERRIDE_ATT, true);
    
    // updateLog has to run first because the SSH conversion below works on the value it sets.
    updateLog();
    // The SSH rebuild happens only for an "ssh" account and a LogBrowsingManager value; if the
    // rebuild returns null, the loaded log stays as the value.
    if(wizardInfo != null && wizardInfo.getAccount() != null && 
      wizardInfo.getAccount().getType().equals("ssh") && value != null &&
      value instanceof LogBrowsingManager) {
      LogBrowsingManager lbm = updateSshLog((LogBrowsingManager)value);
      if(lbm != null) {
        if(wizardInfo != null) {
          DataRepository dataRep = wizardInfo.getDataRepository();
          // Unlike the repository step in updateLog, this one passes allowLogPatternOverride, so
          // the repository may replace the record pattern.
          lbm = updateLbmFromRepository(lbm, dataRep, allowLogPatternOverride);
        }
      
        setValue(lbm);
      }
    }
  }
  protected void updateLog() {
    if(logPath != null && logPath.length() > 0) {
      // WIZARD_DIR_PATH and the wizard path are concatenated with no separator added, and logPath
      // is then resolved inside that directory; a missing file loads nothing and reports nothing.
      File f = new File(WizardManager.WIZARD_DIR_PATH+wizardInfo.getWizardPath());
      File file = new File(f, logPath);
      if(file != null && file.exists()) {
        try {
          LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserFromFile(file);
          if(log != null) {
            setName(log.getName());
            setDescription(log.getDescription());
            // The loaded id is registered with the group before any rename, so the maps hold the
            // id from the definition file.
            wizardInfo.addLogIdToGroupId(log.getId(), groupId);
            wizardInfo.addGroupIdToLbmId(groupId, log.getId());
            // Non-internal logs get an id generated from their name, and the old-to-new pair is
            // recorded; internal logs keep the file's id.
            if(!isInternal()) {
              String id = WizardUtil.generateID(log.getName());
              wizardInfo.addLogIdMapping(log.getId(), id);
              log.setID(id);
            }
            
            // The log's directory is saved here for updateSshLog, which appends it to the root
            // directory to form the remote source path.
            nameExpDir = LogAdminHelper.getLogDirectory(log);
            File root = getRootDirectory();
            if(root != null) log.setRootDirectory(root);
            
            LogAdminHelper.setDsUpdateLines(log, false);
            
            log.setUseIndexing(true);
            log.setIndexNullValues(indexNullValues);

            // By this point a non-internal log already carries its generated id, so the repository
            // maps use that id.
            addToRepositoryMap(log);
            
            // Outside administration, with useRepository set, the repository may adjust the log,
            // but pattern override is always off on this path.
            if(!wizardInfo.isInAdministration() && useRepository) {
              // Let the log work as a repository log
              DataRepository dataRep = wizardInfo.getDataRepository();
              log = updateLbmFromRepository(log, dataRep, false);
            }
            
            // Windows Authentication
            if(wizardInfo.getAccount() != null &&
               wizardInfo.getAccount().getType().equals("winAuthentication")) {
              // A Windows authentication account is attached to the log so it is used when the log
              // reads its files.
              LogAdminHelper.setAuthenticationAccount(log, (AuthenticationAccount)wizardInfo.getAccount());
            }
            
            // Any exception while loading is printed and leaves the node's value unset by this
            // method.
            setValue(log);
            wizardInfo.addCreatedLog(log);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  /**
   * Rebuilds orgLbm as an SSH log through SshSimpleBuilder, copying its parsing, naming, time
   * zone, charset and repository settings, then its indexing, record mask, customization and
   * filter manager. Returns null for null input or on any exception, which is logged.
   */
  protected LogBrowsingManager updateSshLog(LogBrowsingManager orgLbm) {
    if(orgLbm == null) return null;
    try {
      SshSimpleBuilder simpleBuilder = 
        (SshSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog"); 
      
      simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(orgLbm));
      simpleBuilder.setUpdateLinesNumber(false);
      simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(orgLbm));
      simpleBuilder.setName(orgLbm.getName());
      List l = LogAdminHelper.getLogFilesPattern(orgLbm);
      
      // Several patterns are joined with commas, for example ["a.log", "b.log"] becomes
      // "a.log,b.log"; an empty list leaves the builder's pattern unset.
      if(l.size() > 0) {
        String logNameExp = "";
        for(int i = 0; i < l.size(); i++)
          logNameExp += ((i > 0)?",":"")+(String)l.get(i);
            
        simpleBuilder.setLogsFileNamePattern(logNameExp);
      }

      simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(orgLbm));
      
      simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(orgLbm));
      simpleBuilder.setLogDescription(orgLbm.getDescription());
      // Logs on the default time zone get the literal "default"; all other logs pass their zone
      // id.
      simpleBuilder.setTimeZoneId((orgLbm.isUsingDefaultTimeZone())?"default":orgLbm.getTimeZone().getID());
      simpleBuilder.setCharset(orgLbm.getCharset());
      simpleBuilder.setName(orgLbm.getName());
      simpleBuilder.setLogDescription(orgLbm.getDescription());
      
      Media med = MediaManager.newInstace().getMediaByType("SshMedia");
      simpleBuilder.setMedia(med);
      simpleBuilder.setAccount(wizardInfo.getAccount());
      simpleBuilder.setDownloadFiles(false);
      String sourceDir = getRootDirString();
      // The root and the log directory are joined with exactly one separator, then backslashes
      // become slashes: root "C:\app" with nameExpDir "logs" gives "C:\app/logs" and then
      // "C:/app/logs".
      if(nameExpDir != null) {
        if(!sourceDir.endsWith("\\") && !sourceDir.endsWith("/")) sourceDir += "/";
        sourceDir += nameExpDir;
      }
      sourceDir = sourceDir.replaceAll("\\\\","/");
      ArrayList sourceDirList = new ArrayList();
      sourceDirList.add(sourceDir);
      simpleBuilder.setSourceLocationList(sourceDirList);
      simpleBuilder.setDynamicFiles(false);
      
      simpleBuilder.setRepositoryInfo(orgLbm.getRepositoryInfo());
      simpleBuilder.setIgnoreDSUpdate(true);
      simpleBuilder.updateBuilder();
      LogBrowsingManager lbm = simpleBuilder.getLogBrowserManager();
      // The rebuilt log takes over the original's id, so the group, mapping and repository entries
      // made for the original still match it.
      lbm.setID(orgLbm.getId());
      
      MergeIndexing indexing = LogAdminHelper.getMergeIndexing(orgLbm);
      LogAdminHelper.setMergeIndexing(lbm, indexing);
      
      RecordMask recordMask = orgLbm.getRecordMask();
      lbm.setRecordMask(recordMask);
      
      CustomizationManager cust = orgLbm.getCustomizationManager();
      lbm.setCustomizationManager(cust);
      
      wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
      wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());
      if(!isInternal()) wizardInfo.addLogIdMapping(orgLbm.getId(), lbm.getId());
      else {
        lbm.setID(orgLbm.getId());
      }
      
      lbm.setUseIndexing(true);
      lbm.setIndexNullValues(indexNullValues);
      lbm.setFilterManager(orgLbm.getFilterManager());
      
      // The wizard's created-log list now holds both the loaded log, added in updateLog, and this
      // SSH rebuild.
      wizardInfo.addCreatedLog(lbm);
      
      return lbm;
    } catch (Exception e) {
      log.error("Failed to create ssh log from log "+orgLbm.getName());
    }
     
    return null;
  }
  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    // A null path is omitted, while the override flag is always written.
    if(logPath != null) elem.setAttribute(LOG_CONFIG_PATH_ATT, logPath);
    elem.setAttribute(ALLOW_PATTERN_OVERRIDE_ATT, String.valueOf(allowLogPatternOverride));
    return elem;
  }
  /**
   * The cache argument is not used.
   */
  protected void updateCurrentData(HashMap map) throws Exception {
    updateCurrentData();
  }
  protected void updateCurrentData() throws Exception {
    // Internal nodes are never saved; a log is only added when the first selected parent is a
    // module node.
    if(isInternal()) return;
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    LogBrowsingManager log = (LogBrowsingManager)getValue();
    WizardNode parentNode = getFirstSelectedParent();
    if(parentNode != null && parentNode instanceof WizardModuleNode) {
      Module modParent = (Module)parentNode.getValue();
      // The parent is reloaded by id from the site, so the log is added to the site's current
      // module object, not the wizard's copy.
      if(modParent != null) modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
      
      if(log != null && modParent != null) {
        if(status != null) status.setCurrentStatus("Update  data for "+log.getName()+" log.");
        boolean addLog = true;
        // With override on, a member of the same name in the parent is reused: the existing log
        // becomes the value and nothing new is added.
        if(isOverrideExistingLog()) {
          ModuleMember mm = modParent.getMemberByName(log.getName());
          if(mm != null) {
            addLog = false;
            log = SiteManagment.getInstance().getLogBrowserManager(mm.getId());
            setValue(log);
          }
        }
        if(addLog) admin.addLogBrowser(log, modParent, wizardInfo.getUserContext());
        // The saved log's id is recorded as the node's new object id before the log is disposed.
        setNewObjectId(log.getId());
        log.dispose();
      }
    }
  }
  protected LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, DataRepository rep, boolean overridePattern) {
    // A null log or a null repository returns the log unchanged.
    if(lbm == null || rep == null) return lbm;
    return rep.updateLbmFromRepository(lbm, overridePattern);
  }
  protected void addToRepositoryMap(LogBrowsingManager lbm) {
    if(lbm == null) return;
    RepositoryInfo repInfo = lbm.getRepositoryInfo();
    // The node's own repositoryId takes precedence over the log's RepositoryInfo id; empty ids
    // register nothing.
    if(repositoryId != null && repositoryId.length() > 0) {
      wizardInfo.addLogIdToRepId(lbm.getId(), repositoryId);
      wizardInfo.addRepIdToLbmId(repositoryId, lbm.getId());
    } else if(repInfo != null) {
      String repId = repInfo.getId();
      if(repId != null && repId.length() > 0) {
        wizardInfo.addLogIdToRepId(lbm.getId(), repId);
        wizardInfo.addRepIdToLbmId(repId, lbm.getId());
      }     
    }
    
  }
  
  /**
   * Clones the node, then gives the copy its own log rebuilt from the original log's XML
   * configuration, or through a SimpleLogBrowserBuilder when that configuration is null. If an
   * exception occurs after super.clone, the returned copy still holds the original log.
   */
  public Object clone() {
    WizardLogNode result = null;
    try {
      result = (WizardLogNode)super.clone();
      if(result != null) {
        LogBrowsingManager lbm = (LogBrowsingManager)getValue();
        Document doc = XMLUtil.buildXml();
        Element e = lbm.getConfiguration(doc);
        if(e != null) {
          lbm = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(e);
        } else {
          SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
          builder.setLogBrowserManager(lbm);
          builder.updateFromLogBrowserManager();
          // The builder first reads the original's settings, then gets a fresh manager, so
          // updateBuilder writes into the new object and leaves the original untouched.
          builder.setLogBrowserManager(new LogBrowsingManager());
          builder.updateBuilder();
          lbm = builder.getLogBrowserManager();
        }
        result.setValue(lbm);
      }
    } catch(Exception e) {
      log.error("Failed to clone Wizard log node", e);
    }
    return result;
  }
  
  public String getType() {
    return WIZARD_LOG_NODE_TYPE;
  }
  
  public boolean isUseTemplate() {
    return useTemplate;
  }
  public void setUseTemplate(boolean useTemplate) {
    this.useTemplate = useTemplate;
  }
  public String getLogPath() {
    return logPath;
  }
  
  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }
  
  public boolean isAllowLogPatternOverride() {
    return allowLogPatternOverride;
  }
  public void setAllowLogPatternOverride(boolean allowLogPatternOverride) {
    this.allowLogPatternOverride = allowLogPatternOverride;
  }
  
  public boolean isOverrideExistingLog() {
    return overrideExistingLog;
  }
  public void setOverrideExistingLog(boolean overrideExistingLog) {
    this.overrideExistingLog = overrideExistingLog;
  }
  public boolean isDeleteExistingLogIfNoDataExists() {
    return deleteExistingLogIfNoDataExists;
  }
  public void setDeleteExistingLogIfNoDataExists(boolean deleteExistingLogIfNoDataExists) {
    this.deleteExistingLogIfNoDataExists = deleteExistingLogIfNoDataExists;
  }  
}

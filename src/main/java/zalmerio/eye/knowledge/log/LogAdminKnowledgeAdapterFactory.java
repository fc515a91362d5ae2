/*
 * Builds the log admin knowledge from every configured package. Pattern files under each package's
 * log/pattern folder become a pattern inventory, and configuration files under log/admin become
 * configurations whose handlers are collected. Each handler then updates the inventory. init runs
 * these steps under the factory lock, createKnowledgeAdapter hands the resulting inventory to each
 * new adapter, and isChanged reruns init when any handler reports a change.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.log.pattern.PatternConfiguration;
import zalmerio.eye.knowledge.log.pattern.PatternInventory;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;

/**
 * Implementation of <code>KnowledgeAdapterFactory</code> factory.
 */
public class LogAdminKnowledgeAdapterFactory extends KnowledgeAdapterFactory {

  /**
   * Matches one whitespace character; MULTILINE has no effect because the expression has no line
   * anchors.
   */
  protected Pattern defaultTokensSplitter = Pattern.compile("\\s", Pattern.MULTILINE);

  protected LogAdminHandler[] handlers;

  protected LogAdminConfiguration[] configs;

  protected LogAdminInventory inventory;

  /**
   * Builds the inventory, loads the configurations and initializes the handlers.
   */
  public synchronized void init() {
    // The order matters: initHandlers needs the inventory from createInventory and the handlers
    // set by updateConfiuration, and it does nothing while the handlers are still null.
    createInventory();
    updateConfiuration();
    initHandlers();
  }

  public void createInventory() {
    LogAdminInventory adminInventory = new LogAdminInventory();
    adminInventory.setPatternInventory(createPatternInventory());
    setInventory(adminInventory);
  }

  public PatternInventory createPatternInventory() {
    PatternInventory inventory = new PatternInventory();
    ArrayList configsList = new ArrayList();

    // knowledgeConfig is inherited, and packages are read in order, so an earlier package's
    // configurations reach inventory.init first.
    KnowledgePackage[] packages = knowledgeConfig.getPackages();
    for (int i = 0; i < packages.length; i++) {
      updatePatternConfiuration(packages[i], configsList);
    }
    for (int i = 0; i < configsList.size(); i++) {
      PatternConfiguration config = (PatternConfiguration) configsList.get(i);
      inventory.init(config);
    }
    // The no-argument init runs once, after every configuration has been added.
    inventory.init(); // initializing all patterns

    return inventory;
  }

  public void updatePatternConfiuration(KnowledgePackage knowledgePackage, ArrayList configList) {
    File f = new File(knowledgePackage.getPackageDir(), "log/pattern");
    updatePatternConfiuration(knowledgePackage, f, configList);
  }

  public void updatePatternConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList) {
    if (dir == null)
      return;
    // A null or missing folder contributes nothing, and listFiles returns null for a non-directory
    // or on an I/O error, which is skipped too.
    dir = dir.getAbsoluteFile();
    if (!dir.exists())
      return;

    File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
    if (files == null)
      return;

    for (int i = 0; i < files.length; i++) {
      // Subfolders are read depth-first at their place in the listing, and files that yield no
      // configuration are ignored. File.listFiles gives no guaranteed order.
      if (files[i].isDirectory()) {
        updatePatternConfiuration(knowledgePackage, files[i], configList);
        continue;
      }

      PatternConfiguration config = PatternConfiguration.getPatternConfiguration(files[i], knowledgePackage);
      if (config != null) {
        configList.add(config);
      }
    }
  }

  public void updateConfiuration() {
    ArrayList configsList = new ArrayList();

    KnowledgePackage[] packages = knowledgeConfig.getPackages();
    for (int i = 0; i < packages.length; i++) {
      updateLogAdminConfiuration(packages[i], configsList);
    }
    // The configs array is replaced in one assignment, then the handler array is rebuilt from it.
    setConfigs((LogAdminConfiguration[]) configsList.toArray(new LogAdminConfiguration[configsList.size()]));

    updateHandlers();
  }

  public void updateHandlers() {
    ArrayList handlersList = new ArrayList();
    // Handlers follow configuration order, then each configuration's own list order; the same
    // handler from two configurations appears twice.
    for (int i = 0; i < configs.length; i++) {
      handlersList.addAll(configs[i].getHandlersList());

    }
    setHandlers((LogAdminHandler[]) handlersList.toArray(new LogAdminHandler[handlersList.size()]));
  }

  public void updateConfiuration(KnowledgePackage knwoledgePackage, ArrayList handlersList) {
    File f = new File(knwoledgePackage.getPackageDir(), "log/admin");
    updateConfiuration(knwoledgePackage, f, handlersList);
  }

  /**
   * Trying to init handlers with inventory information
   */
  public void initHandlers() {
    // A null array, as before updateConfiuration has run, makes this a no-op.
    LogAdminHandler[] handlers = getHandlers();
    if (handlers == null)
      return;
    LogAdminInventory inv = getInventory();
    for (int i = 0; i < handlers.length; i++) {
      handlers[i].updateInventory(inv);
    }
  }

  public void updateConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList handlersList) {
    if (dir == null)
      return;
    dir = dir.getAbsoluteFile();
    if (!dir.exists())
      return;

    File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
    if (files == null)
      return;

    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        updateConfiuration(knowledgePackage, files[i], handlersList);
        continue;
      }

      LogAdminConfiguration config = LogAdminConfiguration.getLogAdminConfiguration(files[i], knowledgePackage);
      if (config != null) {
        handlersList.addAll(config.getHandlersList());
      }
    }
  }

  public void updateLogAdminConfiuration(KnowledgePackage knowledgePackage, ArrayList configList) {
    // File drops the trailing slash, so this names the same log/admin folder.
    File f = new File(knowledgePackage.getPackageDir(), "log/admin/");
    updateLogAdminConfiuration(knowledgePackage, f, configList);

  }

  public void updateLogAdminConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList) {
    if (dir == null)
      return;
    dir = dir.getAbsoluteFile();
    if (!dir.exists())
      return;

    File files[] = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
    if (files == null)
      return;

    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        updateLogAdminConfiuration(knowledgePackage, files[i], configList);
        continue;
      }
      LogAdminConfiguration config = LogAdminConfiguration.getLogAdminConfiguration(files[i], knowledgePackage);
      if (config != null) {
        configList.add(config);
      }
    }
  }

  /**
   * @return the handlers
   */
  public LogAdminHandler[] getHandlers() {
    return handlers;
  }

  /**
   * @param handlers
   *          the handlers to set
   */
  public void setHandlers(LogAdminHandler[] handlers) {
    this.handlers = handlers;
  }

  /**
   * @return the inventory
   */
  public LogAdminInventory getInventory() {
    return inventory;
  }

  /**
   * @param inventory
   *          the inventory to set
   */
  public void setInventory(LogAdminInventory inventory) {
    this.inventory = inventory;
  }

  /**
   * Returns LogAdminKnowledgeAdapter
   */
  public synchronized KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request) {
    // Synchronized like init, so the new adapter never takes the inventory while a rebuild is
    // running.
    KnowledgeAdapter result = new LogAdminKnowledgeAdapter();
    result.initWithFactory(this);
    return result;
  }

  /**
   * @return the defaultTokensSplitter
   */
  public Pattern getDefaultTokensSplitter() {
    return defaultTokensSplitter;
  }

  /**
   * @param defaultTokensSplitter
   *          the defaultTokensSplitter to set
   */
  public void setDefaultTokensSplitter(Pattern defaultTokensSplitter) {
    this.defaultTokensSplitter = defaultTokensSplitter;
  }

  /**
   * @return the configs
   */
  public LogAdminConfiguration[] getConfigs() {
    return configs;
  }

  /**
   * @param configs
   *          the configs to set
   */
  public void setConfigs(LogAdminConfiguration[] configs) {
    this.configs = configs;
  }

  public boolean isChanged(boolean doUpdate) {

    // Read once into a local, so the scan works on one array even if another thread's init
    // replaces the field.
    LogAdminHandler[] handlers = this.handlers;

    if (handlers != null) {
      for (int i = 0; i < handlers.length; i++)
        if (handlers[i].isChanged()) {
          synchronized (this) {
            // Rechecked under the lock: if another thread already rebuilt, the field no longer
            // equals the scanned array, so init is skipped, though true is still returned. For
            // example, two threads both see a changed handler; the first rebuilds, and the second
            // finds a new array and returns without rebuilding.
            if (handlers == this.handlers) {
              init();
            }
          }
          return true;
        }
    }

    return false; // no changes in admin handlers
  }
}

/*
 * Merges three java.util.Properties files into one lookup table with a fixed precedence: user
 * values override custom values, which override defaults. The custom and defaults files are found
 * by adding suffixes to the user file path, and all three are resolved against the ZalmeRio root.
 * Typed getters parse the merged string values and fall back to a caller default when a key is
 * absent or fails to parse. User edits are kept in a second table, propUser, so saveProperties
 * writes back only user-level values. checkForChanged rebuilds the merged table when one of the
 * three files changes on disk.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;

/**
 * <p>Description: A class for maintaining a list of properties from 3 properties files</p>
 * <ol>
 * <li>The User file</li>
 * <li>The Custom values file.</li>
 * <li>The default values file</li>
 * </ol>
 */

public class PropertyManager {
  
  static Logger log = Logger.getLogger(ClassResourceManager.class); 
  
  public final String PROPERTIES_TAG="PropertiesConfig";
  public final String USER_FILE_PATH_ATT="defaultsFilePath";
  public final String DEFAULTS_FILE_SUFFIX=".defaults";
  public final String CUSTOM_FILE_SUFFIX=".custom";
  /**
   * Shared by every instance; orders keys ignoring case.
   */
  public static KeysComparator comp = new KeysComparator();
  
  protected Properties prop = new Properties();
  /**
   * Holds only the user file's values plus later setUserProperty changes. It is null until init
   * runs, so setUserProperty, resetProperty and saveProperties need setConfiguration to have been
   * called first.
   */
  protected Properties propUser;
  
  private String defaultsFilePath;
  private File defaultsFile;
  private FileWatcher defaultsFileWatcher;
  
  private String customFilePath;
  private File   customFile;
  private FileWatcher customFileWatcher;
  
  private String userFilePath;
  private File userFile;
  private FileWatcher userFileWatcher;
  
  /**
   * Load configuration from XML
   */
  
  public void setConfiguration(Element elem) {
    // Only the first PropertiesConfig element is used; if none exists, elem becomes null and the
    // next line throws NullPointerException.
    elem = (Element)elem.getElementsByTagName(PROPERTIES_TAG).item(0);
    userFilePath=elem.getAttribute(USER_FILE_PATH_ATT);
    this.setConfiguration(userFilePath);
  }
  
  /**
   * The custom and defaults paths are derived from the user path. For example,
   * "conf/app.properties" gives "conf/app.properties.custom" and "conf/app.properties.defaults",
   * all resolved against the ZalmeRio root.
   */
  public void setConfiguration(String userFilePath) {
    
    userFile= FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),userFilePath);
    userFileWatcher = new FileWatcher(userFile);
    
    customFilePath = userFilePath+CUSTOM_FILE_SUFFIX;
    customFile = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),customFilePath);
    customFileWatcher = new FileWatcher(customFile);
    
    defaultsFilePath = userFilePath+DEFAULTS_FILE_SUFFIX;
    defaultsFile = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),defaultsFilePath);    
    defaultsFileWatcher = new FileWatcher(defaultsFile);
    
    // Files are read immediately; later disk changes are picked up only when checkForChanged is
    // called.
    init();
    
  }
  
  /**
   * Store current configuration object in XML
   */
  public Element getConfiguration(Document doc) {
    
    Element elem=null;  
    elem = doc.createElement(PROPERTIES_TAG);
    elem.setAttribute(USER_FILE_PATH_ATT,userFilePath);
    return elem;
  }
  
  /**
   * Load all properties files and init the properties object
   */
  protected void init() {
    // load properties
    
    
    prop = new Properties();
    // Each later putAll overwrites earlier keys, which gives the precedence. Example: defaults a=1
    // and custom a=2 with nothing in the user file gives a=2; adding a=3 to the user file gives
    // a=3. A fresh table is built each time, so a key removed from every file disappears.
    Properties defaults = getDefaultsProperties();
    if (defaults!=null)
      prop.putAll(defaults);
    Properties custom = getCustomProperties();
    if (custom!=null)
      prop.putAll(custom);
    // Replaces propUser with the freshly loaded user file, so setUserProperty changes not yet
    // saved are discarded.
    propUser = getUserProperties();
    if(propUser != null)
      prop.putAll(propUser);
  }

  /** Load the defaults proeprties from the default file */
  public  Properties getDefaultsProperties() {
    return getProperties(defaultsFile);
  }
  
  /** Load the custom proeprties from the custom file */
  public  Properties getCustomProperties() {
    return getProperties(customFile);
  }
  
  /**
   * Loads the user properies from the user file
   */
  public  Properties getUserProperties() {
    return getProperties(userFile);
  }
  
  /**
   * Loads from the input file a properties object
   * @param f - properties file
   * @return Properties object
   */
  public Properties getProperties(File f) {
    // Never returns null: a null or missing file gives an empty table, and a read failure gives
    // whatever was loaded before it, with only the failure logged.
    Properties prop = new Properties();
    if (f!=null && f.exists()){
      FileInputStream fis=null;
      prop = new Properties();
      try{
        fis=new FileInputStream(f);
        prop.load(fis);  
      }
      catch (Exception e){
        log.error("Faild to load properties from file "+f ,e); 
      }
      finally{
        if (fis!=null){
          try{
            fis.close();
          }
          catch (Exception e){}
        }
      }
    }
    
    return prop;
  }
  
  public String getProperty(String key) {
    return this.getProperty(key, null);
  }
  public String getProperty(String key,String defaultValue) {
    return this.getProperty(key,defaultValue,true);
  }

  /**
   * A missing key yields defaultValue, which may be null. The missing-key warning is logged only
   * when logger.isDebugMode equals "true" exactly, matched case-sensitively.
   */
  public String getProperty(String key,String defaultValue,boolean writeException) {
    
    String result = prop.getProperty(key);
    if(result == null){
      boolean isDebugMode = prop.getProperty("logger.isDebugMode","false").equals("true");
      if (isDebugMode)
        log.warn("Missing property "+key );   
      result = defaultValue;
    }
    
    
    return result;
  }
  
  public void setProperty(String key, String value) {
    
    // Changes the merged table only; the value is not saved and is lost on the next init.
    prop.setProperty(key,value);
  }
  
  /**
   * sets a user property
   */
  public void setUserProperty(String key, String value) {
    
    // Writes to both tables, so the value is visible at once and saveProperties persists it.
    setProperty(key, value);
    propUser.setProperty(key, value);
  }
  
  /**
   * Reset the key 
   */
  public void resetProperty(String key){
    // Both files are re-read from disk, so the reset uses their current values. Example: custom
    // a=2 and defaults a=1 gives 2; with a only in defaults, 1; in neither, the key is removed.
    // The user entry is dropped from memory and leaves the file only on a later saveProperties.
    Properties customProp = getCustomProperties();
    String defaultValue = customProp.getProperty(key);
    if (defaultValue==null){
      Properties defaultProp = getDefaultsProperties();
      defaultValue = defaultProp.getProperty(key);
    }
    if (defaultValue!=null)
      setProperty(key,defaultValue);
    else
      prop.remove(key);
    propUser.remove(key);
    
  }
  
  /**
   * Only propUser is written, replacing the whole user file, so custom and defaults values are
   * never copied into it. Failures are logged with their message only.
   */
  public void saveProperties() {
    FileOutputStream fos = null;
    try {  
      //store user preferences
      fos = new FileOutputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH),userFilePath));
      propUser.store(fos,"");

    } catch(Exception e) {
      log.error("Property manager failed to store user properties - "+e.getMessage());

    }
    finally{
      try{
        if (fos!=null)
          fos.close();
      }
      catch(Exception e){
      }  
    }
  }
  
  public int getPropertyAsInt(String key) {
    return getPropertyAsInt(key,-1);
  }
  public int getPropertyAsInt(String key,int defaultValue) {
    return getPropertyAsInt(key, defaultValue, true);
  }
  public int getPropertyAsInt(String key,int defaultValue,boolean writeException) {
    
    // Goes through getProperty with a null default, so a missing key and an unparsable value both
    // return defaultValue; only a parse failure is logged. Example: "42" gives 42, "4.2" gives
    // defaultValue.
    String val = getProperty(key);
    if (val!=null){
      try{
        return Integer.parseInt(val);
      }
      catch (Exception ex){
        log.error("Property manager failed in parsing to integer [key=" + key + " ,value="+ val +"]");
      }
    }
    return defaultValue;
  }
  
  public long getPropertyAsLong(String key) {
    return getPropertyAsLong(key,-1L);
  }
  
  public long getPropertyAsLong(String key,long defaultValue) {
    return getPropertyAsLong(key, defaultValue, true);
  }
  public long getPropertyAsLong(String key,long defaultValue,boolean writeException) {
    // Same fallback as the int form; "9999999999" parses here even though it exceeds the int
    // range.
    String val = getProperty(key);
    if (val!=null){
      try{
        return Long.parseLong(val);
      }
      catch (Exception ex){
        log.error("Property manager failed in parsing to long [key=" + key + " ,value="+ val +"]");
      }
    }
    return defaultValue;
  }
  
  
  public double getPropertyAsDouble(String key) {
    return getPropertyAsDouble(key,-1d);
  }
  
  public double getPropertyAsDouble(String key,double defaultValue) {
    return getPropertyAsDouble(key, defaultValue, true);
  }
  public double getPropertyAsDouble(String key,double defaultValue,boolean writeException) {
    String val = getProperty(key);
    if (val!=null){
      try{
        return Double.parseDouble(val);
      }
      catch (Exception ex){
        log.error("Property manager failed in parsing to double [key=" + key + " ,value="+ val +"]");
      }
    }
    return defaultValue;
  }
  
  public boolean getPropertyAsBoolean(String key) {
    return getPropertyAsBoolean(key,false);
  }
  public boolean getPropertyAsBoolean(String key,boolean defaultValue) {
    return getPropertyAsBoolean(key, defaultValue,true);
  }
  public boolean getPropertyAsBoolean(String key,boolean defaultValue,boolean writeException) {
    String val = getProperty(key);
    if (val!=null){
      // Any present value other than "true", in any case, returns false rather than defaultValue:
      // "yes" gives false, "TRUE" gives true.
      return val.equalsIgnoreCase("true");
    }
    return defaultValue;
  }
  
  /**
   * Returns a new sorted list of the merged table's keys; changing the list does not change the
   * properties.
   */
  public List getAllPropertiesKys() {
    List l = new LinkedList();
    if (prop != null && (!prop.isEmpty())) {
      Iterator it = prop.keySet().iterator();
      while(it.hasNext()) {
        l.add(it.next());
      }
    } 
    Collections.sort(l,comp);
    return l;
  }
  
  private static class KeysComparator implements Comparator {
    KeysComparator() {}
    
    /**
     * Nulls sort first, and a key that is not a String throws ClassCastException at the cast.
     * Example: "beta" and "Alpha" sort as Alpha, beta.
     */
    public int compare(Object o1, Object o2) {
      if(o1 == o2) {
        return 0;
      }
      if(o1 == null) {
        return -1;
      }
      if(o2 == null) {
        return 1;
      }
      String key1 = (String) o1;
      String key2 = (String) o2;
      
      return key1.toLowerCase().compareTo(key2.toLowerCase());
    }
  }
  
  /**
   * Because || short-circuits, once one watcher reports a change the watchers after it are not
   * queried in this call. A change in any file rebuilds the table from all three. getProperty does
   * not call this, so callers must poll it themselves.
   */
  public synchronized void checkForChanged() {
    if (this.userFileWatcher.isFileChanged(true) ||
        this.customFileWatcher.isFileChanged(true) || this.defaultsFileWatcher.isFileChanged(true)){
      init();  
    }
    
  }
  
  /**
   * Unlike the warning check in getProperty, this match ignores case.
   */
  public boolean isDebugMode() {
    return this.getPropertyAsBoolean("logger.isDebugMode",false,false);
  }
  
}

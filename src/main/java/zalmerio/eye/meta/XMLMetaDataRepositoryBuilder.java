/*
 * Loads and saves meta-data definitions kept as XML files: one file per meta-data id under a
 * system or a user directory, plus one mapping file that ties each meta-data id to typed objects
 * and their children. loadMetaDataRepository first rebuilds the manager's mapping tables from the
 * mapping file, then scans both directories and replaces the manager's id-to-type, system and user
 * tables. Single lookups, saves, deletes and existence checks resolve paths through metaDataFile,
 * which refuses ids that lead outside their directory. Three file watchers, on the two directories
 * and the mapping file, drive reloading in checkForChanged and supply the latest change time.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * repository for meta-data stored in XML configuration files.
 */
public class XMLMetaDataRepositoryBuilder extends MetaDataRepositoryBuilder {

   public static final String SYSTEM_META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/system/";
   public static final String USER_META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/user/";
   public static final String META_DATA_MAP_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/xplgMetaDataRepository.xml";

   public static final String META_DATA_MAPPING_TAG = "MetaDataMapping";
   public static final String ID_ATT = "id";
   public static final String TYPE_ATT = "type";
   public static final String XPLG_OBJECT_TAG = "XplgObject";
   public static final String CHILDS_ATT = "childs";

   /**
    * Each watcher is polled through isFileChanged(true) in checkForChanged, and lastUpdate takes
    * the newest of their last change times.
    */
   protected FileWatcher sysDirMetaDataChange = new FileWatcher(SYSTEM_META_DATA_CONF_DIR);
   protected FileWatcher userDirMetaDataChange = new FileWatcher(USER_META_DATA_CONF_DIR);
   protected FileWatcher metaDataMappingFileChange = new FileWatcher(META_DATA_MAP_FILE);

   static Logger log = Logger.getLogger(XMLMetaDataRepositoryBuilder.class);

   public XMLMetaDataRepositoryBuilder() {
   }

   public XMLMetaDataRepositoryBuilder(MetaDataManager metaDataMgr) {
      super(metaDataMgr);
   }

   @Override
   public MetaData getSystemMetaDataFromId(String id) {

      if (id == null)
         return null;

      // metaDataFile returns null for an id that leads outside the directory, and
      // getMetaDataFromFile then returns null.
      File file = metaDataFile(SYSTEM_META_DATA_CONF_DIR, id);
      MetaData metaData = getMetaDataFromFile(file);

      return metaData;
   }

   @Override
   public MetaData getUserMetaDataFromId(String id) {

      if (id == null)
         return null;

      File file = metaDataFile(USER_META_DATA_CONF_DIR, id);
      MetaData metaData = getMetaDataFromFile(file);

      return metaData;
   }

   /**
    * Builds dir + id + ".xml" and returns it only if its canonical path lies below the canonical
    * directory; for example, id "../user/x" under the system directory resolves into the user
    * directory and yields null. The trailing separator in the check stops a sibling directory
    * whose name starts with the same text from passing. An IOException while resolving also yields
    * null.
    */
   private static File metaDataFile(String dir, String id) {
      File file = new File(dir + id + ".xml");
      try {
         String basePath = new File(dir).getCanonicalPath();
         if (!file.getCanonicalPath().startsWith(basePath + File.separator))
            return null;
      } catch (IOException e) {
         return null;
      }
      return file;
   }

   /**
    * Returns null when the file is null or missing, when parsing fails or when Configurator gives
    * no instance; failures are logged, not thrown. Only the first MetaData element in the document
    * is used.
    */
   public MetaData getMetaDataFromFile(File file) {

      if (file == null || file.exists() == false)
         return null;

      MetaData metaData = null;
      try {
         Document doc = XMLUtil.parseXML(file.getAbsolutePath());
         if (doc != null) {
            Element e = (Element) doc.getElementsByTagName("MetaData").item(0);
            metaData = (MetaData) Configurator.createInstance(e);
            // The same element is handed to the new instance so it can read its own settings from
            // it.
            if (metaData != null)
               metaData.setConfiguration(e);
         }
      } catch (Exception e) {
         log.error("failed to load meta data from file " + file.getName());
      }

      return metaData;
   }

   @Override
   public void saveMetaData(MetaData md) {

      if (md == null)
         return;

      try {

         Document doc = XMLUtil.buildXml();
         Element elem = md.getConfiguration(doc);
         doc.appendChild(elem);

         File target;
         // The target directory follows the meta data's own system flag.
         if (md.isSystemMetaData()) {
            target = metaDataFile(SYSTEM_META_DATA_CONF_DIR, md.getId());
         } else {
            target = metaDataFile(USER_META_DATA_CONF_DIR, md.getId());
         }
         // A null target means the id resolved outside its directory, so nothing is written.
         if (target == null) {
            log.error("failed to save meta data with invalid id " + md.getId());
            return;
         }
         XMLUtil.saveXml(doc, target);

      } catch (Exception e) {
         // Other failures are printed rather than rethrown, so callers get no signal.
         e.printStackTrace();
      }
   }

   @Override
   public void deleteMetaData(String metaDataId, boolean systemMetaData) {

      String dir;
      if (systemMetaData) {
         dir = SYSTEM_META_DATA_CONF_DIR;
      } else {
         dir = USER_META_DATA_CONF_DIR;
      }
      // Used only for the warning text; the file actually deleted comes from metaDataFile.
      String file = dir + metaDataId + ".xml";
      File f = metaDataFile(dir, metaDataId);
      // A missing file or an id rejected by metaDataFile only logs a warning.
      if (f != null && f.exists())
         f.delete();
      else {
         log.warn("Failed to remove not existent file " + file);
      }
   }

   /**
    * Writes the mapping built by getConfiguration over the mapping file; synchronized on this
    * instance together with loadMetaDataMap and checkForChanged.
    */
   @Override
   public synchronized void saveMetaDataRepository() {
      try {

         Document doc = XMLUtil.buildXml();
         Element elem = getConfiguration(doc);
         doc.appendChild(elem);

         XMLUtil.saveXml(doc, new File(META_DATA_MAP_FILE));

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * True only when the id resolves inside the chosen directory and that file exists.
    */
   @Override
   public boolean metaDataExists(String metaDataId, boolean systemMetaData) {
	      File f;
	      if (systemMetaData) {
	         f = metaDataFile(SYSTEM_META_DATA_CONF_DIR, metaDataId);
	      } else {
	         f = metaDataFile(USER_META_DATA_CONF_DIR, metaDataId);
	      }
	      if (f != null && f.exists())
	          return true;
	       else {
	    	   return false;
	       }
	   }

   @Override
   public void loadMetaDataRepository() {
      // The mapping goes first because loadMetaDataMap resets the manager's system and user
      // tables, which loadAllMetaDatas then fills.
      loadMetaDataMap(new File(META_DATA_MAP_FILE));
      loadAllMetaDatas();
   }

   /**
    * Returns without touching the manager when the file is missing; otherwise it replaces all five
    * manager tables with empty maps before parsing, so a parse failure leaves them empty rather
    * than holding earlier content.
    */
   public synchronized void loadMetaDataMap(File file) {

      if (file == null || file.exists() == false)
         return;

      metaDataMgr.xplgObjectToMetaData = new HashMap();
      metaDataMgr.metaDataToXplgObjects = new HashMap();
      metaDataMgr.systemMetaDatas = new HashMap();
      metaDataMgr.userMetaDatas = new HashMap();
      metaDataMgr.metaDataObjectsChildrens = new HashMap();

      try {
         Document doc = XMLUtil.parseXML(file.getAbsolutePath());
         NodeList nl = doc.getElementsByTagName(META_DATA_MAPPING_TAG);
         Element elem = (Element) nl.item(0);

         if (elem != null) {
            setConfiguration(elem);
         }
      } catch (Exception e) {
         log.error("failed to load meta data mapping from file " + file.getName());
      }
   }

   /**
    * For each MetaData child, collects its XplgObject children as "type-id" keys, adds the
    * meta-data id to each key's reverse set and records child lists through the manager. Example:
    * MetaData id "m1" holding XplgObject type "log", id "7" gives key "log-7",
    * xplgObjectToMetaData {"log-7": {"m1"}} and metaDataToXplgObjects {"m1": {"log-7"}}. A
    * repeated meta-data id replaces the earlier object set but its reverse entries stay.
    */
   protected void setConfiguration(Element elem) {

      if (elem == null)
         return;

      List list = XMLUtil.getChildsElementsByTagName(elem, "MetaData");
      for (int i = 0; i < list.size(); i++) {
         Element e = (Element) list.get(i);
         String metaDataId = e.getAttribute(ID_ATT);

         HashSet xplgObjectSet = new HashSet();
         List l = XMLUtil.getChildsElementsByTagName(e, XPLG_OBJECT_TAG);
         for (int j = 0; j < l.size(); j++) {
            Element xplgElem = (Element) l.get(j);

            String xplgObjectType = xplgElem.getAttribute(TYPE_ATT);
            String xplgObjectId = xplgElem.getAttribute(ID_ATT);
            String xplgObjectChilds = xplgElem.getAttribute(CHILDS_ATT);

            // objects are keyed as "<type>-<id>"
            String xplgObj = xplgObjectType + "-" + xplgObjectId;
            xplgObjectSet.add(xplgObj);

            HashSet metaDataSet = (HashSet) metaDataMgr.xplgObjectToMetaData.get(xplgObj);
            if (metaDataSet == null) {
               metaDataSet = new HashSet();
               metaDataMgr.xplgObjectToMetaData.put(xplgObj, metaDataSet);
            }
            metaDataSet.add(metaDataId);
            metaDataMgr.xplgObjectToMetaData.put(xplgObj, metaDataSet);

            // DOM getAttribute returns an empty string for a missing attribute, so objects without
            // children skip this call.
            if (xplgObjectChilds != null && xplgObjectChilds.length() > 0)
               metaDataMgr.setMetaDataObjectsChildrens(metaDataId, xplgObjectType + "-" + xplgObjectId, xplgObjectChilds);

         }

         metaDataMgr.metaDataToXplgObjects.put(metaDataId, xplgObjectSet);
      }
   }

   /**
    * Reverses setConfiguration: walks metaDataToXplgObjects and writes one MetaData element per
    * id, with an XplgObject per key and a childs attribute when the manager holds one for that id
    * and key.
    */
   public Element getConfiguration(Document doc) {
      Element elem = doc.createElement(META_DATA_MAPPING_TAG);

      Iterator it = metaDataMgr.metaDataToXplgObjects.keySet().iterator();
      while (it.hasNext()) {
         String metaDataId = (String) it.next();

         Element mde = doc.createElement("MetaData");
         mde.setAttribute(ID_ATT, metaDataId);

         Set set = (Set) metaDataMgr.metaDataToXplgObjects.get(metaDataId);
         // An id with no objects is skipped before being appended, so it does not appear in the
         // saved mapping.
         if (set == null || set.isEmpty())
            continue;

         Iterator itXplgObj = set.iterator();
         while (itXplgObj.hasNext()) {
            String xplgObj = (String) itXplgObj.next();
            // Splits at the first hyphen, so "log-7-x" gives type "log" and id "7-x".
            int index = xplgObj.indexOf("-");
            if (index == -1 || index == xplgObj.length())
               continue;

            String xplgObjType = xplgObj.substring(0, index);
            String xplgObjId = xplgObj.substring(index + 1);

            Element e = doc.createElement(XPLG_OBJECT_TAG);
            e.setAttribute(TYPE_ATT, xplgObjType);
            e.setAttribute(ID_ATT, xplgObjId);

            if (metaDataMgr.getMetaDataObjectsChildrens().containsKey(metaDataId)) {

               HashMap childsPerMdMap = (HashMap) metaDataMgr.getMetaDataObjectsChildrens().get(metaDataId);

               if (childsPerMdMap != null) {

                  String childrensListStr = (String) childsPerMdMap.get(xplgObjType + "-" + xplgObjId);

                  if (childrensListStr != null)
                     e.setAttribute(CHILDS_ATT, childrensListStr);
               }

            }

            mde.appendChild(e);
         }

         elem.appendChild(mde);
      }

      return elem;
   }

   /**
    * Lists each .xml file in the system and then the user directory, strips the extension to get
    * the id, and records true for system or false for user in the id-to-type map; a user file with
    * the same id as a system file overwrites the entry with false. Files that fail to load stay in
    * the type map but are absent from the meta-data tables. The three maps are built locally and
    * assigned at the end.
    */
   public void loadAllMetaDatas() {

      HashMap map = new HashMap();
      HashMap systemMetaDatas = new HashMap();
      HashMap userMetaDatas = new HashMap();

      String id;
      MetaData metaData = null;
      FilenameFilter fnf = new FilenameFilter() {

         public boolean accept(File dir, String name) {
            return (name.endsWith(".xml"));
         }

      };

      File dir = new File(SYSTEM_META_DATA_CONF_DIR);
      File[] files = dir.listFiles(fnf);

      // listFiles returns null when the directory is missing or unreadable, which the loop guard
      // treats as no files.
      for (int i = 0; files != null && i < files.length; i++) {
         // indexOf finds the first ".xml", so "a.xml.xml" yields id "a".
         int index = files[i].getName().indexOf(".xml");
         id = files[i].getName().substring(0, index);
         map.put(id, new Boolean(true));
         metaData = getMetaDataFromFile(files[i]);

         if (metaData != null)
            systemMetaDatas.put(id, metaData);
      }

      dir = new File(USER_META_DATA_CONF_DIR);
      files = dir.listFiles(fnf);

      for (int i = 0; files != null && i < files.length; i++) {
         int index = files[i].getName().indexOf(".xml");
         id = files[i].getName().substring(0, index);
         map.put(id, new Boolean(false));
         metaData = getMetaDataFromFile(files[i]);
         if (metaData != null)
            userMetaDatas.put(id, metaData);
      }

      metaDataMgr.metaDataToType = map;

      metaDataMgr.systemMetaDatas = systemMetaDatas;
      metaDataMgr.userMetaDatas = userMetaDatas;

   }

   /**
    * Builds an instance from a DOM element the same way getMetaDataFromFile does; any argument
    * that is not an Element yields null.
    */
   @Override
   public MetaData loadMetaData(Object object) {

      if (object == null || (object instanceof Element) == false)
         return null;

      Element elem = (Element) object;

      MetaData metaData = (MetaData) Configurator.createInstance(elem);
      if (metaData != null) {
         metaData.setConfiguration(elem);
      }

      return metaData;

   }

   @Override
   protected synchronized void checkForChanged() {

      // Because || stops at the first watcher reporting a change, the remaining watchers are not
      // polled in that call.
      if (sysDirMetaDataChange.isFileChanged(true) == true || userDirMetaDataChange.isFileChanged(true) == true || metaDataMappingFileChange.isFileChanged(true) == true)
         loadMetaDataRepository();

   }

   @Override
   public long lastUpdate() {
      // Newest change time across both directories and the mapping file.
      long lastUpdate = Math.max(sysDirMetaDataChange.getLastFilesChanged(), userDirMetaDataChange.getLastFilesChanged());
      return Math.max(lastUpdate, metaDataMappingFileChange.getLastFilesChanged());
   }
}

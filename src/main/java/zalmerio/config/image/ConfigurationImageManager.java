/*
 * Keeps every configuration image in memory, keyed by id, in a single lazily created instance, and
 * mirrors that table to one XML file. The constructor loads the file. Before listing, adding or
 * removing, the manager asks a file watcher whether the file has changed and reloads it if so.
 * Each add or remove rewrites the whole file from the table through getConfiguration. Loading
 * rebuilds the table through setConfiguration, which creates each image from the class named in
 * its element.
 */
package zalmerio.config.image;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ConfigurationImageManager {
	/**
	 * Maps id to ConfigurationImage. getConfigurationImageById and exists read it without calling
	 * checkForChanged, so they see the table as of the last load.
	 */
	Hashtable idToConfigImage = new Hashtable();
	public final String CONFIGURATION_IMAGES_TAG = "ConfigurationImages";
	public final String CONFIGURATION_IMAGES_FILE = Configuration.ZALMERIO_ROOT_PATH+"./conf/general/configurationImages.xml";
	public static Logger log = Logger.getLogger(ConfigurationImageManager.class);	
	
	private static ConfigurationImageManager current = null;
	
	/**
	 * Synchronized, so concurrent first calls create and load only one instance.
	 */
	public static synchronized ConfigurationImageManager getInstance()
	{
		if(current == null)
			current = new ConfigurationImageManager();
		
		return current;
	}
	
	/**
	 * Instance initializers run in textual order before the constructor body. The file path is
	 * therefore set when this watcher is built, and the watcher exists before the constructor's
	 * first load.
	 */
	protected FileWatcher fileChange = new FileWatcher(CONFIGURATION_IMAGES_FILE);
	
	private ConfigurationImageManager() {
		super();		
		loadConfigurationImageManager();		
	}
	
	
	
	public List getAllConfigurationImages(){
		checkForChanged();
		return new ArrayList(idToConfigImage.values());
	}
	
	public List getAllConfigurationImagesFromType(String type, UserContext userContext)
	{
		checkForChanged();
		List list = new LinkedList();
		Iterator it = idToConfigImage.values().iterator();
		while(it.hasNext())
		{
			ConfigurationImage confImage = (ConfigurationImage)it.next();
			// A null userContext turns off the visibility filter. Otherwise images the context
			// cannot see are skipped before the exact, case-sensitive type comparison.
			if(userContext != null && confImage != null && !userContext.isConfImageVisible(confImage.getId()))
				continue;
			
			if(confImage.getType().equals(type))
				list.add(confImage);
		}
		return list;
	}
	
	
	public void addConfigurationImage(ConfigurationImage confImage){
		  addConfigurationImage(confImage, null);
	}
	
	/**
	 * add configuration image
	 * 
	 * @param confImage
	 * @param userContext
	 */
	public void addConfigurationImage(ConfigurationImage confImage, UserContext userContext){
		checkForChanged();
		if(confImage == null)
			return;		
		
		boolean isNew = false;
		String id = confImage.getId();
		// A null or empty id marks a new image, which gets the current time in milliseconds as a
		// decimal string id. A non-empty id replaces any image already stored under it.
		if(id == null || id.equals("")){
			id = String.valueOf(System.currentTimeMillis());
			confImage.setId(id);
			isNew = true;
		}
		
		idToConfigImage.put(id,confImage);		
		
		// The whole table is written out on every add. Metadata is created only after that, and
		// only for a new image with a non-null userContext; replacing an existing id creates none.
		saveConfigurationImageManager();
		
		//create metadata for the newly created configuration image
		if(isNew && userContext != null){
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("ConfigImage", id,userContext,true,true);
		}
	}
	
	public void duplicateConfigurationImage(String id){
		duplicateConfigurationImage(id, null);
	}
	
	/**
	 * duplicate configuration image
	 * 
	 * @param id
	 * @param userContext
	 */
	public void duplicateConfigurationImage(String id, UserContext userContext){
		if(id == null)
			return;		
		
		ConfigurationImage confImage = getConfigurationImageById(id);
		if(confImage == null)
			return;		
		try {
			// The copy's id is cleared so that addConfigurationImage assigns a fresh one and
			// creates metadata for it. The name gets a prefix, so "Prod" becomes "copy of Prod".
			// Any exception is logged rather than thrown.
			ConfigurationImage newConfImage = confImage.copy();
			newConfImage.setId(null);
			newConfImage.setName("copy of " + newConfImage.getName());
			addConfigurationImage(newConfImage,userContext);
		} catch (Exception e) {
			log.error("Failed to duplicate ConfigurationImage "+ id, e);
		}
	}
	
	public boolean exists(String id){
		if(id == null)
			return false;
		if(idToConfigImage.containsKey(id))
			return true;
	
		return false;
	}
	
	public ConfigurationImage getConfigurationImageById(String id){
		if(id == null)
			return null;
	
		return (ConfigurationImage)idToConfigImage.get(id);
	}
	
	public void removeConfigurationImage(String id){
		 removeConfigurationImage(id, null);
	}
	
	/**
	 * remove configuration image
	 *  
	 * @param id
	 * @param userContext
	 */
	public void removeConfigurationImage(String id, UserContext userContext){
		checkForChanged();
		if(id == null)
			return;
		
		Object obj = idToConfigImage.get(id);
		// An unknown id returns before saving or touching metadata.
		if(obj == null)
			return;
		
		idToConfigImage.remove(id);			
		saveConfigurationImageManager();
		//remove matadata
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		// userContext is passed on as given, and it is null when the one-argument overload was
		// used.
		mdMgr.removeXplgObjectMetaData("ConfigImage", id, userContext, true);
		
	}
	
	public void saveConfigurationImageManager()
	{
		try {
			// The document is rebuilt and saved in full each time. An exception is only printed,
			// so callers cannot tell whether the file was written.
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(CONFIGURATION_IMAGES_FILE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void loadConfigurationImageManager()
	{
		loadConfigurationImageManager(new File(CONFIGURATION_IMAGES_FILE));
	}
	
	public void loadConfigurationImageManager(File source)
	{
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			// Only the first ConfigurationImages element is used. If there is none, item(0) is
			// null and setConfiguration leaves the table empty. If parsing throws,
			// setConfiguration is never reached and the table keeps its previous contents.
			NodeList nl = doc.getElementsByTagName(CONFIGURATION_IMAGES_TAG);
			setConfiguration((Element)nl.item(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		
	}
	public void setConfiguration(Element elem){
		// The table is cleared first, so a null element still leaves it empty.
		idToConfigImage.clear();
		
		if(elem == null)
			return;
		
		// getElementsByTagName matches ConfigurationImage elements at any depth below elem, in
		// document order.
		NodeList nodes = elem.getElementsByTagName("ConfigurationImage");
		Element el =null;
		Object obj = null;
		ConfigurationImage confImage = null;
		String className ="";
		for (int i = 0; i < nodes.getLength(); i++) {
			 el = (Element) nodes.item(i);
			 className = el.getAttribute("class");
			 
			 // The class attribute names the concrete ConfigurationImage type, and an entry is
			 // skipped when ClassResourceManager returns null. The id is read only after the image
			 // has parsed its element, and a later element with the same id replaces an earlier
			 // one.
			 obj = ClassResourceManager.createObject(className);
			 if(obj != null)
			 {
				 confImage = (ConfigurationImage)obj; 
				 confImage.setConfiguration(el);
				 idToConfigImage.put(confImage.getId(),confImage); 
			 }
		 }							
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CONFIGURATION_IMAGES_TAG);
		
		ConfigurationImage confImage = null;
		Element ae = null;
		// Hashtable key order is unspecified, so the order of elements in the saved file need not
		// match insertion or load order.
		Enumeration enumeration = idToConfigImage.keys();
		Object obj = null;
		while(enumeration.hasMoreElements())
		{
			obj = enumeration.nextElement();
			confImage = (ConfigurationImage)idToConfigImage.get(obj);
			
			ae = confImage.getConfiguration(doc);
			elem.appendChild(ae);			
		}		
		return elem;
	}
	
	protected synchronized void checkForChanged(){
		// A change on disk rebuilds the whole table from the file.
		if(fileChange.isFileChanged(true))
		{
			loadConfigurationImageManager();
		}	
	}
	
}

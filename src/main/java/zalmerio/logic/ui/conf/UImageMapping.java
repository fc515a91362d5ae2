/*
 * Keeps a map from data source id to image path, loaded from an XML file under the configuration
 * root and written back whenever a mapping is set. Lookups compare the file's modification time
 * with the time recorded at the last load or save, and re-read the file when it is newer, so edits
 * made outside the process are picked up without a restart.
 */
package zalmerio.logic.ui.conf;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class UImageMapping {
	
	
	public final static UImageMapping current = new UImageMapping(); 
	
	protected HashMap hash  = null;
	protected String mappingFile = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/imageMap.xml";
	protected Logger log = Logger.getLogger(UImageMapping.class);
	
	/**
	 * -1 marks a mapping not yet loaded or saved; any existing file then counts as changed, and so
	 * does a missing one, whose lastModified reads 0.
	 */
	protected long lastModified = -1;
	
	private UImageMapping() {
		initFromConfiguration();
	}
	
	public synchronized static UImageMapping getInstance() {
		return current;
	}
	
	
	
	public void initFromConfiguration() {
		
		
		try {
			// The map is replaced before parsing, so a failed parse leaves it empty with
			// lastModified unchanged, and the next lookup tries the file again.
			hash = new HashMap();
			Document doc = XMLUtil.parseXML(mappingFile);
			if(doc==null) {
				log.error("Failed to load xpologic image mapping - using defaults");
				return;
			}
				
			Element elem = doc.getDocumentElement();
			NodeList list = elem.getElementsByTagName("ImageMapKey");
			for(int i=0; i<list.getLength();i++) {
				Element e = (Element) list.item(i);
				
				hash.put(e.getAttribute("dataSourceId"), e.getAttribute("imagePath"));
			}
			
			// Recording the time after loading keeps isFileChanged false until the file is written
			// again.
			lastModified =  new File(mappingFile).lastModified();
				
		}catch (Exception e) {
			log.error(e);
		}
		
	}
		
	public void saveMapping() {
		
		// An empty map is not written, so the file is not replaced by an empty mapping.
		if(hash==null || hash.isEmpty()) return;
		
		try {
			
			Document doc = XMLUtil.buildXml();
			
			Element e = doc.createElement("ImageMap");
			
			Iterator iter = hash.keySet().iterator();
			
			while(iter.hasNext()) {
				Element elem = doc.createElement("ImageMapKey");
				String key = (String) iter.next();
				elem.setAttribute("dataSourceId", key);
				elem.setAttribute("imagePath", (String)hash.get(key));
				e.appendChild(elem);
			}
			
			doc.appendChild(e);
			
			XMLUtil.saveXml(doc,new File(mappingFile));
			
			// Storing the new time keeps this process's own write from causing a reload.
			lastModified = new File(mappingFile).lastModified();
			
		}catch (Exception e) {
			log.error(e);
		}
	}
	
	public boolean isFileChanged() {
		try {
			File f = new File(mappingFile);
			if(f.lastModified() > lastModified) return true;
		}catch (Exception e) {
			log.error(e);
			// Any error counts as a change, which forces a reload.
			return true;
		}
		
		return false;
	}
	
	public void setMapping(String id, String imgSrc) {
		if(id==null || imgSrc==null) return;
		hash.put(id, imgSrc);
		saveMapping();
	}
	
	public String getImageMappingById(String id) {
		
		// A null id gives an empty string, while an unknown id gives null.
		if(id==null) return "";
		
		if(isFileChanged()) initFromConfiguration();
		
		return (String)hash.get(id);
		
	}

}

/*
 * Loads a properties file of UI data from a path given by the ImagesConfigSection element,
 * resolved against Configuration.ZALMERIO_ROOT_PATH. The data can be replaced and written back to
 * the same file.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;

/**
 * Controls Images paths
 *
 */
public class ImagesManager {
	
	/* conf file tags and attributes */
	public final String IMAGES_CONF_TAG = "ImagesConfigSection";
	public final String UI_DATA_PATH_ATT = "uiDataPath";
	public Properties uiData = null;
	public String uiDataPath = null; 
	
	static Logger log = Logger.getLogger(ImagesManager.class);

	public void setConfiguration(Element elem) {
		try {
			Element cone = (Element)elem.getElementsByTagName(IMAGES_CONF_TAG).item(0);
			uiDataPath = cone.getAttribute(UI_DATA_PATH_ATT);
		} catch (Exception e) {
			log.error(e);
		}
		// Reached with null only when reading the section failed before assigning, for example
		// when there is no such element.
		if (uiDataPath == null)  {
			uiDataPath = "conf/general/uidata.properties";
		}
		// A fresh Properties is created first, so a failed load leaves uiData empty rather than
		// holding older data.
		uiData = new Properties();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), uiDataPath));
			uiData.load(fin);
			fin.close();
		} catch (Exception e) {
			log.error(e);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			elem = doc.createElement(IMAGES_CONF_TAG);
			elem.setAttribute(UI_DATA_PATH_ATT,uiDataPath);
		} catch (Exception e) {
			log.error(e);
		}
		return elem;
	}
	 public void resetUIData() {
		 // After this, getUIData returns null until setConfiguration or setUIData runs again.
		 uiData = null;
	 }
	 
	 public void setUIData(Properties prop) {
		 if (prop == null) {
			 return;
		 }
		 uiData = prop;
			FileOutputStream fout = null;
			try {
				// Overwrites the file at uiDataPath; uiData has already been replaced even if
				// writing fails.
				fout = new FileOutputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), uiDataPath));
				uiData.store(fout, "ZalmeRio Images");
				fout.close();
			} catch (Exception e) {
				log.error(e);
			}
	 }
	 
	 public Properties getUIData() {
		 return uiData;
	 }
}

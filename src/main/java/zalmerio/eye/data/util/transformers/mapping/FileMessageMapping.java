/*
 * Fills the message table of DefaultMessageMapping from a properties file whose path comes from a
 * string or a propPath attribute. getConfiguration writes that path back into the saved
 * configuration next to the loaded entries.
 */
package zalmerio.eye.data.util.transformers.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class FileMessageMapping extends DefaultMessageMapping {
	public static final String PROP_PATH_ATT = "propPath";

	protected String propertiesPath;
	
	public FileMessageMapping() {
		super();
	}
	public FileMessageMapping(String propertiesPath) {
		setPropertiesPath(propertiesPath);
	}

	/**
	 * The path is resolved against Configuration.ZALMERIO_ROOT_PATH. Read errors are ignored,
	 * leaving an empty or partial table, but the path is still kept and written back by
	 * getConfiguration. A null path gives an empty table.
	 */
	public void setPropertiesPath(String propertiesPath) {
		this.propertiesPath = propertiesPath;
		FileInputStream fis = null;
		Properties map = new Properties();
		if(propertiesPath != null) {
			File file = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), propertiesPath);
			try {
				fis = new FileInputStream(file);
				map.load(fis);
			}
			catch(Exception e) {
				//ignore
			}
			finally {
				try {
					if(fis != null) {
						fis.close();
					}
				}
				catch(Exception e) {
					//ignore
				}
			}
		}
		setProperties(map);
	}

	public String getPropertiesPath() {
		return propertiesPath;
	}
	
	public void setConfiguration(String config) {
		// A blank or null string empties the table but leaves the stored path as it was, so
		// getConfiguration still writes the earlier propPath.
		if(config != null && config.trim().length() > 0) {
			setPropertiesPath(config);
		}
		else {
			setProperties(new Properties());
		}
	}

	public void setConfiguration(Element elem) {
		// The superclass reads Property children first. A propPath attribute then loads the file
		// and replaces that whole table, so inline entries survive only when no path is given.
		super.setConfiguration(elem);
		String propertyPath = XMLUtil.getAttribute(elem, PROP_PATH_ATT, null);
		if(propertyPath != null) {
			setPropertiesPath(propertyPath);
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if(propertiesPath != null) {
			e.setAttribute(PROP_PATH_ATT, getPropertiesPath());
		}
		return e;
	}
	
}

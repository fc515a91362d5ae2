/*
 * Loads named SQL statements for a module from XML files under the configured conf/db directory
 * into Properties, keyed by each sql element's key attribute. The public loader reads a shared
 * default file and then a per-database-type file, passing each through the file and element
 * overloads.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public class SQLUtil {
	static Logger log = Logger.getLogger(SQLUtil.class);

	/**
	 * Paths are plain concatenation, so ZALMERIO_ROOT_PATH has to end with a separator.
	 */
	public static final String DB_DIR = (new StringBuilder(
			String.valueOf(Configuration.ZALMERIO_ROOT_PATH))).append("conf/db/")
			.toString();

	public static final String DEFAULT_DB_DIR = (new StringBuilder(
			String.valueOf(DB_DIR))).append("default/sqls/").toString();

	public static final String SQL_TAG = "sql";

	public static final String KEY_ATT = "key";
	

	public static Properties loadSqls(String dbType, String moduleName) {
		Properties prop = new Properties();
		
		if( moduleName == null || moduleName.trim().length() == 0 )
			return prop;

		/*
		 * default sqls are loaded first, then the database specific ones
		 * override them
		 */

		File f = new File((new StringBuilder(String.valueOf(DEFAULT_DB_DIR)))
				.append(moduleName).append(".xml").toString());

		if (f.exists()) {
			prop = loadSqls(f);
		}

		// For module users and dbType X the files read are DB_DIR/default/sqls/users.xml, then
		// DB_DIR/X/sqls/users.xml.
		f = new File((new StringBuilder(String.valueOf(DB_DIR))).append(dbType)
				.append("/sqls/").append(moduleName).append(".xml").toString());

		if (f.exists()) {
			Properties newProp = loadSqls(f);

			// putAll replaces any key already loaded from the default file, so type-specific
			// statements win and default-only keys remain.
			if (prop.size() == 0)
				prop = newProp;
			else
				prop.putAll(newProp);			
		}

		return prop;
	}


	private static Properties loadSqls(File sqlsFile) {

		Document doc = XMLUtil.parseXML(sqlsFile.getAbsolutePath());

		// A file that yields no document or root element contributes an empty set, not null.
		if (doc != null) {
			Element elem = doc.getDocumentElement();
			if (elem != null)
				return loadSqls(elem);
		}

		return new Properties();
	}


	private static Properties loadSqls(Element elem) {
		Properties prop = new Properties();

		if (elem != null) {			

			List list = XMLUtil.getChildsElementsByTagName(elem, SQL_TAG);

			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String key = e.getAttribute(KEY_ATT);
				String sql = XMLUtil.getElementData(e);

				// A repeated key keeps the SQL of the last element with that key.
				prop.setProperty(key, sql);
			}
			return prop;
		}

		return prop;
	}

}

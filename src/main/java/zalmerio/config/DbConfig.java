/*
 * Holds a comma-separated list of table types, read from and written back to an XML configuration
 * element, and splits the list into an array on request.
 */
package zalmerio.config;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Controls databases configurations
 */
public class DbConfig implements XmlCofingFile {
	
	/* conf file tags and attributes */
	public final String DB_CONF_TAG = "DBConfigSection";
	public final String TABLE_TYPES_ATT = "TableTypes";
	
	/* database variables */
	public String dbTablesTypes = null;

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		// With no DBConfigSection below elem, item(0) returns null and the next line throws a
		// NullPointerException, which this method does not catch.
		Element cone = (Element)elem.getElementsByTagName(DB_CONF_TAG).item(0);
		dbTablesTypes = cone.getAttribute(TABLE_TYPES_ATT);
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DB_CONF_TAG);
		elem.setAttribute(TABLE_TYPES_ATT,getDbTablesTypes());
		return elem;
	}

	/**
	 * @return the dbTablesTypes
	 */
	public String getDbTablesTypes() {
		return dbTablesTypes;
	}
	
	/**
	 * @return the comma separated dbTablesTypes as an array
	 */
	public String[] getDbTablesTypesArray() {
		// A null list stays null rather than becoming an empty array.
		if(dbTablesTypes == null) {
			return null;
		}
		ArrayList list = new ArrayList();
		// StringTokenizer drops empty pieces and does not trim, so "TABLE,,VIEW" gives
		// {"TABLE","VIEW"}, and " VIEW" keeps its leading space.
		StringTokenizer token = new StringTokenizer(dbTablesTypes,",");
		String types;
		while(token.hasMoreTokens()) {
			types = token.nextToken();
			list.add(types);
		}
		
		String [] arr = new String[list.size()];
		for (int i =0;i < list.size(); i++) {
			arr[i] = (String)list.get(i);
		}
		
		return arr;
	}

	/**
	 * @param _dbTablesTypes the dbTablesTypes to set
	 */
	public void setDbTablesTypes(String _dbTablesTypes) {
		this.dbTablesTypes = _dbTablesTypes;
	}
}

/*
 * Keeps the registry of database drivers and database types read from an XML file under the
 * configuration root. The constructor fills lookup tables and a sorted type list from that file.
 * addDriver and removeDriver change the tables and then rewrite the whole file through
 * getConfiguration. Lookups by id try a driver's name first and its type second. checkDriver tests
 * whether a driver class can be instantiated, sharing instances with ZalmerioDriverManager when a
 * custom class loader is set.
 */
package zalmerio.eye.media.db;

import java.io.File;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoDriversManager implements XmlCofingFile {

	/**
	 * Maps driver name to XpoDriverInfo; only this table decides which drivers getConfiguration
	 * writes back.
	 */
	Hashtable nameToDriver = null;
	Hashtable typeToDriver = null;
	Hashtable idToDBType = null;
	List dbTypesList = null;
	public final String DRIVERS_TAG = "DBDrivers";
	public final String DRIVERS_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "./conf/general/xpoDrivers.xml";
	static Logger log = Logger.getLogger(XpoDriversManager.class);

	/**
	 * The tables must exist before loadDrivers, since setConfiguration writes straight into them;
	 * a missing or unreadable file leaves them empty, because errors are only logged.
	 */
	public XpoDriversManager() {
		nameToDriver = new Hashtable();
		typeToDriver = new Hashtable();
		idToDBType = new Hashtable();
		dbTypesList = new ArrayList();
		loadDrivers();
	}

	/**
	 * Returns a fresh manager on each call, so every call rereads the file and instances share no
	 * state.
	 */
	public static XpoDriversManager getInstance() {
		return new XpoDriversManager();
	}

	/**
	 * Copies the name table's values into a new list sorted by XpoDriverInfo's natural ordering;
	 * changing that list does not change the registry.
	 */
	public List getAllDriversList() {
		XpoDriverInfo driverInfo = null;
		LinkedList drvtogo = new LinkedList();
		for (Enumeration e = nameToDriver.keys(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			driverInfo = (XpoDriverInfo) nameToDriver.get(obj);
			drvtogo.add(driverInfo);
		}
		Collections.sort(drvtogo);
		return drvtogo;
	}

	/**
	 * A driver with the same name replaces the old entry. The type entry is added only for a
	 * non-empty type, and the file is rewritten on every add.
	 */
	public void addDriver(XpoDriverInfo driverInfo) {
		if (driverInfo == null) {
			return;
		}

		nameToDriver.put(driverInfo.getDriverName(), driverInfo);
		String type = driverInfo.getType();
		if (type != null && type.length() > 0) {
			typeToDriver.put(type, driverInfo);
		}
		saveDrivers();
	}

	public boolean exsit(String id) {
		if (id == null) {
			return false;
		}
		if (!nameToDriver.containsKey(id) && !typeToDriver.containsKey(id)) {
			return false;
		}
		return true;
	}

	/**
	 * Name wins over type: if one driver is named X and another has type X, asking for X returns
	 * the first one.
	 */
	public XpoDriverInfo getDriverById(String id) {
		if (id == null) {
			return null;
		}
		XpoDriverInfo result = (XpoDriverInfo) nameToDriver.get(id);
		if (result == null) {
			result = (XpoDriverInfo) typeToDriver.get(id);
		}
		return result;
	}

	public List getDBTypesList() {
		return dbTypesList;
	}

	public XpoDBType getXpoDBType(String id) {
		if (id == null) {
			return null;
		}
		return (XpoDBType) idToDBType.get(id);
	}

	public void removeDriver(String id) {
		if (id == null) {
			return;
		}
		Object obj = nameToDriver.get(id);
		if (obj == null) {
			return;
		}
		nameToDriver.remove(id);
		saveDrivers();
	}

	/**
	 * Failures are logged, not thrown, so a caller cannot tell whether the file was written.
	 */
	public void saveDrivers() {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(DRIVERS_FILE));
		} catch (Exception e) {
			log.error(e);
		}
	}

	public void loadDrivers() {
		loadDrivers(new File(DRIVERS_FILE));
	}

	public void loadDrivers(File source) {
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(DRIVERS_TAG);
			// Only the first DBDrivers element is read; if there is none, item(0) is null and
			// setConfiguration returns without change.
			setConfiguration((Element) nl.item(0));
		} catch (Exception e) {
			log.error(e);
		}
	}

	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		NodeList nodes = elem.getElementsByTagName("Driver");
		Element element = null;
		XpoDriverInfo driverInfo = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			element = (Element) nodes.item(i);
			driverInfo = new XpoDriverInfo();
			driverInfo.setConfiguration(element);

			nameToDriver.put(driverInfo.getDriverName(), driverInfo);
			typeToDriver.put(driverInfo.getType(), driverInfo);

		}
		List list = XMLUtil.getChildsElementsByTagName(elem, "DBType");
		XpoDBType dbType = null;
		for (int i = 0; i < list.size(); i++) {
			element = (Element) list.get(i);
			dbType = new XpoDBType();
			dbType.setConfiguration(element);
			idToDBType.put(dbType.getId(), dbType);
			dbTypesList.add(dbType);
		}
		// Sorting needs XpoDBType to be comparable; the list is only appended to, so loading twice
		// would add the types again.
		Collections.sort(dbTypesList);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DRIVERS_TAG);
		XpoDriverInfo driverInfo = null;
		Element child = null;
		// Drivers come out in Hashtable enumeration order, which is unspecified, while DB types
		// keep their sorted list order.
		for (Enumeration e = nameToDriver.keys(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			driverInfo = (XpoDriverInfo) nameToDriver.get(obj);
			child = driverInfo.getConfiguration(doc);
			elem.appendChild(child);
		}
		XpoDBType dbType = null;
		for (int i = 0; i < dbTypesList.size(); i++) {
			dbType = (XpoDBType) dbTypesList.get(i);
			child = dbType.getConfiguration(doc);
			elem.appendChild(child);
		}
		return elem;
	}

	/**
	 * Returns true if the driver class can be loaded and instantiated; any exception gives false.
	 * With a custom loader, the instance is also kept in ZalmerioDriverManager for reuse.
	 */
	public boolean checkDriver(String driverName) {
		try {
			if (DBMedia.cload == null) {
				Class.forName(driverName).newInstance();
			} else {
				// reuse a driver already loaded through the custom class loader
				Driver drv = ZalmerioDriverManager.getInstance().getDriver(driverName);
				if (drv == null) {
					drv = (Driver) Class.forName(driverName, true,
							DBMedia.cload).newInstance();
					// Registered under its class name, which equals driverName, so the next check
					// with the same name reuses this instance.
					ZalmerioDriverManager.getInstance().registerDriver(drv);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public static void main(String[] args) {
		new XpoDriversManager();
	}

}

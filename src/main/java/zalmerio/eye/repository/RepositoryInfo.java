/*
 * Holds the identity and descriptive metadata of a repository item, together with an optional data
 * object, and round-trips them through a RepositoryInfo XML element. Only the object type "Log"
 * has data handled. Reading it rebuilds a LogBrowsingManager from the embedded DataBrowsingManager
 * element. Writing it appends that manager's configuration, but only when saveData is set. Missing
 * attributes fall back to null for id and type, empty strings for text, and zero for numbers. The
 * metaData field is kept only in memory and is never written or read as XML.
 */
package zalmerio.eye.repository;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.XMLUtil;

/**
 * Contains data and general information about a repository item
 * (for example a log).
 */
public class RepositoryInfo implements Cloneable {
	public static final String REPOSITORY_INFO_TAG = "RepositoryInfo";

	public static final String ID_ATT = "id";
	public static final String XPLG_OBJ_TYPE_ATT = "xplgObjectType";
	public static final String NAME_ATT = "infoName";
	public static final String DESC_ATT = "description";
	public static final String ZALMERIO_VERSION_ATT = "version";
	public static final String REP_VERSION_ATT = "repVersion";
	public static final String BUILD_ATT = "build";
	public static final String CREATION_TIME_ATT = "creationTime";
	public static final String MATCHING_LEVEL_TAG = "matchingLevel";
	
	// zalmerio object id ..
	protected String id;
	
	// Log / Report /....
	protected String xplgObjectType;
	
	// log/report name
	protected String name = "";
	
	// log/report description
	protected String desc = "";

	// zalmerio version
	protected String version = "";

	// repository version
	protected String repVersion = "";
	
	// zalmerio build
	protected int build = 0;

	// time stamp creation..
	protected long creationTime = 0;
	
	// matching level
	protected int matchingLevel = 0;
	
	// log/report data
	protected Object data;
	
	// meta data for this repository info..
	protected MetaData metaData;
	
	// should we save the data in getConfiguration()
	protected boolean saveData = true;
	
	protected static Logger log = Logger.getLogger(RepositoryInfo.class);

	public RepositoryInfo() {
		
	}
	
	/**
	 * repVersion, creationTime and metaData are not set by this constructor and keep their
	 * defaults.
	 */
	public RepositoryInfo(String id, String xplgObjectType, String name,
		String desc, String version, int build, int matchingLevel,
		Object data) {
		this();
		
		this.id = id;
		this.xplgObjectType = xplgObjectType;
		this.name = name;
		this.desc = desc;
		this.version = version;
		this.build = build;
		this.matchingLevel = matchingLevel;
		this.data = data;
	}
	
	public void setConfiguration(Element elem) {
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		xplgObjectType = XMLUtil.getAttribute(elem, XPLG_OBJ_TYPE_ATT, null);
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		desc = XMLUtil.getAttribute(elem, DESC_ATT, "");
		version = XMLUtil.getAttribute(elem, ZALMERIO_VERSION_ATT, "");
		repVersion = XMLUtil.getAttribute(elem, REP_VERSION_ATT, "");

		build = XMLUtil.getAttribute(elem, BUILD_ATT, 0);

		// creationTime changes only when the attribute is present; a value that is not a number
		// makes Long.parseLong throw a NumberFormatException.
		String creationTimeStr = XMLUtil.getAttribute(elem, CREATION_TIME_ATT, null);
		if (creationTimeStr != null) {
			this.creationTime = Long.parseLong(creationTimeStr);
		}
		
		matchingLevel = XMLUtil.getAttribute(elem, MATCHING_LEVEL_TAG, 0);
		
		// Items of any type other than "Log" keep whatever data they already held.
		if (xplgObjectType == null) {
			return;
		}

		if (xplgObjectType.equals("Log")) {
			LogBrowsingManager lbm = null;
			Element lbmElem = XMLUtil.getFirstElementByTagName(elem, "DataBrowsingManager");
			// If building the manager fails, the error is logged and data keeps its previous
			// value, so setConfiguration itself does not throw.
			try {
				lbm = (LogBrowsingManager) SiteManagment.getInstance().getDataBrowserFromElement(lbmElem);
				setData(lbm);
			} catch (Exception e) {
				log.error("Failed to get log browsing manager from repository info", e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPOSITORY_INFO_TAG);

		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (xplgObjectType != null) {
			elem.setAttribute(XPLG_OBJ_TYPE_ATT, xplgObjectType);
		}
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, desc);
		elem.setAttribute(ZALMERIO_VERSION_ATT, version);
		elem.setAttribute(REP_VERSION_ATT, repVersion);
		elem.setAttribute(BUILD_ATT, String.valueOf(build));
		// Writes the time of this call instead of the creationTime field, so each save stamps a
		// new value.
		elem.setAttribute(CREATION_TIME_ATT, String.valueOf(System.currentTimeMillis()));
		elem.setAttribute(MATCHING_LEVEL_TAG, String.valueOf(matchingLevel));
		
		if (xplgObjectType != null && xplgObjectType.equals("Log")) {
			// The cast assumes a "Log" item's data is a LogBrowsingManager; any other non-null
			// object raises a ClassCastException.
			if (data != null && (saveData)) {
				Element e = ((LogBrowsingManager) data).getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		
		return elem;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same data and metaData objects.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMatchingLevel() {
		return matchingLevel;
	}

	public void setMatchingLevel(int matchingLevel) {
		this.matchingLevel = matchingLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRepVersion() {
		return repVersion;
	}

	public void setRepVersion(String repVersion) {
		this.repVersion = repVersion;
	}

	public String getXplgObjectType() {
		return xplgObjectType;
	}

	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}
	
	/**
	 * When false, getConfiguration writes only the attributes, leaving out the log's manager
	 * configuration.
	 */
	public boolean isSaveData() {
		return saveData;
	}
	
	public void setSaveData(boolean saveData) {
		this.saveData = saveData;
	}
	
	
	
}

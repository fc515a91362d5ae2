package zalmerio.eye.pack;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.common.JobStatus;

/**
 * Interface for packing entity in the topology. The packing units are
 * responsible for adding themselves properties and files to the archive. Each
 * unit can contain more than one archive file.
 */
public abstract class PackingUnit {

	/**
	 * The class represents Path and a File object with the name to be
	 * presented in the archive.
	 */
	public class PackInfo {
		public String path;

		public String name;

		public java.io.File file;
	}

	public class MetaInfo {
		public Properties prop;

		public String name;

		public String header;
	}

	public class XMLInfo {
		public Document doc;

		public String name;

		public String header;
	}

	protected PackInfo confEntry = null;

	protected MetaInfo metaInfo = null;

	protected XMLInfo xmlInfo = null;

	protected LinkedList packsList = null;

	protected LinkedList subPackUnits = null;

	protected boolean onlyConfiguration = false;

	protected String rootPath = null;

	protected String id = null;

	protected String type = null;

	protected static final String TYPE = "type";

	protected static final String META_NAME = "metaInfo";

	protected static final String CONF_NAME = "conf";

	/**
	 * User properties
	 */
	protected Properties properties= null;

	protected boolean overrideConfImage = false;

	protected boolean isImport = true;

	protected JobStatus status = null;

	/**
	 * Stays -1 unless set. Module units pass it unchanged to every child unit.
	 */
	protected long filesFromLast = -1; 
	
	
	protected Logger log = Logger.getLogger(ConfigurationImageBuilder.class);

	protected PackingUnit() {
		packsList = new LinkedList();
		subPackUnits = new LinkedList();
		// Each unit starts with its own JobStatus, so getStatus is non-null unless setStatus(null)
		// is called.
		status = new JobStatus();
	}


	/**
	 * Setting the package type ie. LOG, TEMPLATE etc...
	 */
	public void setType(String _type) {
		type = _type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns list with all the PackingInfo types that belongs to this packing
	 * unit.
	 * 
	 * @return List
	 */
	public List getPackList() {
		return packsList;
	}

	public void setId(String _id) {
		id = _id;
	}

	public String getId() {
		return id;
	}

	public void setRootPath(String _root) {
		rootPath = _root;
	}

	public String getRootPath() {
		return rootPath;
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * The method executes a preparation of the pack unit for archive file. 1..
	 * Appending all properties entries to archive service. 2.. Appending all
	 * xml data entries to the archive service. 3.. Appending file entries to
	 * archive service. 4.. asking all it inner PackUnits to appending themself
	 * to the same archive service. 5.. setting the current status of the packun
	 * to "preparing archive"
	 * 
	 * @param arch
	 * @throws Exception
	 */
	public void packAllToArchiveFile(ArchiveService arch) throws Exception {
		// The scan runs first because it fills confEntry, metaInfo, xmlInfo and packsList. Packing
		// again without reset adds the scanned entries twice.
		scanEntityForPackInfo();

		status.setCurrentStatus("Preparing archive");

		if (confEntry != null) {
			arch.containEntry(confEntry.path, confEntry.name);
			arch.addFileToArchive(confEntry.file, confEntry.name, confEntry.path);
		}
		if (metaInfo != null) {
			arch.addPropertiesEntryToArchive(metaInfo.name, metaInfo.prop,
					metaInfo.header);
		}
		if (xmlInfo != null) {
			arch.addXMLEntryToArchive(xmlInfo.name, xmlInfo.doc, xmlInfo.header);
		}

		PackInfo tep;
		MetaInfo metaTep;
		XMLInfo xmlTep;
		Object obj = null;

		// One can say only conf and still pack meta info and xml
		if (!onlyConfiguration) {
			for (int i = 0; i < packsList.size(); i++) {
				obj = packsList.get(i);
				// Entries of other types, or null entries, match no branch and are ignored.
				if (obj instanceof PackInfo) {
					tep = (PackInfo) obj;
					arch.addFileToArchive(tep.file, tep.name, tep.path);
				} else if (obj instanceof MetaInfo) {
					metaTep = (MetaInfo) obj;
					arch.addPropertiesEntryToArchive(metaTep.name,
							metaTep.prop, metaTep.header);
				} else if (obj instanceof XMLInfo) {
					xmlTep = (XMLInfo) obj;
					// XML entry failures propagate to the caller, like file and properties
					// failures.
					try {
						arch.addXMLEntryToArchive(xmlTep.name, xmlTep.doc,
								xmlTep.header);
					} catch (Exception e) {
						throw e;
					}
				}
			}
		}

		PackingUnit pu = null;
		for (int i = 0; i < subPackUnits.size(); i++) {
			pu = (PackingUnit) subPackUnits.get(i);
			// Sub units inherit this unit's onlyConfiguration, overriding their own setting.
			pu.setOnlyConfiguration(isOnlyConfiguration());
			pu.packAllToArchiveFile(arch);
		}

	}

	/**
	 * Adds all data and properties and settings of the unit into the archive
	 * service front end class. Only entire topology entities that can be logs
	 * or modules.
	 * 
	 * @throws Exception
	 */
	public abstract void scanEntityForPackInfo() throws Exception;

	/**
	 * Unpacks data from archive to @LogServlet
	 * 
	 * @throws Exception
	 */
	public abstract void unpackFromData(String directory) throws Exception;

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void setData(Object object) throws Exception {
	};

	
	
	public boolean isOnlyConfiguration() {
		return onlyConfiguration;
	}

	public void setOnlyConfiguration(boolean onlyConfiguration) {
		this.onlyConfiguration = onlyConfiguration;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isOverrideConfImage() {
		return overrideConfImage;
	}

	public void setOverrideConfImage(boolean overrideConfImage) {
		this.overrideConfImage = overrideConfImage;
	}

	public boolean isImport() {
		return isImport;
	}

	public void setImport(boolean isImport) {
		this.isImport = isImport;
	}

	/**
	 * Reseting all the members of packing unit after packing it
	 * to distributive. Note: The list of PackInfo and the list of
	 * sub packing units must be reset!!
	 *
	 */
	public void reset() {
		packsList = new LinkedList();
		subPackUnits = new LinkedList();
	}
	
	protected boolean forceCreateChild = false;

	public boolean isForceCreateChild() {
		return forceCreateChild;
	}

	public void setForceCreateChild(boolean forceCreateChild) {
		this.forceCreateChild = forceCreateChild;
	}


	public PackInfo getConfEntry() {
		return confEntry;
	}

	public JobStatus getStatus() {
		return status;
	}
	
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public String getCurrentStatus() {
		if( status != null)
			return status.getCurrentStatus();
		
		return null;
	}

	public long getFilesFromLast() {
		return filesFromLast;
	}


	public void setFilesFromLast(long filesFromLast) {
		this.filesFromLast = filesFromLast;
	}
}

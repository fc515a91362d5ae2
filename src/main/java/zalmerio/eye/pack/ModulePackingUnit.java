package zalmerio.eye.pack;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class is responsible for exporting(packing) and importing(unpacking)
 * modules and its sub modules and logs.
 */
public class ModulePackingUnit extends PackingUnit {

	public static final String MODULE_TAG = "Module";

	public static final String LOG_TAG = "Log";

	public static final String ID_ATT = "id";

	public static final String NAME_ATT = "name";

	public static final String DESC_ATT = "description";

	public static final String DESCRIPTOR_NAME = "Descriptor.xml";

	protected boolean isRoot = false;

	protected Module module = null;

	public static final String ROOT_MODULE_ENTRY = "rootModule";

	protected final String MODULES_PATH = "modules";

	protected HashMap logsMap = null;

	protected HashMap modsMap = null;

	protected Element elemDescriptor = null;

	protected Document docDescriptor = null;

	public ModulePackingUnit() {
		super();
		logsMap = new HashMap();
		modsMap = new HashMap();
	}

	public void setModule(Module _module) {
		module = _module;
	}

	/**
	 * Sets the maps of log ids and module ids that are to be packed. A null
	 * map is replaced by an empty one.
	 * 
	 * @param logs
	 *            ids of the logs to pack
	 * @param mods
	 *            ids of the modules to pack
	 */
	public void setVerificationMaps(HashMap logs, HashMap mods) {
		if (logs == null)
			logsMap = new HashMap();
		else
			logsMap = logs;

		if (mods == null)
			modsMap = new HashMap();
		else
			modsMap = mods;
	}

	public Module getModule() {
		return module;
	}

	public void setId(String _id) {
		super.setId(_id);
	}

	public Element getElementDescriptor() {
		return elemDescriptor;
	}

	public void setDocument(Document docDesc) {
		docDescriptor = docDesc;
	}

	public Document getDocument() {
		return docDescriptor;
	}

	/**
	 * Method that scans the entire sub branch of modules and logs in the current
	 * module @ LogServlet. For each sub module the scanner method will add
	 * archive info to archive service. For each log the scanner will invoke
	 * export log method of the log packing unit. In this case the configuration
	 * image of the log will be also added to the archive.
	 */
	public void scanEntityForPackInfo() throws Exception {

		Module m = getModule();
		// For a root unit whose module is not the root entry, the descriptor and the scanned
		// members come from the parent module. Any lookup failure or a null parent falls back to
		// the module itself.
		if (isRoot && !m.getId().equals(ROOT_MODULE_ENTRY)) {
			try{
				m = SiteManagment.getInstance().getParentModule(m.getId());
			}catch(Exception e){}
			if (m == null)
				m = getModule();
		}

		// docDescriptor must be set through setDocument before scanning. Sub units share this same
		// document, so their elements can be appended here.
		elemDescriptor = docDescriptor.createElement(MODULE_TAG);
		elemDescriptor.setAttribute(ID_ATT, m.getId());
		elemDescriptor.setAttribute(NAME_ATT, m.getName());
		elemDescriptor.setAttribute(DESC_ATT, m.getDescription());

		/**
		 * Currently the file gets packed with the same name for each folder
		 */
		xmlInfo = new XMLInfo();
		// Every module unit writes to the same archive name, so only one descriptor file ends up
		// in the archive.
		xmlInfo.name = "meta/" + DESCRIPTOR_NAME;
		xmlInfo.header = "topology descriptor for folder pack";
		xmlInfo.doc = getDocument();
		List members = m.getModuleMembers();

		LogBrowsingManager lbm;
		ModuleMember mem = null;
		String path = "";
		String id = "";
		Element elem = null;

		// Each child below redirects status to its own JobStatus. The original handler is restored
		// after the loop.
		JobStatusHandler handler = status.getStatuseHandler();
		for (int i = 0; i < members.size(); i++) {
			mem = (ModuleMember) members.get(i);
			id = mem.getId();
			elem = null;
			// Membership is decided by map keys only. An id present in both maps is packed as a
			// log, never as a module.
			if (logsMap.containsKey(id)) {
				LogPackingUnit unit = (LogPackingUnit) PackUnitFactory
						.newInstance().getPackByType(
								mem.getType());
				unit.setOnlyConfiguration(onlyConfiguration);
				unit.setFilesFromLast(getFilesFromLast());
				
				JobStatus logStatus = unit.getStatus();
				if(logStatus != null)
					status.setStatusHandler(new DefaultJobStatusHandler(logStatus));
				
				try {
					lbm = SiteManagment.getInstance()
							.getLogBrowserManager(id);
					if (lbm != null) {
						// The lookup above uses the raw id. The child unit and the descriptor get
						// the id with '*' removed, and unpacking builds the logs/<id>/ directory
						// from that stripped id.
						id = ZalmerioUtil.replaceAll(id,
								"*", "");
						unit.setRootPath(path);
						unit.setId(id);
						unit.setLogBrowsingManager(lbm);
						unit.setProperties(getProperties());
						unit.scanEntityForPackInfo();

						elem = docDescriptor.createElement(LOG_TAG);
						elem.setAttribute(ID_ATT, id);
						elemDescriptor.appendChild(elem);
						// The child's meta and conf entries go into this unit's list, so they are
						// skipped when this unit packs with onlyConfiguration set.
						packsList.add(unit.metaInfo);
						packsList.add(unit.confEntry);
						packsList.addAll(unit.getPackList());

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (modsMap.containsKey(id)) {
				ModulePackingUnit modunit = (ModulePackingUnit) PackUnitFactory
						.newInstance().getPackByType(mem.getType());
				modunit.setDocument(getDocument());
				modunit.setVerificationMaps(logsMap, modsMap);
				modunit.setOnlyConfiguration(isOnlyConfiguration());
				modunit.setFilesFromLast(getFilesFromLast());
				
				JobStatus modStatus = modunit.getStatus();
				if(modStatus != null)
					status.setStatusHandler(new DefaultJobStatusHandler(modStatus));
				
				try {
					Module modToscan = SiteManagment.getInstance()
							.getModuleFromId(id);
					modunit.setModule(modToscan);
					modunit.scanEntityForPackInfo();
					elem = modunit.getElementDescriptor();
					// A sub module is appended only after its scan returns without throwing.
					elemDescriptor.appendChild(elem);

					packsList.addAll(modunit.getPackList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Only the root attaches its element to the document, because a DOM document takes a
		// single document element. Nested units were already appended under their parents.
		if (isRoot) {
			docDescriptor.appendChild(elemDescriptor);
		}
		status.setStatusHandler(handler);
	}

	/**
	 * Setting a property mark is root. After setting this property the folder
	 * becomes the root folder.
	 * 
	 * @param b
	 *            true if we want to mark this folder as root
	 */
	public void setIsRoot(boolean b) {
		isRoot = b;
	}

	public void setElementDescriptor(Element _elem) {
		elemDescriptor = _elem;
	}

	/**
	 * Importing modules and sub modules and all logs that contain in data
	 * folder to there place.
	 */
	public void unpackFromData(String directory) throws Exception {
		// The id mappings collected here are discarded.
		unpackFromData(directory, new PackingUnitIdsMaps());
	}

	/**
	 * Importing modules and sub modules and all logs that contain in data
	 * folder to their place.
	 * 
	 * Method is called from root modules in the data folder. When importing
	 * topologies from export file, the unpack starts as well from root.
	 * 
	 * @param directory
	 *            for new root.
	 * @param idsMapping
	 * 
	 * @throws Exception
	 */
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping)
			throws Exception {
		if (idsMapping == null)
			idsMapping = new PackingUnitIdsMaps();
		// Only the root reads Descriptor.xml from disk. Nested units get their element from
		// setElementDescriptor. The document's first child must be the Module element.
		if (isRoot) {
			File dirConf = new File(directory + "/meta/");
			File descfile = new File(dirConf, DESCRIPTOR_NAME);

			if (descfile.exists() == false) {
				throw new Exception(
						"The file is not a valid export Module archive.");
			}
			Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
			elemDescriptor = (Element) doc.getFirstChild();
		}

		String name = "";
		String description = "";
		String id = null;
		Module mod;
		Module parent = getModule();
		// Without a target module nothing is imported, and no error is raised.
		if (parent == null)
			return;

		description = elemDescriptor.getAttribute(DESC_ATT);
		name = elemDescriptor.getAttribute(NAME_ATT);
		id = elemDescriptor.getAttribute(ID_ATT);
		String oldId = id;
		boolean isNewName = false;

		// handling user properties
		if (getProperties() != null && id != null) {
			// A "module_<id>" property renames the module. A rename clears the id and sets
			// forceCreateChild on this unit, which is passed to every nested unit below, so they
			// are all created fresh.
			String newName = getProperties().getProperty(
					"module_" + id);
			if (name != null && newName != null && !name.equals(newName)) {
				name = newName;
				id = "";
				isNewName = true;
				forceCreateChild = true;
			}
		}
		// The root, or the root entry, merges into the target module instead of creating a new
		// one. No id mapping is recorded for it.
		if (isRoot || id.equals(ROOT_MODULE_ENTRY)) {
			mod = parent;
		} else {
			mod = createModule(name, description, parent, id, isNewName);
			if (idsMapping.getModulesIdsMapping() != null)
				idsMapping.getModulesIdsMapping().put(oldId, mod.getId());
		}

		NodeList list = elemDescriptor.getChildNodes();
		Element e = null;
		ModulePackingUnit modunit = null;
		LogPackingUnit logunit = null;

		String logDir = null;
		String lid = null;
		Node n = null;

		for (int i = 0; i < list.getLength(); i++) {
			n = list.item(i);

			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			e = (Element) n;
			try {
				if (e.getTagName().equals(MODULE_TAG)) {
					modunit = new ModulePackingUnit();
					modunit.setOverrideConfImage(isOverrideConfImage());
					modunit.setOnlyConfiguration(isOnlyConfiguration());
					modunit.setProperties(getProperties());
					modunit.setForceCreateChild(isForceCreateChild());
					modunit.setModule(mod);
					modunit.setImport(isImport());
					modunit.setElementDescriptor(e);
					modunit.unpackFromData(directory, idsMapping);
				} else if (e.getTagName().equals(LOG_TAG)) {
					logunit = new LogPackingUnit();
					lid = e.getAttribute(ID_ATT);
					// The logs/<id>/ layout is preferred. When that directory is missing, the
					// older layout directly under the directory is used.
					logDir = directory + "/logs/" + lid + "/";
					File dir = new File(logDir);
					if (!dir.exists()) {
						// take the older structure...
						logDir = directory + "/" + lid + "/";
					}
					// Rejects ids whose path resolves outside the directory, such as "../x". The
					// exception is logged below and the remaining entries are still imported.
					if (!isWithinDirectory(new File(directory), new File(logDir))) {
						throw new Exception("Invalid log id in descriptor: " + lid);
					}
					try {
						logunit.setOverrideConfImage(isOverrideConfImage());
						logunit.setOnlyConfiguration(isOnlyConfiguration());
						logunit.setProperties(getProperties());
						logunit.setForceCreateChild(isForceCreateChild());
						logunit.setImport(isImport());
						logunit.unpackFromData(logDir, idsMapping);
						// The id is read before addLog, which may replace it with an existing
						// same-named log's id. The mapping is stored as id before to id after.
						if (isOverrideConfImage()) {
							String newId = logunit.getLogBrowsingManager()
									.getId();
							String addedId = addLog(logunit.getLogBrowsingManager(), mod, true);
							if (addedId != null)
								idsMapping.getLogIdsMapping().put(newId, addedId);
						} else {
							addLog(logunit.getLogBrowsingManager(), mod, false);
						}
					}catch(Exception exce){
						log.error("Failed to import log.",exce);
					}
				}
			} catch (Exception exc) {
				log.error("Failed to import module:"+mod.getName()+"-",exc);
			}

		}
	}

	/**
	 * The separator is appended so that a base of /a/b does not accept /a/bc, while /a/b/c and
	 * /a/b itself pass.
	 */
	private static boolean isWithinDirectory(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	protected Module createModule(String name, String _desc, Module parent,
			String modid, boolean isNewName) {
		Module mod;

		// An archived id is reused only when overriding and not forcing a new child. In that case
		// an existing module with that id is returned as is.
		if (modid == null || modid.equals("") || !isOverrideConfImage() || isForceCreateChild())
			modid = "";

		else { /* checking if a module with this id already exists */
			try {
				mod = SiteManagment.getInstance().getModuleFromId(modid);
			} catch (Exception e) {
				mod = null;
			}
			if (mod != null)
				return mod;
		}

		// A child of the parent with the same name is reused next. A member whose id gives no
		// module is passed over.
		if (name != null && !isNewName && isOverrideConfImage()) { /*
																	 * checking if module with this name exist in the parent
																	 */
			List list = parent.getModuleMembers();
			ModuleMember mem = null;
			String newModId = null;

			for (int i = 0; i < list.size(); i++) {
				mem = (ModuleMember) list.get(i);
				if (mem.getName().equals(name)) {
					newModId = mem.getId();
					try {
						mod = SiteManagment.getInstance().getModuleFromId(
								newModId);
					} catch (Exception e) {
						mod = null;
					}
					if (mod != null)
						return mod;
				}
			}
		}

		mod = new Module();
		mod.setDescription(_desc);
		mod.setName(name);
		if (modid == null || modid.equals("") || !isOverrideConfImage() || isForceCreateChild())
			modid = "";
		else
			mod.setId(modid);

		// Returns null when the module cannot be added.
		try {
			SiteManagment.getAdminInstance().addModule(mod,
					SiteManagment.getInstance().getModuleFromId(parent.getId()));
			return mod;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns false on any failure, including an unknown id.
	 */
	protected boolean deleteModule(String id, Module parent) {
		try {
			Module mod = SiteManagment.getInstance().getModuleFromId(id);
			SiteManagment.getAdminInstance().removeModule(mod,
					SiteManagment.getInstance().getModuleFromId(parent.getId()));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected String addLog(LogBrowsingManager lbm, Module parent,
			boolean useLogName) {
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			List list = parent.getModuleMembers();
			ModuleMember member;
			boolean found;
			// The first non-module member with the same name lends its id to lbm before it is
			// added.
			if (useLogName) {
				found = false;
				for (int i = 0; !found && i < list.size(); i++) {
					member = (ModuleMember) list.get(i);
					if (member.getName().equals(lbm.getName())
							&& !member.getType().equals(MODULE_TAG)) {
						lbm.setID(member.getId());
						found = true;
					}
				}
			}
			String lbmId = admin.addLogBrowser(lbm, mgmt.getModuleFromId(parent
					.getId()));

			// Log data is generated only when a non-empty id comes back.
			if (lbmId != null && lbmId.length() > 0) {
				String[] lbmIds = new String[1];
				lbmIds[0] = lbmId;
				admin.generateLogData(lbmIds, null);
			}
		} catch (Exception e) {
			log.error("Failed to add log.", e);
			return null;
		}
		return lbm.getId();
	}

}

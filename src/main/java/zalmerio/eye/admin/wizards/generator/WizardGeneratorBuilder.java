/*
 * Collects a wizard application in memory while an admin edits it, then writes it out as files
 * under the system wizards folder. Module, log, scanner and imported-wizard nodes hang in a tree
 * under wizardRootNode and are also indexed by id in wizardNodes. Log browsing managers,
 * repository entries and reports sit in side maps keyed by the same ids. loadFromWizardInfo
 * refills all of this from an existing wizard. generateWizard derives the paths, builds a new
 * WizardInfo and writes wizard.xml, the log and import descriptors, the repository entries, the
 * report folders and the scanner classes. Set id first, directly or through setApplicationName,
 * because every output path is built from it.
 */
package zalmerio.eye.admin.wizards.generator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardImportNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardScannerNode;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.admin.wizards.common.reports.WizardReportBuilder;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.repository.SimpleDataRepository;
import zalmerio.eye.site.WizardUIController;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class WizardGeneratorBuilder {

	/**
	 * Default for the version field; updateWizardInfo copies it into the generated WizardInfo
	 * unless setVersion changed it.
	 */
	public static final String VERSION = "1.0";
	/**
	 * application name
	 */
	protected String name;
	/**
	 * wizard type
	 */
	protected String type;
	/**
	 * application id
	 */
	protected String id;
	/**
	 * application Description
	 */
	protected String desc;
	/**
	 * wizard path
	 */
	protected String wizardPath;
	/**
	 * application jars
	 */
	protected String jars;
	/**
	 * startup property
	 */
	protected boolean startup;
	/**
	 * supported OS
	 */
	protected String supportedOS;
	/**
	 * start jsp path
	 */
	protected String startsPath;
	/**
	 * version
	 */
	protected String version = VERSION;
	/**
	 * base Directory
	 */
	protected String baseDirectory;
	/**
	 * wizard info
	 */
	protected WizardInfo wizardInfo;
	/**
	 * wizard builder
	 */
	protected DefaultWizardBuilder wizardBuilder;
	/**
	 * wizard controller
	 */
	protected WizardControler wizardController;
	/**
	 * meta data
	 */
	protected MetaData metaData;

	/**
	 * Read and written only through its accessor pair; updateWizardInfo always sets the generated
	 * info's type to the literal "system" instead.
	 */
	protected String wizardType;

	/**
	 * Held only through its accessors; generation writes the wizardSignatures map, not this single
	 * signature.
	 */
	protected WizardSignature signature;
	/**
	 * root node
	 */
	protected WizardRootNode wizardRootNode;
	/**
	 * all other wizard nodes
	 */
	protected HashMap wizardNodes;
	/**
	 * view controllers
	 */
	protected HashMap wizardViewControllers;
	/**
	 * application view controller
	 */
	protected WizardApplicationViewControl appViewControl;
	/**
	 * temp properties
	 */
	protected Properties properties;
	/**
	 * predefined properties
	 */
	protected Properties predefinedProps;

	/**
	 * Log browsing managers keyed by log node id. They are filled from saved conf files on load
	 * and from templates in addLogTemplate. generateLogDescriptors prefers an entry here over the
	 * site-wide manager with the same id, and removing a node drops its entry.
	 */
	protected HashMap lbms;

	/**
	 * all wizard signatures
	 */
	protected HashMap wizardSignatures;
	/**
	 * repository for application
	 */
	protected DataRepository dataRepository;

	/**
	 * RepositoryInfoWrapper values keyed by repository id. For a log entry the wrapper's objectId
	 * is the log id. For a filter collection it is "<log repository id>;<filter id>", the form
	 * removeRepositoryInfo splits apart again.
	 */
	protected HashMap repositoryInfos;
	/**
	 * application Reports
	 */
	protected HashMap reports;
	/**
	 * wizard Reports
	 */
	protected HashMap wizardReports;
	
	/**
	 * Kept out of wizardNodes. Nodes reach it only through the parent id "ZalmerioInternalNodes",
	 * and generateWizard hangs it under the root module.
	 */
	protected WizardModuleNode internalRootNode;

	/**
	 * Per report id, the map handed to addReportbyId; when non-empty, generateReportsDescriptors
	 * rebuilds the report through WizardReportBuilder.updateReportLbms before saving it.
	 */
	protected HashMap reportsLogMapping;
	
	protected WizardUIController logNodesUiController;
	
	/**
	 * Every generated wizard lives in WIZARD_DIR + id, with its conf, reports and repository
	 * subfolders below that.
	 */
	public static final String WIZARD_DIR = Configuration.ZALMERIO_SITE_ROOT + "wizards/system/";

	public static final String WIZARD_GENERATOR_BUILDER_TAG = "WIZARD_GENERATOR_BUILDER";
	
	public static final String WIZARD_GENERATOR_BUILDER_META_DATA_TAG = "WIZARD_GENERATOR_BUILDER_META_DATA";
	
	public static final String WIZARD_LOG_NODE_UI_CONTROLLER = "wizardLogNodesUIController";
	
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * All setup happens in init, so a new builder starts with empty maps, an empty root and the
	 * three default view controls.
	 */
	public WizardGeneratorBuilder() {
		init();
	}

	/**
	 * wizardController must exist and be linked to wizardBuilder before initViewControllers runs,
	 * because that method registers its view controls on the controller.
	 */
	protected void init() {

		wizardRootNode = new WizardRootNode();
		wizardNodes = new HashMap();

		wizardBuilder = new DefaultWizardBuilder();

		wizardController = new WizardControler();

		wizardBuilder.setControler(wizardController);

		initViewControllers();
		
		initUiControllers();

		// predefinedProps is still empty here, so properties start empty; setProperties later
		// layers caller values over predefinedProps.
		predefinedProps = new Properties();

		properties = new Properties();

		properties.putAll(predefinedProps);

		lbms = new HashMap();

		wizardSignatures = new HashMap();

		repositoryInfos = new HashMap();

		reports = new HashMap();
		wizardReports = new HashMap();

		// A new internal root is made outside wizardNodes; generateWizard attaches it under the
		// root module.
		initInternalRootNode();
		reportsLogMapping = new HashMap();

	}

	/**
	 * Registers three view controls on wizardController in this order: application, list, ender.
	 * Each is also stored in wizardViewControllers under the id that getWizardViewControlById and
	 * setWizardViewControlProperties look up.
	 */
	protected void initViewControllers() {
		wizardViewControllers = new HashMap();
		// --------------------application view controller---------------------------------
		appViewControl = new WizardApplicationViewControl();
		WizardApplicationHelper helper = new WizardApplicationHelper();

		appViewControl.setHelper(helper);

		// The "$WIZARDS_PATH$" placeholder stays in these URLs; generateDataRepository shows the
		// same kind of path being resolved against the site root by WizardUtil.replaceWizardsURL.
		appViewControl.setViewURL("$WIZARDS_PATH$/common/wizardApplication.jsp");
		appViewControl.setActionURL("$WIZARDS_PATH$/common/wizardApplicationAction.jsp");

		Properties prop = new Properties();
		prop.setProperty("rootDirDesc", "Please specify the application's root full location path");
		appViewControl.setLocalProperties(prop);
		wizardController.addViewControl(appViewControl);

		wizardViewControllers.put("WIZARD_APP_VIEW_CONTROL", appViewControl);

		// ---------------------wizard list view controller--------------------------------
		WizardListViewControl listViewControl = new WizardListViewControl();
		listViewControl.setViewURL("$WIZARDS_PATH$/common/wizardList.jsp");
		listViewControl.setActionURL("$WIZARDS_PATH$/common/wizardListAction.jsp");

		prop = new Properties();
		prop.setProperty("listTitle", "Applications list");
		prop.setProperty("listDesc", "Select applications to add and press next:");
		listViewControl.setLocalProperties(prop);

		wizardController.addViewControl(listViewControl);

		wizardViewControllers.put("WIZARD_LIST_VIEW_CONTROL", listViewControl);

		// ---------------------wizard view control----------------------
		WizardViewControl wizardViewControl = new WizardViewControl();
		wizardViewControl.setViewURL("$WIZARDS_PATH$/common/wizardEnder.jsp");
		prop = new Properties();
		prop.setProperty("message", "Log operation ended successfully.");
		wizardViewControl.setLocalProperties(prop);
		wizardController.addViewControl(wizardViewControl);
		wizardViewControllers.put("WIZARD_VIEW_CONTROL", wizardViewControl);

	}
	
	/**
	 * Prepares the UI controller used for log nodes, with the helper's log node admin pages and a
	 * fixed cancel page.
	 */
	public void initUiControllers() {
		logNodesUiController = new WizardUIController();
    	logNodesUiController.setPages(WizardGeneratorHelper.WIZARD_LOG_NODE_ADMIN_PAGES);
    	logNodesUiController.setCancelUrl("tools/confImage/confImageView.jsp");
        logNodesUiController.setType(WIZARD_LOG_NODE_UI_CONTROLLER);
	}
	
	/**
	 * "ZalmerioInternalNodes" is the marker id that addWizardNode, loadFromWizardInfo and
	 * getWizardModuleNodes test for by string.
	 */
	public void initInternalRootNode() {
		internalRootNode = new WizardModuleNode();
		internalRootNode.setInfo("ZalmerioInternalNodes", "", null);
		internalRootNode.setID("ZalmerioInternalNodes");
		internalRootNode.setInternal(true);
	}

	protected WizardViewControl getWizardViewControlById(String id) {
		return (WizardViewControl) wizardViewControllers.get(id);
	}

	/**
	 * An id that has no registered view control is ignored and nothing changes.
	 */
	protected void setWizardViewControlProperties(String id, Properties prop) {

		WizardViewControl wvc = (WizardViewControl) wizardViewControllers.get(id);

		if (wvc != null)
			wvc.setProperties(prop);

	}

	/**
	 * Steps run in a fixed order. For id "app", wizardPath becomes "system/app" and startsPath
	 * becomes "$WIZARDS_PATH$/common/wizardStarter.jsp?wizardPath=system/app". Both must be set
	 * before updateWizardInfo copies them into the new info.
	 */
	public void generateWizard() {

		wizardPath = "system/" + id;

		startsPath = "$WIZARDS_PATH$/common/wizardStarter.jsp?wizardPath=" + wizardPath;

		// Metadata gets the current id, name and description before updateWizardInfo hands the
		// same metaData reference to the info.
		updateMetaData();

		   //generate application repository
		String repDir = generateDataRepository();
		

		updateWizardInfo();

		// set the wizardController properties
		Properties wizardControllerProp = new Properties();

		wizardControllerProp.setProperty("title", name + " admin");

		wizardController.setLocalProp(wizardControllerProp);

		// Returns the first module child of the root, or a new detached module named after the
		// application. The internal root goes under it so the application helper sees internal
		// nodes too.
		WizardModuleNode helperRoot = getWizardRootModuleNode(false);
		
		if (helperRoot != null && internalRootNode != null) {
			helperRoot.addChild(internalRootNode);
		}

		if (appViewControl != null) {
		   appViewControl.getHelper().setRootNode(helperRoot);
		}

		// Empties conf before the descriptor writers below fill it, so conf files of nodes removed
		// since the last run do not linger.
		clearDirectories();

		generateWizardDescriptor();

		generateLogDescriptors();

		generateDataRepositoryInfosDescriptors(repDir);

		generateConfigurationWizardsDescriptors();

		generateReportsDescriptors();

		saveScannerClasses();
		
	}

	/**
	 * Returns null when the root has no children, otherwise the first child whose type is
	 * "WizardModule". Without one, the flag picks the root itself or a new unattached module
	 * carrying this id and name. Returning wizardRootNode through this return type compiles only
	 * because WizardRootNode is a WizardModuleNode.
	 */
	public WizardModuleNode getWizardRootModuleNode(boolean returnActualRoot) {
		if (wizardRootNode == null || wizardRootNode.getChilds() == null || wizardRootNode.getChilds().size() == 0)
			return null;
		List children = wizardRootNode.getChilds();

		for (int i = 0; i < children.size(); i++) {
			WizardNode node = (WizardNode) children.get(i);
			if (node.getType().equals("WizardModule"))
				return (WizardModuleNode) node;
		}
		if (returnActualRoot)
			return wizardRootNode;
		else {
			WizardModuleNode root = new WizardModuleNode();
			root.setID(id);
			root.setName(name);
			return root;
		}
	}

	/**
	 * A failure to clear is logged and not thrown, so generateWizard goes on writing over whatever
	 * is left.
	 */
	protected void clearDirectories() {
		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");
		if (wizardConfDir.exists() && wizardConfDir.isDirectory()) {
			try {

				FileUtil.deleteFile(wizardConfDir, false);

			} catch (Exception e) {

				log.error("Failed to clear directory " + wizardConfDir.getPath(), e);

			}
		}

	}

	/**
	 * Serializes wizardInfo, which updateWizardInfo builds, so it must run after it. The XML goes
	 * to WIZARD_DIR/id/wizard.xml, and mkdirs creates the folder on the first run. Errors are
	 * printed and not rethrown.
	 */
	protected void generateWizardDescriptor() {
		try {

			Document doc = XMLUtil.buildXml();

			Element elem = wizardInfo.getConfiguration(doc);

			doc.appendChild(elem);

			File wizardDir = new File(WIZARD_DIR + id);

			wizardDir.mkdirs();

			File wizardFile = new File(wizardDir, "wizard.xml");

			XMLUtil.saveXml(doc, wizardFile);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Writes one descriptor per log node anywhere in the tree. The manager comes from lbms first
	 * (template-made or loaded) and otherwise from the site by the same id. When neither yields
	 * one, no file is written. A failure on one node is logged and the loop moves on.
	 */
	protected void generateLogDescriptors() {
		WizardLogNode[] logNodes = getWizardLogNodes();

		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");

		if (!wizardConfDir.exists() || !wizardConfDir.isDirectory())
			wizardConfDir.mkdirs();

		SiteManagment mgmt = SiteManagment.getInstance();

		for (int i = 0; i < logNodes.length; i++) {
			// For id "app" and node "access" this gives WIZARD_DIR + "app/conf/access.xml", the
			// same file populateWizardNodes reads back and the same "conf/<id>.xml" path addLog
			// stores on the node.
			String file = wizardConfDir + "/" + logNodes[i].getID() + ".xml";
			try {
				LogBrowsingManager lbm = (LogBrowsingManager) lbms.get(logNodes[i].getID());

				if (lbm == null) {

					lbm = mgmt.getLogBrowserManager(logNodes[i].getID());

				}
				if (lbm != null) {
					SiteManagment.getAdminInstance().saveLogBrowser(lbm, file);
				}
			} catch (Exception e) {
				log.error("Failed to get lbm for log id " + logNodes[i].getID(), e);

			}

		}

	}

	/**
	 * Each scanner node copies its class into the wizard's own folder; copyClass decides the
	 * layout under it.
	 */
	protected void saveScannerClasses() {
		WizardScannerNode[] scannerNodes = getWizardScannerNodes();
		for (int i = 0; i < scannerNodes.length; i++) {
			scannerNodes[i].copyClass(WIZARD_DIR + id);
		}
		
	}

	/**
	 * Serializes each import node's WizardInfo to conf/<node id>.xml, the path
	 * addConfigurationWizard stored as the node's wizardConfigPath.
	 */
	protected void generateConfigurationWizardsDescriptors() {
		WizardImportNode[] wizardImportNodes = getWizardImportNodes();

		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");
		if (!wizardConfDir.exists() || !wizardConfDir.isDirectory()) {
			wizardConfDir.mkdirs();
		}

		for (int i = 0; i < wizardImportNodes.length; i++) {
			try {
				WizardInfo info = wizardImportNodes[i].getWizardInfo();
				if (info == null) {
					return;
				}
				// This local id shadows the field, so the file is named after the import node, not
				// the application.
				String id = wizardImportNodes[i].getID();
				Document doc = XMLUtil.buildXml();
				Element elem = info.getConfiguration(doc);
				doc.appendChild(elem);
				File wizardFile = new File(wizardConfDir, id + ".xml");
				XMLUtil.saveXml(doc, wizardFile);
			} catch (Exception e) {
				log.error("Failed to create descriptor for imported wizard "
						+ wizardImportNodes[i].getWizardInfo().getName(), e);
			}
		}
	}

	/**
	 * For id "app", the path "$WIZARDS_PATH$/system/app/repository/conf" is resolved against the
	 * site root. Files already there are deleted one by one, and a failed delete is ignored; a
	 * missing folder is created. The new repository built over it replaces any repository loaded
	 * earlier.
	 */
	protected String generateDataRepository() {
		String dir = ("$WIZARDS_PATH$/system/" + id + "/repository/conf");
		dir = WizardUtil.replaceWizardsURL(Configuration.ZALMERIO_SITE_ROOT, dir);
		File f = new File(dir);
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				try {
					FileUtil.deleteFile(files[i]);
				} catch (Exception e) {

				}
			}
		} else
			f.mkdirs();

		dataRepository = new SimpleDataRepository(dir);

		return dir;
	}

	/**
	 * Only "Log" entries are written here, each to dir/<repository id>.xml. Filter entries are
	 * skipped, because addRepositoryFilterCollection attaches their info to the filter collection
	 * inside the log's manager. Entries with no info or no type are skipped too.
	 */
	protected void generateDataRepositoryInfosDescriptors(String dir) {
		Iterator it = repositoryInfos.values().iterator();

		RepositoryInfoWrapper infoWrapper = null;

		RepositoryInfo info = null;

		while (it.hasNext()) {

			infoWrapper = (RepositoryInfoWrapper) it.next();

			info = infoWrapper.info;

			if (info == null || info.getXplgObjectType() == null) {

				continue;

			}

			if (info.getXplgObjectType().equals("Filter")) {

				continue;

			} else if (info.getXplgObjectType().equals("Log")) {

				saveRepositoryInfo(dir, info);

			}
		}
	}

	/**
	 * Writes one entry as dir/<entry id>.xml; a failure is logged under the entry's name and not
	 * rethrown.
	 */
	protected void saveRepositoryInfo(String dir, RepositoryInfo info) {

		if (info == null) {
			return;
		}
		try {

			File file = new File(dir + "/" + info.getId() + ".xml");

			Document doc = XMLUtil.buildXml();

			Element elem = info.getConfiguration(doc);
			doc.appendChild(elem);

			XMLUtil.saveXml(doc, file);

		} catch (Exception e) {
			log.error("Failed to save data repository " + info.getName(), e);
		}

	}

	/**
	 * A null, empty or "ROOT" parent id means the root. "ZalmerioInternalNodes" is resolved by hand
	 * because the internal root is never in wizardNodes. For any other unknown id the node is
	 * registered but attached nowhere.
	 */
	public void addWizardNode(WizardNode node, String parentId) {

		WizardNode parent = null;

		// if no parent look for root node
		if (parentId == null || parentId.length() == 0 || parentId.equals("ROOT")) {

			parent = wizardRootNode;

		} else {
			if (parentId.equals("ZalmerioInternalNodes"))
				parent = internalRootNode;
			else
			    parent = getWizardNodeById(parentId);
		}

		addWizardNode(node, parent);

	}

	/**
	 * A node without an id gets the current millisecond as its id. A later node with the same id
	 * replaces the earlier one in wizardNodes, yet both stay attached to their parents. A null
	 * parent leaves the node indexed but outside the tree.
	 */
	public void addWizardNode(WizardNode node, WizardNode parent) {

		if (node == null)
			return;

		// in any case put the node in wizardNodes
		if (wizardNodes != null) {

			if (node.getID() == null || node.getID().length() == 0) {

				node.setID(String.valueOf(System.currentTimeMillis()));

			}

			wizardNodes.put(node.getID(), node);
		}

		if (parent != null) {

			parent.addChild(node);
			// The link is kept both ways because removeWizardNode detaches a node through
			// getParent.
			node.setParent(parent);
		}

	}

	public WizardNode getWizardNodeById(String id) {

		if (id == null || id.length() == 0)
			return null;
		return (WizardNode) wizardNodes.get(id);

	}

	/**
	 * Returns null for an empty id, for an unknown id, and for an indexed node that has no parent.
	 */
	public WizardNode getParentWizardNode(String id) {

		if (id == null || id.length() == 0) {

			return null;
		}
		WizardNode node = (WizardNode) wizardNodes.get(id);

		if (node != null) {

			return node.getParent();
		}

		return null;
	}

	/**
	 * The id "ROOT" is refused so the tree keeps its top node; unknown ids return false.
	 */
	public boolean removeWizardNode(String id) {
		if (id == null)
			return false;

		// cannt remove the root node
		if (id.equals("ROOT"))
			return false;

		WizardNode node = getWizardNodeById(id);

		if (node != null) {

			return removeWizardNode(node);
		}

		return false;
	}

	/**
	 * remove a node and its children from the wizard structure
	 * 
	 * @param node
	 */
	protected boolean removeWizardNode(WizardNode node) {

		if (node == null) {

			return false;

		}
		List children = node.getChilds() == null ? null : new LinkedList(node.getChilds());
		WizardNode child = null;

		for (int i = 0; children != null && i < children.size(); i++) {

			child = (WizardNode) children.get(i);

			removeWizardNode(child);
		}

		// The node leaves the index and lbms and is then detached. The result is true even when
		// the id was not in wizardNodes.
		wizardNodes.remove(node.getID());

		// remove the lbm if exist
		if (lbms != null) {
			lbms.remove(node.getID());

		}

		if (node.getParent() != null) {

			node.getParent().removeChild(node);

		}
		return true;
	}

	/**
	 * Drops the entry. For a "Filter" entry with objectId "100;errors", it also clears the
	 * repository info on collection "errors" of the manager held by repository entry "100". An
	 * objectId that does not split into exactly two parts leaves the collection untouched.
	 */
	public void removeRepositoryInfo(String repInfoId) {

		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.remove(repInfoId);

		if (infoWrapper != null) {

		   String xplgObjectType = infoWrapper.info.getXplgObjectType();

		   if (infoWrapper != null && xplgObjectType.equals("Filter")) {

			  String objectId = infoWrapper.objectId;

			  if (objectId != null) {

				String[] ids = objectId.split(";");

				if (ids.length != 2) {

					return;

				}
				String logRepInfoId = ids[0];
				String filterId = ids[1];
				removeRepositoryInfoFromFilter(logRepInfoId, filterId);
			}

		}

	}
	
	}

	/**
	 * Walks from the repository entry to its log manager, then its filter manager, then the
	 * collection, stopping quietly wherever a link is missing.
	 */
	private void removeRepositoryInfoFromFilter(String repInfoId, String filterId) {

		RepositoryInfo lbmRepInfo = getRepositoryInfoById(repInfoId);

		LogBrowsingManager lbm = null;

		if (lbmRepInfo != null) {

			Object data = lbmRepInfo.getData();

			if (data != null && data instanceof LogBrowsingManager) {

				lbm = (LogBrowsingManager) data;
				
				if (lbm != null) {

					FilterManager fm = lbm.getFilterManager();

					if (fm != null) {

						FilterCollection fc = fm.getFilterCollectionById(filterId);

						if (fc != null) {

							fc.setRepositoryInfo(null);

						}

					}

				}

			}

		}

	}

	/**
	 * repInfoId must name a registered entry. Only "Log" entries change: their stored manager is
	 * swapped for the site's current manager with the same id. Other types, or entries without
	 * data, are left alone.
	 */
	public void reloadRepositoryInfo(String repInfoId) {

		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId);

		RepositoryInfo info = infoWrapper.info;

		if (info == null || info.getData() == null) {

			return;

		}

		Object data = info.getData();

		if (info.getXplgObjectType().equals("Log")) {
			try {

			   LogBrowsingManager lbm = (LogBrowsingManager) data;

			   lbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId());

			   info.setData(lbm);

		    } catch (Throwable t) {

			   log.error("failed to reload log browsing manager for " + "repository id " + repInfoId);

			}
		}
	}

	/**
	 * Returns the entry itself, or null when nothing is registered under that repository id.
	 */
	public RepositoryInfo getRepositoryInfoById(String repInfoId) {

		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId);

		if (infoWrapper != null) {

			return infoWrapper.info;

		}

		return null;

	}

	/**
	 * Returns the log id, or the "<log repository id>;<filter id>" pair, recorded for that entry.
	 */
	public String getRepositoryInfoObjectId(String repInfoId) {

		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId);

		if (infoWrapper != null) {

			return infoWrapper.objectId;

		}

		return null;

	}

	/**
	 * Holds log and filter entries alike, in HashMap order; null only when the map itself was
	 * cleared through setRepositoryInfos.
	 */
	public RepositoryInfo[] getAllRepositoryInfos() {

		if (repositoryInfos == null)
			return null;

		List list = new LinkedList();

		RepositoryInfoWrapper infoWrapper = null;

		Iterator it = repositoryInfos.values().iterator();

		while (it.hasNext()) {

			infoWrapper = (RepositoryInfoWrapper) it.next();

			list.add(infoWrapper.info);

		}

		return (RepositoryInfo[]) list.toArray(new RepositoryInfo[list.size()]);

	}

	/**
	 * Rebuilds all builder state from a saved wizard. The early returns, when the info carries no
	 * DefaultWizardBuilder or no controller, leave id, name and description set and the node index
	 * empty.
	 */
	public void loadFromWizardInfo(WizardInfo info) {

		if (info == null)
			return;

		info.setInAdministration(true);
		metaData = info.getMetaData();

		wizardNodes = new HashMap();

		id = info.getID();

		// setApplicationName derives an id only when id is empty, so the info's id is kept unless
		// it is null or "".
		setApplicationName(info.getName());

		desc = info.getDesc();

		WizardBuilder builder = info.getWizardBuilder();

		if (builder == null || !(builder instanceof DefaultWizardBuilder))
			return;

		wizardBuilder = (DefaultWizardBuilder) builder;

		wizardController = wizardBuilder.getControler();

		if (wizardController == null)
			return;

		appViewControl = WizardGeneratorHelper.getWizardApplicationViewControl(info);

		if (info.getProperties() != null)
			setProperties(info.getProperties());

		if (info.getWizardSignatures() != null && !info.getWizardSignatures().isEmpty()) {

			setWizardSignatures(info.getWizardSignatures());

		}

		// The helper recreates the saved tree. A WizardRootNode result becomes the root; any other
		// node is placed under a new root.
		wizardRootNode = new WizardRootNode();

		if (appViewControl != null && appViewControl.getHelper() != null) {

			WizardNode node = appViewControl.getHelper().createRootNode();

			if (node instanceof WizardRootNode) {
				wizardRootNode = ((WizardRootNode) node);

			} else {

				addWizardNode(node, wizardRootNode);

			}

			// Indexes the whole loaded subtree and loads each log's manager from its conf file.
			// The internal node is then taken back out of the index, so it stays reachable only
			// through internalRootNode, as the field's comment requires.
			populateWizardNodes(node);
			WizardNode tmp = (WizardNode) wizardNodes.get("ZalmerioInternalNodes");
			
			if (tmp != null) {
				internalRootNode = (WizardModuleNode) tmp;
				wizardNodes.remove(tmp.getID());
			}

		}

		// init dataRepository
		dataRepository = info.getDataRepository();

		if (dataRepository != null) {

			RepositoryInfoWrapper infoWrapper = null;

			RepositoryInfo[] infos = dataRepository.getAllInfos();

			// The map is rebuilt from the repository; entries whose data is null are left out. For
			// a "Log" entry, its filter collections that carry their own repository info are added
			// too, through addFilterRepInfos.
			repositoryInfos = new HashMap();
			String id = null;

			for (int i = 0; infos != null && i < infos.length; i++) {
				if (infos[i].getData() == null) {
					continue;
				}
				LogBrowsingManager lbm = null;
				if (infos[i].getXplgObjectType() != null
						&& infos[i].getXplgObjectType().equals("Log")) {
				    	lbm = (LogBrowsingManager) infos[i].getData();
				    	id = lbm.getId();
				}
				
				infoWrapper = new RepositoryInfoWrapper(id, infos[i]);
				repositoryInfos.put(infos[i].getId(), infoWrapper);

				if (lbm != null) {

					addFilterRepInfos(lbm, infos[i].getId());

				}

			}

		}
		// init reports
		updateReportsFromInfo(info);

		jars = info.getJars();

		startup = info.isStartup();

		supportedOS = info.getSupportedOS();

	}

	/**
	 * wizardReports is taken from the info as is, even when null. Reports are copied into a new
	 * map keyed by report id; when the info has none, the previous reports map stays.
	 */
	private void updateReportsFromInfo(WizardInfo info) {
		wizardReports = info.getWizardReports();
		HashMap map = null;

		if ((map = info.getReports()) != null) {
			reports = new HashMap();
			Iterator it = map.values().iterator();
			Report report = null;

			WizardReport wizReport = null;
			boolean useReportLogs = false;
			while (it.hasNext()) {
				report = (Report) it.next();
				if (wizardReports != null) {
					wizReport = (WizardReport) wizardReports.get(report.getId());
					if (wizReport != null) {
						useReportLogs = wizReport.isUseReportLogs();

					}
				}

				reports.put(report.getId(), report);

			}
		}
	}

	/**
	 * Adds each collection that has its own repository info. A log entry "100" with collection
	 * "errors" whose info id is "200" gives key "200" and objectId "100;errors". Collections
	 * without an id or info are skipped.
	 */
	private void addFilterRepInfos(LogBrowsingManager lbm, String repInfoId) {

		if (lbm == null || lbm.getFilterManager() == null)
			return;

		FilterManager filterMgr = lbm.getFilterManager();

		List list = filterMgr.getFilterCollections();

		FilterCollection fc = null;

		RepositoryInfo repInfo = null;

		RepositoryInfoWrapper infoWrapper = null;

		for (int i = 0; i < list.size(); i++) {

			fc = (FilterCollection) list.get(i);
			if (fc == null || fc.getId() == null) {

				continue;

			}

			repInfo = fc.getRepositoryInfo();

			if (repInfo == null || repInfo.getId() == null)
				continue;

			infoWrapper = new RepositoryInfoWrapper(repInfoId + ";" + fc.getId(), repInfo);

			repositoryInfos.put(repInfo.getId(), infoWrapper);

		}

	}

	/**
	 * Recursive and pre-order: each node is indexed before its children. Every "WizardLog" child
	 * gets its manager from WIZARD_DIR/<id>/conf/<child id>.xml, so the field id must already be
	 * set. A load failure is logged and the node is still indexed.
	 */
	private void populateWizardNodes(WizardNode node) {
		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");

		if (node == null)
			return;
		wizardNodes.put(node.getID(), node);
		List list = node.getChilds();

		WizardNode child = null;

		for (int i = 0; i < list.size(); i++) {
			child = (WizardNode) list.get(i);

			if (child.getType().equals("WizardLog")) {

				File file = new File(wizardConfDir + "/" + child.getID() + ".xml");
				try {

					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(file);

					lbms.put(child.getID(), lbm);
				} catch (Exception e) {
					log.error("Failed to load log browsing manager from file " + file, e);
				}
			}
			populateWizardNodes(child);
		}
	}

	/**
	 * Does nothing when no metadata was set or loaded.
	 */
	protected void updateMetaData() {

		if (metaData != null) {
			metaData.setId(getId());
			metaData.setName(name);
			metaData.setDescription(desc);
		}

	}

	/**
	 * A new WizardInfo is built on each call from the current fields, with type fixed to "system"
	 * and editable and visible set. It picks up dataRepository as it is now, so it must follow
	 * generateDataRepository.
	 */
	protected void updateWizardInfo() {

		wizardInfo = new WizardInfo();

		wizardInfo.setName(name);

		wizardInfo.setType("system");

		wizardInfo.setId(getId());

		wizardInfo.setDesc(desc);

		wizardInfo.setWizardPath(wizardPath);

		wizardInfo.setJars(jars);

		wizardInfo.setStartsPath(startsPath);

		wizardInfo.setVersion(version);

		wizardInfo.setBaseDirectory(baseDirectory);

		wizardInfo.setBuilder(wizardBuilder);

		wizardInfo.setMetaData(metaData);

		wizardInfo.setDataRepository(dataRepository);

		wizardInfo.setEditable(true);

		wizardInfo.setVisible(true);

		wizardInfo.setStartup(startup);

		wizardInfo.setSupportedOS(supportedOS);

		wizardInfo.setProperties(properties);

		wizardInfo.setWizardSignatures(wizardSignatures);

		wizardInfo.setDataRepository(dataRepository);

		wizardInfo.setWizardReports(wizardReports);

	}

	/**
	 * Pairs a repository entry with the id of the object it describes: a log id, or "<log
	 * repository id>;<filter id>".
	 */
	class RepositoryInfoWrapper {

		String objectId;

		RepositoryInfo info;

		RepositoryInfoWrapper(String objectId, RepositoryInfo info) {

			this.objectId = objectId;

			this.info = info;
		}
	}

	public WizardNode[] getWizardModuleNodes() {

		return getWizardModuleNodes(null);

	}

	/**
	 * Filters the index for module nodes other than "ROOT" and the internal root; a null parent
	 * matches all of them. When nothing matches, the array holds wizardRootNode alone, so it is
	 * never empty.
	 */
	public WizardNode[] getWizardModuleNodes(WizardNode parent) {

		WizardModuleNode[] result = null;

		List list = new LinkedList();

		Iterator it = wizardNodes.values().iterator();

		WizardNode node = null;

		while (it.hasNext()) {

			node = (WizardNode) it.next();

			if (node instanceof WizardModuleNode) {

				if (node.getID().equals("ROOT") || node.getID().equals("ZalmerioInternalNodes"))
					continue;

				if (parent == null || node.getParent().equals(parent)) {

					list.add(node);

				}

			}

		}

		if (list.isEmpty()) {

			list.add(0,wizardRootNode);

		}
		result = (WizardModuleNode[]) list.toArray(new WizardModuleNode[list.size()]);

		return result;

	}

	public WizardLogNode[] getWizardLogNodes() {
		return getWizardLogNodes(null);
	}

	/**
	 * Matches by class. A null parent returns log nodes at any depth; otherwise only direct
	 * children of that parent.
	 */
	public WizardLogNode[] getWizardLogNodes(WizardNode parent) {

		WizardLogNode[] result = null;

		List list = new LinkedList();

		Iterator it = wizardNodes.values().iterator();

		WizardNode node = null;

		while (it.hasNext()) {

			node = (WizardNode) it.next();

			if (node instanceof WizardLogNode) {
				if (parent == null || node.getParent().equals(parent)) {
					list.add(node);
				}
			}
		}
		result = (WizardLogNode[]) list.toArray(new WizardLogNode[list.size()]);

		return result;

	}

	public WizardScannerNode[] getWizardScannerNodes() {
		return getWizardScannerNodes(null);
	}

	/**
	 * Same filtering as for log nodes, applied to scanner nodes.
	 */
	public WizardScannerNode[] getWizardScannerNodes(WizardNode parent) {
		WizardScannerNode[] result = null;
		List list = new LinkedList();
		Iterator it = wizardNodes.values().iterator();
		WizardNode node = null;
		while (it.hasNext()) {
			node = (WizardNode) it.next();
			if (node instanceof WizardScannerNode) {
				if (parent == null || node.getParent().equals(parent)) {
					list.add(node);
				}
			}
		}
		result = (WizardScannerNode[]) list.toArray(new WizardScannerNode[list.size()]);

		return result;
	}

	public WizardImportNode[] getWizardImportNodes() {
		return getWizardImportNodes(null);
	}

	/**
	 * Matches on the type string "WizardImport" rather than on the class; the array cast needs
	 * every match to be a WizardImportNode.
	 */
	public WizardImportNode[] getWizardImportNodes(WizardNode parent) {
		WizardImportNode[] result = null;
		List list = new LinkedList();
		Iterator it = wizardNodes.values().iterator();
		WizardNode node = null;
		while (it.hasNext()) {
			node = (WizardNode) it.next();
			if (node.getType().equals("WizardImport")) {
				if (parent == null || node.getParent().equals(parent)) {
					list.add(node);
				}
			}
		}
		result = (WizardImportNode[]) list.toArray(new WizardImportNode[list.size()]);

		return result;
	}

	/**
	 * Mirrors a site module as a subtree. The node reuses the module's id, and each member of type
	 * "Module" recurses while any other member is added as a log. Adding the same module twice
	 * replaces its entries in the index. A failure is logged, and members added before it stay.
	 */
	public void addModule(String moduleId, String parentId) {

		try {

			Module mod = SiteManagment.getInstance().getModuleFromId(moduleId);

			if (mod != null) {

				WizardModuleNode node = new WizardModuleNode();

				node.setID(mod.getId());

				node.setName(mod.getName());

				node.setDescription(mod.getDescription());

				addWizardNode(node, parentId);

				List list = mod.getModuleMembers();

				ModuleMember child = null;

				for (int i = 0; i < list.size(); i++) {

					child = (ModuleMember) list.get(i);

					// if  child is module
					if (child.getType().equals("Module")) {

						addModule(child.getId(), node.getID());

					} else {

						// if child is log
						addLog(child.getId(), node.getID());
					}
				}

			}

		} catch (Exception e) {

			log.error("failed to get module from id " + moduleId, e);

		}

	}

	/**
	 * Adds a log that is not internal, has no repository id and uses the repository.
	 */
	public void addLog(String logId, String parentId) {

		addLog(logId, parentId, false, null, true);
	}

	/**
	 * The node takes the site member's id. Its log path "conf/<id>.xml" names the file
	 * generateLogDescriptors writes. An unknown member adds nothing.
	 */
	public void addLog(String logId, String parentId, boolean internal, String repositoryId, boolean useRepository) {

		try {

			ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);

			if (member != null) {

				WizardLogNode node = new WizardLogNode();

				node.setID(member.getId());

				node.setName(member.getName());

				node.setDescription(member.getDescription());
				node.setLogPath("conf/" + node.getID() + ".xml");
				node.setInternal(internal);
				node.setUseRepository(useRepository);
				node.setRepositoryId(repositoryId);
				addWizardNode(node, parentId);

			}

		} catch (Exception e) {

			log.error("failed to get log from id " + logId, e);

		}
	}
	
	/**
	 * Splits on commas, so "100,200" checks repository entries "100" and "200". For each whose
	 * data is a log manager, that manager's log id is added as a node under parentId. Unknown ids
	 * and non-log entries are skipped.
	 */
	public void addLogsFromRep (String repLogs, String parentId)
	  {
		String Delimiter = ",";
		try
		{			
			StringTokenizer logsIds =  new StringTokenizer (repLogs, Delimiter);
			
			while (logsIds.hasMoreTokens())
			{
				String logId = logsIds.nextToken();
				RepositoryInfo repInfo = getRepositoryInfoById(logId);
				if (repInfo != null) {
					Object obj = repInfo.getData();
					if (obj instanceof LogBrowsingManager) {
						LogBrowsingManager lbm = (LogBrowsingManager)obj;
						if (lbm != null)
						{
						   String id = lbm.getId();
						   addLog(id, parentId);
						}
					}
				}	
			}
		} catch (Exception e)
		{log.error("failed to add log from repository", e);
	}
	  }	

	/**
	 * The template must be a LogTemplate; any other kind fails the cast, which is caught and
	 * logged. A blank manager name falls back to the template name, and a blank id is made by
	 * generateID. The manager goes into lbms, so generateLogDescriptors writes this instance
	 * rather than one looked up on the site.
	 */
	public void addLogTemplate(String templateId, String parentId) {

		try {

			Template template = SiteManagment.getInstance().getTemplateManager().getTemplateById(templateId);

			if (template != null) {

				LogBrowsingManager lbm = ((LogTemplate) template).createLogFromTemplate();

				if (lbm != null) {

					WizardLogNode node = new WizardLogNode();

					String name = lbm.getName();

					if (name == null || name.length() == 0) {

						name = template.getName();
						lbm.setName(name);
					}
					node.setName(name);

					String id = lbm.getId();

					if (id == null || id.length() == 0) {
						id = generateID(name);

						lbm.setID(id);
					}

					node.setID(id);

					node.setDescription(template.getDescription());

					node.setLogPath("conf/" + node.getID() + ".xml");

					node.setUseTemplate(true);

					addWizardNode(node, parentId);

					// put lbm in repository
					if (lbms == null)
						lbms = new HashMap();

					lbms.put(lbm.getId(), lbm);
				}
			}
		} catch (Exception e) {
			log.error("failed to get template from id " + templateId, e);
		}

	}

	/**
	 * Only plain spaces are replaced. At second 12345, "Web Access" gives "Web_Access_12345", and
	 * a blank or null name gives "12345". Two calls in the same second with the same name return
	 * the same id.
	 */
	public String generateID(String name) {
		String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
		if (name != null && name.trim().length() > 0) {
			name = name.replaceAll(" ", "_");
			result = name + "_" + result;
		}

		return result;
	}

	/**
	 * The id is the current millisecond; two modules made in the same millisecond share an id, and
	 * the later one replaces the earlier in the index.
	 */
	public void addNewModule(String modName, String modDesc, String parentId) {

		WizardModuleNode node = new WizardModuleNode();

		node.setID(String.valueOf(System.currentTimeMillis()));
		node.setName(modName);
		node.setDescription(modDesc);

		addWizardNode(node, parentId);

	}
	
	/**
	 * The id is the class name, so adding the same class twice replaces the first node in the
	 * index.
	 */
	public void addScannerNode(String className, String fullClassPath, String parentId, String rootClassPath) {
		WizardScannerNode scannerNode = new WizardScannerNode();
		scannerNode.setClassName(className);
		scannerNode.setFullClassPath(fullClassPath);
		scannerNode.setRootClassPath(rootClassPath);
    	scannerNode.setName(className);
    	scannerNode.setDescription("");
    	scannerNode.setID(String.valueOf(className));
    	
    	addWizardNode(scannerNode, parentId);
	}

	/**
	 * For info id "syslog" at second 12345 the node id is "syslog_12345", and its config path
	 * "conf/syslog_12345.xml" is the file generateConfigurationWizardsDescriptors writes. wizardId
	 * takes this application's id, so set id first.
	 */
	public void addConfigurationWizard(WizardInfo info, String configFilePath, String parentId) {

		if (info == null)
			return;

		WizardImportNode node = new WizardImportNode();

		node.setID(info.getID() + "_" + System.currentTimeMillis() / 1000);

		node.setWizardId(id);

		node.setConfigFilePath(configFilePath);

		node.setWizardConfigPath("conf/" + node.getID() + ".xml");

		node.setWizardInfo(info);

		node.setName(info.getName());

		node.setDescription(info.getDesc());

		node.setSelected(true);

		WizardGeneratorHelper.setConfigFilePath(info, configFilePath);

		addWizardNode(node, parentId);

	}

	/**
	 * A missing repId becomes the current millisecond. For "Log", id is a site log id. For
	 * "Filter", id must read "<log repository id>;<filter id>", such as "100;errors"; other shapes
	 * and other types add nothing.
	 */
	public void addRepositoryInfo(String id, String xplgType, String repId, String repName, String desc, String version, int build, int matchingLevel) {
		try {
			if (repId == null || repId.length() == 0) {

				repId = String.valueOf(System.currentTimeMillis());

			}

			if (xplgType == null || id == null)
				return;

			if (xplgType.equals("Log")) {

				addRepositoryLog(id, repId, repName, desc, version, build, matchingLevel);

			} else if (xplgType.equals("Filter")) {
				String[] ids = id.split(";");
				if (ids.length != 2) {
					return;
				}
				String logId = ids[0];

				String filterId = ids[1];

				addRepositoryFilterCollection(logId, filterId, repId, repName, desc, version, build, matchingLevel);

			}

		} catch (Exception e) {

			log.error("Failed to add repository info for " + xplgType + " " + id, e);

		}

	}

	/**
	 * Keyed by repId, with the site manager as data and the log id as objectId; an unknown log
	 * adds nothing.
	 */
	public void addRepositoryLog(String logId, String repId, String repName, String desc, String version, int build, int matchingLevel) {
		try {

			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);

			if (lbm != null) {

				RepositoryInfo info = new RepositoryInfo(repId, "Log", repName, desc, version, build, matchingLevel, lbm);

				RepositoryInfoWrapper infoWrapper = new RepositoryInfoWrapper(logId, info);

				repositoryInfos.put(repId, infoWrapper);

			}

		} catch (Exception e) {
			log.error("Failed to add repository log " + logId, e);
		}
	}

	/**
	 * Two infos share repId. The data-less one is set on the collection itself; the one carrying
	 * the collection as data goes into the map with objectId "<repInfoId>;<filterId>". Any missing
	 * link on the way adds nothing.
	 */
	public void addRepositoryFilterCollection(String repInfoId, String filterId, String repId, String repName, String desc, String version, int build, int matchingLevel) {

		try {

			RepositoryInfo lbmRepInfo = getRepositoryInfoById(repInfoId);

			LogBrowsingManager lbm = null;

			if (lbmRepInfo != null) {

				Object data = lbmRepInfo.getData();

				if (data != null && data instanceof LogBrowsingManager) {

					lbm = (LogBrowsingManager) data;

					if (lbm != null) {

						FilterManager fm = lbm.getFilterManager();

						if (fm != null) {

						  FilterCollection fc = fm.getFilterCollectionById(filterId);

						  if (fc != null) {

							RepositoryInfo fcInfo = new RepositoryInfo(repId, "Filter", repName, desc, version, build, matchingLevel, null);

							fc.setRepositoryInfo(fcInfo);

							RepositoryInfo info = new RepositoryInfo(repId, "Filter", repName, desc, version, build, matchingLevel, fc);

							RepositoryInfoWrapper infoWrapper = new RepositoryInfoWrapper(repInfoId + ";" + filterId, info);

							repositoryInfos.put(repId, infoWrapper);

						   }
					    }
                     }
                }
			}

		} catch (Exception e) {

			log.error("Failed to add repository filter " + repInfoId + ";" + filterId, e);

		}

	}

	/**
	 * Linear scan; when several entries share an objectId, the first in HashMap order wins.
	 */
	protected RepositoryInfoWrapper getRepositoryInfoWrapperByObjectId(String objectId) {

		Iterator it = repositoryInfos.values().iterator();

		RepositoryInfoWrapper infoWrapper = null;

		while (it.hasNext()) {

			infoWrapper = (RepositoryInfoWrapper) it.next();

			if (infoWrapper != null && infoWrapper.objectId.equals(objectId))

				return infoWrapper;

		}

		return null;

	}

	public RepositoryInfo getRepositoryInfoByObjectId(String objectId) {

		RepositoryInfoWrapper infoWrapper = getRepositoryInfoWrapperByObjectId(objectId);

		if (infoWrapper == null) {
			return null;
		}

		return infoWrapper.info;
	}
		
	/**
	 * Fails only on a null id or an unknown report. The report's log ids are always collected, but
	 * become log nodes under parentId only when useReportLogs is set. The report, its wizard
	 * wrapper and lbmToRepIds are then registered under the report id.
	 */
	public boolean addReportbyId(String reportId, String parentId, boolean useReportLogs, HashMap lbmToRepIds) {

		if (reportId == null)
			return false;

		ReportsManager repMgr = ReportsManager.getInstance();

		Report report = repMgr.getReportById(reportId);

		if (report == null)
			return false;

		WizardReport wizReport = new WizardReport(report);

		wizReport.setUseReportLogs(useReportLogs);

		String[] logIds = getReportLogs(reportId);

		if (logIds != null) {

			for (int i = 0; i < logIds.length; i++) {

				if (useReportLogs) {
					addLog(logIds[i], parentId);
				}

			}

		}
		reports.put(reportId, report);

		wizardReports.put(wizReport.getReportId(), wizReport);

		this.reportsLogMapping.put(reportId, lbmToRepIds);
		return true;

	}

	/**
	 * Leaves reportsLogMapping and any log nodes added with the report; always returns true.
	 */
	public boolean removeReport(String reportId) {

		if (reports != null) {

			reports.remove(reportId);

		}

		if (wizardReports != null) {

			wizardReports.remove(reportId);

		}
		return true;

	}

	/**
	 * Each report gets reports/<report id>/conf under the wizard folder, and its base file is set
	 * there before saving so the save lands inside the wizard. A report with a non-empty log
	 * mapping is first rebuilt with that mapping.
	 */
	protected void generateReportsDescriptors() {
		File reportsDir = new File(WIZARD_DIR + id, "reports");

		if (reportsDir.exists() && reportsDir.isDirectory()) {
			try {
				FileUtil.deleteFile(reportsDir, false);
			} catch (IOException e) {

				log.error("Failed to delete report directory " + reportsDir.getAbsolutePath(), e);

			}
		} else
			reportsDir.mkdirs();

		Iterator it = reports.values().iterator();
		Report report = null;

		File baseFile, confDir;
		ReportsManager reportsMgr = ReportsManager.getInstance();
		while (it.hasNext()) {
			report = (Report) it.next();

			if (report == null)
				return;

			baseFile = new File(reportsDir, report.getId());
			confDir = new File(baseFile, "conf");
			try {

				confDir.mkdirs();
			} catch (Exception e) {

				log.error("Failed to create report conf directory " + confDir.getAbsolutePath(), e);

			}

			report.setBaseFile(baseFile);
			HashMap reportLogMapping = (HashMap) this.reportsLogMapping.get(report.getId());
			if (reportLogMapping != null && reportLogMapping.size() > 0) {
				WizardReportBuilder builder = new WizardReportBuilder();
				builder.updateFromReport(report);
				Report rep = builder.updateReportLbms(reportLogMapping);
				reportsMgr.saveReport(rep);
			} else {
				reportsMgr.saveReport(report);
			}
		}
	}

	public Report[] getAllReports() {

		if (reports == null)
			return new Report[0];

		return (Report[]) reports.values().toArray(new Report[reports.size()]);

	}

	/**
	 * Expects an aggregation report whose case and dimension builders are log builders; the casts
	 * fail otherwise. Each builder is initialised before its log id is read. The set removes
	 * duplicates, and the order of the returned ids is not defined.
	 */
	public static String[] getReportLogs(String reportId) {

		if (reportId == null)
			return null;

		HashSet set = new HashSet();

		ReportsManager mgr = ReportsManager.getInstance();

		AggReport report = (AggReport) mgr.getReportById(reportId);

		AggReportBuilder builder = new AggReportBuilder(report);

		LogAggCaseBuilder caseBuilder = null;

		for (int i = 0; i < builder.getCasesCount(); i++) {

			caseBuilder = (LogAggCaseBuilder) builder.getCaseBuilderAt(i);

			caseBuilder.init();

			String logId = caseBuilder.getLogId();
			set.add(logId);

		}

		LogDimsAggCaseBuilder dimsCaseBuilder = null;

		for (int i = 0; i < builder.getDimsCount(); i++) {

			dimsCaseBuilder = (LogDimsAggCaseBuilder) builder.getDimsBuilderAt(i);

			dimsCaseBuilder.init();

			String logId = dimsCaseBuilder.getLogId();

			set.add(logId);

		}

		return (String[]) set.toArray(new String[set.size()]);

	}

	public String getApplicationName() {
		return name;
	}

	/**
	 * Sets id only while it is empty: "My Web App" gives "My_Web_App", since any whitespace
	 * character becomes an underscore.
	 */
	public void setApplicationName(String applicationName) {
		this.name = applicationName;

		if (id == null || id.equals("")) {
			// autocompute the id from the application name
			id = applicationName.replaceAll("\\s", "_");

		}
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public String getWizardType() {
		return wizardType;
	}

	public void setWizardType(String wizardType) {
		this.wizardType = wizardType;
	}

	public WizardSignature getSignature() {
		return signature;
	}

	public void setSignature(WizardSignature signature) {
		this.signature = signature;
	}

	public WizardBuilder getWizardBuilder() {
		return wizardBuilder;
	}

	public void setWizardBuilder(DefaultWizardBuilder wizardBuilder) {
		this.wizardBuilder = wizardBuilder;
	}

	public WizardControler getWizardController() {
		return wizardController;
	}

	public void setWizardController(WizardControler wizardControler) {
		this.wizardController = wizardControler;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public WizardRootNode getWizardRootNode() {
		return wizardRootNode;
	}

	public void setWizardRootNode(WizardRootNode wizardRootNode) {
		this.wizardRootNode = wizardRootNode;
	}

	public HashMap getWizardNodes() {
		return wizardNodes;
	}

	public void setWizardNodes(HashMap wizardNodes) {
		this.wizardNodes = wizardNodes;
	}

	public HashMap getWizardViewControllers() {
		return wizardViewControllers;
	}

	public void setWizardViewControllers(HashMap wizardViewControlers) {
		this.wizardViewControllers = wizardViewControlers;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Predefined values act as defaults that the given ones override: predefined a=1 with given
	 * a=2, b=3 yields a=2, b=3.
	 */
	public void setProperties(Properties properties) {

		this.properties = new Properties();

		this.properties.putAll(predefinedProps);

		this.properties.putAll(properties);
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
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

	public String getJars() {
		return jars;
	}

	public void setJars(String jars) {
		this.jars = jars;
	}

	public boolean isStartup() {
		return startup;
	}

	public void setStartup(boolean startup) {
		this.startup = startup;
	}

	public String getSupportedOS() {
		return supportedOS;
	}

	public void setSupportedOS(String supportedOS) {
		this.supportedOS = supportedOS;
	}

	/**
	 * Reads the same field as getApplicationName.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Unlike setApplicationName, never derives an id.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getStartsPath() {
		return startsPath;
	}

	public void setStartsPath(String startsPath) {
		this.startsPath = startsPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getWizardPath() {
		return wizardPath;
	}

	public void setWizardPath(String wizardPath) {
		this.wizardPath = wizardPath;
	}

	public Properties getPredefinedProps() {
		return predefinedProps;
	}

	/**
	 * Affects only later setProperties calls; the current properties are not rebuilt.
	 */
	public void setPredefinedProps(Properties predefinedProps) {
		this.predefinedProps = predefinedProps;
	}

	public HashMap getWizardSignatures() {
		return wizardSignatures;
	}

	public void setWizardSignatures(HashMap wizardSignatures) {
		this.wizardSignatures = wizardSignatures;
	}

	public DataRepository getDataRepository() {
		return dataRepository;
	}

	/**
	 * generateWizard replaces whatever is set here with a new repository before writing.
	 */
	public void setDataRepository(DataRepository dataRepository) {
		this.dataRepository = dataRepository;
	}

	public HashMap getRepositoryInfos() {
		return repositoryInfos;
	}

	public void setRepositoryInfos(HashMap repositoryInfos) {
		this.repositoryInfos = repositoryInfos;
	}
}

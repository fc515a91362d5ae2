/*
 * Keeps the one site object of the process, which getInstance creates and starts on first use. It
 * gives access to the module tree, the log configurations and the product's managers. Module
 * queries all go through the ModuleMemberManager. Log queries read a configuration file under
 * LOGS_CONF_DIR and build a new browsing manager from it each time. Most managers are created
 * lazily under the object's lock and kept for the life of the site. fireApplicationShutdown marks
 * the site stopped and tells its listeners, after which startAgain runs start once more.
 */
package zalmerio.eye;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioClusterFileUpdaterTask;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * The site: its module tree and logs (conf/modules, conf/logsconf), the log browsing managers
 * read from the log files, the meta data and the managers of the running product. Its start
 * creates and starts the product management and the system activity dumper.
 */
public class SiteManagment {

	static Logger log = Logger.getLogger(SiteManagment.class);

	/**
	 * These only mirror the ModuleMemberManager directories, so both classes resolve the same
	 * paths.
	 */
	public static final String LOGS_CONF_DIR = ModuleMemberManager.LOGS_CONF_DIR;
	public static final String MODULES_CONF_DIR = ModuleMemberManager.MODULES_CONF_DIR;

	/**
	 * Both singletons are created only inside their synchronized getters. They are never reset
	 * here.
	 */
	private static SiteManagment current = null;
	private static SiteAdministrator admin = null;

	/**
	 * Created with the site, unlike the lazily made managers below.
	 */
	protected ModuleMemberManager moduleMemberManager = new ModuleMemberManager();
	protected ZalmerioManagment zalmerioManagment;
	protected ZalmeRioSystemActivityDumper systemActivityDumper;
	protected ZalmeRioClusterFileUpdaterTask clusterFileUpdaterTask;
	protected MetaDataManager metaDataMgr;
	protected CloudMgr cloudMgr;
	protected PatternToLogManager patternToLogManager;
	protected ApplicationComponentsManager applicationComponentsManager;
	protected TemplateManager templateManager;
	/**
	 * Set only by fireApplicationShutdown and cleared only by startAgain.
	 */
	private boolean stopped = false;

	protected SiteManagment() {
	}

	/**
	 * The site, started on the first call
	 */
	public static synchronized SiteManagment getInstance() {
		if (current == null) {
			// set before the start, so managers asking for the site while starting get it
			current = new SiteManagment();
			current.start();
		}
		return current;
	}

	/**
	 * The administrator that changes the site's logs and modules
	 */
	public static synchronized SiteAdministrator getAdminInstance() {
		// The administrator is created independently of the site and does not start it.
		if (admin == null) {
			admin = new SiteAdministrator();
		}
		return admin;
	}

	/**
	 * Whether the product license is valid
	 */
	public static boolean isLicenseValid() {
		// A site whose management failed to be created reports the license as invalid rather than
		// throwing.
		ZalmerioManagment mgmt = getInstance().getZalmerioManagment();
		return mgmt != null && mgmt.isLicenseValid();
	}

	/**
	 * Starts the site: the product management (licence state, services, then its schedulers and
	 * managers) and the activity dumper
	 */
	protected void start() {
		// Each part starts in its own try block. A failure in one is logged and the later parts
		// still start.
		try {
			zalmerioManagment = new ZalmerioManagment();
			zalmerioManagment.init();
		} catch (Throwable e) {
			log.error("Failed to start the product management", e);
		}
		try {
			systemActivityDumper = new ZalmeRioSystemActivityDumper();
			// As a daemon, the dumper does not keep the JVM alive at shutdown.
			systemActivityDumper.setDaemon(true);
			systemActivityDumper.start();
		} catch (Throwable e) {
			log.error("Failed to start the system activity dumper", e);
		}
		// The cluster file updater runs only in a cluster, so getClusterFileUpdaterTask stays null
		// otherwise.
		if (Configuration.getInstance().isCluster()) {
			try {
				clusterFileUpdaterTask = new ZalmeRioClusterFileUpdaterTask();
				clusterFileUpdaterTask.start();
			} catch (Throwable e) {
				log.error("Failed to start the cluster file updater", e);
			}
		}
	}

	/**
	 * Starts the site again when the webapp is deployed again in this JVM (Tomcat restarted on a
	 * port change): its destroy shut the schedulers, the jobs and the activity dumper down
	 */
	public synchronized void startAgain() {
		// Runs start only after a shutdown was fired. Repeated calls start nothing twice until the
		// next shutdown.
		if (stopped) {
			stopped = false;
			start();
		}
	}

	public ZalmerioManagment getZalmerioManagment() {
		return zalmerioManagment;
	}

	public ZalmeRioSystemActivityDumper getSystemActivityDumper() {
		return systemActivityDumper;
	}

	/**
	 * The thread that keeps this cluster node's file up to date; null outside a cluster
	 */
	public ZalmeRioClusterFileUpdaterTask getClusterFileUpdaterTask() {
		return clusterFileUpdaterTask;
	}

	/**
	 * The nodes of the cluster, as their node files tell
	 */
	public ZalmeRioClusterNodeInfo[] getClusterNodes() {
		return ZalmeRioClusterFileUpdaterTask.getClusterNodes();
	}

	/**
	 * How long the named thread has been running, as the activity dumper measures it
	 */
	public long getThreadRunningTime(String threadName) {
		// Returns -1 when the dumper was not created.
		return systemActivityDumper == null ? -1 : systemActivityDumper.getThreadRunningTime(threadName);
	}

	public ModuleMemberManager getModuleMemberManager() {
		return moduleMemberManager;
	}

	/**
	 * Created on first request under the object's lock, then reused.
	 */
	public synchronized MetaDataManager getMetaDataMgr() {
		if (metaDataMgr == null) {
			metaDataMgr = new MetaDataManager();
		}
		return metaDataMgr;
	}

	public VerifierManager getVerifierManager() {
		return VerifierManager.getInstance();
	}

	/**
	 * The remote nodes manager, configured from conf/cloud/cloud.xml when the file exists
	 */
	public synchronized CloudMgr getCloudMgr() {
		// The manager is built and configured fully before it is stored in the field. When the
		// file is missing, unparsable or lacks the cloud element, an unconfigured manager is kept
		// instead. The file is read only once, so later changes to it are not picked up here.
		if (cloudMgr == null) {
			CloudMgr mgr = new CloudMgr();
			File f = new File(mgr.CLOUD_FILE);
			if (f.exists()) {
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				Element elem = doc == null ? null : XMLUtil.getFirstElementByTagName(doc.getDocumentElement(), CloudMgr.XPLG_CLOUD_TAG);
				if (elem != null) {
					mgr.setConfiguration(elem);
				}
			}
			cloudMgr = mgr;
		}
		return cloudMgr;
	}

	public synchronized PatternToLogManager getPatternsToLogMnager() {
		if (patternToLogManager == null) {
			patternToLogManager = new PatternToLogManager();
		}
		return patternToLogManager;
	}

	public synchronized TemplateManager getTemplateManager() {
		if (templateManager == null) {
			templateManager = new TemplateManager();
		}
		return templateManager;
	}

	public synchronized ApplicationComponentsManager getApplicationComponentsManager() {
		if (applicationComponentsManager == null) {
			applicationComponentsManager = new ApplicationComponentsManager();
		}
		return applicationComponentsManager;
	}

	/* ---------------- modules ---------------- */

	public void refreshModules() {
		moduleMemberManager.refreshModules();
	}

	public Module getModuleFromId(String id) throws IOException {
		return moduleMemberManager.getModuleFromId(id);
	}

	/**
	 * The module that lists the member; null for a root module or an unknown id
	 */
	public Module getParentModule(String id) throws IOException {
		return moduleMemberManager.getParent(id);
	}

	public Module[] getAllModules() throws IOException {
		return moduleMemberManager.getAllModules();
	}

	/**
	 * The modules the user may see (all with a null user)
	 */
	public Module[] getAllModules(UserSecurity user) throws IOException {
		// A null user sees every module. An admin also sees every module, and anyone else sees
		// only the modules their visibility check allows.
		Module[] modules = getAllModules();
		if (user == null) {
			return modules;
		}
		List list = new ArrayList();
		for (int i = 0; i < modules.length; i++) {
			if (user.isAdmin() || user.isModuleMemberVisible(modules[i].getId())) {
				list.add(modules[i]);
			}
		}
		return (Module[]) list.toArray(new Module[list.size()]);
	}

	/**
	 * The modules the user may see, or edit when editable is set (all with a null context)
	 */
	public Module[] getAllModules(UserContext userContext, boolean editable) throws IOException {
		Module[] modules = getAllModules();
		if (userContext == null) {
			return modules;
		}
		List list = new ArrayList();
		for (int i = 0; i < modules.length; i++) {
			if (isAllowed(userContext, modules[i].getId(), editable)) {
				list.add(modules[i]);
			}
		}
		return (Module[]) list.toArray(new Module[list.size()]);
	}

	private boolean isAllowed(UserContext userContext, String id, boolean editable) {
		// Editable selects the edit check, otherwise the visibility check; the two are not
		// combined.
		return editable ? userContext.isModuleMemberEditable(id) : userContext.isModuleMemberVisible(id);
	}

	/**
	 * The modules no module lists as a member
	 */
	public Module[] getRoots() {
		// When the modules cannot be loaded, the error is logged and an empty array is returned.
		// The error is not thrown.
		List list = new ArrayList();
		try {
			Module[] modules = getAllModules();
			for (int i = 0; i < modules.length; i++) {
				// A module is a root when no module lists it. Each module costs one parent lookup.
				if (getParentModule(modules[i].getId()) == null) {
					list.add(modules[i]);
				}
			}
		} catch (IOException e) {
			log.error("Failed to load the modules", e);
		}
		return (Module[]) list.toArray(new Module[list.size()]);
	}

	public HashSet getRootsIds() {
		HashSet result = new HashSet();
		Module[] roots = getRoots();
		for (int i = 0; i < roots.length; i++) {
			// Only the ids are kept, in hash order.
			result.add(roots[i].getId());
		}
		return result;
	}

	/**
	 * The module or log member with the id: a module, or the member entry of the module listing it
	 */
	public ModuleMember getModuleMember(String id) throws IOException {
		// Modules are looked up first. Any other id is found through the member entry of the
		// module that lists it, and an unlisted id gives null.
		if (id == null) {
			return null;
		}
		Module mod = getModuleFromId(id);
		if (mod != null) {
			return mod;
		}
		Module parent = getParentModule(id);
		return parent == null ? null : parent.getMember(id);
	}

	/**
	 * The first log member with the name
	 */
	public ModuleMember getModuleMemberByName(String name) {
		if (name == null) {
			return null;
		}
		// Only log members are searched, in module order, and the name comparison is
		// case-sensitive.
		ModuleMember[] members = getAllLogBrowsersIds();
		for (int i = 0; i < members.length; i++) {
			if (name.equals(members[i].getName())) {
				return members[i];
			}
		}
		return null;
	}

	/**
	 * The log members of all modules
	 */
	public ModuleMember[] getAllLogBrowsersIds() {
		return getAllLogBrowsersIds(null, false);
	}

	/**
	 * The log members the user may see, or edit when editable is set (all with a null context)
	 */
	public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean editable) {
		List list = new ArrayList();
		HashSet ids = new HashSet();
		try {
			Module[] modules = getAllModules();
			for (int i = 0; i < modules.length; i++) {
				List members = modules[i].getModuleMembers();
				for (int j = 0; members != null && j < members.size(); j++) {
					ModuleMember mm = (ModuleMember) members.get(j);
					// Non-log members are skipped. ids.add returns false for an id already seen,
					// so a log listed in several modules appears once. Its first listing is the
					// one checked against the user.
					if (!SiteAdministrator.TYPE_LOG.equals(mm.getType()) || !ids.add(mm.getId())) {
						continue;
					}
					// A null context keeps every log regardless of editable.
					if (userContext == null || isAllowed(userContext, mm.getId(), editable)) {
						list.add(mm);
					}
				}
			}
		} catch (IOException e) {
			log.error("Failed to load the modules", e);
		}
		return (ModuleMember[]) list.toArray(new ModuleMember[list.size()]);
	}

	/**
	 * The ids of getAllLogBrowsersIds
	 */
	public Set getAllLogBrowsersIdsSet(UserContext userContext, boolean editable) {
		ModuleMember[] members = getAllLogBrowsersIds(userContext, editable);
		// The LinkedHashSet keeps the order of getAllLogBrowsersIds.
		Set result = new LinkedHashSet();
		for (int i = 0; i < members.length; i++) {
			result.add(members[i].getId());
		}
		return result;
	}

	/**
	 * The member's permissions (its own, else those of its meta data), cached in the map when given
	 */
	public ModuleMemberPermissions getModuleMemberPermissions(String id, HashMap modulePermissions) throws IOException {
		ModuleMemberPermissions permissions = getModuleMemberPermissions(id);
		// Only found permissions are cached, so an unknown id leaves the map unchanged.
		if (modulePermissions != null && permissions != null) {
			modulePermissions.put(id, permissions);
		}
		return permissions;
	}

	public ModuleMemberPermissions getModuleMemberPermissions(String id) throws IOException {
		ModuleMember member = getModuleMember(id);
		return member == null ? null : member.getPermissions();
	}

	public ModuleMemberPermissions getZalmerioNodePermissions(ZalmerioNode node) {
		return node == null ? null : node.getPermissions();
	}

	/**
	 * The meta data ids of the member, and of its ancestor modules when searchInAncestors is set
	 */
	public HashSet getModuleMemberMetaData(String id, boolean searchInAncestors) throws IOException {
		HashSet result = new HashSet();
		MetaDataManager mgr = getMetaDataMgr();
		HashSet visited = new HashSet();
		String currentId = id;
		// Walks from the member up through its parent modules. For log L in module B, which sits
		// in module A, it gathers the meta data of L, then B, then A. The visited set ends the
		// walk if a module would be revisited, and an unknown id ends it early.
		while (currentId != null && visited.add(currentId)) {
			ModuleMember member = getModuleMember(currentId);
			if (member == null) {
				break;
			}
			HashSet mds = mgr.getMetaDatasByXplgObject(member.getType(), currentId, false, false);
			if (mds != null) {
				result.addAll(mds);
			}
			if (!searchInAncestors) {
				break;
			}
			Module parent = getParentModule(currentId);
			currentId = parent == null ? null : parent.getId();
		}
		return result;
	}

	/**
	 * Whether log actions run for members saved to the module tree (property
	 * siteManagment.saveModuleMembers, default true)
	 */
	public boolean isSaveModuleMembers() {
		// Read from the properties on every call, so a changed property takes effect without a
		// restart.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("siteManagment.saveModuleMembers", true);
	}

	/**
	 * Whether this build is of the given type (property buildType, default "release")
	 */
	public boolean isUsingBuildType(String buildType) {
		// The comparison ignores case, and a null argument is never a match. With no buildType
		// property, only "release" matches.
		String current = Configuration.getInstance().getPropertiesManager().getProperty("buildType", "release");
		return buildType != null && buildType.equalsIgnoreCase(current);
	}

	/**
	 * The prefix of the system log ids of a cluster node
	 */
	public String getClusterPrefixLogId(String nodeName) {
		// Node "n1" gets the prefix "n1_".
		return nodeName + "_";
	}

	/* ---------------- logs ---------------- */

	/**
	 * The path of the log's configuration file
	 */
	public String getLogBrowserManagerFile(String id) {
		return id == null ? null : getLogBrowserConfigFile(id).getAbsolutePath();
	}

	public File getLogBrowserConfigFile(String id) {
		// The id is used unchanged as the file name: id "abc" maps to "abc.xml" in LOGS_CONF_DIR.
		return new File(LOGS_CONF_DIR + id + ".xml");
	}

	/**
	 * The browsing manager element of the log's configuration file; null when the log has no file
	 */
	public Element getBrowserElem(String id) {
		return getBrowserElem(id, false);
	}

	/**
	 * The browsing manager element of the log's configuration file; null when the log has no file
	 * (logged as an error unless quiet is set)
	 */
	public Element getBrowserElem(String id, boolean quiet) {
		File f = getLogBrowserConfigFile(id);
		if (!f.exists()) {
			if (!quiet) {
				// The missing file is reported with its path, so the error shows where the log was
				// expected.
				log.error("No configuration file for log " + id + ": " + f);
			}
			return null;
		}
		return getBrowserElemFromFile(f);
	}

	private Element getBrowserElemFromFile(File f) {
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		// An unparsable file gives null, the same as a missing one.
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		// The browsing element may be the document root or nested anywhere below it. The first one
		// found is used.
		if (DataBrowsingManager.DATA_BROWSER_MANAGER_TAG.equals(root.getTagName())) {
			return root;
		}
		return XMLUtil.getFirstElementByTagName(root, DataBrowsingManager.DATA_BROWSER_MANAGER_TAG);
	}

	/**
	 * A new browsing manager of the log, read from its configuration file; null when the log has
	 * none. The caller disposes it.
	 */
	public LogBrowsingManager getLogBrowserManager(String id) {
		return getLogBrowserManager(id, false);
	}

	/**
	 * As getLogBrowserManager(id); with quiet a log without a file is not logged as an error
	 */
	public LogBrowsingManager getLogBrowserManager(String id, boolean quiet) {
		return getLogBrowserManager(id, quiet, false, false);
	}

	public LogBrowsingManager getLogBrowserManager(String id, boolean quiet, boolean temporary) {
		return getLogBrowserManager(id, quiet, temporary, false);
	}

	/**
	 * As getLogBrowserManager(id, quiet); a temporary manager is one the site does not save, and
	 * ignoreProxy makes a remote log read through its local builder
	 */
	public LogBrowsingManager getLogBrowserManager(String id, boolean quiet, boolean temporary, boolean ignoreProxy) {
		Element elem = getBrowserElem(id, quiet);
		if (elem == null) {
			return null;
		}
		// The element's class must be a LogBrowsingManager for this cast to hold.
		return (LogBrowsingManager) getDataBrowserFromElement(elem, temporary, ignoreProxy);
	}

	/**
	 * A new browsing manager read from a log configuration file; null when the file cannot be read
	 */
	public LogBrowsingManager getLogBrowserFromFile(File file) {
		return getLogBrowserFromFile(file, false, false);
	}

	public LogBrowsingManager getLogBrowserFromFile(File file, boolean temporary, boolean ignoreProxy) {
		if (file == null || !file.exists()) {
			return null;
		}
		Element elem = getBrowserElemFromFile(file);
		return elem == null ? null : (LogBrowsingManager) getDataBrowserFromElement(elem, temporary, ignoreProxy);
	}

	/**
	 * A new browsing manager of the element's classKey class (a LogBrowsingManager when it names
	 * none), configured from the element
	 */
	public DataBrowsingManager getDataBrowserFromElement(Element elem) {
		return getDataBrowserFromElement(elem, false, false);
	}

	public DataBrowsingManager getDataBrowserFromElement(Element elem, boolean temporary, boolean ignoreProxy) {
		if (elem == null) {
			return null;
		}
		String classKey = elem.getAttribute(Configurator.CLASS_KEY_ATT);
		// getAttribute gives an empty string when classKey is absent, and that case falls back to
		// a LogBrowsingManager. Otherwise the Configurator creates the class the element names,
		// and a null result gives null here.
		DataBrowsingManager dbm = (classKey == null || classKey.length() == 0) ? new LogBrowsingManager()
				: (DataBrowsingManager) Configurator.createInstance(elem);
		if (dbm == null) {
			return null;
		}
		// The flags are set before setConfiguration reads the element. They apply only to linear
		// browsing managers and are ignored for others.
		if (dbm instanceof LinearBrowsingManager) {
			((LinearBrowsingManager) dbm).setTemporary(temporary);
			((LinearBrowsingManager) dbm).setIgnoreProxy(ignoreProxy);
		}
		dbm.setConfiguration(elem);
		return dbm;
	}

	/**
	 * The parts told when the application shuts down
	 */
	protected List applicationStatusListeners = new ArrayList();

	public void addApplicatonStatusListener(zalmerio.eye.site.ApplicationStatusListener listener) {
		synchronized (applicationStatusListeners) {
			// Null and already registered listeners are ignored, so each listener is told once.
			if (listener != null && !applicationStatusListeners.contains(listener)) {
				applicationStatusListeners.add(listener);
			}
		}
	}

	/**
	 * Tells every registered listener that the application shuts down; a failing listener does
	 * not stop the others
	 */
	public void fireApplicationShutdown() {
		// Marked stopped first, so startAgain can restart the site even if a listener fails.
		stopped = true;
		Object[] listeners;
		synchronized (applicationStatusListeners) {
			// The listeners are called outside the lock on a snapshot. A listener registered
			// during the shutdown is not called in this pass.
			listeners = applicationStatusListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				((zalmerio.eye.site.ApplicationStatusListener) listeners[i]).shutdown();
			} catch (Throwable e) {
				log.error("Failed to shut down " + listeners[i], e);
			}
		}
	}

	/**
	 * A wizard manager whose wizards resolve their page paths against the given base directory
	 * (none when null)
	 */
	public zalmerio.eye.admin.wizards.common.WizardManager getWizardManager(String baseDirectory) {
		// Returns a new manager on every call; none is cached.
		return new zalmerio.eye.admin.wizards.common.WizardManager(baseDirectory);
	}
}

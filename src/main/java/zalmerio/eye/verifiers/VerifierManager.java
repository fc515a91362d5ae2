/*
 * Keeps verifier definitions as one XML file per verifier id under the verifiers configuration
 * directory, and holds runtime state, results and lock files under a per-id temporary directory.
 * Save and remove operations write or delete those files, update scheduler registrations and
 * metadata, and record cluster activity. Afterwards they usually rebuild an in-memory
 * VerifierGraph. In that graph, MultiVerifier entries link to the child ids they list, and every
 * verifier without a parent hangs under "rootVerifier". Tree, child, parent, permission and
 * listing queries all read that cached graph. A registration table lets only one instance of a
 * verifier id run at a time and queues later instances until the running one unregisters.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.cluster.ClusterUtil;

public class VerifierManager {
	public static final String VERIFIERS_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/";
	public static final String VERIFIERS_TEMP_DIR = Configuration.ZALMERIO_TEMP_PATH + "verifiers/";
	public static final String VERIFIER_SENT_PROPS_DIR = "props";
	public static final String VERIFIER_CONF_DIR = "conf";
	public static final String VERIFIER_RESULTS_DIR = "results";
	
	/**
	 * When true in a cluster, every graph lookup reloads every verifier file; when false, the
	 * cheaper directory-timestamp check below is used instead.
	 */
	public static final boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("verifierManager.checkForChanged",false);
	public static final boolean QUICK_CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("verifierManager.quickCheckForChanged",true);
	
	public static final int SAVE_LOCK_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("verifierManager.saveLockTimeout",10000); //ten seconds
	/**
	 * With the defaults, a blocked save polls about 10000 / 100 = 100 times before lockVerifier
	 * gives up.
	 */
	public static final int SAVE_RETRY_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("verifierManager.saveRetryInterval",100); 
	public static final boolean USE_LOCK_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("verifierManager.useLockFile",true);

	
	/**
	 * Applied unchanged to every cron trigger that updateVerifierScheduler registers.
	 */
	public static final int MONITORS_MISFIRE_INSTRUCTION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.quartz.misfireInstruction", 1);
	/**
	 * Seconds step for staggering cron expressions in updateCronExpression; the default of -1 (or
	 * any value up to 0) leaves expressions untouched.
	 */
	protected static final int ADD_SECS_TO_CRON_EXPRESSION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.quartz.addSecsToCronExpression", -1);
	
	/**
	 * Counts the cron expressions already staggered in this JVM, so each one receives a different
	 * second offset.
	 */
	protected static int changedCrons = 0;
	
	static Logger log = Logger.getLogger(VerifierManager.class);

	/**
	 * Orders verifiers by name, case-insensitively, with null placed first; both names must be
	 * non-null.
	 */
	public static final Comparator verNameComp = new Comparator() {
		public int compare(Object o1, Object o2) {
			if(o1 == o2) {
				return 0;
			}
			if(o1 == null) {
				return -1;
			}
			else if(o2 == null) {
				return 1;
			}
			Verifier ver1 = (Verifier)o1;
			Verifier ver2 = (Verifier)o2;
			return ver1.getName().toLowerCase().compareToIgnoreCase(ver2.getName().toLowerCase());
		}
	};

	/**
	 * Same ordering as verNameComp, applied to graph nodes through their wrapped verifier.
	 */
	public static final Comparator verNodeNameComp = new Comparator() {
		public int compare(Object o1, Object o2) {
			if(o1 == o2) {
				return 0;
			}
			if(o1 == null) {
				return -1;
			}
			else if(o2 == null) {
				return 1;
			}
			VerifierNode ver1 = (VerifierNode)o1;
			VerifierNode ver2 = (VerifierNode)o2;
			return ver1.verifier.getName().toLowerCase().compareToIgnoreCase(ver2.verifier.getName().toLowerCase());
		}
	};

	
	
	/**
	 * Lazily created singleton; getInstance synchronizes on the class, so only one instance is
	 * ever built.
	 */
	private static VerifierManager current;
	
	/**
	 * Maps a verifier id to the instance currently registered as running; this field's monitor
	 * also guards waitingVerifiers.
	 */
	protected HashMap registeredVerifiers = new HashMap();
	/**
	 * Maps a running verifier id to a LinkedList of instances that tried to register while it ran;
	 * they are notified when it unregisters.
	 */
	protected HashMap waitingVerifiers = new HashMap();
	
	/**
	 * Last graph built by createVerifiersGraph; it is replaced as a whole and never modified in
	 * place.
	 */
	protected VerifierGraph verifierGraph = null;
	/**
	 * Directory modification time seen at the last quick rebuild; -1 forces the first quick check
	 * to rebuild.
	 */
	protected long lastVerifierModified = -1;
	
	/**
	 * Per-file-path save counters used as monitors by addVerifier; access is guarded by this map's
	 * own monitor.
	 */
	private HashMap verifierLocks = new HashMap();
	
	public static synchronized  VerifierManager getInstance() {
				if ( current == null){
					current = new VerifierManager();
				}
				return current;
	}
	
	private VerifierManager(){}

	/**
	 * Outside a cluster, the graph is built once on first use and then rebuilt only by the save
	 * and remove paths. In a cluster it is rebuilt on every call, or only when the directory
	 * timestamp has moved, depending on the two flags.
	 */
	protected VerifierGraph getVerifierGraph() {
		VerifierGraph tmp = verifierGraph;
		if (tmp == null || (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)) {
			tmp = createVerifiersGraph();
		}else if (Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED && QUICK_CHECK_FOR_CHANGED){
			quickUpdateVerifiersCache();
			tmp = verifierGraph;
		}
		return tmp;
	}
	
	/**
	 * Rebuilds the graph only when the configuration directory's last-modified time is newer than
	 * the time recorded at the last rebuild. Errors are logged and the previous graph stays in
	 * place.
	 */
	protected synchronized void quickUpdateVerifiersCache(){
		long modified = -1;
		try{
			boolean needToUpdate = false;
			File dir = new ZalmeRioFileWrapper(new File(VERIFIERS_CONF_DIR));
			modified = dir.lastModified();
			
			if (modified > lastVerifierModified){
				needToUpdate = true;
			}
			
			if (needToUpdate){
				createVerifiersGraph();
				if (modified > lastVerifierModified){
					lastVerifierModified = modified;
				}
			}
			
		}catch (Exception e){
			log.error("Failed to quick load modules files",e);
		}
	}
	
	/**
	 * Always reads the definition from disk rather than from the graph, then overlays the runtime
	 * copy kept in the temporary directory. Returns null when no file exists for the id.
	 */
	public Verifier getVerfierFromId(String id) {
		if(log.isDebugEnabled()) {
			log.debug("loading verifier with id " + id);
		}
		String file = VERIFIERS_CONF_DIR + id + ".xml";
		Verifier ver = getVerifierFromFile(new File(file));
		updateVerifierExecutionProps(ver, id);
		return ver;
	}
	
	/**
	 * update the runtime property of a verifer
	 * @param ver
	 * @param id
	 */
	public void updateVerifierExecutionProps(Verifier ver, String id){
		if (ver == null){
			return;
		}
		
		// The runtime copy lives at VERIFIERS_TEMP_DIR/<id>/conf/<id>.xml; when it is absent, the
		// verifier keeps only its configured values.
		String file = VERIFIERS_TEMP_DIR + id + "/" +VERIFIER_CONF_DIR+"/" + id + ".xml";
		Verifier tmp = getVerifierFromFile(new File(file));
		if (tmp == null){
			return;
		}
		
		// Copies runtime properties onto the configured instance; listener state is merged
		// separately, only for the first listener of each side.
		ver.update(tmp);
		
		if(ver.getListeners() == null || ver.getListeners().size() == 0 || tmp.getListeners() == null || tmp.getListeners().size() == 0) {
			return;
		}
		
		VerifierTasksListener listener = (VerifierTasksListener)ver.getListeners().get(0);
		VerifierTasksListener tmpListener = (VerifierTasksListener)tmp.getListeners().get(0);
		listener.update(tmpListener);
	}
	
	/**
	 * Parses the first Verifier element and lets Configurator instantiate the concrete class from
	 * it. Parse or instantiation failures are logged and yield null, and the stream is closed in
	 * every case.
	 */
	public Verifier getVerifierFromFile(File file) {
		if(file == null || !file.exists()) {
			return null;
		}
		Verifier verifier = null;
		
		FileInputStream fi = null;
		try {	
			fi = new FileInputStream(file);
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);
			if(doc != null){
				Element e =(Element) doc.getElementsByTagName("Verifier").item(0);
				verifier = (Verifier)Configurator.createInstance(e);
				if(verifier != null) {
					verifier.setConfiguration(e);
				}
			}
		}
		catch(Exception e) {
			log.error("Failed to get verifier from file " + file, e);
		} finally {
			if (fi != null){
				try {
					fi.close();
				} catch (Exception ignore){}
			}
		}
		
		return verifier;
	}
	
	public void removeVerifier(String id) throws Exception {
		removeVerifier(id, null);
	}
	
	public void removeVerifier(String id, UserContext userContext) throws Exception {
		removeVerifier(id, userContext, false);
	}

	
	public void removeVerifier(String id, UserContext userContext, boolean removeChildren) throws Exception {
		removeVerifier(id, userContext, removeChildren, true);
	}

	
	/**
	 * Nothing happens without a valid license, for a null id, or for "rootVerifier", so the root
	 * can never be deleted here.
	 */
	public void removeVerifier(String id, UserContext userContext, boolean removeChildren, boolean updateVerifiersCache) throws Exception {
		if(!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid() || id == null || id.equals("rootVerifier")) {
			return;
		}
		
		if(log.isDebugEnabled()) {
			log.debug("removing verifier " + id);
		}
		// The definition is loaded before its file is deleted, because removeVerifierScheduler
		// needs its schedule to unregister it.
		Verifier verifier = getVerfierFromId(id);
		VerifierGraph graph = getVerifierGraph();
		VerifierNode node = graph.getNode(id);
		// Only direct children are removed: each recursive call passes removeChildren=false and
		// skips the graph rebuild, so grandchildren survive and are re-attached under the root at
		// the next rebuild.
		if(removeChildren && node != null) {
			ArrayList children = node.childs;
			if(children != null) {
				for(int i = 0; i < children.size(); i++) {
					Verifier ver = ((VerifierNode)children.get(i)).verifier;
					removeVerifier(ver.getId(), userContext, false, false);
				}
			}
		}
		// Each MultiVerifier parent other than the root drops the id from its child list and is
		// re-saved, with the scheduler updated but without metadata changes or a graph rebuild.
		for(int i = 0; node != null && i < node.parents.size(); i++) {
			Verifier ver = ((VerifierNode)node.parents.get(i)).verifier;
			if(ver instanceof MultiVerifier && !ver.getId().equals("rootVerifier")) {
				((MultiVerifier) ver).removeId(id);
				addVerifier(ver, null, null, false, true, false);
			}
		}
		// For a MultiVerifier removed without its children, removeVerifierScheduler asks the
		// scheduler path to update the children's schedules as well.
		removeVerifierScheduler(verifier, removeChildren);
		
		if (Configuration.getInstance().isCluster()){
			ClusterUtil.saveClsuterActivity("Verifier", id);
		}
		
		// Metadata is removed only when the definition file existed, even if the delete itself
		// failed.
		String file = VERIFIERS_CONF_DIR + id + ".xml";
		File f = new File(file);
		if(f.exists()) {
			if(!f.delete()) {
				log.error("Failed to delete verifier " + file);
			}

			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("Verifier", id, userContext, true);
		}
		else {
			log.warn("Try to remove file not exists - " + file);
		}
		removeVerifierTempDir(id);
		// Batch callers such as the recursive child removal pass false, so the graph is rebuilt
		// once at the end.
		if(updateVerifiersCache) {
			createVerifiersGraph();
		}
	}
	
	/**
	 * Deletes the whole per-id temporary tree, which holds runtime properties, results and runtime
	 * configuration; failures are only logged.
	 */
	public void removeVerifierTempDir(String id){
		File f = new File(VERIFIERS_TEMP_DIR + id );
		if ( f.exists()){
			try {
				FileUtil.deleteFile(f);
			} catch (IOException e) {
				log.error("Failed to remove temp verifier dir", e);
			}
		}
	}
	
	public String addVerifier(Verifier verifier) throws Exception {
		return addVerifier(verifier, null);
	}

	
	public String addVerifier(Verifier verifier, String file) throws Exception {
		return addVerifier(verifier, file, null);
	}

	
	/**
	 * A missing target file marks the verifier as new, and only new verifiers are added to
	 * metadata; the scheduler and graph are always updated on this path.
	 */
	public String addVerifier(Verifier verifier, String file, UserContext userContext) throws Exception {
		String id = verifier.getId();
		if(file == null) {
			file = VERIFIERS_CONF_DIR + id + ".xml";
		}
		File f = new File(file);
		boolean isNew = !f.exists();
		
		return addVerifier(verifier, file, userContext, isNew, true, true);
	}
	
	/**
	 * Returns the verifier id, or "" without a valid license. When the verifier yields no
	 * configuration element, nothing is written, but cluster activity and the graph rebuild still
	 * run.
	 */
	public String addVerifier(Verifier verifier, String file, UserContext userContext, boolean addToMetaData, boolean updateScheduler, boolean updateVerifiersCache) throws Exception {
		if(!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
			return "";
		}
		if(log.isDebugEnabled()) {
			log.debug("adding a log manager " + verifier.getId());
		}
		String id = verifier.getId();
		if(file == null) {
			file = VERIFIERS_CONF_DIR + id + ".xml";
		}
		// The verifier's element is wrapped in the standard zalmerio root element before being
		// written.
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		
		Element elemx = verifier.getConfiguration(doc);
		if(elemx != null) {
			elem.appendChild(elemx);
			doc.appendChild(elem);			
			
			// The stored version is read before it is overwritten, so the scheduler step can tell
			// whether a schedule is being added for the first time.
			Verifier orgVerifier = getVerfierFromId(id);
			
			ZalmerioFileLock zalmerioFileLock = null;
			
			// The cross-process lock file is used only in a cluster, and only for saves that also
			// rebuild the graph, such as ordinary saves. Internal re-saves of parents during
			// removal skip it.
			boolean needToLock = updateVerifiersCache && USE_LOCK_FILE;
			
			// One monitor object per target file path serialises saves of the same file within
			// this JVM. The entry is removed once no save of that file is running or waiting, so the
			// map does not grow with every file ever saved.
			Object lock = null;
			synchronized(verifierLocks){
				lock = verifierLocks.get(file);
				if (lock == null){
					// A one-element int array serves both as the monitor for this path and as the
					// count of saves running or waiting on it.
					lock = new int[1];
					verifierLocks.put(file, lock);
				}
				((int[])lock)[0]++;
			}
			
			// The in-JVM monitor is taken before the cluster file lock, so threads of this JVM
			// queue here and only one of them polls for the file lock at a time.
			synchronized(lock){
				try {
					if (needToLock && Configuration.getInstance().isCluster()){
						if (log.isDebugEnabled()){
							log.debug("locking verifier file " + file);
						}
						zalmerioFileLock = lockVerifier("save verifier " + verifier.getName() + "("+verifier.getId()+")", verifier.getId());
					}
					
					XMLUtil.saveXml(doc, new File(file));
				}finally {
					if (needToLock && Configuration.getInstance().isCluster()){
						if (log.isDebugEnabled()){
							log.debug("releasing lock of verifier file " + file);
						}
						releaseLockVerifier(zalmerioFileLock);
					}
				}
			}
			// Decremented after the file lock is released; the entry is dropped only when no other
			// thread still holds or waits for the same monitor.
			synchronized(verifierLocks){
				if (--((int[])lock)[0] == 0){
					verifierLocks.remove(file);
				}
			}
			
			if(addToMetaData && userContext != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Verifier", id, userContext, true, true);
			}
			if(updateScheduler) {
				boolean setChildVerifers = false;
				// Child schedulers are adjusted when the verifier is new or goes from having no
				// schedule to having one; for example, adding a first schedule to an existing
				// MultiVerifier triggers it.
				if(orgVerifier == null || (orgVerifier.getSchedOp() == null && (verifier.getSchedOp() != null))) {
					setChildVerifers = true;
				}
				updateVerifierScheduler(verifier, setChildVerifers, false);
			}
		}
		// Recorded so that checkForChanged on the cluster master re-applies this verifier's
		// schedule.
		if (Configuration.getInstance().isCluster() && updateScheduler){
			ClusterUtil.saveClsuterActivity("Verifier", id);
		}
		if (updateVerifiersCache){
			createVerifiersGraph();
		}
		
		return id;
	}
	
	/**
	 * The lock is a file at VERIFIERS_TEMP_DIR/<id>.lock. If the first attempt fails, the method
	 * retries every SAVE_RETRY_INTERVAL ms until SAVE_LOCK_TIMEOUT elapses, then throws "Verifier
	 * lock timeout". The returned lock must be passed to releaseLockVerifier.
	 */
	public ZalmerioFileLock lockVerifier(String action, String id) throws Exception {
		ZalmerioFileLock zalmerioFileLock = null;
		String lockFile = null;
	
			lockFile = VERIFIERS_TEMP_DIR + id + ".lock";

		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		boolean lockFileCreated = zalmerioFileLock.createFileLock();
		if (!lockFileCreated){
			// Releases whatever the failed first attempt holds before polling starts.
			zalmerioFileLock.releaseFileLock();
			long start = System.currentTimeMillis();
			while (!lockFileCreated && ((System.currentTimeMillis() - start) < SAVE_LOCK_TIMEOUT)){
				//try to lock again
				Thread.sleep(SAVE_RETRY_INTERVAL);
				lockFileCreated = zalmerioFileLock.createFileLock();
			}
			
			if (!lockFileCreated){
				log.error("Failed to lock verifier for action "+action+" -  save timeout (" + SAVE_LOCK_TIMEOUT/1000 + " seconds) exceeded");
				throw new Exception("Verifier lock timeout");
			}
		}
		return zalmerioFileLock;
	}
	
	/**
	 * Accepts null, so callers can release in a finally block even when locking never happened; it
	 * also deletes the lock file.
	 */
	public void releaseLockVerifier(ZalmerioFileLock zalmerioFileLock){
		if (zalmerioFileLock != null){
			zalmerioFileLock.releaseFileLock();
			File f = new File(zalmerioFileLock.getFileName());
			if (!f.delete()){
				log.error("failed to delete lock file " + f.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Walks up while each node has exactly one parent, returning the first permissions found. A
	 * node with zero or several parents falls back to the root's permissions.
	 */
	public ModuleMemberPermissions getVerifierPermissions(String id) throws Exception {
		VerifierGraph graph = getVerifierGraph();
		ModuleMemberPermissions result = null;
		VerifierNode node = graph.getNode(id);
		while(result == null && node != null) {
			result = node.verifier.getPermissions();
			if(result == null) {
				if(node.parents.size() == 1) {
					node = (VerifierNode) node.parents.get(0);
				}
				else {
					result = (graph.getRoot()).verifier.getPermissions();
				}
			}
		}
		return result;
	}
	
	/**
	 * An empty or null id yields the root loaded from disk; unknown ids and the root itself yield
	 * null; a verifier with zero or several parents reports the graph root as its parent.
	 */
	public Verifier getParentVerifier(String id) {
		if(id == null || id.length() == 0) {
			return getVerfierFromId("rootVerifier");
		}
		VerifierGraph graph = getVerifierGraph();
		VerifierNode node = graph.getNode(id);
		if(node == null || "rootVerifier".equals(id)) {
			return null;
		}
		else if(node.parents.size() != 1) {
			return graph.getRoot().verifier;
		}
		else {
			return ((VerifierNode)node.parents.get(0)).verifier;
		}
	}
	
	public List getAllChildsForVerifier(String id) {
		return getChildsForVerifier(null, id, true);
	}
	
	/**
	 * Returns the direct children, or with deep=true all descendants depth first, then sorts them
	 * by name when there is more than one.
	 */
	public List getChildsForVerifier(UserContext userContext, String id, boolean deep) {
		VerifierGraph graph = getVerifierGraph();
		VerifierNode n = graph.getNode(id);
		ArrayList list = new ArrayList();
		if(n != null) {
			addChildsToList(userContext, n, list, deep);
		}
		if(list.size() > 1) {
			Collections.sort(list, verNameComp);
		}
		return list;
	}
	
	private void addChildsToList(UserContext userContext, VerifierNode n, List list, boolean deep) {
		for(int i = 0; i < n.childs.size(); i++) {
			VerifierNode child = (VerifierNode)n.childs.get(i);
			// A child the user cannot see is skipped together with its whole subtree, because the
			// recursion below is never reached for it.
			if(userContext != null && child.verifier != null && !userContext.isVerifierVisible(child.verifier.getId())) {
				continue;
			}
			list.add(child.verifier);
			if(deep) {
				addChildsToList(userContext, child, list, deep);
			}
		}
	}
	
	public DefaultMutableTreeNode createTreeNode() {
		return createTreeNode(null);
	}
	
	/**
	 * A null id starts from the graph root; an unknown id, or a graph without a root, yields null.
	 */
	public DefaultMutableTreeNode createTreeNode(String id) {
		VerifierGraph graph = getVerifierGraph();
		DefaultMutableTreeNode root = null;
		if(graph != null) {
			VerifierNode tmp = id == null ? graph.getRoot() : (VerifierNode)graph.idToNode.get(id);
			if(tmp != null) {
				root = createTreeNodeFromGraph(tmp);
			}
		}
		return root;
	}
	
	public DefaultMutableTreeNode createTreeNodeFromGraph(VerifierNode node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node.verifier);
		// Children are copied before sorting so the graph's own child order is not changed by
		// building a tree.
		ArrayList childs = new ArrayList();
		childs.addAll(node.childs);
		if(childs.size() > 1) {
			Collections.sort(childs, verNodeNameComp); 
		}
		for(int i = 0; i < childs.size(); i++) {
			VerifierNode child = (VerifierNode)childs.get(i);
			treeNode.add(createTreeNodeFromGraph(child));
		}
		return treeNode;
	}
	
	/**
	 * Synchronized so concurrent rebuilds do not interleave; every verifier file is reloaded and
	 * the result replaces the cached graph. Nodes are keyed by id, so a later file with a
	 * duplicate id replaces the earlier node.
	 */
	private synchronized VerifierGraph createVerifiersGraph() {
		VerifierGraph graph = new VerifierGraph();
		try {
			Verifier[] verifiers = loadAllVerifiers();
			for(int i = 0; i < verifiers.length; i++) {
				if(verifiers[i] != null) {
					graph.addNode(new VerifierNode(verifiers[i]));
				}
			}
			// Without a "rootVerifier" file, the graph keeps its nodes but gets no edges and a
			// null root.
			VerifierNode root = graph.getNode("rootVerifier");
			if(root != null) {
				graph.setRoot(root);
				VerifierNode parent = null;
				VerifierNode child = null;
				Iterator iter = graph.getNodes().iterator();
				while(iter.hasNext()) {
					parent = (VerifierNode)iter.next();
					// Edges come only from non-root verifiers whose type string is
					// "MultiVerifier"; listed ids with no loaded verifier are ignored.
					if(parent != root && parent.verifier.getType().equals("MultiVerifier")) {
						MultiVerifier multi = (MultiVerifier)parent.verifier;
						String[] childsIds = multi.getVerifiersIds();
						for(int i = 0; i < childsIds.length; i++) {
							child = graph.getNode(childsIds[i]);
							if(child != null) {
								graph.addChild(parent, child);
							}
						}
					}
				}
				// This second pass must follow edge creation: any node still without a parent,
				// other than the root, becomes a root child.
				Iterator iter1 = graph.getNodes().iterator();
				while(iter1.hasNext()) {
					child = (VerifierNode)iter1.next();
					if(child != root && child.parents.size() == 0) {
						graph.addChild(root, child);
					}
				}
			}
		}catch (Exception e){
			log.error("Failed to create verifiers graph",e);
		}
		// Stored even after an exception, so a partly built graph can become the cache.
		this.verifierGraph = graph;
		return graph;
	}
	
	/**
	 * Filters the permission-filtered list by verifier id, despite the parameter's name; a null or
	 * empty set returns the list unchanged.
	 */
	public Verifier[] getAllVerifiers(UserContext userContext, Set ignoreNames, boolean onlyEditable) throws IOException {
		Verifier[] result = getAllVerifiers(userContext, onlyEditable);
		if(ignoreNames == null || ignoreNames.size() == 0) {
			return result;
		}
		List list = new ArrayList();
		for(int i = 0; i < result.length; i++) {
			if(!ignoreNames.contains(result[i].getId())) {
				list.add(result[i]);
			}
		}
		result = (Verifier[])list.toArray(new Verifier[list.size()]);
		
		return result;
	}
	
	public Verifier[] getAllVerifiers(Set ignoreNames) throws IOException {
		return getAllVerifiers(null, ignoreNames, false);
	}
	
	/**
	 * With no user context every verifier is returned; otherwise onlyEditable selects editable
	 * ones and false selects visible ones. The result is sorted by name.
	 */
	public Verifier[] getAllVerifiers(UserContext userContext, boolean onlyEditable) throws IOException {
		Verifier[] verifiers = getAllVerifiersFromCache();
		
		List list = new ArrayList();
		for(int i = 0; i < verifiers.length; i++) {
			Verifier v = null;
			try {
				// Callers get clones, so changes they make do not reach the cached graph; a
				// verifier whose clone fails is left out and logged.
				v = (Verifier)verifiers[i].clone();
			}catch (Exception e){
				log.error("Failed to clone verifier "+verifiers[i].getId(), e);
			}
			if (v != null){
				verifiers[i] = v; 
				if(userContext == null) {
					list.add(v);
				}
				else if(onlyEditable) {
					if(userContext == null || userContext.isVerifierEditable(v.getId())) {
						list.add(v);
					}
				}
				else if(userContext == null || userContext.isVerifierVisible(v.getId())) {
						list.add(v);
				}
			}
			
		}
		if(log.isDebugEnabled()) {
			log.debug("loaded " + verifiers.length + "verifiers");
		}
		Collections.sort(list, verNameComp);
		return (Verifier[])list.toArray(new Verifier[list.size()]);
	}
	
	
	/**
	 * Collects the verifier of every graph node in hash-table order; a null graph gives an empty
	 * array.
	 */
	private Verifier[] getAllVerifiersFromCache(){
		Verifier[] verifiers = (Verifier[])null;
		VerifierGraph graph = getVerifierGraph();
		if (graph != null){
			List list = new ArrayList();
			Collection c = graph.getNodes();
			Iterator it = c.iterator();
			VerifierNode verifierNode = null;
			while (it.hasNext()){
				verifierNode = (VerifierNode)it.next();
				if (verifierNode.verifier != null){
					list.add(verifierNode.verifier);
				}
			}
			verifiers = (Verifier[])list.toArray(new Verifier[list.size()]);
			
		}else{
			verifiers = new Verifier[0];
		}
		
		return verifiers;
	}
	
	public Verifier[] getAllVerifiers() throws IOException {
		return getAllVerifiers(null, false);
	}
	
	/**
	 * Files that fail to parse yield null and are skipped, so the returned array can be shorter
	 * than the directory listing.
	 */
	private Verifier[] loadAllVerifiers() {
		if(log.isDebugEnabled()) {
			log.debug("loading all verifiers");
		}
		String dir = VERIFIERS_CONF_DIR;
		File mdir = new File(dir);
		File[] files = mdir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		});
		
		List list = new ArrayList();
		
		Verifier[] verifiers = new Verifier[files.length];
		for(int i = 0; i < files.length; i++) {
			Verifier v = getVerifierFromFile(files[i]);
			if (v != null){
				verifiers[i] = v;
				list.add(v);
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("loaded " + verifiers.length + "verifiers");
		}
		
		return (Verifier[])list.toArray(new Verifier[list.size()]);
	}
	
	/**
	 * Lists verifiers that could be added as children of verId. The node itself and every node
	 * that already contains it somewhere below are excluded, which keeps the graph free of cycles.
	 * When verId is given, ignoreNames must not be null.
	 */
	public Verifier[] getAllPossibleChildsVerifiers(UserContext userContext, String verId, Set ignoreNames, boolean onlyEditable) throws IOException {
		if(verId == null) {
			return getAllVerifiers(userContext, ignoreNames, onlyEditable);
		}
		VerifierGraph graph = getVerifierGraph();
		VerifierNode node = graph.getNode(verId);
		Collection col = graph.getNodes();
		VerifierNode n = null;
		List list = new ArrayList();
		for(Iterator i = col.iterator(); i.hasNext();) {
			n = (VerifierNode)i.next();
			// n.isChild(node, true) is true when node is a descendant of n, that is, when n is an
			// ancestor of the target.
			if(n == node || n.isChild(node, true) || ignoreNames.contains(n.verifier.getId())) {
				continue;
			}
			if(userContext == null) {
				list.add(n.verifier);
			}
			else if(onlyEditable) {
				if(userContext.isVerifierEditable(n.verifier.getId())) {
					list.add(n.verifier);
				}
			}
			else if(userContext.isVerifierVisible(n.verifier.getId())) {
				list.add(n.verifier);
			}
		}
		return (Verifier[])list.toArray(new Verifier[list.size()]);
	}
	
	public Verifier[] getAllPossibleChildsVerifiers(String verId, Set ignoreNames) throws IOException {
		return getAllPossibleChildsVerifiers(null, verId, ignoreNames, false);
	}
	
	/**
	 * Id-indexed node table with an optional root; edges are held on the nodes themselves.
	 */
	public static class VerifierGraph {
		/**
		 * Hashtable is used for its synchronized access; getNodes returns its live values view.
		 */
		Hashtable idToNode = new Hashtable();
		VerifierNode root;
		
		public void addNode(VerifierNode node) {
			idToNode.put(node.verifier.getId(), node);
		}
		
		public VerifierNode getNode(String key) {
			return (VerifierNode)idToNode.get(key);
		}
		
		public Collection getNodes() {
			return idToNode.values();
		}
		
		public void setRoot(VerifierNode node) {
			this.root = node;
		}
		
		public VerifierNode getRoot() {
			return root;
		}
		
		/**
		 * Adds the edge on both sides; calling it twice for the same pair records the edge twice.
		 */
		public void addChild(VerifierNode parent, VerifierNode child) {
			parent.childs.add(child);
			child.parents.add(parent);
		}
		
		/**
		 * Unlinks the node's edges in both directions but leaves its entry in idToNode.
		 */
		public void removeNode(VerifierNode node) {
			for(int i = 0; i < node.childs.size(); i++) {
				((VerifierNode)node.childs.get(i)).parents.remove(node);
			}
			for(int i = 0; i < node.parents.size(); i++) {
				((VerifierNode)node.parents.get(i)).childs.remove(node);
			}
		}
	}
	
	/**
	 * A node can have several parents when more than one MultiVerifier lists the same child id.
	 */
	public static class VerifierNode {
		ArrayList childs = new ArrayList();
		ArrayList parents = new ArrayList();
		Verifier verifier;
		
		public VerifierNode(Verifier verifier) {
			this.verifier = verifier;
		}
		
		/**
		 * Depth-first search by object identity; with deep=true it recurses through every
		 * descendant, which assumes the child links contain no cycle.
		 */
		public boolean isChild(VerifierNode node, boolean deep) {
			for(int i = 0; i < childs.size(); i++) {
				Object obj = childs.get(i);
				if(obj == node) {
					return true;
				}
				if(deep) {
					boolean result = ((VerifierNode)obj).isChild(node, deep);
					if(result) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns the verifier's own metadata; with searchInAncestors it climbs the single-parent
	 * chain until a non-null set is found. The climb stops at a node with zero or several parents.
	 */
	public HashSet getVerifierMetaData(String id, boolean searchInAncestors) throws Exception {
		VerifierGraph graph = getVerifierGraph();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = null;
		VerifierNode node = graph.getNode(id);
		while(result == null && node != null) {
			result = metaDataMgr.getMetaDatasByXplgObject("Verifier", node.verifier.getId(), false);
			// Stops on the first non-null result, when ancestors are not searched, or where the
			// parent chain is ambiguous.
			if(!searchInAncestors || result != null || node.parents.size() != 1) {
				break;
			}
			node = (VerifierNode) node.parents.get(0);
		}
		return result;
	}
	
	/**
	 * Wraps the result's element in the zalmerio root and writes it to the given path; returns
	 * false without a valid license.
	 */
	public boolean saveVerifierResult(VerifierResult result, String verifierId, String file) throws Exception {
		if(!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
			return false;
		}
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		
		Element elemx = result.getConfiguration(doc);
		
			elem.appendChild(elemx);
			doc.appendChild(elem);
	
		XMLUtil.saveXml(doc, new File(file));
		
		return true;
	}
	
	/**
	 * Results are read from VERIFIERS_TEMP_DIR/<id>/results/<id>.xml.
	 */
	public VerifierResult getVerifierResult(String id) {
		String file = VERIFIERS_TEMP_DIR + id + "/" +VERIFIER_RESULTS_DIR+"/" + id + ".xml";
		VerifierResult verifierResult = getVerifierResultFromFile(new File(file));
		
		return verifierResult;
	}
	
	/**
	 * Parses the first VerifierResult element into a new result. A missing file gives null, and a
	 * parse failure is logged and also gives null.
	 */
	public VerifierResult getVerifierResultFromFile(File file) {
		if(file == null || !file.exists()) {
			return null;
		}
		VerifierResult verifierResult = null;
		
		FileInputStream fi = null;
		try {	
			fi = new FileInputStream(file);
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);
			if(doc != null){
				Element e =(Element) doc.getElementsByTagName("VerifierResult").item(0);
				verifierResult = new VerifierResult();
				verifierResult.setConfiguration(e);
			}
		}
		catch(Exception e) {
			log.error("Failed to get verifier results from file " + file, e);
		} finally {
			if (fi != null){
				try {
					fi.close();
				} catch (Exception ignore){}
			}
		}
		
		return verifierResult;
	}
	
	
	/**
	 * Reads definitions from disk rather than the graph and registers only verifiers that have a
	 * schedule, each with child scheduler adjustment enabled.
	 */
	public void initVerifiersScheduler() {
		try {
			Verifier[] verifiers = loadAllVerifiers();
			for(int i = 0; i < verifiers.length; i++) {
				if(verifiers[i].getSchedOp() != null) {
					updateVerifierScheduler(verifiers[i]);
				}
			}
		}
		catch(Exception e) {
			log.error("Failed to init verifiers schedulers", e);
		}
	}
	
	protected void updateVerifierScheduler(Verifier verifier) {
		if(verifier == null) {
			return;
		}
		updateVerifierScheduler(verifier, true, false);
	}
	
	/**
	 * Unregisters by passing an empty operation list. For a MultiVerifier removed alone, the flag
	 * asks for child schedulers to be adjusted, but the isRemove=true passed here prevents that
	 * step.
	 */
	protected void removeVerifierScheduler(Verifier verifier, boolean removeChildren) {
		if(verifier == null) {
			return;
		}
		boolean setChildVerifers = (verifier instanceof MultiVerifier) && !removeChildren;
		updateVerifierScheduler(verifier, new ArrayList(), setChildVerifers, true);
	}
	
	/**
	 * Flattens a MultiScheduledOperation into its individual operations; a verifier without a
	 * schedule produces an empty list.
	 */
	protected void updateVerifierScheduler(Verifier verifier, boolean setChildVerifers, boolean isRemove) {
		if(verifier == null) {
			return;
		}
		List scheduledOpsList = new ArrayList();
		if(verifier.getSchedOp() != null) {
			XpoScheduledOperation op = verifier.getSchedOp();
			if(op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation)op;
				List schedOps = multi.getSchedOps();
				if(schedOps != null) {
					scheduledOpsList.addAll(schedOps);
				}
			}

			else {
				scheduledOpsList.add(op);
			}
		}
		updateVerifierScheduler(verifier, scheduledOpsList, setChildVerifers, isRemove);
	}
	
	protected void updateVerifierScheduler(Verifier verifier, List scheduledOpsList, boolean setChildVerifers, boolean isRemove) {
		if(verifier == null) {
			return;
		}
		// Child schedulers are adjusted once, when the verifier is a MultiVerifier with at least
		// one active operation and this is not a removal.
		if((verifier instanceof MultiVerifier) && setChildVerifers && scheduledOpsList.size() > 0 && !isRemove) {
			XpoScheduledOperation op = null;
			for(int i = 0; i < scheduledOpsList.size(); i++) {
				op = (XpoScheduledOperation)scheduledOpsList.get(i);
				if(op.isActive()) {
					VerifiersHelper.setChildVerifersSchedulers(((MultiVerifier)verifier), false);
					break;
				}
			}
		}
		updateVerifierScheduler(verifier.getId(), scheduledOpsList);
	}
	
	protected void updateVerifierScheduler(String verifierId, List scheduledOpsList) {
		// Scheduler entries are keyed "Verifier-<id>", so each call replaces the whole operation
		// list for that verifier.
		String id = new StringBuilder("Verifier-").append(verifierId).toString();
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		if(scheduledOpsList != null) {
			XpoScheduledOperation op = null;
			for(int i = 0; i < scheduledOpsList.size(); i++) {
				op = (XpoScheduledOperation)scheduledOpsList.get(i);
				List triggers = op.getTriggers();
				if(triggers != null) {
					for(int j = 0; j < triggers.size(); j++) {
						Trigger trigger = (Trigger)triggers.get(j);
						if(trigger instanceof XpoCronTrigger) {
							XpoCronTrigger cronTrigger = (XpoCronTrigger)trigger;
							String cronEx = cronTrigger.getCronExpression();
							String newCronEx = "";
							try {
								// A failed rewrite is logged and the trigger keeps its original
								// expression.
								newCronEx = updateCronExpression(cronEx);
								if(newCronEx != null && !newCronEx.equals(cronEx)) {
									cronTrigger.setCronExpression(newCronEx);
								}
							}
							catch(Exception e) {
								log.error("Failed to update cron expression " + newCronEx, e);
							}
							// The start time is moved to the next fire time after now, so times
							// already past are not treated as due on registration.
							Date startTime = cronTrigger.getFireTimeAfter(new Date());
							cronTrigger.setStartTime(startTime);
							cronTrigger.setMisfireInstruction(MONITORS_MISFIRE_INSTRUCTION);
						}
					}
				}
			}
		}
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	
	/**
	 * Offsets the seconds field of expressions such as "0 0/5 * ..." so that many minute-interval
	 * jobs do not fire in the same second. It applies only when the hours field is "*" and the
	 * minutes field is exactly "0/N". Other expressions, or a non-positive step, return the input
	 * unchanged.
	 */
	protected String updateCronExpression(String cronEx) {
		Pattern cronPattern = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+.*");  //group1->seconds
		Pattern minsPattern = Pattern.compile("0/(\\d+)");
		long secsToAdd = 0l;
		int addSecs = ADD_SECS_TO_CRON_EXPRESSION;
		if(addSecs <= 0) {
			return cronEx;
		}
		String result = cronEx;
		Matcher m = cronPattern.matcher(cronEx);
		if(m.matches()) {
			String secs = m.group(1);
				String mins = m.group(2);
				String hours = m.group(3);
				if(hours != null && hours.equals("*") && mins != null && mins.length() > 0) {
					Matcher minsM = minsPattern.matcher(mins);
						if(minsM.matches()) {
							try {
								int secsInt = Integer.parseInt(secs);
								// With a step of 5 and three earlier changes, this adds (5 * 3) %
								// 60 = 15, so "0 0/5 * * * ?" becomes "15 0/5 * * * ?".
								secsToAdd = (addSecs * changedCrons) % 60;
								changedCrons ++;
								secsInt += secsToAdd;
								String newSecs = String.valueOf(secsInt);
								// The pattern matches from the first word to the end of the
								// string, so only the leading seconds token is replaced and the
								// remaining fields stay in place.
								result = cronEx.replaceAll("(\\w+)(\\s+.*)", newSecs + "$2");
							}
					catch(Throwable t) {
						log.error("Failed to parse cron expression " + cronEx, t);
					}
				}
			}
		}
		return result;
	}

	public XpoTask[] getVerifiersTasks() {
		return getVerifiersTasks(null);
	}
	
	public XpoTask[] getVerifiersTasks(HashSet includeSet) {
		return getVerifiersTasks(includeSet, null);
	}

	/**
	 * Reads tasks straight from the verifier files, not from the graph. The task manager is looked
	 * up only for a non-admin user or a context with an include set, and its presence selects the
	 * per-file path below.
	 */
	public XpoTask[] getVerifiersTasks(HashSet includeSet, UserContext userContext) {
		String dir = VERIFIERS_CONF_DIR;
		File mdir = new File(dir);
		File[] files = mdir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		});
		
		XpoTaskManager tasksMgr = null;
		if(userContext != null &&
				((userContext.getUser() != null
					&& !userContext.getUser().isAdmin())
				|| (userContext.getIncludeSet() != null
					&& userContext.getIncludeSet().size() > 0))) {
			tasksMgr = XpoTaskManager.getInstance();
		}
		
		List tasks = new ArrayList();
		for(int i = 0; i < files.length; i++) {
			List tmp = getVerifierTasksFromFile(files[i], includeSet, userContext, tasksMgr);
			if(tmp != null) {
				tasks.addAll(tmp);
			}
		}
		return (XpoTask[])tasks.toArray(new XpoTask[tasks.size()]);
	}
	
	/**
	 * Returns the file's tasks with ids rewritten to "<verifierId>@<taskId>". Tasks without an id
	 * take their list index, so the third such task of verifier "v1" becomes "v1@2". Errors are
	 * logged and whatever was collected so far is returned.
	 */
	protected List getVerifierTasksFromFile(File file, HashSet includeSet, UserContext userContext, XpoTaskManager tasksMgr) {
		if(file == null || !file.exists()) {
			return null;
		}
		FileInputStream fi = null;
		List tasks = new LinkedList();

		try {
			// Restricted users see tasks only for verifiers visible to them. Their tasks are
			// resolved by id through the task manager from the first listener's fail and clearing
			// lists; includeSet is not applied on this path.
			if(userContext != null &&
					((userContext.getUser() != null
						&& !userContext.getUser().isAdmin())
					|| (userContext.getIncludeSet() != null
						&& userContext.getIncludeSet().size() > 0))) {
				Verifier verifier = getVerifierFromFile(file);
				if(verifier == null || !userContext.isVerifierVisible(verifier)) {
					return tasks;
				}
				Vector listeners = verifier.getListeners();
				if(listeners != null && listeners.size() > 0) {
					VerifierTasksListener listener = (VerifierTasksListener)listeners.get(0);
					if(listener != null) {
						XpoTask task = null;
						List failTasks = listener.getFailTasksId();
						if(failTasks != null) {
							for(int i = 0; i < failTasks.size(); i++) {
								String taskId = (String)failTasks.get(i);
								task = tasksMgr.getXpoTaskById(taskId);
								if(task != null) {
									if(task.getId() == null || task.getId().length() == 0) {
										task.setId(String.valueOf(i));
									}
									task.setId(new StringBuilder(String.valueOf(verifier.getId())).append("@").append(task.getId()).toString());
									tasks.add(task);
								}
							}
						}
						List clearingTasks = listener.getClearingTasksId();
						if(clearingTasks != null) {
							for(int i = 0; i < clearingTasks.size(); i++) {
								String taskId = (String)clearingTasks.get(i);
								task = tasksMgr.getXpoTaskById(taskId);
								if(task != null) {
									if(task.getId() == null || task.getId().length() == 0) {
										task.setId(String.valueOf(i));
									}
									task.setId(new StringBuilder(String.valueOf(verifier.getId())).append("@").append(task.getId()).toString());
									tasks.add(task);
								}
							}
							return tasks;
						}
					}
				}
			}

			else {
				// Admins and unrestricted calls parse the Tasks/xpoTask elements directly, keeping
				// only task types in includeSet when a non-empty set is given.
				fi = new FileInputStream(file);
				DocumentBuilder builder = XMLUtil.createDocumentBuilder();
				
				Document doc = builder.parse(fi);
				if(doc != null) {
					Element elem = (Element)doc.getElementsByTagName("Verifier").item(0);
					String verId = elem.getAttribute("id");
					Element tasksElem = XMLUtil.getFirstElementByTagName(elem, "Tasks");
					if(tasksElem != null) {
						List list = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
						if(list != null) {
							for(int i = 0; i < list.size(); i++) {
								Element e = (Element)list.get(i);
								XpoTask task = (XpoTask)Configurator.createInstance(e);
								if(task != null) {
									task.setConfiguration(e);
									if(includeSet == null || includeSet.isEmpty() || includeSet.contains(task.getType())) {
										if(task.getId() == null || task.getId().length() == 0) {
											task.setId(String.valueOf(i));
										}
										task.setId(new StringBuilder(String.valueOf(verId)).append("@").append(task.getId()).toString());
										tasks.add(task);
									}
								}
							}
							return tasks;
						}
					}
				}
			}
		}
		catch(Throwable e) {
			log.error("Failed to get verifier from file " + file, e);
		}
		finally {
			if(fi != null) {
				try {
					fi.close();
				}
				catch(Exception ignore){}
			}
		}
		return tasks;
	}
	
	/**
	 * Looks up the task on a verifier freshly loaded from disk; blank ids or an unknown verifier
	 * give null.
	 */
	public XpoTask getTask(String verifierId, String taskId) {
		if(verifierId == null || verifierId.length() == 0 || taskId == null || taskId.length() == 0) {
			return null;
		}
		Verifier ver = getVerfierFromId(verifierId);
		if(ver != null) {
			return ver.getTask(taskId);
		}
		return null;
	}
	
	public boolean registerVerifier( Verifier verifier ){
		return registerVerifier( verifier, true ); 
	}
	
	/**
	 * Returns true when the caller may run: either nothing with this id is registered, or this
	 * exact instance already is. Returns false when another instance is running, after queueing
	 * the caller if doWait is set. A null verifier is always allowed.
	 */
	public boolean registerVerifier( Verifier verifier, boolean doWait ) {
		if (verifier == null){
			return true;
		}
		synchronized(registeredVerifiers){
			if (isRegistered(verifier.getId())){
				Verifier regVer = (Verifier)registeredVerifiers.get(verifier.getId());
				if (regVer == verifier){
					return true;
				}
				// The age limit is in milliseconds; 0 or less disables forced replacement.
				long regiterTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.regiterKill", 3600000); //1 hour default
				
				ZalmeRioSystemProcessInfo info  = regVer.getProcessInfo();
				// An instance running longer than the limit is unregistered and disposed, and the
				// newcomer takes its place. Instances queued behind the old one are released
				// through unRegisterVerifier with a null result.
				if (info != null &&
						regiterTimeout > 0 && ((System.currentTimeMillis() - info.getStartTime()) > regiterTimeout)) {
						//stop old verifier
						// remove it from the registered list
						unRegisterVerifier(regVer.getId(),null);
						regVer.dispose();
						registeredVerifiers.put(verifier.getId(), verifier); // add a new one to register list
						log.error("stop old verifier after "+regiterTimeout+" millisconds for verifier "+regVer.getName());
						return true;
					} 
					//need to wait
					if ( doWait ){
						// The queue is keyed by the running instance's id and filled in arrival
						// order.
						LinkedList waitingList = (LinkedList)waitingVerifiers.get(regVer.getId());
						if (waitingList == null){
							waitingList = new LinkedList();
							waitingVerifiers.put(regVer.getId(), waitingList);
						}
						waitingList.add(verifier);
					}
					return false;
				}
				registeredVerifiers.put(verifier.getId(), verifier);
				return true;
			}
		
	}
	
	/**
	 * Removes the running instance and releases every queued instance of the same id by passing it
	 * the finished result; the queued instances are not registered here.
	 */
	public Verifier unRegisterVerifier(String verifierId, VerifierResult result){
		Verifier verifier;
		synchronized(registeredVerifiers){
			verifier = (Verifier)registeredVerifiers.remove(verifierId);
			LinkedList waitingList = (LinkedList)waitingVerifiers.remove(verifierId);
			if (waitingList != null){
				for (int i = 0; i < waitingList.size(); i++){
					Verifier v = (Verifier)waitingList.get(i);
					v.verifierFinished(result);
				}
			}
		}
		return verifier;
	}
	
	public boolean isRegistered(String verifierId){
		synchronized(registeredVerifiers){
			return registeredVerifiers.containsKey(verifierId);
			
		}
	}
	
	/**
	 * Runs only on the cluster master: for each verifier id recorded by other nodes, it re-applies
	 * the stored schedule, or clears it when the file is gone, and then consumes the activity.
	 */
	public void checkForChanged() {
		if(Configuration.getInstance().isCluster()
				&& Configuration.getInstance().isMaster()) {
			String[] clusterActivities = ClusterUtil.getClusterActivities("Verifier");
			if(clusterActivities != null && clusterActivities.length > 0) {
				String verifierId = null;
				for(int i = 0; i < clusterActivities.length; i++) {
					verifierId = clusterActivities[i];
					Verifier verifier = getVerfierFromId(verifierId);
					if(verifier != null) {
						updateVerifierScheduler(verifier);
					}
					else {
						updateVerifierScheduler(verifierId, new ArrayList());
					}
					ClusterUtil.removeClusterActivity("Verifier", verifierId);
				}
			}
		}
	}
}

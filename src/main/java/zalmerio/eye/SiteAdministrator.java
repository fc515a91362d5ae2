/*
 * Keeps the on-disk configuration of logs and modules. Each log is stored as `<id>.xml` in the
 * logs config directory and each module as `<id>.xml` in the modules config directory, both under
 * a "Zalmerio" root element that carries the version. Adding, moving and removing work on clones
 * of modules read through SiteManagment and write them back through updateModule. The menu,
 * metadata, hosts, pattern map, index, statistics and dashboard verifiers are then brought in
 * step. In cluster mode, writes across processes are serialized by a lock file taken in
 * lockModules and released in finally blocks; nested saves pass lock=false so the lock is taken
 * only once. The bulk attribute updaters rewrite the XML files, patch the member in its parent
 * module and refresh the module tree once at the end.
 */
package zalmerio.eye;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGenerator;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;

/**
 * Holds no module tree of its own: it reads the tree from SiteManagment and writes every change to
 * XML files, so those files are the state shared between callers and cluster nodes. Several
 * methods synchronize on this instance, and that also serializes them with the synchronized(this)
 * block in addLogBrowser.
 */
public class SiteAdministrator {
	Logger log = Logger.getLogger(SiteAdministrator.class);
	/**
	 * removeModule never deletes the module whose id matches this (case-insensitive) and returns
	 * the id unchanged.
	 */
	public static final String ROOT_MODULE_ID = "rootModule"; 

	/**
	 * Type tags stored on ModuleMember and passed to MetaDataManager. removeModuleMembers uses
	 * TYPE_MODULE to decide whether to descend into a member or treat it as a log.
	 */
	public static final String TYPE_MODULE="Module";
	public static final String TYPE_LOG="Log";
	 

	String ARCHIVE_DIR = "temp";

	/**
	 * Longest time in ms that lockModules keeps retrying. It comes from property
	 * siteAdministrator.saveLockTimeout, default 10000 (10 s), and is read once when the class
	 * loads.
	 */
	public static final int SAVE_LOCK_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("siteAdministrator.saveLockTimeout",1000 * 10);
	/**
	 * Pause in ms between lock attempts, default 100, so with both defaults roughly 100 attempts
	 * fit before the timeout.
	 */
	public static final int SAVE_RETRY_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("siteAdministrator.saveRetryInterval",100);

	/**
	 * Counts the logs as the `.xml` files in the logs config directory, one per saved log. Any
	 * exception gives -1, including the NullPointerException raised when File.list returns null
	 * for a missing or unreadable directory.
	 */
	public int getNumberOfLogs() {
		try {

			String file = SiteManagment.LOGS_CONF_DIR;
			File f = new File(file);
			String[] strl = f.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// The match is case-sensitive, so a name ending in ".XML" is not counted.
					if (name.endsWith(".xml"))
						return true;
					else
						return false;
				}
			});

			return strl.length;
		} catch (Exception e) {
			log.error(e);
			return -1;
		}

	}

	/**
	 * The count comes from disk, so only logs already saved are counted; addLogBrowser asks this
	 * before writing a new log's file.
	 */
	public boolean isMoreLogsAllowed() {
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
		return xman.isMoreLogsAllowed(this.getNumberOfLogs());
	}

	/**
	 * Re-saves the log under its current parent. If the log has no parent, m is null and the
	 * four-argument overload returns "" before anything is written.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang) throws Exception {
		Module m = SiteManagment.getInstance().getParentModule(
				lbromang.getId());
		return this.addLogBrowser(lbromang, m);
	}

	public String addLogBrowser(LogBrowsingManager lbromang, Module module)
	throws Exception {
		return addLogBrowser(lbromang, module, null);
	}

	/**
	 * Many add, remove and update methods here call this first; when it fails they return "" or
	 * false and change no files.
	 */
	public boolean isValidLicense()
	{
		return SiteManagment.isLicenseValid();
	}
	/**
	 * Wraps a single member in a list so both overloads share one code path.
	 */
	public boolean updateMemberLocation(ModuleMember source, Module parent, int index, UserContext userContext)
	throws Exception
	{
		ArrayList list=new ArrayList();
		list.add(source);
		return updateMemberLocation(list, parent, index, userContext);
	}

	/**
	 * Moves the members into parent at position index and saves every module it touches. Returns
	 * false, doing nothing, when the license check fails or parent is null.
	 */
	public boolean updateMemberLocation(Collection members,Module parent,int index, UserContext userContext) throws Exception
	{
		if(!isValidLicense())
		{
			return false;

		}
		if(parent==null)
		{
			return false;
		}

		// Works on a clone, so the module held by SiteManagment is not changed before updateModule
		// writes it.
		parent=(Module)parent.clone();

		for(Iterator iterator=members.iterator();iterator.hasNext();)
		{
			ModuleMember source=(ModuleMember)iterator.next();
			if (log.isInfoEnabled()) {
				log.info(("updateMemberLocation " + source.getId() + "(" + source.getName() + ") to parent " + parent.getLogType() + "(" + parent.getName() + ")"));
			}

			// A member coming from another module is detached from a clone of its old parent, and
			// that parent is saved at once with the full lock and refresh.
			if(!parent.isMember(source))
			{
				Module pa=SiteManagment.getInstance().getParentModule(source.getId());
				if(pa!=null)
				{
					pa=(Module)pa.clone();
					pa.removeMember(source);
					updateModule(pa, null);
					if (log.isDebugEnabled()) {
						log.debug(("remove source " + source.getName() + " from " + parent.getName()));
					}
				}
			}
			else
			{
				// index counts positions in the list before removal. Example: members [A,B,C],
				// moving A to index 2: A sits at 0 < 2, so index becomes 1; after removal [B,C],
				// inserting at 1 gives [B,A,C], and A lands just before C as asked.
				int memIndex=parent.indexOf(source);
				if (memIndex < index ){
					index--;
				}
				parent.removeMember(source);
			}

		}
		// Every member is reinserted at the adjusted index. A single updateModule call (lock and
		// refresh on) then writes the parent file.
		parent.addMembers(members,index);
		updateModule(parent,null);
		if (log.isDebugEnabled()) {
			System.out.println(("update parent "+parent+" , "+ index));
		}
		return true;


	}

	/**
	 * Defaults updateModuleMember to true, so the log is also placed in module.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext)
	throws Exception {
		return addLogBrowser(lbromang, module, userContext, true);
	}

	/**
	 * Saves the log's XML and, when updateModuleMember is true, moves its member into module.
	 * Returns the log id, or "" when the license fails, module is null while needed, the log is
	 * temporary, or a new log would exceed the allowed count. Only the module is required; the
	 * lock, menu, pattern map, hosts and user include set are handled here.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext, boolean updateModuleMember)
	throws Exception {
		if(!isValidLicense())
		{
			return "";

		}
		if(updateModuleMember && module==null)
		{
			return "";
		}
		if(lbromang.isTemporary()){
			return "";
		}
		ModuleMember mem=null;
		String id=null;
		File f=null;
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isNew=false;
		// Early returns inside this try still run the finally block, so a cluster lock taken below
		// is always released.
		try{

			// synchronized(this) serializes callers inside this JVM; the file lock below does the
			// same across cluster nodes.
			synchronized (this)
			{

				if (Configuration.getInstance().isCluster()){
					// If the lock times out, the exception propagates. The finally block then sees
					// a null lock, which releaseLockModules ignores.
					zalmerioFileLock = lockModules("save log "+lbromang.getName());
				}


				if (log.isDebugEnabled()) {
					log.debug(("adding a log manager " + lbromang));
					if (module != null) {
						log.debug(("to module " + module.getName()));
					}
				}


				id = lbromang.getId();

				String file = SiteManagment.LOGS_CONF_DIR + id + ".xml";
				f = new File(file);
				// isNew is decided before the save. It drives the quota check here, the metadata
				// added for root modules and the user include set at the end.
				isNew=!f.exists();
				if(isNew && !isMoreLogsAllowed())
				{
					return "";
				}

				saveLogBrowser(lbromang, file);

				// With updateModuleMember false only the file is written; menu, pattern map, hosts
				// and zip entries are left as they were.
				if (!updateModuleMember){
					return id;
				}

				module = (Module) module.clone();

				HashSet rootsIds = SiteManagment.getInstance().getRootsIds();

				// Metadata is created only for a new log placed directly in one of the root
				// modules, and only when a user context is given.
				if (rootsIds != null && rootsIds.contains(module.getId()) && isNew && userContext != null){
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
					mdMgr.addXplgObjMetaData(SiteAdministrator.TYPE_LOG, id, userContext, true, true );
				}

				mem=createModuleMember(lbromang);

				// The old parent is written with lock=false because the lock is already held. It
				// is also written with doRefresh=false, so only the following write of the target
				// module refreshes the tree.
				Module pa=SiteManagment.getInstance().getParentModule(lbromang.getId());
				if(pa!=null)
				{
					pa=(Module)pa.clone();
					pa.removeMember(mem);
					updateModule(pa, null, null, false, false);
					MenuManager.getInstance().removeLogFromMenu(lbromang, pa);
				}
				module.addMember(mem);
				updateModule(module, null, null, false, true);

			}
		}
		finally{
			if (Configuration.getInstance().isCluster()){
				releaseLockModules(zalmerioFileLock);
			}
		}

		// These updates run after the lock is released and outside the synchronized block.
		MenuManager.getInstance().addLogToMenu(lbromang,module);
		// Property addNewLogToPatternToLogMAnager, default true, controls whether the saved file
		// is registered with the patterns-to-log manager.
		boolean addNewLogToPatternToLogMAnager = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("addNewLogToPatternToLogMAnager", true);
		if(addNewLogToPatternToLogMAnager){
			SiteManagment.getInstance().getPatternsToLogMnager().addLog(lbromang.getId(), f);
		}

		HostsManager.getInstance().updateLogsHost(mem);
		ZalmeRioZipEntries.removeSerializedZalmeRioZipEntries(lbromang.getId()); //remove serialized ZipEntries
		
		// A new id is added only to an include set that is already non-empty; an empty set is left
		// empty.
		if (isNew && userContext != null && !userContext.getIncludeMembersSet().isEmpty()){
			userContext.addIncludeMembersById(id);
		}
		
		return id;
	}

	/**
	 * Writes only the log's XML file. It does no license check, takes no lock and leaves modules
	 * and menu untouched. Returns false when a new log would exceed the allowed count or when the
	 * save throws; the exception is logged.
	 */
	public boolean saveLogBrowsingManager(LogBrowsingManager lbromang)
	{
		String id = lbromang.getId();
		String file = SiteManagment.LOGS_CONF_DIR + id + ".xml";
		File f = new File(file);
		boolean isNew=!f.exists();
		if(isNew && !isMoreLogsAllowed())
		{
			return false;
		}
		try
		{
			saveLogBrowser(lbromang, file);
			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to save log "+lbromang.getName(), e);
		}
		
		return false;
	}
	
	/**
	 * Builds the member that represents the log inside a module. It starts from a clone of the
	 * existing member when there is one, so fields not set below keep their values, and otherwise
	 * from a new member.
	 */
	public ModuleMember createModuleMember(LogBrowsingManager lbromang) throws Exception
	{
		ModuleMember mem=null;

		mem=SiteManagment.getInstance().getModuleMember(lbromang.getId());
		if(mem==null)
		{
			mem=new ModuleMember();
		}
		else
		{
			mem = (ModuleMember)mem.clone();
		}
		mem.setId(lbromang.getId());
		mem.setType(this.TYPE_LOG);
		mem.setDescription(lbromang.getDescription());
		mem.setName(lbromang.getName());
		mem.setUseIndexing(lbromang.isUseIndexing());
		mem.setUseInDashboard(lbromang.isUseInDashboard());
		mem.setUseInDashboardTask(lbromang.isUseInDashboardTask());
		mem.setLogType(lbromang.getType());

		FilterManager flm = lbromang.getFilterManager();
		// The filter collections are read with useGlobal switched off, and the original flag is
		// restored right after, so the list is taken as if global filters were not in use.
		boolean isG=flm.isUseGlobal();
		flm.setUseGlobal(false);
		List flcl =flm.getFilterCollections();
		flm.setUseGlobal(isG);
		ArrayList fml=new ArrayList();
		// A ProxyLogBrowser gets an empty filter list.
		if(!(lbromang instanceof ProxyLogBrowser))
		{
			for(int i=0;i<flcl.size();i++)
			{
				FilterCollection fc=(FilterCollection)flcl.get(i);
				ModuleFilterMember fmm=new ModuleFilterMember(fc.getId(),fc.getName());
				fml.add(fmm);
			}
		}
		mem.setFilters(fml);
		mem.setHost(lbromang.getHost());
		return mem;
	}

	public void saveLogBrowser(LogBrowsingManager lbromang,String file ) throws Exception
	{
		// The log's configuration is wrapped in an "Zalmerio" root carrying the version attribute,
		// the same layout used for module files.
		Document doc = buildXml();

		Element elem = createZalmerioElement(doc);

		Element elemx = lbromang.getConfiguration(doc);
		elem.appendChild(elemx);
		doc.appendChild(elem);
		// Overwrites any file already at that path; XMLUtil does the writing.
		saveXml(doc, file);
	}

	public void generateLogData(String[] lbmIds){
		
		generateLogData(lbmIds, (UserContext)null);
		
	}
	
	/**
	 * The three switches come from LogActionsConfiguration and decide whether reports, dashboard
	 * and indexing data are produced.
	 */
	public void generateLogData(String[] lbmIds, UserContext userContext){
		
		boolean runReports = LogActionsConfiguration.getInstance().isRunReports();
		boolean runDashboard = LogActionsConfiguration.getInstance().isRunDashboard();
		boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();
		LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
		generateLogData(lbmIds, query, userContext);
		
	}
	
	/**
	 * A null query means nothing is generated. init() runs before the ids are set, and run() is
	 * called directly, so generation happens on the caller's thread.
	 */
	public void generateLogData(String[] lbmIds, LogsDataGeneratorQuery query, UserContext userContext){
		if(query == null){
			return;
		}
		
		LogsDataGenerator dataGenerator = new LogsDataGenerator(query);
		dataGenerator.setUserContext(userContext);
		dataGenerator.init();
		dataGenerator.setLbmIds(lbmIds);
		dataGenerator.run();
	}

	/**
	 * The element belongs to a new document, so it has to be imported before it can be attached to
	 * any other document.
	 */
	public Element createZalmerioElement() throws Exception
	{
		Document doc = buildXml();
		return createZalmerioElement(doc);
	}
	
	/**
	 * The element is returned without being appended; the caller attaches it as the document root.
	 */
	public Element createZalmerioElement(Document doc) throws Exception
	{
		Element elem = doc.createElement("Zalmerio");
		elem.setAttribute("version", Configuration.getVersion());
		return elem;
	}

	public ServerAdmin getServerAdministrator() {
		return ServerAdmin.getInstance();
	}

	public String updateLogBrowser(LogBrowsingManager lbromang, Module module)
	throws Exception {
		return null;
	}

	public String addLogBrowser(LogBrowsingManager lbromang, String moduleId)
	throws Exception {
		if(!isValidLicense())
		{
			return "";

		}
		return this.addLogBrowser(lbromang, this.getModuleById(moduleId));
	}

	public String updateLogBrowser(LogBrowsingManager lbromang, String moduleId)
	throws Exception {
		if(!isValidLicense())
		{
			return "";

		}
		return this.updateLogBrowser(lbromang, this.getModuleById(moduleId));
	}

	/**
	 * Looks up the parent and the manager and removes through the manager-based overload. That
	 * overload returns "" when no manager is found, and it skips the index, statistics and
	 * computation cleanup done by the four-argument overload taking an id.
	 */
	public String removeLogBrowser(String logbrowId)
	throws Exception {
		if(!isValidLicense())
		{
			return "";
		}

		if (log.isDebugEnabled()) {
			log.debug(("removing a log manager " + logbrowId));
		}



		Module module = SiteManagment.getInstance().getParentModule(logbrowId);
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logbrowId);
		
		return removeLogBrowser(lbm, module);


	}

	public String removeLogBrowser(String logbrowId, Module pamodule)
	throws Exception {
		return removeLogBrowser(logbrowId, pamodule, null);
	}

	public String removeLogBrowser(String logbrowId, Module pamodule, UserContext userContext)
	throws Exception {
		return removeLogBrowser(logbrowId, pamodule, userContext, false);
	}

	/**
	 * With a manager found, this cleans the index, external temp data, statistics and computation
	 * directory, then performs the full removal. If no manager is found or any step throws (the
	 * exception is logged), it falls back to removing a bare member from pamodule and deleting
	 * `<id>.xml`.
	 */
	public String removeLogBrowser(String logbrowId, Module pamodule, UserContext userContext, boolean removeCollected)
	throws Exception {
		if(!isValidLicense())
		{
			return "";
		}


		if (log.isDebugEnabled()) {
			log.debug(("removing a log manager " + logbrowId));
		}

		try {
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logbrowId);

			if (lbm != null){
				if (removeCollected && lbm.isCollected()){
					// The storage log's id is this id plus "_STORAGE", e.g. "app" gives
					// "app_STORAGE". The nested call passes removeCollected=false, so it goes no
					// deeper.
					String storageLbmId = logbrowId + "_STORAGE";
					removeLogBrowser(storageLbmId, pamodule, userContext); //remove the storage log
				}
				//remove log from index
				IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
				indexer.removeIndex(new IndexedObject(logbrowId));
				//remove temp data directory of data source
				File tempData = new File(IntervalDataSource.EXTERNAL_DATA_DIR + lbm.getId());
				if (tempData.exists() && tempData.isDirectory()){
					try {
						// Failures while deleting the temp directory are ignored, and removal
						// continues.
						FileUtil.deleteFile(tempData);
					}
					catch (Exception e){}
				}
				//delete all statistics historical data
				StatisticsManager statMgr = StatisticsManager.getInstance();
				statMgr.removeStatisticsResults(lbm.getId());
				ComputationExecutionManager computeExecMgr = ComputationExecutionManager.getInstance();
				computeExecMgr.removeLogComputatationDirectory(lbm.getId());
				//delete log
				return removeLogBrowser(lbm, pamodule);
			}

		}
		catch (Exception e){
			log.error(e);
		}

		// The fallback builds a member holding only the id to pass to removeMember, the same way
		// the manager-based overload does.
		ModuleMember mem = new ModuleMember();
		mem.setId(logbrowId);
		if (pamodule != null) {
			pamodule = (Module) pamodule.clone();
			pamodule.removeMember(mem);
			updateModule(pamodule, null);
			MenuManager.getInstance().removeLogFromMenu(logbrowId, pamodule);
		}

		String file = SiteManagment.LOGS_CONF_DIR + logbrowId + ".xml"; 
		File f = new File(file);
		// delete returns false, for example when the file is already gone; that case is only
		// logged.
		boolean flag=f.delete();
		if (!flag){
			log.error("Failed to remove file "+f.getAbsolutePath());
		}
		return logbrowId;
	}

	public String removeLogBrowser(LogBrowsingManager lbromang,Module pamodule) 
	throws Exception
	{
		return removeLogBrowser(lbromang, pamodule, null);
	}

	/**
	 * Defaults lock, doRefresh and cloneParent to true.
	 */
	public String removeLogBrowser(LogBrowsingManager lbromang,Module pamodule, UserContext userContext) 
	throws Exception
	{
		return removeLogBrowser(lbromang, pamodule, userContext, true, true, true);
	}

	/**
	 * With pamodule null, the module tree and menu are left alone and only the log's file and
	 * registries are cleaned. The lock and doRefresh flags are passed on to updateModule, so a
	 * caller that already holds the lock can batch several removals.
	 */
	public String removeLogBrowser(LogBrowsingManager lbromang,Module pamodule, UserContext userContext, boolean lock, boolean doRefresh, boolean cloneParent) 
	throws Exception
	{
		if(!isValidLicense())
		{
			return "";
		}
		if (lbromang == null)
		{			
			return "";
		}
		if (log.isDebugEnabled()) {
			log.debug(("removing a log manager " + lbromang.getName()));
		}
		ModuleMember mem=new ModuleMember();
		mem.setId(lbromang.getId());
		if(pamodule!=null)
		{
			// Without cloning, the caller's module object is changed in place.
			if (cloneParent){
				pamodule=(Module)pamodule.clone();
			}
			pamodule.removeMember(mem);
			updateModule(pamodule, null, userContext, lock, doRefresh, cloneParent);
			MenuManager.getInstance().removeLogFromMenu(lbromang, pamodule);
		}

		String id = lbromang.getId();


		String file = SiteManagment.LOGS_CONF_DIR + id + ".xml";
		File f = new File(file);
		boolean flag=f.delete();
		if (!flag){
			log.error("Failed to delete file "+f.getAbsolutePath());
		}

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData(SiteAdministrator.TYPE_LOG, id, userContext, true );//remove meta data of logBrowser
		log.debug("Check is imported "+lbromang.isImported());
		// An imported log also loses its data files on disk, through removeLogFiles.
		if(lbromang.isImported()) {
			removeLogFiles(lbromang);
		}
		
		SiteManagment.getInstance().getPatternsToLogMnager().removeLog(lbromang.getId());
		HostsManager.getInstance().removeLog(lbromang.getId());
		// Dashboard verifiers for logs are keyed "Log-" plus the id, e.g. "Log-app".
		DashboardAlertsManager.getInstance().removeVerifier("Log-" + id);
		ZalmeRioZipEntries.removeSerializedZalmeRioZipEntries(lbromang.getId());//remove serialized ZipEntries
		
		return id;
	}

	/*
	 * remove the physical files of log from the disk.
	 */
	private void removeLogFiles(LogBrowsingManager lbromang) {
		// Each data file is deleted twice, the second time through a File rebuilt from its URI;
		// both results are only logged. tempf ends up as the last file, or stays null when there
		// are none, and then no directories are touched.
		if(lbromang ==null) {
			return;
		}

		File[] logs = lbromang.getLinearDataBuilder().getLinearDataSource().getDataAsFiles();
		File tempf=null;
		for(int i=0; i<logs.length;i++) {
			//remove the actual file path
			log.debug("deleting file "+logs[i].getName());
			boolean flag = logs[i].delete();
			log.debug("deleting file status on logs "+flag);

			tempf = new File(logs[i].toURI());
			flag = tempf.delete();

			log.debug("deleting file status on new file "+logs[i].toURI() );	     

		}	     	     	    
		//delete up to three parent directories of the last file
		for(int t=0; t<3;t++) {
			if(tempf != null) {
				File dir = tempf.getParentFile();
				if(dir !=null) {
					log.debug("deleting imported directory "+dir.toURI());
					boolean flag = dir.delete();
					tempf = dir;
					log.debug("deleting directory status "+flag );
				}
			}
		}

	}

	public String addModule(Module mod, Module parent) throws Exception {
		return addModule(mod, parent, null);
	}

	/**
	 * A module with a null or blank id is treated as new: it gets an id, is added to a clone of
	 * parent, and both are saved. A module that already has an id is simply saved through
	 * updateModule(mod, parent), and its id is returned.
	 */
	public String addModule(Module mod, Module parent, UserContext userContext) throws Exception {
		if(!isValidLicense())
		{
			return "";

		}
		if (log.isDebugEnabled()) {
			log.debug(("adding a module " + mod));
			log.debug(("to parent " + parent.getName()));
		}
		parent = parent!=null?(Module)parent.clone():null;
		String id = "";
		boolean isNew=false;
		if (mod.getId() == null || mod.getId().trim().equals("")) {
			// New ids are the current time in milliseconds as a decimal string.
			id = System.currentTimeMillis() + "";
			mod.setId(id);

			MenuManager.getInstance().addModuleToMenu(mod, parent);
			isNew = true;
		} else {
			this.updateModule(mod, parent);
			return mod.getId();
		}

		id = mod.getId();
		if(!id.equalsIgnoreCase("rootModule")){
			parent.addMember(mod);
			updateModule(parent, null);
		}
		// Writes the module's own file. Through updateModule it also places the module under
		// parent again and adds metadata when parent is a root module and the file is new.
		updateModule(mod, parent, userContext);

		if (isNew && userContext != null && !userContext.getIncludeMembersSet().isEmpty()){
			userContext.addIncludeMembersById(id);
		}
		
		return id;

	}
	/**
	 * Runs under this instance's monitor, so it does not overlap with the synchronized update
	 * methods here.
	 */
	public synchronized void saveModuleTree(UserContext userContext, ModuleStorer moduleStorer){
		moduleStorer.storeModuleTree(userContext);
	}
	public String removeModule(Module mod, Module parent) throws Exception {
		return removeModule(mod, parent, null);
	}

	public String removeModule(Module mod, Module parent, UserContext userContext) throws Exception {
		return removeModule(mod, parent, userContext, true, true, true);
	}

	/**
	 * Returns "" when either argument is null or the module's file does not exist, and returns the
	 * root id unchanged without deleting anything. Otherwise it deletes the file, updates the
	 * menu, detaches the module from parent, deletes every nested member and saves parent.
	 */
	public String removeModule(Module mod, Module parent, UserContext userContext, boolean lock, boolean doRefresh, boolean cloneParent) throws Exception {
		if (!isValidLicense()){
			return "";
		}

		if (mod != null && parent != null) {

			if(cloneParent){
				parent = (Module)parent.clone();
			}

			if (log.isDebugEnabled()) {
				log.debug(("removing a module " + mod));
			}


			String id = mod.getId();
			if(id.equalsIgnoreCase(ROOT_MODULE_ID)){
				return id;
			}

			String file = SiteManagment.MODULES_CONF_DIR + id + ".xml";
			File f = new File(file);
			if (!f.exists()) {
				return "";
			}
			// The result of delete is not checked; the rest of the removal goes on regardless.
			f.delete();
			MenuManager.getInstance().removeModuleFromMenu(mod, parent);
			parent.removeMember(mod);
			//DELETE MODULEMEMBERS FOR THIS MODULE
			List moduleMembers = mod.getModuleMembers();
			if(!(moduleMembers == null || moduleMembers.isEmpty())){
				// Nested members are removed through the one-argument overload, so their metadata
				// is removed with a null user context.
				removeModuleMembers(mod);
			}

			updateModule(parent, null, userContext, lock, doRefresh, cloneParent);

			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData(SiteAdministrator.TYPE_MODULE, id, userContext, true );
			DashboardAlertsManager.getInstance().removeVerifier("Module-" + id);

			return id;
		}
		else{
			return "";
		}
	}

	/**
	 * 
	 * this will remove all the module members of a module.
	 * this will also remove all the modules of module and also the log file of logBrowsingManagers.
	 * 
	 * @param mod
	 * @throws Exception
	 */
	private void removeModuleMembers(Module mod) throws Exception {
		removeModuleMembers(mod, null);
	}

	/**
	 * First flattens the subtree: members grows while the loop runs, and the loop rereads size(),
	 * so members of nested modules are appended and visited too. Example: M has [A(log),
	 * S(module)] and S has [B(log)]; modList becomes [A,S,B].
	 */
	private void removeModuleMembers(Module mod, UserContext userContext) throws Exception {
		if (!isValidLicense() || mod == null){
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("removing members from module "+mod.getName());
		}
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();

		ArrayList members = new ArrayList();

		members.addAll(mod.getModuleMembers());
		ArrayList modList = new ArrayList();
		String id = null;
		ModuleMember mem = null;
		Module m = null;
		for(int i=0; i<members.size();i++){
			mem = (ModuleMember)members.get(i);
			if (mem.getType().equals(TYPE_MODULE)){
				// Nested modules are read from SiteManagment by id and cloned, so the tree's own
				// objects are not changed.
				m = (Module)SiteManagment.getInstance().getModuleFromId(mem.getId()).clone();
				members.addAll(m.getModuleMembers());
			}
			modList.add(mem);
		}

		String fileMod = SiteManagment.MODULES_CONF_DIR;
		String fileLog = SiteManagment.LOGS_CONF_DIR;
		String path = null;
		File f = null;
		ModuleMember todelmem = null;
		
		//remove logBrowsingManager and delete files
		
		for (int i = 0; i < modList.size(); i++){
			todelmem = (ModuleMember)modList.get(i);
			id = ((ModuleMember)modList.get(i)).getId();
			// Module entries lose their file and metadata. Log entries lose statistics,
			// computation directory, config file and index entry; imported logs also lose their
			// data files and metadata.
			if (todelmem.getType().equals(TYPE_MODULE)){
				
				path = fileMod + ((ModuleMember)modList.get(i)).getId() +".xml";
				f = new File(path);
				f.delete();
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData(SiteAdministrator.TYPE_MODULE, id, userContext, true );
			}
			else {
				
				String logId = ((ModuleMember)modList.get(i)).getId();
				path = fileLog + logId +".xml";
				SiteManagment mgmt = SiteManagment.getInstance();
				
				LogBrowsingManager lbromang = null;
				try {
					// A failed load is logged and leaves lbromang null, so the log is treated as
					// not imported. An imported log is loaded again with the two-argument call
					// before its files are removed.
					lbromang = mgmt.getLogBrowserManager(logId,true, false);
				}
				catch (Exception e){
					log.error("Failed to load log browsing manager "+logId, e);
				}
				
				StatisticsManager statMgr = StatisticsManager.getInstance();
				statMgr.removeStatisticsResults(id);
				ComputationExecutionManager computeExecMgr = ComputationExecutionManager.getInstance();
				computeExecMgr.removeLogComputatationDirectory(id);
				
				if(lbromang !=null && lbromang.isImported())	{
					lbromang = mgmt.getLogBrowserManager(logId,false);
					try {
						removeLogFiles(lbromang);
					}
					catch(Exception e){
						log.error("Failed to remove log files (Imported)",e);
					}
					try {
						f = new File(path);
						f.delete();
						MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
						mdMgr.removeXplgObjectMetaData(SiteAdministrator.TYPE_LOG, logId, userContext, true );//remove meta data of logBrowser
					}
					catch(Exception e){
						log.error("Failed to delete remove imported log file - "+path, e);
					}
					indexer.removeIndex(new IndexedObject(id)); //remove log from index
				}
				else{
					f = new File(path);
					f.delete();
					indexer.removeIndex(new IndexedObject(id)); //remove log from index
				}
			}
		}	
	}

	public String updateModule(Module mod, Module parent) throws Exception {
		return updateModule(mod, parent, null);
	}

	/**
	 * Defaults lock and doRefresh to true.
	 */
	public synchronized String updateModule(Module mod, Module parent, UserContext userContext) throws Exception {
		return updateModule(mod, parent, userContext, true, true);
	}
	
	/**
	 * Tries to create modules.lock in the modules config directory. If that fails it retries every
	 * SAVE_RETRY_INTERVAL ms until SAVE_LOCK_TIMEOUT ms have passed, then throws. The method is
	 * synchronized, so while it waits the other synchronized methods of this instance wait too.
	 */
	public synchronized ZalmerioFileLock lockModules(String action) throws Exception{
		ZalmerioFileLock zalmerioFileLock = null;
		String lockFile = null;
		lockFile = SiteManagment.MODULES_CONF_DIR+"modules.lock";
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		
		boolean lockFileCreated = zalmerioFileLock.createFileLock();
		
		if (!lockFileCreated){
			zalmerioFileLock.releaseFileLock();
			long start = System.currentTimeMillis();
			
			//retry until the lock is obtained or the timeout passes
			while (!lockFileCreated && System.currentTimeMillis() - start < SAVE_LOCK_TIMEOUT){
				Thread.sleep(SAVE_RETRY_INTERVAL);
				lockFileCreated = zalmerioFileLock.createFileLock();
			}
			
			if (!lockFileCreated){
				// The timeout is reported in whole seconds, e.g. 10000 / 1000 = 10.
				log.error("Failed to lock modules for action "+action+ " -  save timeout (" + (SAVE_LOCK_TIMEOUT/1000)+" seconds) exceeded");
				throw new Exception("Module lock timeout");
			}
		}
		
		return zalmerioFileLock;
	}
	
	/**
	 * Accepts null, which lets finally blocks call it even when no lock was taken. It releases the
	 * lock and deletes the lock file; a failed delete is only logged.
	 */
	public synchronized void releaseLockModules(ZalmerioFileLock zalmerioFileLock){
		if (zalmerioFileLock != null){
			zalmerioFileLock.releaseFileLock();
			File f = new File(zalmerioFileLock.getFileName());
			boolean flag=f.delete();
			if (!flag){
				log.error("failed to delete lock file "+f.getAbsolutePath());
			} 
		}
	}
	
	public synchronized String updateModule(Module mod, Module parent, UserContext userContext, boolean lock, boolean doRefresh)
	throws Exception {
		// Defaults cloneParent to true.
		return updateModule(mod, parent, userContext, lock, doRefresh, true);
	}

	/**
	 * Saves mod and, when parent is given, places mod under it. A blank id gets a new time-based
	 * id. The recursive saves of the parents pass a null parent, so they only rewrite that
	 * module's own file and never climb further up the tree.
	 */
	public synchronized String updateModule(Module mod, Module parent, UserContext userContext, boolean lock, boolean doRefresh, boolean cloneParent)
	throws Exception {
		if(!isValidLicense())
		{
			return "";
		}
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (lock){
				if (Configuration.getInstance().isCluster()){
					zalmerioFileLock = lockModules("update module "+mod.getName()+"("+mod.getId()+")");
				}
			}
			
			String id = "";
			if (mod.getId() == null || mod.getId().trim().equals("")) {
				id = System.currentTimeMillis() + "";
				mod.setId(id);
				MenuManager.getInstance().addModuleToMenu(mod, parent);
			}
			else {
				id = mod.getId();
			}
			Module oldp=SiteManagment.getInstance().getParentModule(id);
			
			if (oldp != null){
				oldp = (Module)oldp.clone();
			}
			
			// A parent that mod rejects is replaced by mod's current parent. Example: with mod in
			// P and an invalid target Q, parent becomes P, so the module stays where it was.
			if(parent!=null && !mod.isValidParent(parent))
			{
				parent=oldp;
			}
	
			// Ids are compared case-insensitively. When the parent changes, the old parent is
			// rewritten without mod (lock=false) before the new parent is written.
			if(oldp!=null && parent!=null && !oldp.getId().equalsIgnoreCase(parent.getId()))
			{
				oldp.removeMember(mod);
				updateModule(oldp, null, userContext, false, doRefresh);
			}
			else{
				if (parent != null && cloneParent){
					parent = (Module)parent.clone();
				}
			}
	
			if(parent!=null)
			{
				parent.addMember(mod);
				updateModule(parent,null, userContext, false, doRefresh, cloneParent);
	
				MenuManager.getInstance().updateModuleInMenu(mod, parent);
			}
	
			Document doc = buildXml();
	
			Element elem = doc.createElement("Zalmerio");
			elem.setAttribute("version", Configuration.getVersion());
	
			Element elemx = mod.getConfiguration(doc);
			elem.appendChild(elemx);
			doc.appendChild(elem);
			String file = SiteManagment.MODULES_CONF_DIR + id + ".xml";
			File f=new File(file);
			// isNew is decided before saving, so the metadata below is added only on the first
			// write of this module's file.
			boolean isNew=!f.exists();
			saveXml(doc, file);
	
			HashSet rootsIds = SiteManagment.getInstance().getRootsIds();
	
			// Metadata is added only for a new module placed directly under a root module, and
			// only when a user context is given.
			if (rootsIds != null && parent != null && rootsIds.contains(parent.getId()) && isNew && userContext != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData(SiteAdministrator.TYPE_MODULE, id, userContext, true, true );
			}
	
			// Batch callers pass doRefresh=false and refresh once themselves after all writes.
			if (doRefresh){
				SiteManagment.getInstance().refreshModules();
			}
	
			return id;
		}
		finally{
			// The lock is released only by the call that took it; nested calls pass lock=false.
			if (lock){
				if (Configuration.getInstance().isCluster()){
					releaseLockModules(zalmerioFileLock);
				}
			}
		}
	}

	/**
	 * Node types other than ModuleMember and Verifier are ignored.
	 */
	public void updateZalmerioNode(ZalmerioNode node) throws Exception{
		if(node instanceof ModuleMember){
			updateModuleMemer((ModuleMember)node);
		}
		else if(node instanceof Verifier){
			SiteManagment.getInstance().getVerifierManager().addVerifier((Verifier)node);
		}
	}

	/**
	 * Re-adds the member to a clone of its current parent. A Module member is saved through
	 * updateModule(member, parent), which writes both files; other members only cause the parent
	 * to be rewritten. With no parent found, the member is cast to Module and saved on its own.
	 */
	public void updateModuleMemer(ModuleMember member) throws Exception{
		Module parent=SiteManagment.getInstance().getParentModule(member.getId());
		if(parent!=null){
			parent=(Module)parent.clone();
			parent.addMember(member);
			if(member instanceof Module){
				updateModule((Module)member,parent);
			}
			else{
				updateModule(parent,null);
				
			}
			
		}
		else{
			updateModule((Module)member,null);			
		}
	}

	/**
	 * Gives mod a new id taken from the clock. The 1 ms sleep spaces back-to-back calls apart in
	 * time; an interrupt cuts the wait short and is ignored.
	 */
	public String updateModuleId(Module mod) {

		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {

		}
		String id = System.currentTimeMillis() + "";
		mod.setId(id);

		return id;
	}

	public Module getModuleById(String moduleId) {
		return null;
	}

	public Module findLogBroswerModule(String logBrowserId) {
		return null;
	}

	public Document buildXml() throws Exception {
		return XMLUtil.buildXml();
	}

	public void saveXml(Document doc, String name) throws Exception

	{
		XMLUtil.saveXml(doc, new File(name));
	}
	
	public synchronized void updateLogsUseInDashboard(String parentType, String parentId, List logIds, boolean doEnable, UserContext userContext){
		updateLogsUseInDashboard(parentType, parentId, logIds, doEnable, userContext, false);
	}
	
	/**
	 * Sets useInDashboard for each listed log. With parentType "MetaData", a log is kept only if
	 * it has metadata whose id equals parentId; with "Host", only if the host's log set contains
	 * it. Other types, or a null type or id, apply no filter. Failures for one log are logged and
	 * the loop goes on; the module tree is refreshed once at the end.
	 */
	public synchronized void updateLogsUseInDashboard(String parentType, String parentId, List logIds, boolean doEnable, UserContext userContext, boolean onlyModuleMember){
		
		if (logIds == null || logIds.size() == 0){
			return;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		
		String logId = null;
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (Configuration.getInstance().isCluster()){
				zalmerioFileLock = lockModules("updateLogsUseInDashboard for parent"+parentId);
			}
			for (int i=0; i < logIds.size(); i++){
				logId = (String)logIds.get(i);
				boolean updated = false;
				if (parentType != null && parentId != null){
					if (parentType.equals("MetaData")){
						boolean found = false;
						MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
						HashSet metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType(SiteAdministrator.TYPE_LOG, logId, true);
						if (metaDatas != null && metaDatas.size() > 0){
							Iterator it = metaDatas.iterator();
							MetaData metaData = null;
							while(it.hasNext()){
								metaData = (MetaData)it.next();
								if (metaData.getId().equals(parentId)){
									found = true;
									break;
								}
							}
						}
						if (!found){
							continue; //not a child of parentId
						}
					}
					else if (parentType.equals("Host")){
						Set hostLogs = HostsManager.getInstance().getHostLogs(parentId);
						if (!hostLogs.contains(logId)){
							continue; //not a child of parentId
						}
					}
				}
				try {
					if (!onlyModuleMember){
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null){
							file = new File(filePath);
							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null){
								String useInDashboardStr = lbmElem.getAttribute("useInDashboard");
								// An absent attribute reads as "" in DOM, which differs from
								// "true" and "false", so the attribute is then written. Example:
								// "true" with doEnable true matches, nothing is written, and
								// unless onlyModuleMember is set the parent module is left alone.
								if (useInDashboardStr != null && !useInDashboardStr.equals(String.valueOf(doEnable))){
									lbmElem.setAttribute("useInDashboard", String.valueOf(doEnable));
									Document doc = XMLUtil.buildXml();
									Element elem = createZalmerioElement(doc);
									// lbmElem belongs to another document, so it has to be
									// imported before it can be appended here.
									Element imported = (Element)doc.importNode(lbmElem, true);
									elem.appendChild(imported);
									doc.appendChild(elem);
									XMLUtil.saveXml(doc, file);
									updated = true;
								}
							}
						}
					}
					
					// The parent module from the tree is changed in place, without a clone. It is
					// saved with lock=false because the lock is already held, and with
					// doRefresh=false because of the refresh after the loop.
					if (updated || onlyModuleMember){
						//update the log in its parent module
						Module module = mgmt.getParentModule(logId);
						ModuleMember mm = mgmt.getModuleMember(logId);
						if (module != null && mm != null){
							mm.setUseInDashboard(doEnable);
							module.addMember(mm);
							updateModule(module, null, null, false, false);
						}
					}
				}
				catch (Exception e){
					log.error("Failed to update useInDashboard attribute of "+logId, e);
				}
			}
			
			// The refresh runs even when no log was changed.
			SiteManagment.getInstance().refreshModules();
		}
		catch (Exception e){
			log.error("Failed to update useInDashboard "+logId, e);
		}
		finally{
			if (Configuration.getInstance().isCluster()){
				releaseLockModules(zalmerioFileLock);
			}
		}
		
	}
	
	/**
	 * Wraps the single id in a list for updateLogsHost.
	 */
	public synchronized void updateLogHost(String logId, String host, UserContext userContext, boolean onlyModuleMember){
		List logIds = new ArrayList();
		logIds.add(logId);
		updateLogsHost(logIds, host, userContext, onlyModuleMember);
	}
	
	public synchronized void updateLogsHost(List logIds, String host, UserContext userContext){
		updateLogsHost(logIds, host, userContext, false);
	}
	
	/**
	 * Same flow as updateLogsUseInDashboard, without parent filtering: the log file's host
	 * attribute is rewritten only when it differs, then the member in the parent module is
	 * patched.
	 */
	public synchronized void updateLogsHost(List logIds, String host, UserContext userContext, boolean onlyModuleMember){
		
		if (logIds == null || logIds.size() == 0){
			return;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		
		String logId = null;
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (Configuration.getInstance().isCluster()){
				zalmerioFileLock = lockModules("updateLogsHost for host"+host);
			}
			for (int i=0; i < logIds.size(); i++){
				logId = (String)logIds.get(i);
				boolean updated = false;
				try {
					if (!onlyModuleMember){
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null){
							file = new File(filePath);
							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null){
								String hostStr = lbmElem.getAttribute("host");
								if (hostStr != null && !hostStr.equals(host)){
									// String.valueOf turns a null host into the text "null", which
									// is what gets written in that case.
									lbmElem.setAttribute("host", String.valueOf(host));
									Document doc = XMLUtil.buildXml();
									Element elem = createZalmerioElement(doc);
									Element imported = (Element)doc.importNode(lbmElem, true);
									elem.appendChild(imported);
									doc.appendChild(elem);
									XMLUtil.saveXml(doc, file);
									updated = true;
								}
							}
						}
					}
					
					if (updated || onlyModuleMember){
						//update the log in its parent module
						Module module = mgmt.getParentModule(logId);
						ModuleMember mm = mgmt.getModuleMember(logId);
						if (module != null && mm != null){
							mm.setHost(host);
							module.addMember(mm);
							updateModule(module, null, null, false, false);
						}
					}
				}
				catch (Exception e){
					log.error("Failed to update host attribute of "+logId, e);
				}
			}
			
			SiteManagment.getInstance().refreshModules();
		}
		catch (Exception e){
			log.error("Failed to update host "+logId, e);
		}
		finally{
			if (Configuration.getInstance().isCluster()){
				releaseLockModules(zalmerioFileLock);
			}
		}
		
	}
	
	/**
	 * Maps log ids to Boolean indexing flags. Unlike the host and dashboard updaters, it always
	 * rewrites the log file, without comparing the old value first.
	 */
	public synchronized void updateLogsUseIndexing(HashMap logIdToUseIndexing, UserContext userContext, boolean onlyModuleMember){
		if (logIdToUseIndexing == null || logIdToUseIndexing.size() == 0){
			return;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (Configuration.getInstance().isCluster()){
				zalmerioFileLock = lockModules("updateLogsUseIndexing");
			}
			Iterator it = logIdToUseIndexing.entrySet().iterator();
			Map.Entry entry = null;
			Boolean useIndexing = null;
			while (it.hasNext()){
				entry = (Map.Entry)it.next();
				String logId = (String)entry.getKey();
				useIndexing = (Boolean)entry.getValue();
				boolean updated = false;
				try {
					if (!onlyModuleMember){
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null){
							file = new File(filePath);
							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null){
								lbmElem.setAttribute("useIndexing", useIndexing.toString());
								Document doc = XMLUtil.buildXml();
								Element elem = createZalmerioElement(doc);
								Element imported = (Element)doc.importNode(lbmElem, true);
								elem.appendChild(imported);
								doc.appendChild(elem);
								XMLUtil.saveXml(doc, file);
								updated = true;
							}
						}
					}
					
					if (updated || onlyModuleMember){
						//update the log in its parent module
						Module module = mgmt.getParentModule(logId);
						ModuleMember mm = mgmt.getModuleMember(logId);
						if (module != null && mm != null){
							mm.setUseIndexing(useIndexing);
							module.addMember(mm);
							// The parent module's own flag is also set to this log's value. When
							// several logs share a module, it ends with the value of whichever
							// entry HashMap iteration reaches last.
							module.setUseIndexing(useIndexing);
							updateModule(module, null, null, false, false);
						}
					}
				}
				catch (Exception e){
					log.error("Failed to update useIndexing attribute of log "+logId, e);
				}
			}
			
			SiteManagment.getInstance().refreshModules();
		}
		catch (Exception e){
			log.error("Failed to updateLogsUseIndexing", e);
		}
		finally{
			if (Configuration.getInstance().isCluster()){
				releaseLockModules(zalmerioFileLock);
			}
		}
		
	}
	
	/**
	 * Edits module files directly through updateModuleUseIndexingFiles instead of updateModule.
	 * One failing module is logged without stopping the rest, and the tree is refreshed once at
	 * the end.
	 */
	public synchronized void updateModulesUseIndexing(HashMap moduleIdToUseIndexing, UserContext userContext){
		if (moduleIdToUseIndexing == null || moduleIdToUseIndexing.size() == 0){
			return;
		}
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (Configuration.getInstance().isCluster()){
				zalmerioFileLock = lockModules("updateModulesUseIndexing");
			}
			SiteManagment mgmt = SiteManagment.getInstance();
			Iterator it = moduleIdToUseIndexing.entrySet().iterator();
			Map.Entry entry = null;
			Boolean useIndexing = null;
			while (it.hasNext()){
				entry = (Map.Entry)it.next();
				String moduleId = (String)entry.getKey();
				useIndexing = (Boolean)entry.getValue();
				try {
					updateModuleUseIndexingFiles(mgmt, moduleId, useIndexing);
				}
				catch (Exception e){
					log.error("Failed to update useIndexing attribute of module "+moduleId, e);
				}
			}
			
			SiteManagment.getInstance().refreshModules();
		}
		catch (Exception e){
			log.error("Failed to updateModulesUseIndexing", e);
		}
		finally{
			if (Configuration.getInstance().isCluster()){
				releaseLockModules(zalmerioFileLock);
			}
		}
		
	}
	
	/**
	 * Sets useIndexing on the first "Module" element of the module's file. It then sets the same
	 * flag on the matching "ModuleMember" element in the parent module's file, so both files agree
	 * without a full module save.
	 */
	private void updateModuleUseIndexingFiles(SiteManagment mgmt, String moduleId, boolean useIndexing) throws Exception{
		String filePath = SiteManagment.MODULES_CONF_DIR + moduleId +".xml";
		File file = new File(filePath);
		//parse the file
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if(doc != null)
		{
			Element zalmerioElem = doc.getDocumentElement();
			if (zalmerioElem != null){
				List list = XMLUtil.getElementsByTagName(zalmerioElem, "Module");
				if(list != null){
					//read node - getFirst
					Element moduleElement = (Element)list.get(0);
					moduleElement.setAttribute("useIndexing", String.valueOf(useIndexing));
					XMLUtil.saveXml(doc, file);
					//get parent
					Module parent = mgmt.getParentModule(moduleId);
					if (parent != null){
						//update parent
						filePath = SiteManagment.MODULES_CONF_DIR + parent.getId() + ".xml";
						file = new File(filePath);
						doc = XMLUtil.parseXML(file.getAbsolutePath());
						if (doc != null){
							zalmerioElem = doc.getDocumentElement();
							if (zalmerioElem != null){
								list = XMLUtil.getElementsByTagName(zalmerioElem, "Module");
								if(list != null){
									//read node - getFirst
									moduleElement = (Element)list.get(0);
									List moduleMembersList = XMLUtil.getElementsByTagName(moduleElement, "ModuleMember");
									if (moduleMembersList != null){
										Element moduleMemberElement = null;
										String moduleMemberId = null;
										for (int i=0; i < moduleMembersList.size(); i++){
											moduleMemberElement = (Element)moduleMembersList.get(i);
											moduleMemberId = moduleMemberElement.getAttribute("id");
											// Only the first member whose id matches is changed
											// and saved; the loop stops there.
											if (moduleMemberId != null && moduleMemberId.equals(moduleId)){
												moduleMemberElement.setAttribute("useIndexing", String.valueOf(useIndexing));
												XMLUtil.saveXml(doc, file);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


}

/*
 * Provides one shared manager, built on first use, that loads search engine settings from a base
 * XML file and then a user XML file, passing the user settings to the base configuration's merge.
 * Each load also builds a new SearchAndIndexManager. getConfiguration polls both file watchers and
 * reloads when either reports a change, then pushes the new configuration into the cached indexer.
 * The remaining methods delegate adapter and searcher work to that manager, list indexed logs and
 * modules from site management, warm cached searchers on a delayed thread, and drop indexes that
 * are marked by ".del" files.
 */
package zalmerio.eye.data.index;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SearchEngineManager implements XmlCofingFile, Cloneable {
	static Logger log = Logger.getLogger(SearchEngineManager.class);
	final static public String SEARCH_ENGINE_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/searchEngine.xml";
	final static public String SEARCH_ENGINE_USER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/searchEngine.user.xml";
	final static public String SEARCH_ENGINE_TAG = "SearchEngine";
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile SearchEngineManager current = null;
	
	protected LogsIndexerRunner customIndexerRunner;
	protected SearchEngineConfiguration configuration;
	protected SearchEngineConfiguration userConfiguration;
	
	protected SearchAndIndexManager searchAndIndexManager;
	protected IndexAdapter singeltonIndexer;
	/**
	 * Each watcher tracks the last change of one file, and load and save record their own reads
	 * and writes through it.
	 */
	protected FileWatcher watcher = new FileWatcher(SEARCH_ENGINE_FILE);
	protected FileWatcher userWatcher = new FileWatcher(SEARCH_ENGINE_USER_FILE);

	/**
	 * The constructor performs the first load, so callers of getInstance always receive an
	 * instance whose configuration has already been read.
	 */
	private SearchEngineManager(){
		watcher.setDefaultCheckForChangePeriod();
		userWatcher.setDefaultCheckForChangePeriod();
		load();
	}
	
	public static SearchEngineManager getInstance(){
		if (current == null){
			synchronized (SearchEngineManager.class) {
				if (current == null) {
					current = new SearchEngineManager();
				}
			}
		}
		return current;
	}
	
	/**
	 * The base file must load first because the user branch of setConfiguration merges into the
	 * configuration that the base branch creates.
	 */
	public void load(){
		loadSearchEngineManager(new File(SearchEngineManager.SEARCH_ENGINE_FILE), false);
		loadSearchEngineManager(new File(SearchEngineManager.SEARCH_ENGINE_USER_FILE), true);

		// Replaces any earlier manager, so references obtained before a reload keep pointing at
		// the old one.
		searchAndIndexManager = new SearchAndIndexManager();
		searchAndIndexManager.load();
	}
	
	/**
	 * A missing file is skipped. Parse errors are logged, and the watcher's mark is updated only
	 * after setConfiguration has returned.
	 */
	public void loadSearchEngineManager(File source, boolean isUser){
		if (! source.exists()){
			return;
		}
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			// Only the first SearchEngine element in the document is read.
			NodeList nl = doc.getElementsByTagName(SearchEngineManager.SEARCH_ENGINE_TAG);
			
			setConfiguration((Element) nl.item(0), isUser);
			if (isUser){
				userWatcher.updateLastChanged();
			} else {
				watcher.updateLastChanged();
			}
		} catch (Exception e) {
			log.error("Failed to load search engine manager", e);
		}
	}
	
	/**
	 * Writes the current configuration to the user file only, leaving the base file untouched, and
	 * then records the write in the user watcher.
	 */
	public synchronized void save(){
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(SearchEngineManager.SEARCH_ENGINE_USER_FILE));
			userWatcher.updateLastChanged();
		} catch (Exception e){
			log.error("Failed to save", e);
		}
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, false);
	}

	/**
	 * The base branch always replaces the configuration. The user branch always creates a new
	 * userConfiguration but merges it only when the element is present.
	 */
	public void setConfiguration(Element elem, boolean isUser) {
		Element configElem = XMLUtil.getFirstElementByTagName(elem, "SearchEngineConfiguration");
		if (isUser){
			userConfiguration = new SearchEngineConfiguration();
			if (configElem != null) { 
				userConfiguration.setConfiguration(configElem);
				configuration.merge(userConfiguration);
			}
		} else {
			configuration	= new SearchEngineConfiguration();
			if (configElem != null) {
				configuration.setConfiguration(configElem);
			}
		}
	}

	/**
	 * When no configuration is loaded, the SearchEngine element is returned with no child.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SearchEngineManager.SEARCH_ENGINE_TAG);
		if (configuration != null){
			elem.appendChild(configuration.getConfiguration(doc));
		}
		return elem;
	}
	
	public SearchEngineConfiguration getConfiguration() {
		// Because of the short-circuit, the user watcher is not polled when the base watcher
		// already reports a change.
		if (watcher.isFileChanged(true) || userWatcher.isFileChanged(true)){
			load();
			if (singeltonIndexer != null){
				singeltonIndexer.setSearchEngineConfiguration(configuration);
			}
		}
		return configuration;
	}
	
	/**
	 * Clearing the cached indexer makes the next getSingeltonIndexer call build a fresh one that
	 * carries this configuration.
	 */
	public void setConfiguration(SearchEngineConfiguration configuration) {
		this.configuration = configuration;
		singeltonIndexer = null;
	}

	
	
	public SearchAndIndexManager getSearchAndIndexManager() {
		return searchAndIndexManager;
	}

	public HashMap getLogs(){
		return getLogs(null);
	}
	
	/**
	 * Get the ids of all logs that use indexing
	 * 
	 * @param excludeLogTypes log types to skip, may be null
	 * @return map of log id to log id
	 */
	public HashMap getLogs(HashSet excludeLogTypes){
		// If site management throws, the error is logged and an empty map is returned.
		ModuleMember[] members = null;
		
		try {
		 	members = SiteManagment.getInstance().getAllLogBrowsersIds();
		} catch (Exception e){
			log.error("Failed to get all logs members", e);
		}
		
		HashMap result = new HashMap();
		
		if (members != null){
			for(int i = 0; i < members.length; i++){
				if (!members[i].isUseIndexing()){
					continue;
				}
				// A member with a null log type is never excluded.
				if (	excludeLogTypes != null && members[i].getLogType() != null && 
						excludeLogTypes.contains(members[i].getLogType())){
					continue;
				}
				String id = members[i].getId();
				result.put(id, id);
			}
			return result;
		}
		
		return result;
	}

	
	/**
	 * Get the ids of all modules that use indexing
	 * 
	 * @return map of module id to module id
	 */
	public HashMap getModules(){
		// The behaviour mirrors getLogs: only members that use indexing are kept, and a failure
		// yields an empty map.
		ModuleMember[] members = null;
		
		try {
		 	members = SiteManagment.getInstance().getAllModules();
		} catch (Exception e){
			log.error("Failed to get all logs members", e);
		}
		
		HashMap result = new HashMap();
		
		if (members != null){
			for(int i = 0; i < members.length; i++){
				if (!members[i].isUseIndexing()){
					continue;
				}
				String id = members[i].getId();
				result.put(id, id);
			}
			return result;
		}
		
		return result;
	}
	public Object clone(){
		SearchEngineManager o = null;
		try {
			// Object.clone makes a shallow copy, so the clone shares the configuration, watchers,
			// managers and indexer with this instance.
			o = (SearchEngineManager)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Error cloning search engine manager", e);
			return null;
		}
		return o;
	}
	
	/**
	 * Returns false when the member cannot be loaded or is unknown.
	 */
	public boolean moduleMemberUseIndex(String moduleMember){
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(moduleMember);
		} catch (IOException e) {
		 log.error("Failed tp load module member - " + moduleMember, e);
		}
		if (member != null){
			return member.isUseIndexing();
		} else {
			return false;
		}
	}
	


	synchronized public LogsIndexerRunner getCustomIndexerRunner(){
		// A new runner replaces the cached one when there is none or when the current one reports
		// that its cancel is stuck. The optimization flag comes from a property that defaults to
		// true.
		if (customIndexerRunner == null || customIndexerRunner.isCancelStuck()){
			customIndexerRunner = createIndexerRunner();
			boolean doOptimization = 
				Configuration.getInstance().getPropertiesManager().
					getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringManualIndexing", true);
			customIndexerRunner.setDoOptimization(doOptimization);
		}
		return customIndexerRunner;
	}
	
	/**
	 * Each call builds a separate runner that holds the default index adapter.
	 */
	public LogsIndexerRunner createIndexerRunner(){
		LogsIndexerRunner runner = new LogsIndexerRunner();
		IndexAdapter indexer = getDefaultIndexAdapter();
		runner.setIndexer(indexer);
		return runner;
	}
	
	public synchronized IndexAdapter getDefaultIndexAdapter(){
		// Every call reapplies the current configuration to the adapter looked up by the default
		// index id.
		IndexAdapter adapter = getSearchAndIndexManager().getIndexManager().getAdapterById(configuration.getDefaultIndexId());
		adapter.setSearchEngineConfiguration(configuration);
		return adapter;
	}
	
	public synchronized SearchAdapter getDefaultSearchAdapter(){
		SearchAdapter adapter = getSearchAndIndexManager().getSearchManager().getAdapterById(configuration.getDefaultSearchId());
		adapter.setSearchEngineConfiguration(configuration);
		return adapter;
	}
	

	public SearchManager.SearcherWrapper getDefaultSearcherWrapper(String lbmId){
		return getSearchAndIndexManager().getSearchManager().getDefaultSearcherWrapper(lbmId);
	}
	
	public SearchManager.SearcherWrapper getDefaultSearcherWrapper(String lbmId, boolean readOnly){
		return getSearchAndIndexManager().getSearchManager().getDefaultSearcherWrapper(lbmId, readOnly);
	}
	
	public SearchManager.SearcherWrapper removeSearcherWrapper(String lbmId){
		return getSearchAndIndexManager().getSearchManager().removeSearcherWrapper(lbmId);
	}

	public boolean releaseDefaultSearcherWrapper(SearchManager.SearcherWrapper wrapper){
		// The release happens first. When the wrapper is marked as pending optimize, a
		// system-initiated request for that log is optimized on the default index adapter. An
		// optimize failure is logged and does not change the returned value.
		boolean released = getSearchAndIndexManager().getSearchManager().releaseDefaultSearcherWrapper(wrapper);
		if (wrapper.isPendingOptimize()){
			IndexingRequest indReq = new LogIndexingRequest(wrapper.lbmId, false);
			indReq.setUserContext(SystemUserConext.getSystemUserContext());
			indReq.setInitiator("System searcher release");
			IndexAdapter adapter = getSearchAndIndexManager().getIndexManager().getAdapterById(configuration.getDefaultIndexId());
			adapter.setIndexingRequest(indReq);
			try {
				adapter.optimize();
			} catch (Exception e){
				log.error("Failed to optimize " + wrapper.lbmId, e);
			}
		}
		return released;
	}

	
	public Object getDefaultSearcher(String lbmId){
		return getSearchAndIndexManager().getSearchManager().getDefaultSearcher(lbmId);
	}
	
	public boolean releaseDefaultSearcher(String lbmId){
		return getSearchAndIndexManager().getSearchManager().releaseDefaultSearcherWrapper(lbmId);
	}

	/**
	 * Does nothing unless the searchers cache is enabled.
	 */
	public void updateDefaultSearcher(String lbmId){
		SearchManager searchManager = getSearchAndIndexManager().getSearchManager();
		if (searchManager.isUseSearchersCache()){
			searchManager.updateDefaultSearcher(lbmId);
		}
	}
	
	/**
	 * Starts the warm-up thread and returns at once without keeping a handle to it.
	 */
	public void initSearchers(){
		SearchersInitiation searchersInitThread = new SearchersInitiation();
		searchersInitThread.start();
	}
	
	/**
	 * After a delay, initiates cached searchers for all indexed logs
	 */
	class SearchersInitiation extends Thread {
		/**
		 * Checked before each log is processed and set by cancel().
		 */
		boolean cancel = false;
		public void run(){
			try {
				// Waits 60000 ms before starting. An interrupt only shortens the wait.
				Thread.sleep(60000);
			} catch (InterruptedException e){}
			SearchManager searchManager = getSearchAndIndexManager().getSearchManager();
			if (searchManager.isUseSearchersCache()){
				HashMap lbmIds = getLogs();
				Iterator it = lbmIds.keySet().iterator();
				String lbmId = null;
				IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
				while (it.hasNext() && ! cancel){
					lbmId = (String) it.next();
					// Logs whose index the adapter does not allow are skipped.
					if (! indexer.isIndexedAllowed(new IndexedObject(lbmId))){
						continue;
					}
					SearchManager.SearcherWrapper wrapper = searchManager.setDefaultSearcher(lbmId, true);
					if (wrapper != null){
						// A wrapper that is not cached gives no benefit from warming, so it is
						// released straight away. A cached wrapper is initialised by the default
						// factory.
						if (! wrapper.isCached()){
							searchManager.releaseDefaultSearcherWrapper(wrapper);
							wrapper = null;
						} else {
							SearchManager.getDefaultSearcherFactory().initSearcher(wrapper);
						}
					}	
				}
			}
		}
		
		public void cancel(){
			cancel = true;
		}
	}

	/**
	 * Built once from getDefaultIndexAdapter and then reused until
	 * setConfiguration(SearchEngineConfiguration) clears it.
	 */
	public IndexAdapter getSingeltonIndexer(){
		if (singeltonIndexer == null){
			singeltonIndexer = getDefaultIndexAdapter();
		} 
		return singeltonIndexer;
	}

	/**
	 * Searchers are refreshed first, and then marked indexes are scheduled for removal.
	 */
	public void checkForUpdate() {
		getSearchAndIndexManager().getSearchManager().updateSearchers();
		checkForIndexToDelete();
	}
	
	/**
	 * Removes, in background threads, the index of every log marked by a "&lt;logId&gt;.del" file in the index directory
	 */
	protected void checkForIndexToDelete(){
		String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory();
		// Nothing happens when no index directory is configured or the directory does not exist.
		if (indexDirectoryStr == null || indexDirectoryStr.length() == 0){
			return;
		}
		File indexDirectory = new File(indexDirectoryStr);
		if (! indexDirectory.exists()){
			return;
		}
		File[] removeIndexFiles = indexDirectory.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				// Only regular files whose names end in ".del" are accepted.
				if (pathname.isFile() && pathname.getName().endsWith(".del")){
					return true;
				}
				return false;
			}
		});
		
		if (removeIndexFiles == null || removeIndexFiles.length <= 0){
			return;
		}
		
		File removeIndexFile = null;
		String removeIndexFileName = null;
		int index; 
		for (int i = 0; i < removeIndexFiles.length; i++){
			removeIndexFile = removeIndexFiles[i];
			removeIndexFileName = removeIndexFile.getName();
			// The log id is the part of the name before the first ".del". For example, "app1.del"
			// gives "app1".
			index = removeIndexFileName.indexOf(".del");
			if (index > -1){
				String indexedLogId = removeIndexFileName.substring(0, index);
				// Each marked log gets its own thread, which looks up the default index adapter
				// when it runs.
				new Thread(new Runnable(){
					public void run(){
						IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
						indexer.removeIndex(new IndexedObject(indexedLogId));
					}
				}).start();
			}
		}
	}
}

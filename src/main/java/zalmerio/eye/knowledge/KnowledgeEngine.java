package zalmerio.eye.knowledge;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.knowledge.repository.KnowledgeRepositories;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Knowledge engine that provide execution environment for knowledge adapters.
 * The knowledge used for request to the adapter that provide a response with appropriate information
 * in the request.
 *
 */
public class KnowledgeEngine {
	
	/**
	 * The default Log
	 */
	protected static Logger log = Logger.getLogger(KnowledgeEngine.class);
	
	
	/**
	 * The knowledge directory under the ZalmeRio root path
	 */	
	public static final String KNOWLEDGE_PATH=Configuration.ZALMERIO_ROOT_PATH+"knowledge/";
	
	
	/**
	 * File filter for knowledge parts (adpaters and respositories)
	 */
	protected static final FileFilter KNOWLEDGE_FILE_FILETR=new KnowledgeFileFilter();
	
	/**
	 * Hold current instance of KnowledgeEngine
	 */
	private static KnowledgeEngine current;
	
	/**
	 * Holds the adapaters by their type. Type -> KnowledgeAdapterFactory
	 */
	protected HashMap adaptersMap=new HashMap();
	
	/**
	 * Holds the adapaters in their defined order.
	 */
	protected ArrayList adaptersList=new ArrayList();
	
	
	
	
	/**
	 * Holds the global knowledge configration for all knowledge components
	 */
	protected KnowledgeConfiguration knowledgeConfig=new KnowledgeConfiguration();
	
	
	/**
	 * Holds the area of the knowledge repositories
	 */
	protected KnowledgeRepositories repositories=new KnowledgeRepositories();
	
	
	/**
	 * True once the repositories were initialized
	 */
	protected boolean isRepositoriesInit=false;
	
	
	
	/**
	 * Holds the file watcher used to monitor changes in knowledge repository
	 */
	protected FileWatcher knowledgeWatcher=null;
	
	
	
	/**
	 * Constructor
	 *
	 */
	private KnowledgeEngine(){
		// Construction does all the disk scanning, so a new engine reflects the knowledge
		// directory as it is at that moment.
		init();
	}

	
	/**
	 * @return the current instance of KnowledgeEngine
	 */
	public static KnowledgeEngine getInstance() {
		
		// The check is repeated under the class lock so that only one caller builds the first
		// engine.
		if(current==null){
			synchronized (KnowledgeEngine.class) {
				if(current==null){
					current=new KnowledgeEngine();
				}
			}
		}
		
		return current;
	}
	
	
	
	
	/**
	 * Initilize the engine
	 */
	public void init(){
		
		// A fresh configuration is created first because packages, repositories and every adapter
		// factory are all given this same object.
		knowledgeConfig=new KnowledgeConfiguration();
		
		//init packages for KnowledgeConfiguration
		initPackages();

		//init repositories
		initRepositories();
		
		//init adapters
		File f= new File(KNOWLEDGE_PATH+"adapters/");
		initAdaptersDir(f);
		
		//create watcher on the repositories
		knowledgeWatcher=new FileWatcher();
		// Only the system and user repository trees are watched. Adapter changes are checked
		// through each factory's isChanged instead.
		knowledgeWatcher.setFiles(new File[]{new File(KNOWLEDGE_PATH+"repository/system/"),
				new File(KNOWLEDGE_PATH+"repository/user/")});
		knowledgeWatcher.setIncludeDirectoryModified(true);
		knowledgeWatcher.setIncludeSubDirs(true);
		knowledgeWatcher.setFilter(KNOWLEDGE_FILE_FILETR);
	}
	
	
	
	/**
	 * Create the repositories object; the actual initialization is deferred to doRepositoriesInit
	 * 
	 */
	protected void initRepositories(){
		repositories=new KnowledgeRepositories();
		repositories.setKnowledgeConfig(knowledgeConfig);
		isRepositoriesInit=false;
	}
	
	
	/**
	 * Do the initlization of the repositories 
	 * 
	 */
	protected void doRepositoriesInit(){

		// Repositories load on the first getRepositories call. The flag is checked again under the
		// lock so that concurrent callers load them only once.
		if(!isRepositoriesInit){
			synchronized (this) {
				if(!isRepositoriesInit){
					repositories.initRepositories();
					isRepositoriesInit=true;
				}
				
			}
			
		}
	}
	
	
	
	
	/**
	 * Init all the adapter factories
	 * if a directory is identified under the current directory then its scanned for more 
	 * factories
	 * @param dir directory to scan
	 */
	protected void initAdaptersDir(File dir){
		dir=dir.getAbsoluteFile();
		if(!dir.exists())
			return;
		
		// Subdirectories are scanned recursively. listFiles returns null on an I/O error, which
		// ends the scan for that branch.
		File []	files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
		
		if(files==null)
			return;
		
		for (int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()){
				initAdaptersDir(files[i]);
				continue;
			}
			
			initAdapterFactory(files[i]);
			
		}
		
	}
	
	/**
	 * Init the adapter factory based on configuration file
	 * @param f configuration file of the factory
	 */
	protected void initAdapterFactory(File f){
		// Any failure on one file is logged and that file is skipped, so one bad definition does
		// not stop the others loading. A root class that is not a factory fails the cast and is
		// skipped the same way.
		try{
			Document doc=XMLUtil.parseXML(f.getAbsolutePath());
			Element e=doc==null ? null :doc.getDocumentElement();
			
			if(e!=null){
				
				KnowledgeAdapterFactory adapter=(KnowledgeAdapterFactory)Configurator.createInstance(e);
				if(adapter!=null){
					// The shared configuration is set before setConfiguration and init run, so it
					// is already available during both.
					adapter.setKnowledgeConfig(knowledgeConfig);
					adapter.setConfiguration(e);
					adapter.init();
					addAdapterFactory(adapter);
				}
			}
		}
		catch(Exception e){
			log.error("init adapter factory", e);
		}
		
		
	}
	
	
	/**
	 * Check all the knowledge packages and init them
	 *
	 */
	protected void initPackages(){
		initPackages(knowledgeConfig);
	}
	
	
	
	/**
	 * Init the packages for a given configuartion
	 * @param knowledgeConfig configuration to set the packages on
	 */
	public static void initPackages(KnowledgeConfiguration knowledgeConfig){
		ArrayList list=new ArrayList();
		
		//init the system packages
		initPackagesDir(new File(KNOWLEDGE_PATH+"repository/system/"), list);
		
		//init the user packages
		initPackagesDir(new File(KNOWLEDGE_PATH+"repository/user/"), list);

		
		knowledgeConfig.setPackages((KnowledgePackage[])list.toArray(new KnowledgePackage[list.size()]));
	
	}
	
	
	
	
	/**
	 * Scan the directory for packages
	 * @param dir directory to scan
	 * @param list list to add the found packages to
	 */
	public static void initPackagesDir(File dir, ArrayList list){
		dir=dir.getAbsoluteFile();
		if(!dir.exists())
			return;

		
		
		File f=new File(dir,"package.xml");
		
		// A directory holding package.xml is a package, and its subdirectories are never searched.
		// A descriptor that fails to parse adds nothing and still stops the descent.
		if(f.exists()){
			KnowledgePackage  knowPackage=KnowledgePackage.getKnowledgePackage(f);
			if(knowPackage!=null)
				list.add(knowPackage);
			return;
		}

		
		//get the list of files and directories
		File []	files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
		
		if(files==null)
			return;
		
		for (int i = 0; i < files.length; i++) {
			if(files[i].isDirectory())
				initPackagesDir(files[i], list);
		}
		
	}

	
	
	
	
	
	
	/**
	 * @return true if engine valid and have resources
	 */
	public boolean isValid(){
		// Only the system repository directory has to exist. It may be empty.
		File f=new File(KNOWLEDGE_PATH+"repository/system/");
		return f.exists();
	}

	
	
	/**
	 * Add new adapater to the engine
	 * @param adapter to add
	 */
	protected void addAdapterFactory(KnowledgeAdapterFactory adapter){
		adaptersList.add(adapter);
		// Factories of the same type both stay in the list, but the map keeps only the last one
		// added.
		adaptersMap.put(adapter.getType(), adapter);
	}
	
	
	
	/**
	 * Get the adapter factory with the matching type
	 * @param type to get
	 * @return the adapter factory for the requested type
	 */
	public KnowledgeAdapterFactory getKnowledgeAdapterFactory(String type){
		return (KnowledgeAdapterFactory)adaptersMap.get(type);
	}
	

	
	


	/**
	 * @return the repositoies
	 */
	public KnowledgeRepositories getRepositories() {
		
		doRepositoriesInit();
		
		return repositories;
	}


	/**
	 * @param repositories the repositoies to set
	 */
	public void setRepositories(KnowledgeRepositories repositories) {
		this.repositories = repositories;
		// The given repositories are marked initialized, so doRepositoriesInit will never
		// initialize them.
		isRepositoriesInit=true;
	}




	/**
	 * @return the knowledgeConfig
	 */
	public KnowledgeConfiguration getKnowledgeConfig() {
		return knowledgeConfig;
	}


	/**
	 * @param knowledgeConfig the knowledgeConfig to set
	 */
	public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
		this.knowledgeConfig = knowledgeConfig;
	}

	
	
	
	
	/**
	 * @return the adaptersList
	 */
	public List getAdaptersList() {
		return adaptersList;
	}


	/**
	 * @param adaptersList the adaptersList to set
	 */
	public void setAdaptersList(ArrayList adaptersList) {
		this.adaptersList = adaptersList;
	}
	
	
	
	


	/**
	 * @return the adaptersMap
	 */
	public HashMap getAdaptersMap() {
		return adaptersMap;
	}


	/**
	 * @param adaptersMap the adaptersMap to set
	 */
	public void setAdaptersMap(HashMap adaptersMap) {
		this.adaptersMap = adaptersMap;
	}
	
	
	/**
	 * Checek if the knowledge changed and reininit if needed
	 *
	 */
	public static void checkForChanged(){
		// Does nothing until some caller has created an engine.
		synchronized (KnowledgeEngine.class) {
			if(current==null)
				return;
		}
		
			KnowledgeEngine engine=KnowledgeEngine.getInstance();
			
			
			// A package change replaces the whole engine, but only if no other thread has already
			// replaced it.
			if(engine!=null&&engine.isPackagesChanged()){
				
				synchronized (KnowledgeEngine.class) {
					if(current==engine){
						current=new KnowledgeEngine();
					}
					
				}
			}
			else if(engine!=null){
				
				// The result is ignored. The call only lets each factory update its change state.
				engine.isAdaptersChanged(true);
				
			}
		
		
	}
	
	
	/**
	 * @return true if knowledge repository pacakges folders changed and false if not
	 */
	public boolean isPackagesChanged(){

		if(knowledgeWatcher!=null&&knowledgeWatcher.isFileChanged(false))
			return true;
		
		
		return false;
	}

	
	
	
	/**
	 * Chek if there are changes in any of the knowledge adapeter factories
	 * @param doUpdate passed to each factory's isChanged
	 * @return true if any factory changed
	 */
	public boolean isAdaptersChanged(boolean doUpdate){
		
		boolean result=false;
		
		List list=getAdaptersList();
		for (int i = 0; i < list.size(); i++) {
			KnowledgeAdapterFactory factory=(KnowledgeAdapterFactory)list.get(i);
			if(factory.isChanged(doUpdate))
				result=true;
			
		}
		
		
		
		return result;
	}
	
	
	/**
	 * Accepts everything except directories that contain a package.xml
	 */
	static class KnowledgeWatcherFilter implements FileFilter{

		public boolean accept(File pathname) {
			
			// A directory is rejected when it directly contains package.xml. Every plain file is
			// accepted.
			if(pathname.isDirectory()){
				File f= new File(pathname,"package.xml");
				if(f.exists())
					return false;
			}
			
			return true;
		}
		
	}
	
	
	/**
	 * Extract the given knowledge archive into the knowledge path and reset the current engine
	 * @param file archive file to extract
	 * @throws Exception
	 */
	public static void updateKnowledge(File file) throws Exception{
		// A missing archive leaves the engine untouched.
		if(!file.exists())
			return;
		
		synchronized (KnowledgeEngine.class) {
			ArchiveService srcs=new ArchiveService(file);
			srcs.extractAllToLocation(KNOWLEDGE_PATH);
			
			// Clearing the instance makes the next getInstance build an engine from the extracted
			// files. Engines that callers already hold are not changed.
			current=null;
		}
	}
	

}

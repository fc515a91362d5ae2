/*
 * Keeps every dashboard problems repository in memory, keyed by name, in step with the subfolders
 * of one configuration folder. A single shared instance loads all subfolders when it is created;
 * saving through updateProblemsRepository writes or deletes a subfolder and touches an update
 * file, and each lookup reloads from disk when the file watcher reports that file changed. A
 * repository under the key rootRepository holds entries that lookups merge into every answer.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;

public class DashboardProblemsRepositoryManager {
	
	private static Logger log = Logger.getLogger(DashboardProblemsRepositoryManager.class);
	
	private static DashboardProblemsRepositoryManager current= null;
	
	public static final String DASHBOARD_PROBLEMS_REPOSITORY_FOLDER = Configuration.ZALMERIO_ROOT_PATH + 
			"conf/dashboard/problemsReposiroty";
	
	protected File repositoryFolder = new File(DASHBOARD_PROBLEMS_REPOSITORY_FOLDER);
	
	private final String DASHBOARD_PROBLEMS_REPOSITORY_UPDATE_FILE_NAME = "dashboardProblemsRepositoryUpdateFile";
	
	/**
	 * Touched after every save or delete so the watcher below can detect the change.
	 */
	private File dashboardProblemsRepositoryUpdateFile = new File(
			DASHBOARD_PROBLEMS_REPOSITORY_FOLDER,
			DASHBOARD_PROBLEMS_REPOSITORY_UPDATE_FILE_NAME);
	
	private FileWatcher watcher = new FileWatcher(dashboardProblemsRepositoryUpdateFile);
	
	protected final String ROOT_REPOSITORY_ID = "rootRepository";
	
	/**
	 * Key to repository; the key is the subfolder name, and lookups for objects expect it in
	 * type-id form.
	 */
	protected HashMap problemsRepositories = new HashMap();
	
	protected DashboardProblemsRepository rootRepository;
	
	private DashboardProblemsRepositoryManager(){
		loadProblemsRepositories();
		
	}
	
	public static synchronized DashboardProblemsRepositoryManager getInstance(){
		if (current == null){
			current = new DashboardProblemsRepositoryManager();
		}
		return current;
	}

	
	public void loadProblemsRepositories(){
		if (!repositoryFolder.exists()
    			&& !repositoryFolder.mkdirs()) {
			log.error("Failed to create dashboard problems repository folder " + repositoryFolder);
			return;
		}
		
		DashboardProblemsRepository problemsRepository = null;
		// The map is not cleared first, so a reload adds or replaces keys and keeps any whose
		// folder has gone.
		File[] files = this.repositoryFolder.listFiles();
		if (files != null){
			File f = null;
			for (int i = 0; i < files.length; i++){
				f = files[i];
				if (f.isDirectory()){
					try {
						problemsRepository = new DashboardProblemsRepository();
						problemsRepository.loadProblemsRepository(f);
						this.updateProblemsRepository(problemsRepository, false);
					} catch (Exception e) {
						// A folder that fails to load is skipped; the repository has already
						// logged the error.
						continue;
					}
				}
			}
		}
	}
	
	
	public void updateProblemsRepository(DashboardProblemsRepository problemsRepository){
		this.updateProblemsRepository(problemsRepository, true);
	}
	
	
	public void updateProblemsRepository(DashboardProblemsRepository problemsRepository, boolean doSave){
		String key = problemsRepository.getKey();
		File repositoryFileParent = new File(this.repositoryFolder, key);
		// Saving an empty repository deletes its folder and drops its key, and clears
		// rootRepository when it was the root.
		if (doSave && problemsRepository.isEmpty()){
			try {
				FileUtil.deleteFile(repositoryFileParent);
				synchronized(this.problemsRepositories){
					this.problemsRepositories.remove(key);
				}
				if ((key.equals(this.ROOT_REPOSITORY_ID))){
					this.rootRepository = null;
				}
			} catch (IOException e) {
				log.error("Failed to delete problems repository " + repositoryFileParent, e);
			}
		}else{
			try {
				// Loading passes doSave false, so files just read are not written back.
				if (doSave)
					problemsRepository.saveProblemsRepository(repositoryFileParent);
				
				synchronized(this.problemsRepositories){
					this.problemsRepositories.put(key, problemsRepository);
				}
				if ((key.equals(this.ROOT_REPOSITORY_ID))){
					this.rootRepository = problemsRepository;
				}
				
			} catch (Exception e) {
				log.error("Failed to save problems repository " + repositoryFileParent, e);
			}
		}
		// Only saves touch the update file, so loading never signals a change.
		if (doSave)
			dashboardProblemsRepositoryUpdateFile.setLastModified(System.currentTimeMillis());
	}
	
	public DashboardProblemsRepository getDashboardProblemsRepository(DashboardProblemsRepositoryRequest request){
		
		String type = request.getType();
		String id = request.getId();
		DashboardProblemsRepository response = getDashboardProblemsRepository(type, id);
		"Log".equals(type);
		// When a stored repository is found, it and the root elements are merged into a new
		// instance. Its own entries keep priority.
		if (this.rootRepository != null){
			// With no root repository the stored instance, or null, is returned as it is;
			// otherwise the answer is always a new, non-null repository.
			DashboardProblemsRepository stored = response;
			response = new DashboardProblemsRepository();
			if (stored != null){
				response.merge(stored);
			}
			response.merge(this.rootRepository);
		}
		return response;
	}
	
	
	private DashboardProblemsRepository getDashboardProblemsRepository(String type, String id){
		// The watcher lock keeps two threads from reloading at once.
		synchronized(watcher){
			if (this.needToReload()){
				loadProblemsRepositories();
			}
		}
		DashboardProblemsRepository repository = null;
		if (type != null && id != null){
			// Type Log and id abc give the key Log-abc; a null type or id returns null.
			String key = type + "-" + id;
			synchronized(problemsRepositories){
				repository = (DashboardProblemsRepository)problemsRepositories.get(key);
			}
		}
		return repository;
	}
	

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getDashboardProblemsRepositories() {
		return problemsRepositories;
	}
	
	private boolean needToReload(){
		return watcher.isFileChanged(true);
	}
	
	public void updateProblemsRepository(DashboardProblemsRepositoryUpdateRequest updateRequest){
		DashboardProblemsRepository repository = null;
		if (updateRequest.getObjectType() != null && updateRequest.getObjectId() != null){
			repository = this.getDashboardProblemsRepository(updateRequest.getObjectType(), updateRequest.getObjectId());
		}else{
			// A request without object type and id targets the root repository, created on first
			// use.
			if (this.rootRepository == null){
				this.rootRepository = new DashboardProblemsRepository();
				this.rootRepository.setKey(this.ROOT_REPOSITORY_ID);
			}
			repository = this.rootRepository;
		}
		// A request for an object with no stored repository changes nothing.
		if (repository != null){
			repository.updateProblemsRepository(updateRequest);
			// Saving afterwards deletes the folder if the change left the repository empty.
			this.updateProblemsRepository(repository);
		}
	}
	

	
	/**
	 * Builds the instance, which loads every folder, and runs one lookup for a Log object,
	 * discarding the result.
	 */
	public static void main(String[] args) {
		DashboardProblemsRepositoryManager manager = DashboardProblemsRepositoryManager.getInstance();// The singleton instance.
		DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
		request.setType("Log");
		request.setId("messages_1270562695093");
		manager.getDashboardProblemsRepository(request);
	}

}

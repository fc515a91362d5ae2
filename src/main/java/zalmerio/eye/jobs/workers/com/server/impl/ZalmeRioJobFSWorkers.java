/*
 * Discovers file-system workers: each subdirectory of the configured worker directories is one
 * worker, whose id is the subdirectory name and whose queue is served by a file-system job server.
 * init picks a default directory when none was set and sizes the timestamp array, and start
 * launches a checker thread that polls each directory's modification time. When a timestamp
 * changes, updateWorkers compares the current subdirectory names with those remembered for that
 * directory, registers new workers with the jobs manager and removes the ones that disappeared.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterWorkingUnit;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;

public class ZalmeRioJobFSWorkers extends ZalmeRioJobCommunicationService {

	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Poll interval in milliseconds, read once per instance from configuration, defaulting to
	 * 30000.
	 */
	protected long checkForChangeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.workers.fs.checkForChangeTime",30000L);
	
	protected File[] workersDirs = null;
	
	protected WorkersCheckerThread checkerThread = null;
	
	/**
	 * Parallel to workersDirs; entries start at 0, so the first poll of each existing directory
	 * triggers an update.
	 */
	protected long[] lastModifiedTimes = null;
	
	/**
	 * Maps each directory's absolute path to the set of subdirectory names seen at its last
	 * update.
	 */
	protected HashMap workersMap = new HashMap();
	
	
	
	public void init() {
		//use the default directory in case no one has set the directories
		if(workersDirs == null) {
			File[] fsWorkersDirs = new File[] {new File(Configuration.ZALMERIO_ROOT_PATH+"temp/jobs/workers")};
			setWorkersDirs(fsWorkersDirs);
		}
		if(workersDirs != null) {
			// Sized here, so setWorkersDirs must be called before init for the timestamps to match
			// the directories.
			lastModifiedTimes = new long[workersDirs.length];
		}
	}
	
	public void start() {
		if(workersDirs != null) {
			checkerThread = new WorkersCheckerThread("ZalmeRioJobFSWorkersThread");
			checkerThread.start();
		}
	}
	
	public void dispose() {
		if(checkerThread != null) {
			// The flag stops the loop after its current pass and the interrupt wakes it from
			// sleep; registered workers stay registered.
			checkerThread.setCancel(true);
			checkerThread.interrupt();
		}
	}


	public File[] getWorkersDirs() {
		return workersDirs;
	}

	public void setWorkersDirs(File[] workersDirs) {
		this.workersDirs = workersDirs;
	}

	protected void updateWorkers(File dir) {
		//get old set workers
		HashSet oldSet = (HashSet)workersMap.get(dir.getAbsolutePath());
		//get instance
		ZalmeRioJobsManager mgr = ZalmeRioJobsManager.getInstance();
		if(mgr != null) {
			//we take the list of folders inside
			File[] files = dir.listFiles();
			// If the directory cannot be listed, the remembered set is kept unchanged.
			if(files != null) {
				//create the set list
				HashSet set = new HashSet();
				for (int i = 0; i < files.length; i++) {
					if(files[i].isDirectory()) {
						set.add(files[i].getName());
					}
				}
				//iterate the new added set
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					String name = (String) iterator.next();
					// Names already known for this directory are skipped, so only new
					// subdirectories become workers. For example, with old set {a, b} and current
					// {b, c}, c is added, a is removed and b is left alone.
					if(oldSet != null && oldSet.contains(name)) continue;
					ZalmeRioJobMasterWorkingUnit unit = createMasterUnit(new File(dir,name).getAbsoluteFile());
					if(unit != null) {
						//add the worker
						try {
							mgr.addWorker(unit);
						}
						catch (Exception e) {
							log.error("Failed to add file system worker "+name,e);
						}
					}
				}
				//iterate the old added set
				if(oldSet != null && oldSet.size()>0) {
					for (Iterator iterator = oldSet.iterator(); iterator.hasNext();) {
						String name = (String) iterator.next();
						if(oldSet != null && set.contains(name)) continue;
						try {
							// Removal uses the subdirectory name, which equals the worker id set
							// in createMasterUnit.
							mgr.removeWorker(name);
						}
						catch (Exception e) {
							log.error("Failed to remove worker "+name,e);
						}
					}
				}
				// The new set replaces the old even when an add failed, so that worker is not
				// retried while its subdirectory stays.
				workersMap.put(dir.getAbsolutePath(), set);
			}
		}
	}
	
	protected ZalmeRioJobMasterWorkingUnit createMasterUnit(File dir) {
		// Returns null when the subdirectory vanished after listing; updateWorkers then skips it.
		if(!dir.exists()) {
			return null;
		}
		ZalmeRioJobMasterWorkingUnit unit = new ZalmeRioJobMasterWorkingUnit();
		//in the file system work,the worker id the same as directory (queue dir) name
		unit.setId(dir.getName());
		//create the server
		unit.setCommServer(createServer(dir));
		return unit;
	}
	
	/**
	 * The server only receives its queue directory here; it is neither initialised nor started.
	 */
	protected ZalmeRioJobFSServer createServer(File dir) {
		ZalmeRioJobFSServer server = new ZalmeRioJobFSServer();
		server.setFSQueueDir(dir);
		return server;
	}
	
	class WorkersCheckerThread extends Thread {
		
		protected boolean isCancel = false;
		
		public WorkersCheckerThread() {
			super();
		}

		public WorkersCheckerThread(String name) {
			super(name);
		}

		public void run() {
			while(!isCancel) {
				try {
					//check time stamps
					for (int i = 0; i < workersDirs.length; i++) {
						if(workersDirs[i].exists()) {
							long dirTime = workersDirs[i].lastModified();
							if(dirTime != lastModifiedTimes[i]) {
								updateWorkers(workersDirs[i]);
								// The timestamp is stored only after updateWorkers returns, so a
								// directory whose update threw is rescanned on the next pass.
								lastModifiedTimes[i] = dirTime;
							}
						}
					}
					if(!isCancel) {
						Thread.sleep(checkForChangeTime);
					}
				}
				catch (InterruptedException ie) {
					break;
				}
				catch (Exception e) {
					// Other failures are logged and the next pass starts at once, since the sleep
					// is skipped.
					log.error("Failed check workers directory");
				}
			}
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
		
	}
	
	
}

/*
 * Drives indexing of a set of log ids as a queued job and lets callers read progress, cancel, or
 * delete indexes. executeIndexing checks the license, claims the runner under lock, returning
 * false if a run is already active, then builds a multi-log indexing job and hands it to the job
 * manager, either on a new thread or, in synchronic mode, inline while polling until the job
 * completes or stops. stateChanged, called back by the job, writes a final status and calls reset,
 * which clears the job, ids and running flag and wakes waiters on lock. cancel flags the run and
 * stops the adapter and job; isCancelStuck reports a cancel still pending after a minute.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingPath;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobStatus;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class LogsIndexerRunner implements ZalmeRioJobStateListener
{
	protected transient Logger log = Logger.getLogger(this.getClass());
	
	protected IndexAdapter indexer;
	protected String[] logsIds;
	protected JobStatus status;
	protected boolean isRunning = false;
	protected boolean isCancel = false;
	protected Thread thread;
	/**
	 * Monitor that guards isRunning, isCancel, job and thread changes; a synchronic
	 * executeIndexing waits on it and reset notifies it.
	 */
	protected Object  lock 		= new Object();
	protected boolean synchronic = false;
	/**
	 * Stays -1 when neither property read by init is set.
	 */
	protected double  cpuLimit = -1;
	ThreadsUtilization  threadsUtilization;
	protected boolean multiThreaded = true;
	protected boolean doOptimization = false;
	
	 protected ZalmeRioQueueJob job = null;
	 /**
	  * Milliseconds since the epoch of the last cancel, or -1 when none is pending; isCancelStuck
	  * compares it with the current time.
	  */
	 protected long lastCancelTimeStamp = -1;
	
	public LogsIndexerRunner()
	{
		this(SearchEngineManager.getInstance().getDefaultIndexAdapter());
	}
	
	public LogsIndexerRunner(IndexAdapter indexer)
	{
		this.indexer = indexer;
		init();
		
	}
	
	public void init()
	{
		// Reads "cpuLimit" first and falls back to "linearRecords.cpuLimit"; if both are absent
		// the value remains -1.
		cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		
		if (cpuLimit == -1)
		{
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		
		// A fresh status on each init; executeIndexingJobs calls init again only if status has
		// become null.
		status = new ZalmeRioQueueJobStatus();
		lastCancelTimeStamp = -1;
	}
		
	public IndexAdapter getIndexer() 
	{
		return indexer;
	}

	public void setIndexer(IndexAdapter indexer) 
	{
		this.indexer = indexer;
	}
	

	public String[] getLogsIds() 
	{
		return logsIds;
	}

	public boolean isRunning() 
	{
		return isRunning;
	}

	public JobStatus getStatus() 
	{
		if (status != null  && job != null )
		{
			
			// Stays 1 for a job that is not a group job, so a single job reports 1/N whatever its
			// progress.
			int indexedLogs = 1;
			
			if (job instanceof ZalmeRioQueueGroupJob)
			{
				ZalmeRioQueueGroupJob  groupJob = (ZalmeRioQueueGroupJob) job;
				indexedLogs = groupJob.getCompletedJobsCount();
			}
			
			if (!isCancel )
			{	
				
				// For example, 3 completed jobs out of 5 ids gives "3/5 logs indexed".
				status.setCurrentStatus(indexedLogs + "/" + logsIds.length + " logs indexed");
			}
			else
			{
				status.setCurrentStatus(indexedLogs + "/" + logsIds.length + " logs canceled");
			}
			
		}
		
		// Returns null once reset has cleared isRunning, even though status still holds the final
		// message.
		if (isRunning())
			return status;
		
		return null;
	}
	
	
	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic)
	{
		this.synchronic = synchronic;
	}
	
	

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean executeIndexing(String[] logsIds)
	{
		return executeIndexing(logsIds, null, null);
	}
	
	public boolean executeIndexing(String[] logsIds, UserContext userContext, String initiator)
	{
		// checking license.
		if (!SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine"))
			return false;
		
		// Test-and-set under lock, so only one run can be active; a second call made while running
		// returns false.
		synchronized (lock)
		{
			if (isRunning)
				return false;
		
			lastCancelTimeStamp = -1;
			this.logsIds = logsIds;
			isRunning = true;
			isCancel = false;
		}
		
		if (isSynchronic())
		{
			// In synchronic mode the job is built on the caller's thread, then the loop below
			// checks the job field until it is done or cleared.
			executeIndexingJobs();
			
			while (job != null)
			{	
				// Copies the shared field because stateChanged may call reset and set it to null
				// between the checks.
				ZalmeRioQueueJob  tmpJob = job;
				
				if ((tmpJob == null) || tmpJob.isJobCompleted() || tmpJob.isStopped())
					return true;
				
				 synchronized (lock) 
				 {	
					try 
					{
						// Waits up to 1000 ms or until reset calls notifyAll; an interrupt ends
						// the wait and still returns true.
						lock.wait(1000);
					} 
					catch (InterruptedException ex) 
					{
						return true;
					}
				}
			}
			
			// Reached when job is null, for example when there were no ids or building failed and
			// reset already ran.
			return true;
		}
		
		
		// Asynchronous mode: the job is built on a new thread, so this method returns true before
		// the job exists.
		thread = new Thread()
		{
			@Override
			public void run()
			{
				executeIndexingJobs();
			}
		};
		
		thread.start();
		
		return true;
	}
	
	
	protected void executeIndexingJobs()
	{		
		if (status == null)
		{
			init();
		}
		
		status.reset();
		
		// With no ids there is nothing to queue, so the runner is released at once.
		if ((logsIds == null) || (logsIds.length == 0))
		{
			reset();
			return;
		}
		
		String type = "manual";
		
		try
		{	
			ZalmeRioIndexingMultiJobBuilder  builder = new ZalmeRioIndexingMultiJobBuilder();
			
			builder.setUseIfIndex(false);
			builder.setIndexingType(type);
			builder.setCpuLimit(getCpuLimit());
			builder.setLogIdsCol((Collection) Arrays.asList(logsIds));
			
			job = builder.createZalmeRioQueueJob();
			
			if (job != null) 
			{	
				if (status instanceof ZalmeRioQueueJobStatus)
				{
					((ZalmeRioQueueJobStatus) status).setJob(job);
				}
				
				// The listener is registered before the job is queued, so a state change right
				// after addJob still reaches stateChanged.
				job.addZalmeRioJobStateListener(this);
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
			
			
			
		}
		catch(Throwable ex)
		{
			// Any Throwable from the builder or the job manager releases the runner; the listener
			// is detached first so a late callback from that job does not reset again.
			log.error("Failed to add indexing job for group " + type);
			
			if (job != null) 
			{	
				try
				{
					job.removeZalmeRioJobStateListener(this);
				}
				catch(Exception exm)
				{
				}
			}
			
			reset();
		}
	}

	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) 
	{
		// The event source is cast to ZalmeRioQueueJob; this local hides the job field for the
		// rest of the method.
		ZalmeRioQueueJob  job = (ZalmeRioQueueJob) event.getSource();
		
		// Intermediate state changes are ignored; only completion or stop ends the run.
		if (job.isJobCompleted() || job.isStopped())
		{	
			int indexedLogs = 1;
			
			try
			{
				if (job instanceof ZalmeRioQueueGroupJob)
				{
					ZalmeRioQueueGroupJob  groupJob = (ZalmeRioQueueGroupJob) job;
					indexedLogs = groupJob.getCompletedJobsCount();
				}
			
				
				// logsIds may already be null if reset ran earlier, in which case the final
				// message is skipped.
				if ((status != null) && (logsIds != null))
				{	
					status.setCurrentStatus( 
						((isCancel)? "Indexing was canceled. ": "") + 
						"Finished indexing " + 
						" (" + indexedLogs + "/" + logsIds.length +") logs successfully");
				}
			}
			catch(Throwable ex)
			{
				log.error("log indexing runner stateChanged completed ", ex );
			}
			finally
			{
				// reset in finally frees the runner even if building the message throws.
				this.reset();
			}
		}		
	}
	
	
	
	
	/**
	 * Indexes each log in order on the current thread with its own default adapter, checking
	 * isCancel before each log, and ends by calling reset.
	 */
	protected void executeLogsIndexing(UserContext userContext, String initiator)
	{
		status.reset();
		int i = 0;
		String  currentLbmId = null;
		LinearBrowsingManager lbm = null;
		IndexAdapter indexer = null;
		
		try
		{	 
			status.setCurrentStatus( "Start indexing " + logsIds.length + " logs");
			SiteManagment  mgmt = SiteManagment.getInstance();
			
			for (;(!isCancel) && (i < logsIds.length); i++)
			{
				lbm = mgmt.getLogBrowserManager(logsIds[i]);
				
				if (lbm != null)
				{
					// Logs that do not use indexing are skipped but still disposed.
					if (lbm.isUseIndexing())
					{	
						currentLbmId = lbm.getId();
						lbm.setUsingProxy(false);
						
						status.setCurrentStatus( "Current Indexing: " + lbm.getName() + " (" + (i + 1) + "/" + logsIds.length + ")");
						IndexingRequest indReq = new LogIndexingRequest(lbm, false);
						indReq.setCpuLimit(cpuLimit);
						indReq.setUserContext(userContext);
						indReq.setInitiator(initiator);
						
						indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
						
						// Indexing runs only when the adapter accepts the request; the inner
						// finally then removes the process info and clears the adapter.
						if ( indexer.setIndexingRequest(indReq))
						{
							try
							{	
								indexer.addProcessInfo(null);
								indexer.index();
							}
							finally
							{
								indexer.removeProcessInfo();
								indexer.clear();
								indexer = null;
							}
						
						}
						
					}
					
					lbm.dispose();
					lbm = null;
				}
			}
			
			if (isCancel)
			{
				if ((indexer != null) && (!indexer.isIndexCompleted()))
				{
					deleteIndex(currentLbmId);
					
					if(i > 0)
					{
						i--;
					}
				}
			}
			
			// i equals the number of ids the loop went through, e.g. 5 ids with a cancel seen
			// after the second gives "(2/5)".
			status.setCurrentStatus( 
					((isCancel)? "Indexing was canceled. ": "") + 
					"Finished indexing " + 
					" (" + i + "/" + logsIds.length +") logs successfully");
		}
		catch(Exception ex)
		{
			// Interrupts are reported without logging; any other exception is logged together with
			// the id of the log being indexed.
			if (! (ex instanceof InterruptedException))
			{
				status.setCurrentStatus( 
						((isCancel)? "Indexing has failed. ": "") + 
						"Finished indexing " + 
						" (" + i + "/" + logsIds.length +") logs successfully");
				log.error("Failed to execute log indexing " + currentLbmId, ex);
			}
			else
			{	
				status.setCurrentStatus( 
						((isCancel)? "Indexing was canceled. ": "") + 
						"Finished indexing " + 
						" (" + i + "/" + logsIds.length +") logs successfully");
			}
		}
		finally
		{
			// Disposes a manager still held when an exception came between lookup and dispose.
			if (lbm != null)
			{
				lbm.dispose();
			}
			
			if (indexer != null)
			{
				indexer.clear();
				indexer = null;
			}
			reset();
		}
	}

	// delete all indexes in the main and all alternate indexing paths
	public boolean deleteIndexes()
	{
		// Requires a valid SearchEngine license and a non-demo license; in asynchronous mode true
		// means deletion was started, not that it finished.
		if (SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine") &&
				!ZalmerioLicenseManager.getInstance().isDemo())
		{
			if ( !isSynchronic())
			{
				
				thread = new Thread()
				{
					public void run()
					{
						// Cancels any running indexing before the index directories are removed.
						cancel();
						deleteLogsIndexes();					
					}
				};
				
				thread.start();
			}
			else
			{
				this.cancel();
				this.deleteLogsIndexes();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Synchronized on this object, not on lock, so deletions are serialized with each other but
	 * not with cancel or reset.
	 */
	protected synchronized void deleteLogsIndexes()
	{
		SearchEngineConfiguration  searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
		File indexDir = new File(searchEngineConfig.getMainIndexingPath());
		
		deleteLogsIndexes(indexDir);
				
		// deleting alternate indexing paths
		List indexPaths = searchEngineConfig.getAlternateIndexPaths();
		if (indexPaths != null)
		{
			for (int i = 0; i < indexPaths.size(); i++)
			{
				IndexingPath indexingPath = (IndexingPath)indexPaths.get(i);
				String path = DefaultIndexingHelper.updateIndexPath(indexingPath.getIndexPath());
				indexDir = new File(path);
				deleteLogsIndexes(indexDir);
			}
		}		
	}
	
	protected synchronized void deleteLogsIndexes(File indexDir)
	{
		// Only subdirectories are treated as indexes; each directory name becomes the
		// IndexedObject id passed to the adapter.
		File[] indexDirs = indexDir.listFiles(new FileFilter() 
				{  
					public boolean accept(File file) 
					{   
						return file.isDirectory();  
					}
				});
		
		// the directory may not exist or may not be readable
		if (indexDirs == null)
		{
			return;
		}
		
		for(int i = 0; i < indexDirs.length; i++)
		{
			File f = indexDirs[i];
			IndexedObject indObj = new IndexedObject(f.getName()) ; 
			indexer.removeIndex(indObj);			
		}
	}
	
	
	
	public boolean deleteIndex(String logId)
	{
		if (SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine") &&
				!ZalmerioLicenseManager.getInstance().isDemo())
		{
			if ( !isSynchronic())
			{
				
				// Unlike deleteIndexes, no cancel is issued before this deletion.
				thread = new Thread()
				{
					public void run()
					{
						deleteLogIndex(logId);
					}
				};
				
				thread.start();
			}
			else
			{
				this.deleteLogIndex(logId);
			}
			
			return true;
		}
		
		return false;
	}
	
	protected synchronized void deleteLogIndex(String logId)
	{
		// Only the last path element of the log's index directory is used as the object id.
		File f = new File(DefaultIndexingHelper.getIndexDirectory(logId));
		IndexedObject indObj = new IndexedObject(f.getName()) ; 
		indexer.removeIndex(indObj);	
	}
	
	protected void reset()
	{
		// Releases the runner for the next executeIndexing; isCancel is left as it is and is
		// cleared when the next run starts.
		synchronized(lock)
		{
			thread = null;
			
			if (threadsUtilization != null)
			{
				threadsUtilization = null;
			}
			
			job = null;
			
			isRunning = false;
			lastCancelTimeStamp = -1;
			
			logsIds = null;
			// Wakes a synchronic executeIndexing waiting on lock so it re-checks the job field at
			// once.
			lock.notifyAll();
		}
	}
	
	public void cancel()
	{
		synchronized(lock)
		{
			// The flag and timestamp are set even when nothing is running; isCancelStuck reports
			// only while isRunning is also true.
			isCancel = true;
			
			if (indexer != null)
			{
				indexer.cancel();
			}
			
			if (threadsUtilization != null)
			{
				threadsUtilization.stop();
			}
		
			lastCancelTimeStamp = System.currentTimeMillis();
			
			if (job != null)
			{	
				// A stop reported back through stateChanged writes the final status and resets the
				// runner.
				job.stopJob();
			}
		}
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) 
	{
		this.isCancel = isCancel;
	}
	
	public boolean isMultiThreaded() 
	{
		return multiThreaded;
	}

	public void setMultiThreaded(boolean multiThreaded) 
	{
		this.multiThreaded = multiThreaded;
	}
	
	/**
	 * Status that, while the outer runner is running and not canceled, appends the adapter's
	 * current status to its own message, preferring the held runner's adapter and falling back to
	 * the outer indexer.
	 */
	class RunnerJobStatus extends JobStatus {
		
		LogIndexerRunner runner;

		private static final long serialVersionUID = -8775633414457811295L;
		
		RunnerJobStatus(){}
		
		RunnerJobStatus(LogIndexerRunner runner){
			this.runner = runner;
		}
		
		public String getCurrentStatus(){
			
			String  result = super.getCurrentStatus();
			
			IndexAdapter statusIndexer = (runner != null)? runner.getIndexer() : null;
			
			if (LogsIndexerRunner.this.isRunning  && !LogsIndexerRunner.this.isCancel){
				
				String  indexInfo = null;
				
				if (statusIndexer != null){	
					indexInfo = statusIndexer.getStatus().getCurrentStatus();
				}else if (LogsIndexerRunner.this.indexer != null){
					indexInfo = LogsIndexerRunner.this.indexer.getStatus().getCurrentStatus();
				}
				
				if (indexInfo != null){
					
					if (result != null){
						// For example, "Start" and "50%" join as "Start - 50%".
						result += " - " + indexInfo;
					} else {
						result = indexInfo;
					}
				}
			}
			
			if (statusIndexer != null){
				
				// These flags are only ever set to true here, never cleared.
				if (statusIndexer.getStatus().isFinish()){
					setFinish(true);
				}
				
				if (statusIndexer.getStatus().isFailed()){
					setFailed(true);
				}
				
			}
			
			return result;
		}
		
		
		
	}

	public boolean isDoOptimization() {
		return doOptimization;
	}

	public void setDoOptimization(boolean doOptimization) {
		this.doOptimization = doOptimization;
	}


	public long getLastCancelTimeStamp() {
		return lastCancelTimeStamp;
	}

	public boolean isCancelStuck() {
		
		// Stuck means still running more than 60,000 ms after cancel; a cancel at time t with the
		// runner still running at t plus 61 s returns true.
		if (isRunning  &&  (lastCancelTimeStamp > 0)){
			
			long  now = System.currentTimeMillis();
			
			if ( (now - lastCancelTimeStamp) > (60 * 1000)){
				return true;
			}
			
		}
		
		return false;
	}





}

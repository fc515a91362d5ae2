/*
 * Runs a queued indexing job for one log. execute reads the log id, the indexing type and an
 * optional CPU limit from the job's detail data. It builds a LogIndexingRequest whose
 * optimization, threshold and initiator settings depend on the type, then hands it to a new
 * LogIndexerRunner. While the runner works, an IndexStatusHandler installed on the inherited
 * status forwards progress queries to the runner's index adapter status through getRunnerStatus.
 * stop acts on the current runner, and dispose, called from execute's finally block, detaches the
 * handler and releases the runner.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioIndexingJobExecuter extends ZalmeRioQueueJobExecuter {
	
	
	/**
	 * Accepted values of the indexingType detail. Any other value leaves needToRun false, so
	 * execute returns success without indexing anything.
	 */
	public static final String DELTA_INDEXING_TYPE = "delta";
	public static final String GLOBAL_INDEXING_TYPE = "global";
	public static final String MANUAL_INDEXING_TYPE = "manual";
	public static final String UPGRADE_INDEXING_TYPE = "upgrade";
	
	
	
	/**
	 * Keys read from the job's detail data. logId and indexingType must be non-empty strings, and
	 * cpuLimit, when present, must be a Double or the cast throws.
	 */
	public static final String LOG_ID_ATT = "logId";
	public static final String INDEXING_TYPE_ATT = "indexingType";
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	
   /**
    * Set by execute and cleared by dispose. getRunnerStatus copies it to a local first, so it is
    * null-checked only once per call.
    */
   protected LogIndexerRunner indexerRunner = null;
		
	public ZalmeRioIndexingJobExecuter() {
		
	}
	
	@Override
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception{
		super.initTask(req);		
		
	}

	@Override	
	public ZalmeRioJobTaskResponse execute() throws Exception{
		String logId = (String)getDetailsData(LOG_ID_ATT);
		String type  = (String)getDetailsData(INDEXING_TYPE_ATT);
		// These early returns come before the try block, so dispose is not called for them.
		if (logId == null || logId.length() == 0)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No log id was supplied");
		if (type == null || type.length() == 0)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No indexing type was supplied");
		boolean needToRun = false;
		try {
			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			
			
			LogIndexingRequest indReq = new LogIndexingRequest(logId,false);
			Double cpuLimit = (Double)getDetailsData(CPU_LIMIT_ATT);
			// A missing cpuLimit is passed on as -1.
			indReq.setCpuLimit(cpuLimit == null?-1:cpuLimit);
			int minDocsToForceOptimize = -1;
			if (type.equals(DELTA_INDEXING_TYPE)){
				// Delta indexing looks at the current index status first. A null status leaves
				// needToRun false, and the job reports success without indexing.
				IndexStatus indexStatus = indexer.getIndexStatus(new IndexedObject(logId));
				if (indexStatus != null){
				// The run is skipped only when all three hold: the status is neither NEED_TO_INDEX
				// nor AUTO_INDEX, the size to index is 0 or less, and the check is enabled (the
				// default). For example, with the default config and a size of 0 the run is
				// skipped, but setting index.task.checkSizeToIndex to false makes every delta job
				// with a status run.
				boolean checkSizeToIndex = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.task.checkSizeToIndex",true);
				// nothing new to index for this log
				if (indexStatus.getStatus() != IndexStatus.NEED_TO_INDEX && indexStatus.getStatus() != IndexStatus.AUTO_INDEX &&
					indexStatus.getSizeToIndex() <= 0 && checkSizeToIndex)
					needToRun = false;
				else{
					indReq.setDoOptimization(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringDeltaIndexing", true));
					minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing", -1);
					indReq.setMinDocsToForceOptimization(minDocsToForceOptimize);
					indReq.setInitiator("Delta indexing");
					// Only delta requests set waitIfIndexing to false.
					indReq.setWaitIfIndexing(false);
					needToRun = true;
				}
				}
			}else if (type.equals(GLOBAL_INDEXING_TYPE)){
				indReq.setDoOptimization(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringGlobalIndexing", true));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringGlobalIndexing", -1);
				indReq.setMinDocsToForceOptimization(minDocsToForceOptimize);
				// Only global indexing reads the reindex flag, which defaults to false.
				indReq.setReIndex(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.reindexByGlobalIndexing", false));
				indReq.setInitiator("Global indexing");
				needToRun = true;	
			}else if (type.equals(MANUAL_INDEXING_TYPE)){
				indReq.setDoOptimization(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringManualIndexing", true));
				minDocsToForceOptimize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringManualIndexing", -1);
				indReq.setMinDocsToForceOptimization(minDocsToForceOptimize);
				indReq.setInitiator("Manual indexing");
				needToRun = true;	
			}else if (type.equals(UPGRADE_INDEXING_TYPE)){
				// Upgrade indexing never optimizes and never sets a minimum-docs threshold.
				indReq.setDoOptimization(false);
				indReq.setInitiator("Upgrade indexing");
				needToRun = true;				
			}
			
			if (needToRun){
				indexerRunner = new LogIndexerRunner();
				indexerRunner.setRequest(indReq);
				// The handler is installed before run, so status queries made during indexing
				// reach the runner's adapter.
				IndexStatusHandler handler = new IndexStatusHandler();
				status.setStatusHandler(handler);
				indexerRunner.run(null);
			}
			
			// Success is also returned when no run was needed.
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);		   
		}catch (Throwable e){
			log.error("Failed to execute " + type + " indexing job for log " + (logId == null?"N/A":logId),e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"Failed to execute " + type + " indexing job for log " + logId);
		}finally{
		  // If dispose throws here, that exception replaces the response being returned.
		  dispose();	
		}
		
	}
	
	@Override
	public void stop() throws Exception{
		if (indexerRunner != null)
			indexerRunner.stop();
	}
	
	@Override
	public void dispose() throws Exception{
		if (status != null)
		status.setStatusHandler(null);
		if (indexerRunner != null){
	       indexerRunner.dispose();
	       indexerRunner = null;
		}
	}
	
	/**
	 * Returns null when there is no runner or the runner has no indexer.
	 */
	protected JobStatus getRunnerStatus(){
		LogIndexerRunner runner = indexerRunner;	   
		IndexAdapter adapter = runner == null?null:runner.getIndexer();
		return adapter == null?null:adapter.getStatus();		 
	}
	
	/**
	 * Each method falls back to null or 0 while no runner status is available.
	 */
	class IndexStatusHandler implements JobStatusHandler{

		@Override
		public String getCurrentStatus() {			   
		   JobStatus status = getRunnerStatus();
		   if (status != null)
			   return status.getCurrentStatus();
			return null;
		}

		@Override
		public long getPosition() {			
			JobStatus status = getRunnerStatus();
			if (status != null)
			    return status.getPosition();
			return 0;
		}

		@Override
		public long getTotalSize() {
			JobStatus status = getRunnerStatus();
			if (status != null)
			    return status.getTotalSize();
			return 0;
		}		
	}

}

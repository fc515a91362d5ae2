/*
 * Runs a queued widget data generation job. execute reads a WidgetDataHandlerRequest and a
 * generation type from the detail data. The type is only checked for presence and used in
 * messages. execute then picks the WidgetDataHandler for the request's gadget type and calls
 * getWidgetUIData with the request. An IndexStatusHandler on the job status answers progress
 * queries through getRunnerStatus, which reads indexerRunner. dispose, called in finally, removes
 * that handler and releases any runner.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

public class ZalmeRioWidgetDataJobExecuter extends ZalmeRioQueueJobExecuter {
	
	
	/**
	 * Named generation types; execute accepts any non-empty value.
	 */
	public static final String SCHDULED_WIDGET_DATA_GENERATION_TYPE = "scheduled";
	public static final String MANUAL_WIDGET_DATA_GENERATION_TYPE = "manual";
	
	
	
	public static final String LOG_ID_ATT = "logId";
	/**
	 * Must hold a WidgetDataHandlerRequest, otherwise the cast throws before the try block.
	 */
	public static final String WIDGET_DATA_HANDLER_REQUEST_ATT = "widgetDataHandlerRequest";
	public static final String WIDGET_DATA_GENERATION_TYPE_ATT = "widgetDataGenerationType";	
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	
	 protected LogIndexerRunner indexerRunner = null;
	
	public ZalmeRioWidgetDataJobExecuter() {
		
	}
	
	@Override
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception{
		super.initTask(req);
		
		
	}

	@Override	
	public ZalmeRioJobTaskResponse execute() throws Exception{
		WidgetDataHandlerRequest widgetDataHandlerRequest = (WidgetDataHandlerRequest)getDetailsData(WIDGET_DATA_HANDLER_REQUEST_ATT);
		String type  = (String)getDetailsData(WIDGET_DATA_GENERATION_TYPE_ATT);
		// These early returns precede the try block, so dispose is not called for them.
		if (widgetDataHandlerRequest == null)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No widget data handler request was supplied");
		if (type == null || type.length() == 0)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No indexing type was supplied");				
		try {
			
			boolean needToRun = true;			
			if (needToRun){
				WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getGadgetType());
				// An unknown gadget type yields a FAIL response, and the finally block still runs
				// dispose.
				if (widgetDataHandler == null)
					return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No widget data handler was found for request " + widgetDataHandlerRequest.getKey());
								
				// The handler is installed before generation starts, so status queries made during
				// getWidgetUIData go through getRunnerStatus.
				IndexStatusHandler handler = new IndexStatusHandler();
				status.setStatusHandler(handler);
				widgetDataHandler.getWidgetUIData(widgetDataHandlerRequest);				
			}
			
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);		   
		}catch (Throwable e){
			// widgetDataHandlerRequest cannot be null here because of the earlier check, so getKey
			// can be called in both messages.
			log.error("Failed to execute " + type + " widget data generation for request " + widgetDataHandlerRequest.getKey(), e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"Failed to execute " + type + " widget data generation for request " + widgetDataHandlerRequest.getKey());
		}finally{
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
		// The status is checked for null before the handler is cleared, so that the status stops
		// calling back into this executer.
		if (status != null)
		status.setStatusHandler(null);
		if (indexerRunner != null){
	       indexerRunner.dispose();
	       indexerRunner = null;
		}
	}
	
	/**
	 * Returns null when indexerRunner is null or its runner has no indexer.
	 */
	protected JobStatus getRunnerStatus(){
		LogIndexerRunner runner = indexerRunner;	   
		IndexAdapter adapter = runner == null?null:runner.getIndexer();
		return adapter == null?null:adapter.getStatus();		 
	}
	
	/**
	 * Each method returns null or 0 while getRunnerStatus has no status to forward.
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

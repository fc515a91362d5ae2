package zalmerio.eye.data.index.adapters.defaultadapter;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumerThread;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Implementation of the ResourceConsumer interface,
 * responsible for indexing logs
 *
 */
public class LogIndexerRunner implements ResourceConsumer{
	
	public static final String DEFAULT_INDEX_KEY = "DEFAULT_INDEXER";
	
	//the actual indexing process object
	protected IndexAdapter indexer;
	
	//the request for indexing
	protected LogIndexingRequest request;
	
	//the thread on which the indexing request currently runs
	protected ResourceConsumerThread runningThread;
	
	//the log browsing manager of the indexed log
	protected LogBrowsingManager lbm;
	
	//indicates if the runner has been disposed
	protected boolean disposed = false;
	
	/**
	 * The logger for the class
	 */
	protected static final Logger log = Logger.getLogger(LogIndexerRunner.class);
	
	/**
	 * Empty constructor
	 */
	public LogIndexerRunner(){		
	}
	
	/**
	 * <br>Getter for the thread on which the reader currently runs.</br>
	 * 
	 * @return the thread on which the reader currently runs
	 */
	public ResourceConsumerThread getRunningThread() {
		return runningThread;
	}

	/**
	 * <br>Setter for the thread on which the reader currently runs.</br>
	 * 
	 * @param runningThread the thread on which the reader currently runs
	 */
	public void setRunningThread(ResourceConsumerThread runningThread) {
		this.runningThread = runningThread;
	}
	
	/**
	 * Generic getter for the runner resource (the track thread).
	 */
	public Object getResource(){
		return runningThread;
	}
	
	/**
	 * Generic setter for the runner resource (the track thread).
	 */
	public void setResource(Object resource){
		// Anything other than a ResourceConsumerThread fails the cast with a ClassCastException.
		setRunningThread((ResourceConsumerThread)resource);
	}

	/**
	 * Starts indexing.
	 * The indexer creates an index for the reader.
	 */
	public void run(ResourceConsumptionInfo info) throws Exception{
		
		try{
		//init and initiate indexing
		if(init()){
			
			//local copy, the field may be cleared by a concurrent stop
			IndexAdapter indexer = this.indexer;
			// When init returns false, nothing is indexed and the runner is only disposed.
			if(indexer != null){
				try{
					indexer.addProcessInfo(null);
					indexer.index();
				}
				finally{
					// Runs even when index throws, so the process info never outlives the call.
					indexer.removeProcessInfo();
				}
			}
		}
		}
		finally{
		//disgard the resources
		dispose();
		}
	}
	
	/**
	 * Stops the execution of the reader.
	 * Closes all readers.
	 */
	public void stop(){
		
		//cancel the indexing
		if(indexer != null)
			indexer.cancel();
		
		//disgard the resources
		dispose();
	}
	
	/**
	 * Initialization method for the reader.
	 */
	public boolean init(){
		      
		//create the index adapter for the default index adapter
		indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		
		//get the reader from the request
		Object o = request.getIndexedObject();
		
		// request must be set before init. The indexed object starts as the log id; once it is
		// resolved, the request holds the manager instead, so a later init skips this block.
		if(o != null && o instanceof String && lbm == null){
			String lbmId = (String)o;
			
			try {
				//create a new log browsing manager
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
				
				if(lbm == null){
					log.error("Failed to get lbm for " + lbmId);
					return false;
				}
				else{
					//set flags for the manager
					lbm.setUsingProxy(false);
					lbm.setMaskData(false);
					request.setIndexedObject(lbm);
					
					//in case this is a re-indexing request, we must remove any existing indexed data for the reader we get
					if(request.isReIndex())
						indexer.removeIndex(new IndexedObject(lbmId));
				}
			} catch (Exception e) {
				log.error("Failed to get log browsing manager " + lbmId,e);
				return false;
			}
		}
				
		//set the indexing request to the indexing adapter
		return indexer.setIndexingRequest(request);
	}

	/**
	 * Discards the LBM and the index adapter.
	 */
	public void dispose() {

		//do nothing if the runner has already been disposed
		if(disposed)
			return;
				
		// The disposed flag makes only the first dispose act; stop and run both call it, and the
		// second call returns at once.
		if(lbm != null){
			lbm.dispose();
			lbm = null;
		}
		
		if(indexer != null){
			indexer.clear();
			// Cleared so that a later stop finds no indexer to cancel.
			indexer = null;
		}
		
		disposed = true;
	}

	/**
	 * <br>Getter for the indexing request for the current object
	 * handled by the runner</br>
	 * 
	 * @return the indexing request for the current object
	 * handled by the runner
	 */
	public LogIndexingRequest getRequest() {
		return request;
	}

	/**
	 * <br>Setter for the indexing request for the current object
	 * handled by the runner</br>
	 * 
	 * @param request the indexing request for the current object
	 * handled by the runner
	 */
	public void setRequest(LogIndexingRequest request) {
		this.request = request;
	}

	/**
	 * <br>Getter for the indexing adapter</br>
	 * 
	 * @return the indexing adapter
	 */
	public IndexAdapter getIndexer() {
		return indexer;
	}

	/**
	 * <br>Setter for the indexing adapter</br>
	 * 
	 * @param indexer the indexing adapter
	 */
	public void setIndexer(IndexAdapter indexer) {
		this.indexer = indexer;
	}
}

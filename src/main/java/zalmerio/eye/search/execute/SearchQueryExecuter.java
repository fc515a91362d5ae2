/*
 * Runs a search for a SearchDataRequest by building a SearchComputation that fills a
 * SearchDataResult, either on the calling thread or on a new thread. init fills in a missing
 * status, result and resource manager. execute and executeSearch register a process entry with the
 * system manager for the length of the search and remove it afterwards. executeIndexSearch and
 * executeComputation reuse or create the computation and run only its index search or its model
 * execution, with no process entry. stop and dispose are passed on to the computation, and the
 * resource manager is disposed only when this object created it.
 */
package zalmerio.eye.search.execute;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputation;
import zalmerio.eye.search.computation.SearchComputationRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class SearchQueryExecuter implements ZalmeRioSystemProcess {

	protected Logger log = Logger.getLogger(getClass());
	protected SearchDataRequest dataRequest = null;
	protected SearchDataResult dataResult = null;
	protected SearchComputation searchComputation = null;
	protected boolean runInBackground = false;

	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	/**
	 * The same status object is given to the computation request and to the process entry, so both
	 * report through one instance.
	 */
	protected JobStatus status = new JobStatus();
	/**
	 * Set by stop and cleared again by init.
	 */
	protected boolean isCancel = false;
    protected ComplexSearchQuery complexQuery = null;
    protected SearchResourcesManager resourceMgr = null;
    /**
     * True only after createSearchResourceManage builds the manager; setResourceMgr clears it, so
     * dispose leaves a manager supplied from outside alone.
     */
    protected boolean isCreatedResources = false;

    protected boolean isDisposed = false;
    
	/**
	 * Only missing parts are created, so a result or manager set through the setters beforehand is
	 * kept; set the request first, because a result created here copies the request at that
	 * moment.
	 */
	public void init(){
        if(status == null){
            status = new JobStatus();
        }
		if(dataResult == null){
			createSearchDataResult();
		}
        if(resourceMgr == null){
            createSearchResourceManage();
        }
        isCancel = false;
	}

	protected void createSearchDataResult() {
		dataResult = new SearchDataResult();
		dataResult.setRequest(dataRequest);
		dataResult.generateDescription();
	}

    protected void createSearchResourceManage(){
        resourceMgr = new SearchResourcesManager();
        resourceMgr.init();
        isCreatedResources = true;
    }
	
	public void execute() {
		// In background mode execute returns at once, and any failure is logged inside
		// executeSearch rather than thrown to the caller.
		if(runInBackground){
			Thread executeThread = new Thread(new Runnable() {
				public void run() {
					executeSearch();					
				}
			});
			executeThread.start();
		}else{
			executeSearch();
		}
		
	}

	public void executeSearch() {
		
		// The result is created before the request check so that the error log in the catch can
		// always read its description.
		if(dataResult == null){
			createSearchDataResult();
		}	
		
		// With no request nothing is registered and no computation is built.
		if(dataRequest == null){
			return;
		}

		// addProcessInfo sits inside the try so the finally block still removes the entry if
		// building or running the computation fails; catching Throwable also covers errors, not
		// just exceptions.
		try {
			addProcessInfo();			
			createSearchComputation();			
			searchComputation.doSearch();
		} catch (Throwable e) {
			log.error("Failed to execute searhc for "+dataResult.getResultDescription(), e);
		}finally{
			removeProcessInfo();
		}
	}

	/**
	 * Each call replaces any earlier computation with a new one that shares this object's status
	 * and resource manager.
	 */
	protected void createSearchComputation() throws Exception {
		SearchComputationRequest computionRequest = new SearchComputationRequest();
		computionRequest.setDataRequest(dataRequest);
		computionRequest.setStatus(getStatus());
		searchComputation = new SearchComputation();
        searchComputation.setResourceMgr(resourceMgr);
		searchComputation.initSearch(computionRequest,dataResult);
	}
	
	/**
	 * Unlike executeSearch, this keeps an existing computation, registers no process entry and
	 * lets exceptions reach the caller; calling it before executeComputation runs both steps on
	 * one computation.
	 */
	public void executeIndexSearch() throws Exception {
		if(dataResult == null){
			createSearchDataResult();
		}	
		if(dataRequest == null){
			return;
		}
		if(searchComputation == null){
			createSearchComputation();
		}	
		searchComputation.runIndexSearch();
	}	
	
	public void executeComputation() throws Exception {
		if(dataResult == null){
			createSearchDataResult();
		}	
		if(dataRequest == null){
			return;
		}
		if(searchComputation == null){
			createSearchComputation();
		}		
		searchComputation.executeModels();
	}		
	

	
    /**
     * Asks the request to build its complex query only when it has none, then keeps the request's
     * query in complexQuery.
     */
    protected ComplexSearchQuery createComplexQuery() {
        if(dataRequest.getComplexQuery() == null){
            dataRequest.updateComplexQuery();
        }
        complexQuery = dataRequest.getComplexQuery();
		return complexQuery;
	}

	public void addProcessInfo() {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		
		// An empty description is generated again so the process label is not just "Search execute
		// ".
		if(dataResult.getResultDescription().length() == 0){
			dataResult.generateDescription();
		}
		
		String desc = "Search execute "+dataResult.getResultDescription();		
		
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("SEARCH_ENGINE", id, "Search Query Executer", desc,
				this, dataRequest.getUserContext(), status, null);
		
		// createProcessInfo may return null, in which case nothing is registered and
		// removeProcessInfo does nothing.
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo() {
		if(processInfo!= null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}	
	

	
	public SearchDataRequest getDataRequest() {
		return dataRequest;
	}

	public void setDataRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public SearchComputation getSearchComputation() {
		return searchComputation;
	}

	public void setSearchComputation(SearchComputation searchComputation) {
		this.searchComputation = searchComputation;
	}

	public boolean isRunInBackground() {
		return runInBackground;
	}

	public void setRunInBackground(boolean runInBackground) {
		this.runInBackground = runInBackground;
	}
	
	public void stop() {
		isCancel = true;
		if(searchComputation != null){
			searchComputation.stop();
		}
	}

	/**
	 * Stops first so a running computation is told to halt before it is disposed; isDisposed then
	 * keeps finalize from disposing a second time.
	 */
	public void dispose() {
		stop();
		if(searchComputation != null){
			searchComputation.dispose();
		}
        if(isCreatedResources() && resourceMgr != null){
            resourceMgr.dispose();
            resourceMgr = null;
        }
        isDisposed = true;
	}

	public ComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(ComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}

    public SearchResourcesManager getResourceMgr() {
        return resourceMgr;
    }

    /**
     * A manager passed in here is treated as owned elsewhere and will not be disposed by this
     * object.
     */
    public void setResourceMgr(SearchResourcesManager resourceMgr) {
        this.resourceMgr = resourceMgr;
        isCreatedResources = false;
    }

    public boolean isCreatedResources() {
        return isCreatedResources;
    }

    public void setCreatedResources(boolean isCreatedResources) {
        this.isCreatedResources = isCreatedResources;
    }

    /**
     * Disposes only if dispose was never called, after the superclass finalizer has run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(!isDisposed){
            dispose();
        }
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }
}

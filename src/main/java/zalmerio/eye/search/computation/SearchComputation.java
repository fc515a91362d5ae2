/*
 * Runs a search job in two phases: an index search built from the request's complex query, then a
 * chain of computation data models fed from the resulting records. initSearch stores the request
 * and result and resolves the complex query, and doSearch then calls runIndexSearch before
 * executeModels, both of which read that query and fill the shared result object. Each computation
 * model takes the previous model as its input and can look up earlier models by name. stop sets
 * the cancel flag and forwards cancellation to the runner and to each created model.
 */
package zalmerio.eye.search.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultIndexTableDataModel;
import zalmerio.eye.search.engine.IndexSearchRequest;
import zalmerio.eye.search.engine.IndexSearchRunner;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.search.resources.SearchResourcesManager;

public class SearchComputation {

	protected final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SearchComputation.class);
	
	protected SearchComputationRequest request = null;
	protected IndexSearchRunner runner         = null;
	protected SearchDataResult result          = null;
	protected ComplexSearchQuery complexQuery  = null;
	
	protected SearchResourcesManager resourceMgr = null;
	/**
	 * Every model built by updateComputationDataModels is appended here in query order so that
	 * stop can cancel it; the list is only ever added to.
	 */
	protected List computationDataModels           = new ArrayList();
	protected SearchResultDataModel  currentDataModel    = null;
	
	protected boolean isCancel = false;
	
	public void doSearch(SearchComputationRequest request) throws Exception {
		doSearch(request, null);
	}

	public void initSearch(SearchComputationRequest request, SearchDataResult result) throws Exception {
		this.request = request;
		// A missing result is replaced by a new one, so later phases can rely on result being
		// non-null even when the request is null.
		if(result == null) result = new SearchDataResult();
		this.result = result;
		
		if(request == null) return;
		updateComplexQuery();
		if(complexQuery == null) return;		
	}

	
	
	public void doSearch(SearchComputationRequest request, SearchDataResult result) throws Exception {
		
		initSearch(request, result);
		doSearch();

	}

	public void doSearch() throws Exception {
		if(isCancel()) return;
		
		runIndexSearch();
		executeModels();
		
	}

	public void executeModels() throws Exception {
		if(isCancel()) return;
		
		if(complexQuery == null) return;
		
		// When index results exist but report no repository change, no models are rebuilt and the
		// result model already set is kept.
		if(result != null && result.getIndexResults() != null && !result.getIndexResults().isRepositoryChanged()) return;
		
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setResourcesManager(resourceMgr);
		model.setDataResult(result);
		result.setResultModel(model);
		
		// The records model is the default current model; updateComputationDataModels may replace
		// it with the last chained model, which can be null.
		currentDataModel = model;		
		
		updateComputationDataModels();
		
		if(currentDataModel != null) {
			executeComputationDataModels();
		}
	
	}

	protected void updateComplexQuery() throws Exception {
		if(request == null || request.getDataRequest() == null) return;
		
		// The data request builds its complex query only if it has none yet; either way the query
		// is then read back from it.
		if(request.getDataRequest().getComplexQuery() == null) {
			request.getDataRequest().updateComplexQuery();
		}
		
		complexQuery = request.getDataRequest().getComplexQuery();
		
		
	}
	
	protected void updateComputationDataModels() {
		if(complexQuery == null) return;
		
		List queries = complexQuery.getComputationQueries();
		if(queries == null) return;
		
		HashMap namesToModels = new HashMap();
		// "searchSummary" and "searchEvents" are registered before any computation model so that
		// models can refer to them by name; a model with one of those names overwrites that entry.
		addComputationResultDataModels(namesToModels);
		
		SearchResultDataModel lastModel = result.getResultModel();
		SearchComputationDataModel dataModel;
		ComputationComplexQuery query;
		String name;
		
		for(int i = 0; i < queries.size(); i++) {
			query = (ComputationComplexQuery) queries.get(i);
			dataModel = query.createComputationDataModel();
			
			if(dataModel != null) {
				dataModel.setDataResult(result);
				dataModel.setResourcesManager(getResourceMgr());
				dataModel.setInputModel(lastModel);
				dataModel.setNamesToDataModels(namesToModels);
				// When there is no data request, -1 is passed as the CPU limit.
				dataModel.setCpuLimit((request != null && request.getDataRequest() != null) ? request.getDataRequest().getCpuLimit() : -1);
				dataModel.setStatus(request.getStatus());
				
				
				dataModel.init();
				computationDataModels.add(dataModel);
				
				name = dataModel.getName();
				if(name != null) namesToModels.put(name, dataModel);
			}
			// the next model is chained to this one, even when none was created
			lastModel = dataModel;

			
		}
		
		// If the last query creates no model, currentDataModel becomes null and executeModels
		// skips execution.
		currentDataModel = lastModel;

	}

	protected void addComputationResultDataModels(HashMap map) {
		if(result.getIndexResults() != null) {
			SearchResultIndexTableDataModel indexModel = new SearchResultIndexTableDataModel();
			indexModel.setIndexSearchResults(result.getIndexResults());
		
			// A positive step or AUTO marks the summary table as over-time; the default of -1
			// leaves it unmarked.
			long steps = getIndexSteps();
			// AUTO marks an over-time step that is not a positive unit
			if(steps > 0 || steps == OverTimeSearchComputationOperation.AUTO) {
				indexModel.setOverTime(true);
			}
			
			map.put("searchSummary", indexModel);
		}

		if(result.getResultModel() != null) {
			map.put("searchEvents", result.getResultModel());	
		}
	}

	protected void executeComputationDataModels() throws Exception {
		// Only the final model in the chain is updated here; its output replaces the result model
		// when non-null, otherwise the records model stays.
		if(currentDataModel instanceof SearchComputationDataModel) {
			SearchComputationDataModel lastDataModel = (SearchComputationDataModel) currentDataModel;
			lastDataModel.update();
			
			SearchResultDataModel model = lastDataModel.getOutputModel();
			if(model != null) {
				result.setResultModel(model);
			}
		}
	}

	public void runIndexSearch() {
		if(isCancel()) return;
		
		DataSearchQuery query = (complexQuery == null ? null : complexQuery.getSearchQuery());
		
		if(query == null) return;
		
		runner = new IndexSearchRunner();
		
		IndexSearchRequest runnerRequest = new IndexSearchRequest(request.getDataRequest());
		
		runnerRequest.setQuery(query);
		runnerRequest.setIndexStep(getIndexSteps());
		
		
		// Unchanged data is ignored only for a cached, optimized query whose data request has a
		// positive start time.
		if(complexQuery.isComplexOptimizedCached() && request.getDataRequest() != null && request.getDataRequest().getStartTime() > 0) {
			runnerRequest.setIgnoreUnchanged(true);
		}

	
		runner.doSearch(runnerRequest, result);	
	}

	/**
	 * Finds the first query with a column whose result name is "searchSummary", ignoring case, and
	 * returns its over-time step: stepUnit times unitCount when stepUnit is positive, else
	 * stepUnit itself. For example, stepUnit 60 and unitCount 5 give 300. The break leaves only
	 * that query's column loop, so later queries are still scanned when it has no overTime
	 * operation; -1 means no step was found.
	 */
	protected long getIndexSteps() {
		long result = -1;
		if(complexQuery == null) return result;
		
		List queries = complexQuery.getComputationQueries();
		if(queries == null) return result;
		
		ComputationComplexQuery query;
		for(int i = 0; i < queries.size(); i++) {
			query = (ComputationComplexQuery) queries.get(i);
			
			SearchComputationColumnInfo[] allColumns = query.getAllQueryColumns();
			if(allColumns != null) {
				for(int j = 0; j < allColumns.length; j++) {
					SearchComputationColumnInfo searchComputationColumnInfo = allColumns[j];
					
					if(searchComputationColumnInfo.getResultName() != null &&  
					   searchComputationColumnInfo.getResultName().equalsIgnoreCase("searchSummary")) {
						
						OverTimeSearchComputationOperation op = (OverTimeSearchComputationOperation) query.getOperationByType("overTime");
						if(op != null) {
							return (op.getStepUnit() > 0 ? (op.getStepUnit() * op.getUnitCount()) : op.getStepUnit());
						}
						break;
					}	
				}
			}	
		}
		
		return result;
	}

	public SearchResourcesManager getResourceMgr() {
		return resourceMgr;
	}

	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
	}
	
	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * The flag is set first so that doSearch, executeModels and runIndexSearch return early, and
	 * then the running index search and each computation model are cancelled.
	 */
	public void stop() {
		isCancel = true;
		
		if(runner != null) {
			runner.stop();
		}
		
		SearchResultDataModel model;
		for(int i = 0; i < computationDataModels.size(); i++) {
			model = (SearchResultDataModel) computationDataModels.get(i);
			model.cancel();
		}
	}
	
	public void dispose() {
		// stop runs only if the job is not already cancelled, so a repeated dispose does nothing.
		if(!isCancel) stop();
		
	}
}

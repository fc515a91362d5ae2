/*
 * Runs a chain of computation data models, parsed from a complex query string, over an input
 * result model and keeps the output of the last one. Each model takes the previous model as input,
 * the first taking inputModel, and all share one SearchDataResult and one map from model names to
 * models. Before the chain is built, unset start and end times and the step are read from the
 * first and last records of a records input model and copied into the request. Only the final
 * model is updated explicitly here.
 */
package zalmerio.eye.search.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.DateUtil;

public class ExtComputationUnit {

	protected String complexQuery;
	protected SearchResultDataModel inputModel;
	protected SearchResultDataModel outputModel;
	/**
	 * execute appends to this list without clearing it, so a second run keeps the models of the
	 * first.
	 */
	protected List computationDataModels = new ArrayList();
    /**
     * The value -1 marks these three as unknown; updateRequestTimes probes the input again while
     * any of them is still -1.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected long step = -1;
    protected SearchDataRequest request = null;
	
	
	public ExtComputationUnit() {
		
	}
	
	public ExtComputationUnit(String complexQuery, SearchResultDataModel inputModel) {
		this.complexQuery = complexQuery;
		this.inputModel = inputModel;
	}
	
	public void execute() throws  Exception {
		// A null query, or a parse that yields null, leaves outputModel as it was.
		if(complexQuery != null){
			List queries = getComputationQueries();
			if(queries != null){		
                SearchDataResult dataResult = createSearchDataResult();
                HashMap namesToModels = new HashMap();
				SearchResultDataModel lastModel = inputModel;				
				for(int i = 0; i < queries.size(); i++){
					ComputationComplexQuery query = (ComputationComplexQuery)queries.get(i);
					SearchComputationDataModel dataModel = query.createComputationDataModel();
					// When a query yields no model, lastModel still becomes null below, so the
					// next model gets a null input.
					if(dataModel != null){
                        dataModel.setDataResult(dataResult);
						dataModel.setInputModel(lastModel);
                        // One map is shared by every model and filled after each init, so when a
                        // model initialises it holds only the models before it; a repeated name
                        // replaces the earlier entry.
                        dataModel.setNamesToDataModels(namesToModels);
						dataModel.init();
						computationDataModels.add(dataModel);
                        String name = dataModel.getName();
                        if(name != null){
                            namesToModels.put(name, dataModel);
                        }
					}
					lastModel = dataModel;
				}
				
				// With an empty query list lastModel is still inputModel, which is updated here
				// only if it is itself a computation data model; a null last model is skipped.
				if(lastModel != null && (lastModel instanceof SearchComputationDataModel)){
					SearchComputationDataModel lastDataModel = (SearchComputationDataModel)lastModel;
					lastDataModel.update();
					outputModel = lastDataModel.getOutputModel();
				}
				
				
			}
		}
		
	}

    private SearchDataResult createSearchDataResult(){
        SearchDataResult dataResult = new SearchDataResult();
        // The request is created once and reused on later runs, so the times written into it
        // persist.
        if(request == null){
            request = new SearchDataRequest();
        }
        updateRequestTimes(request);
        dataResult.setRequest(request);
        return dataResult;
    }

    private void updateRequestTimes(SearchDataRequest request) {
        // Probing happens only for a records input with at least one value unset; otherwise the
        // current values, possibly -1, are copied into the request unchanged.
        if((startTime == -1 || endTime == -1 || step == -1) && (inputModel instanceof SearchResultRecordsModel)){
            SearchResultRecordsModel recordsModel =  (SearchResultRecordsModel)inputModel;
            try{
                recordsModel.goStart();
                SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
                // A batch of up to 100 events is read from each end, and getEventTime takes the
                // first dated record event in the batch returned.
                opRequest.setNumberOfEvents(100);
                SearchDataModelOperationResponse response = recordsModel.next(opRequest);
                startTime = getEventTime(response);
                // If no dated record is found at the start, the end time and step are left as they
                // were.
                if(startTime != -1){
                    recordsModel.goEnd();
                    response = recordsModel.prev(opRequest);
                    endTime = getEventTime(response);
                    if(endTime != -1){
                        step = DateUtil.getSteps(startTime, endTime);
                    }
                }
            }finally {
                // The model is rewound to the start even if reading failed, so the computation
                // chain reads it from the beginning.
                recordsModel.goStart();
            }
        }
        request.setStartTime(startTime);
        request.setEndTime(endTime);
        request.setStep(step);
    }

    /**
     * Returns the date in milliseconds of the first record event whose record and date are both
     * present, or -1 for a null or empty array or when none qualifies; for events [non-record,
     * record without date, record dated t] it returns t.
     */
    private long getEventTime(SearchDataModelOperationResponse response) {
        SearchDataModelEvent[] dataEvents = response.getDataEvents();
        if(dataEvents != null && dataEvents.length > 0){
            for(int i = 0; i < dataEvents.length; i++){
                SearchDataModelEvent dataEvent = dataEvents[i];
                if(dataEvent instanceof SearchDataModelRecordEvent){
                    SearchDataModelRecordEvent recordEvent =(SearchDataModelRecordEvent)dataEvent;
                    SearchResultRecord resultRecord = recordEvent.getRecResult();
                    if(resultRecord != null && resultRecord.getRecordDate() != null ){
                        return resultRecord.getRecordDate().getTime();
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * A new parser is made for each call and parses the current complexQuery.
     */
    protected List getComputationQueries() throws Exception {
		ExtComplexQueryParser parser = new ExtComplexQueryParser();
		return parser.parseComputationsQueries(complexQuery);
	}

	
	public String getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(String complexQuery) {
		this.complexQuery = complexQuery;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public SearchResultDataModel getOutputModel() {
		return outputModel;
	}

	public void setOutputModel(SearchResultDataModel outputModel) {
		this.outputModel = outputModel;
	}

// setters / getters
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public SearchDataRequest getRequest() {
        return request;
    }

    public void setRequest(SearchDataRequest request) {
        this.request = request;
    }
}

/*
 * Serves an events widget showing raw records from one log, narrowed by filters. Request creation
 * stops with null when the log id cannot be set, and otherwise records filter ids, a view type
 * defaulting to "events", column names, a record limit and the time filter. createWidgetUIData
 * builds a forward query that the overridden generateWidgetUIData runs. That method checks the log
 * exists, opens a records model on that single log, reads up to a limit of events from the start
 * or end, and disposes the model. populateResultLinks then links each record to its data
 * reference.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Logs and Filters Events Widget Data Handler
 *
 */
public class LogAndFilterEventsWidgetDataHandler extends LogWidgetDataHandler {

	
	public static final String PARAM_XPLG_VIEW_TYPE = "xplg_viewType";
	
	public static final String DEFAULT_VIEW_TYPE = "events";
	
	/**
	 * Create WidgetDataHandlerRequest
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest){
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		
		//update basic params	
		updateBasicWidgetDataHandlerRequest(widgetDataRequest,widgetDataHandlerRequest);
		
		//Log ID
		if(!updateLogId(widgetDataRequest,widgetDataHandlerRequest)){
			return null;
		}
		
		//filterCollection
		updateFilterIds(widgetDataRequest,widgetDataHandlerRequest);
		
		//View type
		String xplgViewType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_TYPE);
		// Null and empty both become "events", so the stored view type is never empty.
		if(xplgViewType == null || xplgViewType.length() == 0){
			xplgViewType = DEFAULT_VIEW_TYPE;
		}
		widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_TYPE, xplgViewType, false);
		
		// Column Names
		updateColumnNames(widgetDataRequest,widgetDataHandlerRequest);
		
		//Number Of records
		updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest,true);
		
		//time filter
		updateTimeFilter(widgetDataRequest,widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}	
	
	
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest){
		
		GenerateLogUIDataQuery query = new GenerateLogUIDataQuery();
		
		String logId = widgetDataHandlerRequest.getParam("xplg_logId");
		query.logId = logId;
		
		FilterCollection fc = getFilterCollection(widgetDataHandlerRequest);
		query.filterCollection = fc;
		
		query.forward = true;
		return generateWidgetUIData(widgetDataHandlerRequest,query);
	}
	
	
	/**
	 * Returns an error result early when no module member matches the log id. An exception during
	 * that check is only logged, and the query then proceeds as if the log exists.
	 */
	protected UIDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest,GenerateLogUIDataQuery query){
		
		UISearchDataResult dataResult = null;
		
		// Check if log id exists
		try{
			ModuleMember moduleMember = SiteManagment.getInstance().getModuleMember(query.logId);
			if(moduleMember == null){
				// error - log not found
				dataResult = new UISearchDataResult();
				dataResult.setErrorTitle("[Sources Error]");
				dataResult.setErrorMessage("Selected log was not found");
				StringBuffer buffer = new StringBuffer();
				buffer.append("<br>Possible reasons:");
				buffer.append("<br>Log does not exist");
				buffer.append("<br>Permissions problem");
				dataResult.setErrorQuery(buffer.toString());
				return dataResult;
			}
			
		}catch(Exception e){
			log.error(new StringBuilder("Failed to check if log ").append(query.logId).append(" exists").toString(),e);
		}
		
		SearchResultRecordsModel recordsModel = new SearchResultRecordsModel();
		
		String [] logIds = new String[1];
		logIds[0] = query.logId;
		recordsModel.setLogIds(logIds);
		
		// The filter collection is bound to the log id so the filters apply to that log's records.
		recordsModel.addLogIdToFilterCollection(query.logId, query.filterCollection);

		
		//Do Query
		int numOfEvents = query.maxNumOfEvents;
		
		// -1 on the query means no fixed limit. In that case the limit comes from
		// "xplg_maxNumOfRecords", defaulting to 100. For example, "250" gives 250, while an absent
		// value or a non-number such as "abc" leaves 100 (the latter after logging).
		if(numOfEvents == -1){
			numOfEvents = 100;
			
			String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
			if(numOfEventsStr != null && numOfEventsStr.length() > 0){
				try{ 
					numOfEvents = Integer.parseInt(numOfEventsStr);
				}catch(Exception e){
					log.error(new StringBuilder("Failed to parse max number of records ").append(numOfEventsStr).toString());	
				}
			}
		}
		
		dataResult = new UISearchRecordsDataResult();
		// The total is taken from the model before it is positioned or read.
		dataResult.setTotalEvent(recordsModel.getTotalEvent());
		
		// Forward reading starts at the first record and pages with next; otherwise reading starts
		// at the end and pages with prev.
		if(query.forward){
			recordsModel.goStart();
		}else{
			recordsModel.goEnd();
		}
			
		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(numOfEvents);
		SearchDataModelOperationResponse response = (query.forward) ? recordsModel.next(opRequest) : recordsModel.prev(opRequest);
		
		SearchDataModelEvent [] dataEvents = response.getDataEvents();
		// A null or empty page leaves the result with its total but no events.
		if(dataEvents != null && dataEvents.length > 0){
			dataResult.addSearchResultEvents(dataEvents);
		}
		
		recordsModel.dispose();
		
		// The meta is read from the model after its dispose call.
		dataResult.setSearchDataModelMeta(recordsModel.getMetaData());
		
		
		return dataResult;
	}
	
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest,UIDataResult result){
		
		if(result instanceof UISearchDataResult && !result.isError()){
			UISearchDataResult searchResult = (UISearchDataResult)result;
			List events = searchResult.getSearchResultEvents();
			if(events != null && events.size() > 0){
				SearchDataModelRecordEvent event = null;
				for(int i=0;i<events.size();i++){
					// Every event is cast to SearchDataModelRecordEvent. Events without a record
					// result keep no per-row link.
					event = (SearchDataModelRecordEvent)events.get(i);
					SearchResultRecord resultRecord = event.getRecResult();
					if(resultRecord != null){
						GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest, resultRecord.getDataReference());
						event.setLinkWrapper(linkWrapper);
					}
				}	
			}
			
			GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(linkWrapper);
		}
	}
	
	/**
	 * The type follows the view type, which is always non-empty on requests built by
	 * createWidgetDataHandlerRequest.
	 */
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
		String viewType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_TYPE);
		return getWidgetDataResponseTypeByViewType(viewType);
	}
	

	
}

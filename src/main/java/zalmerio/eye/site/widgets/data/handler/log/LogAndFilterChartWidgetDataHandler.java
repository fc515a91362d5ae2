/*
 * Serves a chart widget that counts events in one log grouped by matching filter. Request creation
 * stops with null when the log id cannot be set; otherwise it records filter ids, a request cache
 * execution, a graph type defaulting to "bar", and the time filter. createWidgetUIData builds a
 * grouping query and passes it to the inherited generateWidgetUIData, and doFinal renders the
 * outcome as a table. populateResultLinks then links each row to its filter, and the response type
 * follows the stored graph type.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class LogAndFilterChartWidgetDataHandler extends LogWidgetDataHandler {
	
	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	
	public static final String DEFAULT_GRAPH_TYPE = "bar";

	
	/**
	 * Create WidgetDataHandlerRequest
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest){
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		
		//update basic params	
		updateBasicWidgetDataHandlerRequest(widgetDataRequest,widgetDataHandlerRequest);
		
		//Log ID
		if(!updateLogId(widgetDataRequest,widgetDataHandlerRequest)){
			// A null request means the later parameters are never added.
			return null;
		}
		
		//filterCollection
		updateFilterIds(widgetDataRequest,widgetDataHandlerRequest);
				
		//request cache execution
		addRequestCacheExecution(widgetDataHandlerRequest);
		
		//graph type
		String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		// Both a missing and an empty parameter fall back to "bar". As a result,
		// getWidgetDataResponseType always finds a non-empty graph type on requests built here.
		if(xplgGraphType != null && xplgGraphType.length() > 0){
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
		}else{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}
		
		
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
		
		String extKey = SearchConstants.getExtDataKey("Filters");
		// With extended key K, the query reads "count | group by K | order by count desc | show K
		// as Filters, Count". This gives one row per filter, sorted with the largest count first.
		query.complexQuery = new StringBuilder("count | group by ").
					append(extKey).
					append(" | order by count desc | show ").
					append(extKey).
					append(" as ").
					append("Filters").
					append(", Count").
					toString();
		query.forward = true;
		
		return generateWidgetUIData(widgetDataHandlerRequest,query);
	}
	
	
	
	protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest,SearchResultDataModel resultModel,UISearchDataResult dataResult){
		doFinalTable(widgetDataHandlerRequest,resultModel,dataResult);
	}
	
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest,UIDataResult result){
		
		// Error results and non-search results get no links at all.
		if(result instanceof UISearchDataResult && !result.isError()){
			UISearchDataResult searchResult = (UISearchDataResult)result;
			List events = searchResult.getSearchResultEvents();
			if(events != null && events.size() > 0){
				
				DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
				Date minDate = null;
				Date maxDate = null;
				// Without a time filter, both bounds reach createLinkWrapper as null.
				if(dateFilter != null){
					minDate = dateFilter.getMinDate();
					maxDate = dateFilter.getMaxDate();
				}
				
				SearchResultTableDataRow tableRow = null;
				for(int i=0;i<events.size();i++){
					tableRow = (SearchResultTableDataRow)events.get(i);
					Object obj = tableRow.getValueAt(0);
					// Only rows whose first cell is a SearchObjectIdentityWrapper get a per-row
					// link, built from that filter's id.
					if(obj instanceof SearchObjectIdentityWrapper){
						String filterId = ((SearchObjectIdentityWrapper)obj).getId();
						GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest,minDate, maxDate, null, filterId, false);
						tableRow.setLinkWrapper(linkWrapper);
					}
				}
			}
			
			// The general link is set even when there are no rows.
			GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(linkWrapper);
		}
	}
	
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
		String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		return getWidgetDataResponseTypeByDataGraphType(graphType);
	}
	
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest){
		
		// Messages from the parent come first and filter messages are appended. The result is null
		// only when both sources yield nothing.
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
		
		List filtersValidationMessages = validateFilters(widgetDataHandlerRequest);
		
		if(filtersValidationMessages != null && filtersValidationMessages.size() > 0){
			if(validationMessages == null){
				validationMessages = new ArrayList();
			}
			validationMessages.addAll(filtersValidationMessages);
		}
		
		return validationMessages;
	}
}

/*
 * Produces a table counting a log's events per filter, ordered by descending count. Request setup
 * works like the over-time handler's but stores no chart or display parameters. createWidgetUIData
 * builds the group-by-filter query and doFinal hands the model to the table finishing step.
 * populateResultLinks links each row to its filter within the request's time filter range, and
 * validateWidgetPrefs adds filter checks to the inherited ones.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class LogAndFilterTableWidgetDataHandler extends LogWidgetDataHandler {

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		boolean logExists = updateLogId(widgetDataRequest, widgetDataHandlerRequest);
		
		// A missing log yields null before filters or the time filter are read.
		if(!logExists) {
			//log does not exist
			return null;
		}
		
		//filters
		updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);
		
		addRequestCacheExecution(widgetDataHandlerRequest);
		
		//potential time filter
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		GenerateLogUIDataQuery query = new GenerateLogUIDataQuery();
		
		String logId = widgetDataHandlerRequest.getParam("xplg_logId");
		query.logId = logId;
		
		FilterCollection fc = getFilterCollection(widgetDataHandlerRequest);
		
		query.filterCollection = fc;
		
		String extKey = SearchConstants.getExtDataKey("Filters");
		// With K as the extended-data key for "Filters", the query reads "count | group by K |
		// order by count desc | show K as Filters, Count". The first column of each row is
		// therefore the filter, which populateResultLinks relies on.
		query.complexQuery = new StringBuilder("count | group by ")
								.append(extKey)
								.append(" | order by count desc")
								.append(" | show ")
								.append(extKey)
								.append(" as ")
								.append("Filters")
								.append(", Count")
								.toString();
		
		query.forward = true;
		
		return generateWidgetUIData(widgetDataHandlerRequest, query);
	}
	
	@Override
	protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel, UISearchDataResult dataResult) {
		// The table finishing step is used here instead of the inherited doFinal.
		doFinalTable(widgetDataHandlerRequest, resultModel, dataResult);
	}
	

	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		if((result instanceof UISearchDataResult) && !result.isError()) {
			
			UISearchDataResult searchResult = (UISearchDataResult)result;
			
			SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
			
			// The link column is switched on before rows are examined, even when there are no
			// events to link.
			searchDataModelMeta.setIncludeLinkColumn(true);
			
			List events = searchResult.getSearchResultEvents();
			
			if(events != null && events.size() > 0) {
				
				DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
				
				Date minDate = null;
				Date maxDate = null;
				
				// Without a time filter, both dates stay null and every row link is built with
				// null bounds. Otherwise all rows share the filter's minimum and maximum dates.
				if(dateFilter != null) {
					minDate = dateFilter.getMinDate();
					maxDate = dateFilter.getMaxDate();
				}
				
				SearchResultTableDataRow tableRow = null;
				
				for(int i = 0; i < events.size(); i++) {
					tableRow = (SearchResultTableDataRow)events.get(i);
					
					Object obj = tableRow.getValueAt(0);
					
					// Rows whose first cell is not an identity wrapper are left without a link.
					if(obj instanceof SearchObjectIdentityWrapper) {
						String filterId = ((SearchObjectIdentityWrapper)obj).getId();
						
						GridValueWrapper linkWrapper = this.createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, null, filterId, true);
						
						tableRow.setLinkWrapper(linkWrapper);
					}
					
					
				}
			}
			
			//general link wrapper for the whole result
			GridValueWrapper linkWrapper = this.createGeneralLinkWrapper(widgetDataHandlerRequest);
			
			result.setGeneralLinkWrapper(linkWrapper);
		}
	}
	
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// The response type is fixed at 2 whatever the request holds.
		return 2;
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
		
		//also validate the filters
		List filtersValidationMessages = validateFilters(widgetDataHandlerRequest);
		
		// The base list may be null. A new list is made only when filter messages exist, so the
		// method can still return null when neither check reports anything.
		if(filtersValidationMessages != null && filtersValidationMessages.size() > 0) {
			if(validationMessages == null) {
				validationMessages = new ArrayList();
			}
			
			validationMessages.addAll(filtersValidationMessages);
		}
					
		//return the list
		return validationMessages;
	}

}

/*
 * Produces a chart of a log's event counts over time, narrowed by the request's filter ids.
 * createWidgetDataHandlerRequest copies the log id, filter ids, graph type, grouping type, time
 * filter and optional display parameters into a handler request. It returns null when the log is
 * missing. createWidgetUIData reads those stored parameters back to build an auto-bucketed count
 * query, grouped by an extended-data column unless the group type is "none". populateResultLinks
 * then links each time slot, and for grouped results each filter row inside it, while
 * getWidgetDataResponseType picks the response type from the stored graph type.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class LogAndFilterOverTimeWidgetDataHandler extends LogWidgetDataHandler {
	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	public static final String PARAM_XPLG_VIEW_GROUP_TYPE = "xplg_viewGroupType";
	
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	
	public static final String PARAM_WINDOW_WIDTH = "windowWidth";
	
	public static final String PARAM_WINDOW_HEIGHT = "windowHeight";
	
	public static final String DEFAULT_GRAPH_TYPE = "bar";
	public static final String DEFAULT_VIEW_GROUP_TYPE = "none";
	
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		// updateLogId reports whether the log exists. A missing log returns null before any
		// filter, time or display parameter is added, so no later step runs without a log id.
		boolean logExists = updateLogId(widgetDataRequest, widgetDataHandlerRequest);
		
		if(!logExists) {
			//log does not exist
			return null;
		}
		
		updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);
		
		addRequestCacheExecution(widgetDataHandlerRequest);
		
		String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		
		// An absent or empty graph type falls back to the default. For example, a request with
		// xplg_graphType="" stores "bar".
		if(xplgGraphType != null && xplgGraphType.length() > 0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
		}else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}
		
		String xplgViewGroupType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
		
		// An absent or empty group type becomes "none". createWidgetUIData and populateResultLinks
		// both compare it case-insensitively with "none" to choose the ungrouped path.
		if(xplgViewGroupType != null && xplgViewGroupType.length() > 0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, xplgViewGroupType);
		}else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, DEFAULT_VIEW_GROUP_TYPE);
		}
		
		//potential time filter
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		
		String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
		
		// These three parameters have no default and are copied only when present. Only null is
		// checked, so an empty string is still stored.
		if(baseDirectory != null) {
			widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
		}
		
		String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
		
		if(windowWidth != null) {
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
		}
		
		String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
		
		if(windowHeight != null) {
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
		}
		
		return widgetDataHandlerRequest;
	}

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		GenerateLogUIDataQuery query = new GenerateLogUIDataQuery();
		
		String logId = widgetDataHandlerRequest.getParam("xplg_logId");
		query.logId = logId;
		
		FilterCollection fc = getFilterCollection(widgetDataHandlerRequest);
		
		query.filterCollection = fc;
		
		String searchQuery = "";
		
		String groupType = widgetDataHandlerRequest.getParam("xplg_viewGroupType");
		
		// The test ignores case, so "None" or "NONE" also give the plain bucketed count.
		if(groupType != null && !groupType.equalsIgnoreCase("none")) {
			String extKey = SearchConstants.getExtDataKey(groupType);
			// With a group type G, the query becomes "count | group by column.K | bucket auto",
			// where K is the extended-data key returned for G. Each time bucket is then split into
			// one row per group value.
			searchQuery = new StringBuilder("count | group by column.").append(extKey).append(" | bucket auto").toString();
		}else {
			searchQuery = "count | bucket auto";
		}
		
		query.complexQuery = searchQuery;
		
		query.forward = true;
		
		return generateWidgetUIData(widgetDataHandlerRequest, query);
	}
	
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		// Only successful search results get links. Error results and other result types are
		// returned without any links, including the general one.
		if((result instanceof UISearchDataResult) && !result.isError()) {

			UISearchDataResult searchResult = (UISearchDataResult)result;
			
			List events = searchResult.getSearchResultEvents();
			
			if(events != null && events.size() > 0) {
				
				SearchDataModelSlotEvent event = null;
				
				for(int i = 0; i < events.size(); i++) {
					// The events list is raw, so each entry is cast to a slot event. Any other
					// element type would throw ClassCastException here.
					event = (SearchDataModelSlotEvent)events.get(i);
					
					long startTime = event.getStartTime();
					
					long endTime = event.getEndTime();
					
					String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
					
					if(groupType != null && !groupType.equalsIgnoreCase("none")) {
						//group summary. If we are displaying a group summary, then create separate link for each group summary
						
						List innerEvents = (event.getRowsModel() == null) ? null : event.getRowsModel().getRows();
						
						if(innerEvents != null) {
							SearchResultTableDataRow innerEvent = null;
							for(int j = 0; j < innerEvents.size(); j++) {
								innerEvent = (SearchResultTableDataRow)innerEvents.get(j);
								
								// Only rows whose first cell carries an identity wrapper are
								// linked. The link combines that row's filter id with the
								// enclosing slot's start and end times.
								Object obj = innerEvent.getValueAt(0);
								
								if(obj instanceof SearchObjectIdentityWrapper) {
									String filterId = ((SearchObjectIdentityWrapper)obj).getId();
									
									GridValueWrapper linkWrapper = this.createLinkWrapper(widgetDataHandlerRequest, new Date(startTime), new Date(endTime), null, filterId, false);
									
									innerEvent.setLinkWrapper(linkWrapper);
								}
								
							}
						}
					}
					
					
					// A value of -1 marks a missing slot boundary. The slot itself is linked only
					// when both ends are set.
					if((startTime != -1) && (endTime != -1)) {
						GridValueWrapper linkWrapper = this.createLinkWrapper(widgetDataHandlerRequest, new Date(startTime), new Date(endTime), null);
						
						event.setLinkWrapper(linkWrapper);
					}
					
					
				}
			}
			
			//general link wrapper for the whole result
			GridValueWrapper linkWrapper = this.createGeneralLinkWrapper(widgetDataHandlerRequest);
			
			// The general link is set even when the result has no events.
			result.setGeneralLinkWrapper(linkWrapper);
		}
	}
	
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		
		// The graph type stored earlier (default "bar") decides the response type, so the chart
		// kind follows the request's xplg_graphType.
		return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
	}
	
	
}

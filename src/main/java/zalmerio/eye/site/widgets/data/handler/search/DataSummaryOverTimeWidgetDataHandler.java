package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryOverTimeWidgetDataHandler extends SearchWidgetDataHandler {

	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	public static final String PARAM_WINDOW_WIDTH = "windowWidth";
	public static final String PARAM_WINDOW_HEIGHT = "windowHeight";

	public static final String DEFAULT_GRAPH_TYPE = "bar";

	public DataSummaryOverTimeWidgetDataHandler() {
		// The result type is fixed at 4 for this handler, with complex-query validation enabled.
		this.setAllowedResultType( 4 ); // RESULT TYPE
		this.setValidateComplexQuery( true );
	}

	/*
	 * PROCESS WIDGET PREFERENCES
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
				
		updateBasicWidgetDataHandlerRequest( widgetDataRequest, widgetDataHandlerRequest );

		// This calls the override below, so a null or empty query stops building here with only
		// the basic settings stored.
		if ( !updateSearchQuery( widgetDataRequest, widgetDataHandlerRequest ) ) {
			return widgetDataHandlerRequest;
		}
		
		// OPTIONAL PARAMETERS		
		String xplgGraphType = widgetDataRequest.getParam( PARAM_XPLG_GRAPH_TYPE );
		if ( xplgGraphType != null && xplgGraphType.length() > 0 ) {
			widgetDataHandlerRequest.addParam( PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false );
		} else {
			// A null or empty graph type preference is stored as "bar".
			widgetDataHandlerRequest.addParam( PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false );
		}
		
		updateTimeFilter( widgetDataRequest, widgetDataHandlerRequest );
		
		String baseDirectory = widgetDataRequest.getParam( PARAM_BASE_DIRECTORY );
		// These three optional values are checked only for null, so an empty string is copied as
		// is, unlike the graph type.
		if ( baseDirectory != null ) {
			widgetDataHandlerRequest.addParam( PARAM_BASE_DIRECTORY, baseDirectory, false );
		}

		String windowWidth = widgetDataRequest.getParam( PARAM_WINDOW_WIDTH );
		if ( windowWidth != null ) {
			widgetDataHandlerRequest.addParam( PARAM_WINDOW_WIDTH, windowWidth, false );
		}

		String windowHeight = widgetDataRequest.getParam( PARAM_WINDOW_HEIGHT );
		if ( windowHeight != null ) {
			widgetDataHandlerRequest.addParam( PARAM_WINDOW_HEIGHT, windowHeight, false );
		}

		return widgetDataHandlerRequest;
	}
	
	/**
	 * Replaces the inherited query step. It returns false for a null or empty query so the caller
	 * stops building; otherwise it makes sure the query has an interval clause and stores it under
	 * "xplg_searchQuery", the key createWidgetUIData reads.
	 */
	protected boolean updateSearchQuery( WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest ){

		String searchQuery = getSearchQuery( widgetDataRequest );
		if ( searchQuery == null || searchQuery.length() <= 0  ) {
			return false;
		}

		
		// COMPLEX QUERIES IE USE INTERVAL
		int index = searchQuery.indexOf("interval ");
		// The check is a plain substring match. For example, "error" becomes "error| interval
		// auto", while "error | interval 1h" already contains "interval " and is left unchanged.
		// Any occurrence of "interval " in the query skips the append.
		if ( index == -1) {
			searchQuery += "| interval auto";
		}
		

		widgetDataHandlerRequest.addParam( "xplg_searchQuery", searchQuery );
		
		return true;
	}

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		GenerateSearchUIDataQuery generateSearchUIDataQuery = new GenerateSearchUIDataQuery();
		generateSearchUIDataQuery.searchQuery = widgetDataHandlerRequest.getParam( "xplg_searchQuery" );
		
		generateSearchUIDataQuery.forward = true;

		return generateWidgetUIData( widgetDataHandlerRequest, generateSearchUIDataQuery );
	}
	
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		
		if ( uiDataResult instanceof UISearchDataResult && !uiDataResult.isError() ) {
			
			// SET GENERAL LINK WRAPPER
			GridValueWrapper gridValueWrapper =  createGeneralLinkWrapper( widgetDataHandlerRequest );
			uiDataResult.setGeneralLinkWrapper( gridValueWrapper );
		}		
	}
	
	@Override
	protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest ) {

		String xplgGraphType = widgetDataHandlerRequest.getParam( PARAM_XPLG_GRAPH_TYPE );

		// This uses the over-time mapping, whereas the chart handlers use the data graph type
		// mapping.
		return getWidgetDataResponseTypeByOverTimeGraphType( xplgGraphType );
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		List validationMessages = super.validateWidgetPrefs( widgetDataHandlerRequest );
		
		List complexQueryValidationMessages = validateComplexQuery( widgetDataHandlerRequest ); 
		
		// Complex-query messages are appended after the inherited ones. A list is created only if
		// the inherited one is null and there is something to add.
		if ( complexQueryValidationMessages != null && complexQueryValidationMessages.size() > 0 ) {
			
			if ( validationMessages == null ) validationMessages = new ArrayList();		
			
			validationMessages.addAll( complexQueryValidationMessages );			
		}
		
		return validationMessages;
	}	
	
}

/*
 * Builds the request and result for a chart widget that summarises a search.
 * createWidgetDataHandlerRequest copies widget preferences into a WidgetDataHandlerRequest in a
 * fixed order: basic settings first, then the search query, and then the graph type, record limit
 * and time filter, but only if the query step succeeded. The later calls read those stored
 * parameters back. createWidgetUIData runs the stored query forward, getWidgetDataResponseType
 * maps the stored graph type to a response type, and populateResultLinks adds a general link to
 * successful results. validateWidgetPrefs merges the inherited checks with the complex-query
 * checks.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryChartWidgetDataHandler extends SearchWidgetDataHandler {

	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	public static final String DEFAULT_GRAPH_TYPE = "bar";

	public DataSummaryChartWidgetDataHandler() {
		// The result type is fixed at 2 for this handler, and complex-query validation is switched
		// on at construction.
		this.setAllowedResultType( 2 ); // RESULT TYPE			
		this.setValidateComplexQuery( true );
	}

	/*
	 * PROCESS WIDGET PREFERENCES
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {

		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
		
		
		updateBasicWidgetDataHandlerRequest( widgetDataRequest, widgetDataHandlerRequest );
				
		// With no accepted query, the request is returned holding only the basic settings, so it
		// has no graph type, record limit or time filter.
		if ( !updateSearchQuery( widgetDataRequest, widgetDataHandlerRequest ) ) {
			return widgetDataHandlerRequest;
		}

		// OPTIONAL PARAMETERS		
		String xplgGraphType = widgetDataRequest.getParam( PARAM_XPLG_GRAPH_TYPE );
		// A null or empty preference falls back to DEFAULT_GRAPH_TYPE, so a request that passed
		// the query step always has a graph type; for example, "" becomes "bar".
		if ( xplgGraphType != null && xplgGraphType.length() > 0 ) {
			widgetDataHandlerRequest.addParam( PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false );
		} else {
			widgetDataHandlerRequest.addParam( PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false );
		}

		
		updateMaxNumOfRecords( widgetDataRequest, widgetDataHandlerRequest, true );

		updateTimeFilter( widgetDataRequest, widgetDataHandlerRequest );

		return widgetDataHandlerRequest;
	}

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		GenerateSearchUIDataQuery generateSearchUIDataQuery = new GenerateSearchUIDataQuery();
		// The literal key must match the one the query step stores the query under.
		generateSearchUIDataQuery.searchQuery = widgetDataHandlerRequest.getParam( "xplg_searchQuery" );
		
		generateSearchUIDataQuery.forward = true;

		return generateWidgetUIData( widgetDataHandlerRequest, generateSearchUIDataQuery );
	}
	
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		
		// Error results and results that are not search results get no general link.
		if ( uiDataResult instanceof UISearchDataResult && !uiDataResult.isError() ) {
			
			// SET GENERAL LINK WRAPPER
			GridValueWrapper gridValueWrapper =  createGeneralLinkWrapper( widgetDataHandlerRequest );
			uiDataResult.setGeneralLinkWrapper( gridValueWrapper );
		}		
	}
	
	@Override
	protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest ) {

		String xplgGraphType = widgetDataHandlerRequest.getParam( PARAM_XPLG_GRAPH_TYPE );

		return getWidgetDataResponseTypeByDataGraphType( xplgGraphType );
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		List validationMessages = super.validateWidgetPrefs( widgetDataHandlerRequest );
		
		List complexQueryValidationMessages = validateComplexQuery( widgetDataHandlerRequest ); 
		
		// The inherited list may be null, so it is created only when complex-query messages exist.
		// When neither check reports anything, the method can still return null.
		if ( complexQueryValidationMessages != null && complexQueryValidationMessages.size() > 0 ) {
			
			if ( validationMessages == null ) validationMessages = new ArrayList();		
			
			validationMessages.addAll( complexQueryValidationMessages );			
		}
		
		return validationMessages;
	}	
	
}

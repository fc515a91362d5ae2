package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryTableWidgetDataHandler extends SearchWidgetDataHandler {

	public DataSummaryTableWidgetDataHandler() {
		// The result type is fixed at 6 for this handler, with complex-query validation enabled.
		this.setAllowedResultType( 6 ); // RESULT TYPE		
		this.setValidateComplexQuery( true );
	}

	/*
	 * PROCESS WIDGET PREFERENCES
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
		
		updateBasicWidgetDataHandlerRequest( widgetDataRequest, widgetDataHandlerRequest );
				
		// Without an accepted query, the request keeps only the basic settings and gets no record
		// limit or time filter.
		if ( !updateSearchQuery( widgetDataRequest, widgetDataHandlerRequest ) ) {
			return widgetDataHandlerRequest;
		}
		
		updateMaxNumOfRecords( widgetDataRequest, widgetDataHandlerRequest, true );
		
		updateTimeFilter( widgetDataRequest, widgetDataHandlerRequest );

		return widgetDataHandlerRequest;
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

		// Results that are errors, or are not search results, are left without a general link.
		if ( uiDataResult instanceof UISearchDataResult && !uiDataResult.isError() ) {

			// SET GENERAL LINK WRAPPER
			GridValueWrapper gridValueWrapper = createGeneralLinkWrapper( widgetDataHandlerRequest );
			uiDataResult.setGeneralLinkWrapper( gridValueWrapper );
		}
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// This handler stores no graph type, so the response type is the constant 2 for every
		// request.
		return 2;
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		List validationMessages = super.validateWidgetPrefs( widgetDataHandlerRequest );
		
		List complexQueryValidationMessages = validateComplexQuery( widgetDataHandlerRequest ); 
		
		// Merges the complex-query messages into the inherited list, creating the list only when
		// the inherited one is null and there are messages to add.
		if ( complexQueryValidationMessages != null && complexQueryValidationMessages.size() > 0 ) {
			
			if ( validationMessages == null ) validationMessages = new ArrayList();		
			
			validationMessages.addAll( complexQueryValidationMessages );			
		}
		
		return validationMessages;
	}	
}

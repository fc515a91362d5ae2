package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class SearchResultChartWidgetDataHandler extends SearchWidgetDataHandler {

	public static final String PARAM_XPLG_GROUP_BY = "xplg_groupBy";
	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	
	public static final String DEFAULT_GROUP_BY = "log";
	public static final String DEFAULT_GRAPH_TYPE = "bar";


	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {		
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
				
		updateBasicWidgetDataHandlerRequest( widgetDataRequest, widgetDataHandlerRequest );		

		if ( !updateSearchQuery( widgetDataRequest, widgetDataHandlerRequest ) ) {
			return widgetDataHandlerRequest;
		}


		String groupBy = widgetDataRequest.getParam( PARAM_XPLG_GROUP_BY );

		// A null or empty preference falls back to "log", so every request that passed the query
		// step has a group-by value.
		if ( groupBy == null || groupBy.length() == 0 ) {
			groupBy = DEFAULT_GROUP_BY;
		}

		widgetDataHandlerRequest.addParam( PARAM_XPLG_GROUP_BY, groupBy );
		
		// OPTIONAL PARAMETERS		
		String xplgGraphType = widgetDataRequest.getParam( PARAM_XPLG_GRAPH_TYPE );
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

		// BUILD THE QUERY
		String searchQuery = widgetDataHandlerRequest.getParam( "xplg_searchQuery" );		
		String groupBy = widgetDataHandlerRequest.getParam( PARAM_XPLG_GROUP_BY );
		String gbst = groupBy;
		// This relies on groupBy having been stored during request building. The match is
		// case-sensitive, so only exactly "Log" adds the extra log id grouping column.
		if( gbst.equals( "Log" ) ) {
			gbst += ",searchSummary.column.log id";
		}
		// Worked example: with query "error" and groupBy "host", the result is "error| sum
		// searchSummary.column.total | group by searchSummary.column.host | show
		// column.host,column.sum | order by column.sum desc". The group value is therefore the
		// first shown column and rows are sorted by descending sum.
		searchQuery += "| sum searchSummary.column.total | group by searchSummary.column." + gbst + " | show column." + groupBy + ",column.sum | order by column.sum desc";

		generateSearchUIDataQuery.searchQuery = searchQuery;		

		generateSearchUIDataQuery.forward = true;

		return generateWidgetUIData( widgetDataHandlerRequest, generateSearchUIDataQuery );
	}

	// BUILD LINKS FOR EACH OF THE ROWS
	// OVER WRITE THE GENERAL LINK
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {

		// Only successful search results get row links and a general link; anything else is
		// returned untouched.
		if ( uiDataResult instanceof UISearchDataResult && !uiDataResult.isError() ) {

			UISearchDataResult uiSearchDataResult = (UISearchDataResult) uiDataResult;

			/*
			 * UPDATE UI SEARCH DATA META FOR LINK COLUMN
			 * INCLUDE LINK COLUMN
			 */
			SearchDataModelMeta searchDataModelMeta = uiSearchDataResult.getSearchDataModelMeta(); 
			// The metadata is told to include a link column before each row receives its link
			// wrapper below.
			searchDataModelMeta.setIncludeLinkColumn( true );
			
			String searchQuery = widgetDataHandlerRequest.getParam( "xplg_searchQuery" );
			// When there is no time filter or a bound is missing, -1 stays and is written into the
			// link as is, for example "&endTime=-1".
			long startTime = -1;
			long endTime = -1;
			
			DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter(); 
			
			if ( dateFilter != null ) {
				
				Date minDate = dateFilter.getMinDate();
				if ( minDate != null ) {
					startTime = minDate.getTime();
				}
				
				Date maxDate = dateFilter.getMaxDate();
				if ( maxDate != null ) {
					endTime = maxDate.getTime();
				}
			}
			
			List events = uiSearchDataResult.getSearchResultEvents();
			if (events != null && events.size() > 0) {
				SearchResultTableDataRow tableRow = null;
				String currentSearchQuery = null;
				
				String groupBy = widgetDataHandlerRequest.getParam( PARAM_XPLG_GROUP_BY );
				// The default is applied again here, so links still work if the stored group-by
				// parameter is absent or empty.
				if ( groupBy == null || groupBy.length() == 0 ) {
					groupBy = DEFAULT_GROUP_BY;
				}		
				
				for (int i = 0; i < events.size(); i++) {

					// Each event is cast to a table row. Column 0 holds the group value because
					// the generated query shows column.<groupBy> first.
					tableRow = (SearchResultTableDataRow)events.get(i);		
					
					currentSearchQuery = searchQuery;

					// "log" is matched ignoring case, while "apps" and "host" must match exactly,
					// and "apps" restricts by "app.". For example, query "error" with row value
					// "web" under "log" gives "(error) in log.web". Any other group-by leaves the
					// query unrestricted.
					if ( groupBy.equalsIgnoreCase( "log" ) ) {
						currentSearchQuery = "(" + currentSearchQuery + ") in log." + tableRow.getValueAt(0);
					} else if ( groupBy.equals( "apps" ) ) {
						currentSearchQuery = "(" + currentSearchQuery + ") in app." + tableRow.getValueAt(0);
					} else if ( groupBy.equals( "host" ) ) {
						currentSearchQuery = "(" + currentSearchQuery + ") in host." + tableRow.getValueAt(0);
					}				

					/*
					 * BUILD ROW LEVEL LINKS
					 */
					int numberOfLinks = 1;
					// Each row gets exactly one link. The three arrays run in parallel, so index 0
					// holds that link's URL, tooltip and image path.
					String[] links = new String[numberOfLinks];
		            String[] tooltips = new String[numberOfLinks];            
			        String[] imagePaths = new String[numberOfLinks];
					
			        /*
			         * DEFAULT ROW LINK
			         */
			        links[0] = "[BASE_DIRECTORY]search/view/loadSearchModel.jsp?searchQuery=" + currentSearchQuery + "&startTime=" + startTime + "&endTime=" + endTime;
			        tooltips[0] = "View in XpoSearch";
			        imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
			        
			        GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper( links, tooltips, imagePaths );
			        
			        tableRow.setLinkWrapper( linkWrapper );
				}
			}

			/*
			 * SET GENERAL LINK WRAPPER
			 */

			GridValueWrapper gridValueWrapper =  createGeneralLinkWrapper( widgetDataHandlerRequest );
			// The general link is set after the per-row links, as in the other handlers.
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
		
		
		
		// This handler checks the search query here, whereas the summary handlers call
		// validateComplexQuery. The messages are merged the same way, creating a list only when
		// needed.
		List searchQueryValidationMessages = validateSearchQuery( widgetDataHandlerRequest ); 
		
		if ( searchQueryValidationMessages != null && searchQueryValidationMessages.size() > 0 ) {
			
			if ( validationMessages == null ) validationMessages = new ArrayList();		
			
			validationMessages.addAll( searchQueryValidationMessages );			
		}
		
		return validationMessages;
	}	
	
}

/*
 * Builds a SearchModel for a gadget from servlet request parameters and search-engine
 * configuration. It sets the row limit, the engine's default display time filter, the view-by
 * value, the user context and the optional view settings, then applies the search query. A query
 * starting with "search." in any case is resolved by SearchViewHelper as a saved search, which
 * receives the model and returns the term to use. Any other non-empty query takes its time range
 * from GadgetsHelper. A missing or blank query leaves the search term unset.
 */
package zalmerio.eye.site.widgets.gadgets;

import javax.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class GadgetsSearchEngineHelper {
	
	public static SearchModel createSearchModel(HttpServletRequest request){
    	// The configured default of 100 rows is kept when xplg_maxNumOfRecords is absent, empty or
    	// not an integer. A parsed value is used as is, even zero or negative.
    	int rowsNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("gadgets.events.maxNumOfRecords",100);
    	String numStr = request.getParameter("xplg_maxNumOfRecords");
    	if(numStr!=null && numStr.length()>0){
    		try{
    			rowsNumber = Integer.parseInt(numStr);
    		}catch(Exception e){
    			// keep the configured default
    		}
    	}
    	SearchModel model = new SearchModel();    	    
        model.setMaxRecordsToFetch(rowsNumber);
        SearchEngineConfiguration searchEngineConfiguration=SearchEngineManager.getInstance().getConfiguration();
        // The default display filter is set before any query handling, so it stays in place when
        // there is no query or no time range.
        DateFilter defaultDisplayDateFilter=SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
        model.setTimeFilter(defaultDisplayDateFilter);
        
    	// The context is read here because the saved-search lookup further down receives it along
    	// with the model.
    	UserContext context = UserEnvironment.getUserContext(request);
        model.setViewBy(searchEngineConfiguration.getViewBy());
        model.setUserContext(context);	    	
    	
        String viewType = request.getParameter("xplg_graphType");
    	if(viewType!=null && viewType.length()>0){
    		model.setViewType(viewType);
    	}
    	
        String viewGroupType = request.getParameter("xplg_viewGroupType");
    	if(viewGroupType!=null && viewGroupType.length()>0){
    		model.setViewGroupType(viewGroupType);
    	}    	
    	
    	//search query
    	String searchQuery = request.getParameter("xplg_searchQuery");
    	// Trimmed first so a whitespace-only query counts as empty and a saved-search prefix after
    	// leading spaces still matches.
    	if(searchQuery!=null){
    		searchQuery=searchQuery.trim();
    	}
    	
    	
    	if(searchQuery!=null && searchQuery.length()>0){
    		// Example: "Search.Errors" matches because the prefix test lower-cases the query. The
    		// returned string, not the original, becomes the search term.
    		if(searchQuery.toLowerCase().startsWith("search.")){
    			searchQuery = SearchViewHelper.updateModelBySavedSearch(searchQuery,context,model);
    		}else{
    			// The custom time range is applied only to plain queries; for saved searches the
    			// relative-time parameters are not read here. A null filter keeps the default
    			// display filter set above.
    			DateFilter timeFilter = GadgetsHelper.getDateFilter(request);
        		if(timeFilter!=null){
        			model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate());
        		}    			
    		}
    		model.setSearchTerm(searchQuery);
    	}    	
    	
    	return model;
	}
}

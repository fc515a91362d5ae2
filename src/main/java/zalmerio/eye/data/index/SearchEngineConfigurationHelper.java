/*
 * Builds the date filter shown by default for a search engine configuration. A "custom" interval
 * takes the first DateFilter of the configured display time rule, while any other interval is
 * applied to the search model as a fixed interval and the model's resulting time filter is then
 * adjusted.
 */
package zalmerio.eye.data.index;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchModel;

public class SearchEngineConfigurationHelper {
	public static DateFilter getDefaultDisplayDateFilter(SearchModel model, SearchEngineConfiguration searchEngineConfiguration){
		// With no configuration there is nothing to derive, so null is returned before the
		// interval is read.
		if (searchEngineConfiguration == null){
			return null;
		}
		
		DateFilter defaultDisplayDateFilter = null;
		String timeInterval = searchEngineConfiguration.getTimeInterval();
		
		if (timeInterval.equals("custom")){
			FilterCollection fc = searchEngineConfiguration.getDefaultDisplayTimeRule();
			List dateFilters = fc.getByName("DateFilter");
			// Only the first DateFilter is used, and a missing or empty result leaves the returned
			// filter null.
			if (dateFilters != null && dateFilters.size() > 0){
				defaultDisplayDateFilter = (DateFilter)dateFilters.get(0);
			}
		} else {
			// Setting the fixed interval on the model has the side effect of changing the caller's
			// model, and that change is what produces the filter read on the next line.
			model.setFixedInterval(timeInterval, true);
			defaultDisplayDateFilter = model.getTimeFilter();
			if (defaultDisplayDateFilter != null) {
				defaultDisplayDateFilter.setRoundMilliseconds(model.getMsToRound());
				defaultDisplayDateFilter.setFloorMaxDate(false);
				defaultDisplayDateFilter.updateMinTime();
			}
		}
		return defaultDisplayDateFilter;
	} 
}

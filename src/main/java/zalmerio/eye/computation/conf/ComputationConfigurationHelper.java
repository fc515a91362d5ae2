/*
 * Resolves the date filter a health view shows by default from a ComputationConfiguration. A
 * "custom" time interval takes the first DateFilter of the configured default display time rule,
 * while any other interval is applied to the model as a fixed interval, and the model's time
 * filter is then adjusted and returned.
 */
package zalmerio.eye.computation.conf;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.health.ui.HealthViewModel;

public class ComputationConfigurationHelper {

	/**
	 * Constructor
	 */
	public ComputationConfigurationHelper() {
	}
	
	/**
	 * Get the default display date filter
	 */
	public static DateFilter getDefaultDisplayDateFilter(HealthViewModel model, ComputationConfiguration computationConfiguration) {
		if (computationConfiguration == null) {
			return null;
		}
		
		DateFilter defaultDisplayDateFilter = null;
		
		String timeInterval = computationConfiguration.getTimeInterval();
		// getTimeInterval must not return null here, since equals is called on it.
		if  (timeInterval.equals("custom")) {
			FilterCollection fc = computationConfiguration.getDefaultDisplayTimeRule();
			List dateFilters = fc.getByName("DateFilter");
			// When the custom rule holds no DateFilter, the method returns null.
			if (dateFilters != null &&
			    dateFilters.size() > 0) {
				defaultDisplayDateFilter = (DateFilter)dateFilters.get(0);
			}
		}
		else {
			// The model is changed as a side effect, and the filter returned is the model's own
			// time filter object.
			model.setFixedInterval(timeInterval, true);
			defaultDisplayDateFilter = model.getTimeFilter();
			defaultDisplayDateFilter.setRoundMilliseconds(model.getMsToRound());
			defaultDisplayDateFilter.setFloorMaxDate(false);
			defaultDisplayDateFilter.updateMinTime();
		}

		return defaultDisplayDateFilter;
	}

}

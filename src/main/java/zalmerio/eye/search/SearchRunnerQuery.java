/*
 * Carries the input of one search run, the term to look for and a date filter for the time range,
 * as plain fields set without checks.
 */
package zalmerio.eye.search;

import zalmerio.eye.data.filters.DateFilter;

public class SearchRunnerQuery {
	
	protected String searchTerm;

	protected DateFilter timeFilter;

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
}

/*
 * Groups several per-filter LogAggCaseBuilders. init initializes each of them in list order and
 * does no initialization of its own.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;

public class LogAggMultiCaseBuilder extends LogAggCaseBuilder {

	protected ArrayList filtersBuilders = new ArrayList();
	
	@Override
	public void init() {
		for(int i=0;i<filtersBuilders.size();i++) {
			LogAggCaseBuilder filterBuilder = (LogAggCaseBuilder)filtersBuilders.get(i);
			filterBuilder.init();
		}
	}

	public ArrayList getFiltersBuilders() {
		return filtersBuilders;
	}

	/**
	 * Replaces the whole list; later addFilterBuilder calls append to the list passed in here.
	 */
	public void setFiltersBuilders(ArrayList filtersBuilders) {
		this.filtersBuilders = filtersBuilders;
	}
	
	public void addFilterBuilder(LogAggCaseBuilder filterBuilder) {
		filtersBuilders.add(filterBuilder);
	}

}

/*
 * View function that sorts the result model by one or more columns. Each column gets its own
 * SearchDataModelEventComparator with the matching direction. init hands that array to the model,
 * and doFinal calls sort. truncate builds the same comparators and places them on the truncation
 * request before the parent's truncate runs, combining them through MultiComparator when there is
 * more than one.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.util.Comparator;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.MultiComparator;

public class SearchResultOrderByFunction extends SearchDataComputationViewFunction {
	private static final long serialVersionUID = 4206060142493389163L;

	protected SearchComputationColumnInfo[]	columns = null;
	/**
	 * Parallel to columns: directions[i] is the forward flag for column i. When it is null, every
	 * column sorts forward. When set, it needs at least as many entries as columns.
	 */
	protected boolean[]						directions = null;

	protected void initViewModel(SearchResultDataModel model) {
		if (this.columns!=null && this.columns.length>0){
			SearchDataModelEventComparator[]	comparators = new SearchDataModelEventComparator[this.columns.length];
			
			for (int i=0; i<comparators.length; i++) {
				comparators[i] = new SearchDataModelEventComparator(this.columns[i], directions==null ? true:directions[i]);
			}
			
			model.setViewSortComparators(comparators);
		}
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	public boolean[] getDirections() {
		return directions;
	}

	public void setDirections(boolean[] directions) {
		this.directions = directions;
	}
	
	@Override
	public void doFinal() {
		super.doFinal();
		
		if (this.getResultModel()!=null) {
			this.getResultModel().sort();
		}
	}
	
	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest)
	{
		// Without columns the request's comparator is left as it was.
		if (this.columns!=null && this.columns.length>0){
			SearchDataModelEventComparator[]	comparators = new SearchDataModelEventComparator[this.columns.length];
			
			for (int i=0; i<comparators.length; i++) {
				comparators[i] = new SearchDataModelEventComparator(this.columns[i], directions==null ? true:directions[i]);
			}
			
			Comparator comp = null;

			// Two or more columns are chained, so later columns only decide among events tied on
			// earlier ones.
			if (comparators.length>1){
				comp = new MultiComparator(comparators);
			} else if (comparators.length==1){
				comp = comparators[0];
			}
			
			truncateRequest.setEventsComparator(comp);
		}
		
		super.truncate(truncateRequest);
	}
}

/*
 * View function that attaches format column definitions to the result model at init and has the
 * model apply them in doFinal. Before truncation is passed on, it clears any events comparator
 * already placed on the request.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultFromatFunction extends SearchDataComputationViewFunction {
	private static final long serialVersionUID = -651456288193859321L;

	protected SearchComputationColumnInfo[]		columns = null;

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
	
	protected void initViewModel(SearchResultDataModel model)
	{
		model.setFormatColumns(this.columns);
	}
	
	@Override
	public void doFinal() {
		super.doFinal();
		
		// The result model stays null when init found neither a delegate model nor an input model.
		if (this.getResultModel()!=null) {
			this.getResultModel().updateFormatColumns();
		}
	}
	
	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest)
	{
		truncateRequest.setEventsComparator(null);
		super.truncate(truncateRequest);
	}
}

/*
 * View function that restricts the result model to the given columns. It passes them to
 * setViewOnlyColumns at init, then calls updateViewOnlyColumns in doFinal so the model applies the
 * choice after all events are in.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultShowOnlyFunction extends SearchDataComputationViewFunction {
	private static final long serialVersionUID = -5321485223718467202L;

	protected SearchComputationColumnInfo[]		columns = null;

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	protected void initViewModel(SearchResultDataModel model) {
		// The array is passed on as is, including null.
		model.setViewOnlyColumns(columns);
	}

	@Override
	public void doFinal() {
		super.doFinal();
		
		if (this.getResultModel()!=null) {
			this.getResultModel().updateViewOnlyColumns();
		}
	}
}

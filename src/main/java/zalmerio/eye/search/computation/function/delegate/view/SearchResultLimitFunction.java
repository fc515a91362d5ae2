/*
 * View function that caps how many rows the result model shows. init hands the direction and limit
 * to the model, and doFinal asks the model to apply the limit once all events are in.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultLimitFunction extends SearchDataComputationViewFunction {
	private static final long serialVersionUID = -4783740553358897237L;

	protected boolean	forward = true;
	/**
	 * A negative limit, including the default -1, leaves the model untouched; zero is passed on as
	 * a real limit.
	 */
	protected long		limitNumber = -1;
	
	public SearchResultLimitFunction() {
	}

	public SearchResultLimitFunction(boolean forward, long limitNumber) {
		this.forward = forward;
		this.limitNumber = limitNumber;
	}

	protected void initViewModel(SearchResultDataModel model)
	{
		// The direction is only set together with a limit, so a negative limit leaves both
		// unchanged.
		if (this.limitNumber>=0){
			model.setViewForward(this.isForward());
			model.setViewRowsLimit(this.getLimitNumber());
		}
	}

	public long getLimitNumber() {
		return limitNumber;
	}

	public void setLimitNumber(long limitNumber) {
		this.limitNumber = limitNumber;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	@Override
	public void doFinal() {
		super.doFinal();
		
		if (this.getResultModel()!=null) {
			this.getResultModel().limit();
		}
	}
}

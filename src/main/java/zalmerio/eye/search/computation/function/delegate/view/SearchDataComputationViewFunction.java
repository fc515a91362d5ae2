/*
 * Base for view functions, which change how a result model is presented rather than computing new
 * values. Event processing is forwarded to delegateFunction when one is set. init picks the model
 * to decorate, which is the delegate's result model or else this function's own. It passes that
 * model to the subclass hook initViewModel and adopts it as this function's result. Serialization
 * goes through the parent's delegate-serialization methods.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class SearchDataComputationViewFunction extends SearchDataComputationFunction {
	private static final long serialVersionUID = 413253597555246072L;

	@Override
	public boolean processAllEvents() {
		if (this.delegateFunction != null) {
			return this.delegateFunction.processAllEvents();
		}
		
		return false;
	}
	
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if (this.delegateFunction != null) {
			this.delegateFunction.processEvent(query);
		}
	}
	
	@Override
	public void doFinal() {
		super.doFinal();
	}
	
	public void init() {
		super.init();
		
		// With no delegate and no result model yet, the view works directly on the input model
		// object.
		if (this.delegateFunction==null && this.getResultModel()==null) {
			this.setResultModel(this.getInputModel());
		}
		
		SearchResultDataModel model = delegateFunction==null ? this.getResultModel():this.delegateFunction.getResultModel();
		if (model!=null) {
			this.initViewModel(model);
			this.setResultModel(model);
		}
	}

	/**
	 * Writes this view's settings into the chosen model; called only when that model is non-null.
	 */
	protected abstract void initViewModel(SearchResultDataModel model);

	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		return this.getDelegateFunctionSerialiaze();
	}
	
	@Override
	public void	updateFromFunctionSerialiaze(Serializable	ser) throws Exception
	{
		this.updateDelegateFromFunctionSerialiaze(ser);
	}
}

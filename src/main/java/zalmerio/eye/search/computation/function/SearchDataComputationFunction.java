/*
 * Abstract root of the computation functions. init prepares state, processEvent runs once per
 * event, doFinal builds resultModel, and partial results from other instances are combined with
 * mergeFunction or updateFromFunctionSerialiaze. An optional delegate receives init, doFinal,
 * truncate and merge calls and supplies defaults for the instance count and merge support. Java
 * serialization leaves out the transient fields (models, logger, delegate), so an instance sent
 * through getFunctionSerialiaze carries only times, limits, flags and subclass state.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class SearchDataComputationFunction  implements Cloneable, Serializable {

	private static final long serialVersionUID = 6285605788571793889L;
	
	protected transient Logger log = Logger.getLogger(getClass());
	
	protected transient SearchResultDataModel resultModel = null;
	
	protected transient SearchResultDataModel inputModel = null;
	
	protected transient SearchDataModelMeta meta = null;
	
	protected transient SearchDataComputationFunction delegateFunction = null;
	
	protected transient SearchDataResult dataResult = null;
	
	/**
	 * -1 means no time has been seen yet; the same holds for endTime.
	 */
	protected long startTime = -1;
	
	protected long endTime = -1;
	
	protected double cpuLimit = -1;
	
	/**
	 * -1 means unset, in which case getNumberOfInstances asks the delegate.
	 */
	protected long numberOfInstances = -1;
	
	protected boolean ignoreEmptyData = false;

	public SearchDataComputationFunction() {
		super();
	}
	
	public void init(){
		if(delegateFunction != null){
			delegateFunction.init();
		}
	}

	public void doFinal(){
		if(delegateFunction != null){
			delegateFunction.doFinal();
		}
	}
	
	protected void updateEventData(SearchDataModelEvent event){
		if(event != null){
			updateFunctionTime(event);
			updateEventsCount(event);
		}
	}
	
	protected void updateEventsCount(SearchDataModelEvent event){
		// The count lives on the event, not on this function, so every function that processes the
		// same event adds to it.
		event.setEventsCount(event.getEventsCount() + 1);
	}
	protected void updateFunctionTime(SearchDataModelEvent event){
		if(event != null){
			long time = event.getTime();
			// A non-negative time fills an unset start, and after that only a positive, earlier
			// time replaces it: with the start unset, times 0 then 5 leave the start at 0. The end
			// keeps the largest non-negative time.
			if(time > -1 && (startTime == -1 || time > 0 && time < startTime)){
				startTime = event.getTime();
			}
			if(time > -1 && time > endTime)
				endTime = time;
		}

	}
	
	public void mergeEventData(SearchDataComputationFunction func) throws Exception{
		if(func != null){
			// An unset start takes the other function's start as is, even if that is -1. Otherwise
			// only a positive, earlier start replaces it, so 100 merged with 50 gives 50. The end
			// works the same way toward the later time.
			if(startTime == -1 || (func.startTime > 0 && func.startTime < startTime))
				startTime = func.startTime;
			if(endTime == -1 || (func.endTime > 0 && func.endTime > endTime))
				endTime = func.endTime;
			// Counts add up once either side is set: -1 merged with 1 gives 1, and merging another
			// 1 gives 2.
			if(func.numberOfInstances >= 0){
				if(numberOfInstances == -1)
					numberOfInstances = func.numberOfInstances;
				else
					numberOfInstances += func.numberOfInstances;
			}
			
		}
	}
	
	public abstract void processEvent(SearchDataComputationFunctionQuery query) throws Exception;
	
	public Object clone() throws CloneNotSupportedException{
		SearchDataComputationFunction result = (SearchDataComputationFunction)super.clone();
		// Object.clone copies fields shallowly, so the delegate is cloned explicitly to keep two
		// functions from sharing one delegate's state.
		if(delegateFunction != null){
			result.delegateFunction = (SearchDataComputationFunction)delegateFunction.clone();
		}
		return result;
	}

	public void truncate(SearchDataTruncateRequest truncateRequest){
		if(delegateFunction != null){
			// The request is changed in place. Its dependency functions are swapped for their
			// delegates so it matches the level it is forwarded to, and functions without a
			// delegate are dropped.
			if(truncateRequest.getDependencyFunctions() != null && truncateRequest.getDependencyFunctions().size() > 0){
				LinkedList list = new LinkedList();
				Iterator iterator = truncateRequest.getDependencyFunctions().iterator();
				while(iterator.hasNext()){
					SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();
					SearchDataComputationFunction delegateFunc = func.getDelegateFunction();
					if(delegateFunc != null)
						list.add(delegateFunc);
				}
				truncateRequest.setDependencyFunctions(list);
			}
			delegateFunction.truncate(truncateRequest);
		}
	}
	
	public long getNumberOfInstances() {
		if(delegateFunction != null && numberOfInstances == -1)
			return delegateFunction.getNumberOfInstances();
		return numberOfInstances;
	}

	public void setNumberOfInstances(long numberOfInstances) {
		this.numberOfInstances = numberOfInstances;
	}

	public SearchDataModelMeta getMeta() {
		// An explicitly set meta wins; otherwise the result model's metadata is used, if there is
		// a model.
		return meta == null ? (resultModel == null?null:resultModel.getMetaData()):meta;
	}

	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
	}

	public SearchResultDataModel getResultModel() {
		return resultModel;
	}

	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}

	public SearchDataComputationFunction getDelegateFunction() {
		return delegateFunction;
	}

	public void setDelegateFunction(
			SearchDataComputationFunction delegateFunction) {
		this.delegateFunction = delegateFunction;
	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public boolean processAllEvents() {
		if(delegateFunction != null)
			return delegateFunction.processAllEvents();
		return true;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isIgnoreEmptyData() {
		return ignoreEmptyData;
	}

	public void setIgnoreEmptyData(boolean ignoreEmptyData) {
		this.ignoreEmptyData = ignoreEmptyData;
	}

	protected Serializable getDelegateFunctionSerialiaze() throws Exception{
		if(delegateFunction != null){
			return delegateFunction.getFunctionSerialiaze();
		}
		return null;
	}
	
	protected void updateDelegateFromFunctionSerialiaze(Serializable ser) throws Exception{
		if(delegateFunction != null){
			(delegateFunction).updateFromFunctionSerialiaze(ser);
		}
	}
	
	public boolean isMergeFunction() {
		if(delegateFunction != null)
			return delegateFunction.isMergeFunction();
		return false;
	}

	public void mergeFunction(SearchDataComputationFunction func) throws Exception{
		// Both sides need a delegate. The delegate field is transient, so a deserialized function
		// has none and this merge does nothing for it.
		if(delegateFunction != null && func.delegateFunction != null)
			delegateFunction.mergeFunction(func.delegateFunction);
	}

	public Serializable getFunctionSerialiaze() throws Exception{
		// Returning this sends the whole object, minus its transient fields.
		return this;
	}

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception{

	}
	
	
}

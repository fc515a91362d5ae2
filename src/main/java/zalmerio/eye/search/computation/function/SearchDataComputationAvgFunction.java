/*
 * Averages the numeric values a column yields across events. It keeps a running sum and count, so
 * partial results from several instances can be merged before the mean is taken.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationAvgFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 8527437519364113744L;
	
	/**
	 * Holds a plain running total, not a mean, so merges can add it directly.
	 */
	protected double sum = 0;
	protected double count = 0;
	
	public SearchDataComputationAvgFunction() {
		super();
	}
	
	@Override
	public void processData(Object data) {
		if(data == null)
			return;
		double dataNum = 0;
		// Numbers and numeric strings are used as their double value, and an unparseable string
		// becomes NaN and is skipped. Any other type keeps dataNum at 0 and is counted, so for 2,
		// "4", "x" the sum is 6 over 2 values.
		if(data instanceof Number){
			dataNum = ((Number)data).doubleValue();
		}else if(data instanceof String){
			try{  
				dataNum = Double.parseDouble((String)data);  
			} 
			catch (Exception e) {  
				dataNum = Double.NaN;
			}
		}
		if(!Double.isNaN(dataNum)){
			sum += dataNum;
			count++;
		}
	}

	
	@Override
	protected Object getColumnDataResult() {
		// With no values, ignoreEmptyData gives getDefaultValue (null here, so no row is written),
		// otherwise 0.0.
		if(count == 0){
			if(isIgnoreEmptyData())
				return getDefaultValue();
			return new Double(0);
		}
		double result = sum / count;
		return new Double(result);
	}
	
	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Avg", "number", "");
	}
	
	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		super.mergeFunction(func);
		if(func instanceof SearchDataComputationAvgFunction){
			SearchDataComputationAvgFunction avgFunc = (SearchDataComputationAvgFunction)func;
			// Adding sums and counts gives a weighted mean: sum 6/count 2 merged with 9/1 yields
			// 15/3 = 5.0, not the mean of 3 and 9.
			sum = sum += avgFunc.sum;
			count = count += avgFunc.count;
		}else
			return;
	}
	

}

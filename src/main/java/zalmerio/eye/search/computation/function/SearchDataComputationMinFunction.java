/*
 * Keeps the smallest numeric value seen in a column, and merges instances by keeping the smaller
 * of their minima.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationMinFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 4768156945548601535L;
	
	/**
	 * NaN marks that no value has been seen yet.
	 */
	protected double min = Double.NaN;

	public SearchDataComputationMinFunction() {
		super();
	}

	public void processData(Object data) {
		if(data == null)
			return;
		
		double dataNum = 0;
		// Unparseable strings are skipped, while a value of another type stays 0 and takes part in
		// the comparison.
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
			if(Double.isNaN(min) || dataNum < min)
				min = dataNum;
		}
	}
	
	@Override
	protected Object getColumnDataResult() {
		// With no value seen, gives getDefaultValue (null here, so no row) when ignoring empty
		// data, else 0.0.
		return Double.isNaN(min)?(isIgnoreEmptyData()?getDefaultValue():new Double(0)):new Double(min);
	}

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Min", "number", "");
	}
	
	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		super.mergeFunction(func);
		if(func instanceof SearchDataComputationMinFunction){
			SearchDataComputationMinFunction minFunc = (SearchDataComputationMinFunction)func;
			// An instance that saw no values, with min still NaN, leaves this one unchanged; 3
			// merged with 7 gives 3.
			if(!Double.isNaN(minFunc.min) && (Double.isNaN(min) || minFunc.min < min ))
				min = minFunc.min;
			
		}else
			return;
	}
}

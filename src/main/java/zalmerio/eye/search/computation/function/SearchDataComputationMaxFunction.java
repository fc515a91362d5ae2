/*
 * Keeps the largest numeric value seen in a column, and merges instances by keeping the larger of
 * their maxima.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationMaxFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 2621648852335468548L;
	
	/**
	 * NaN marks that no value has been seen yet.
	 */
	protected double max = Double.NaN;

	public SearchDataComputationMaxFunction() {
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
			if(Double.isNaN(max) || dataNum > max)
				max = dataNum;
		}
	}
	
	@Override
	protected Object getColumnDataResult() {
		// With no value seen, gives getDefaultValue (null here, so no row) when ignoring empty
		// data, else 0.0.
		return Double.isNaN(max)?(isIgnoreEmptyData()?getDefaultValue():new Double(0)):new Double(max);
	}

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Max", "number", "");
	}
	
	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		super.mergeFunction(func);
		if(func instanceof SearchDataComputationMaxFunction){
			SearchDataComputationMaxFunction maxFunc = (SearchDataComputationMaxFunction)func;
			// An instance that saw no values, with max still NaN, leaves this one unchanged; 3
			// merged with 7 gives 7.
			if(!Double.isNaN(maxFunc.max) && (Double.isNaN(max) || maxFunc.max > max ))
				max = maxFunc.max;
			
		}else
			return;
	}
}

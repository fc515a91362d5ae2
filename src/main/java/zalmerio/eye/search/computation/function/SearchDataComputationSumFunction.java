/*
 * Sums the values fed to a column function and lets partial sums from other instances be merged
 * in. Numbers are read directly and strings are parsed. NaN marks that nothing has been summed
 * yet, so an empty column can be told apart from a zero total.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationSumFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = -7488061585227035978L;

	/**
	 * Stays NaN until the first usable value arrives.
	 */
	protected double sum = Double.NaN;
	
	@Override
	public void processData(Object data) {
		if (data == null) return;
		// An object that is neither a Number nor a String keeps this 0, so it still turns an empty
		// sum into 0.
		double dataNum = 0;
		if (data instanceof Number) {
			dataNum = ((Number)data).doubleValue();
		}
		else if (data instanceof String) {
			try {
				dataNum = Double.parseDouble((String)data);
			}
			catch(Exception e) {
				
				// Unparsable strings are skipped; for example "3", 2 and "x" give 5.
				dataNum = Double.NaN;
			}
		}
				
		if (!Double.isNaN(dataNum)) {
			
			if (Double.isNaN(sum)) {
				
				sum = 0;
			}
			sum += dataNum;
		}
	}

	@Override
	protected Object getColumnDataResult() {
		
		// With no values, returns null when empty data is ignored, otherwise 0.
		return Double.isNaN(sum) ? (isIgnoreEmptyData() ? null : new Double(0)) : new Double(sum);
	}

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Sum","number", "");
	}

	@Override
	public boolean isMergeFunction() {
		
		return true;
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		super.mergeFunction(func);
		if (func instanceof SearchDataComputationSumFunction) {
			
			SearchDataComputationSumFunction sumFunc = (SearchDataComputationSumFunction)func;
			// A NaN partial sum adds nothing, and a NaN own sum is replaced rather than added to.
			if (!Double.isNaN(sumFunc.sum)) {
				
				if (Double.isNaN(sum)) {
					
					sum = sumFunc.sum;
				}
				else {
					
					sum += sumFunc.sum;
				}
			}
		}
		
	}
	
}

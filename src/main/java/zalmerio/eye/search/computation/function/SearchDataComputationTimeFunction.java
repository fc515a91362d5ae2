/*
 * Reports, as a Long, the span between the inherited startTime and endTime fields, and merges only
 * through the inherited merge.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationTimeFunction extends
		SearchDataComputationColumnFunction {

	private static final long serialVersionUID = -2568985538810847650L;

	@Override
	protected Object getColumnDataResult() {
		long time = 0;
		// Without a positive end time the result stays 0.
		if (endTime > 0) {
			
			time = (endTime - startTime);
		}
		else if (startTime == -1) {			
			time = 0;
		}
		return new Long(time);
	}

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		
		return new SearchDataMetaColumnInfo("Time","number", "");
	}

	@Override
	public boolean isMergeFunction() {
		
		return true;
	}

	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		super.mergeFunction(func);
	}
	
}

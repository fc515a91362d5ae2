/*
 * Counts the events passed to it, and merges by adding the counts of other instances.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationCountFunction extends
		SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 1533034906473428407L;
	
	protected long count = 0;

	@Override
	public void processData(Object data) {
		// Each call counts, including null data when no column matched, so this tallies events
		// rather than values.
		count++;
	}
	
	@Override
	protected Object getColumnDataResult() {
		// Never null, so doFinal always adds a row, 0 when nothing was seen.
		return new Long(count);
	}
	
	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Count", "number", "");
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func)
			throws Exception {
		super.mergeFunction(func);
		if(func instanceof SearchDataComputationCountFunction){
			SearchDataComputationCountFunction countFunc = (SearchDataComputationCountFunction)func;
			count = count += countFunc.count;
		}else
			return;
	}
}

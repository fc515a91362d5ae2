/*
 * Counts how often each distinct value, or combination of values, appears in configured record
 * fields, keeping one count table per configured index. init reads the indices and options,
 * createResult builds an empty table for each index, and aggregateResult adds one to the matching
 * key for every record. mergeResults sums several results into a fresh one, and updateResults or
 * updateResultsList can later replace chosen tables with the integer mean of their counts. Every
 * count passes through addKeyToData, so lowercasing and the empty-key rule apply the same way
 * everywhere.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class ColumnAggregator extends AbstractLogAggregator {

	public static final String COLUMN_AGGREGATOR_TYPE = "COLUMN_AGGREGATOR";
	public final static String AVG_KEY = "ZalmerioAvg";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";

	ColumnAggregationResult columnResult = null;
	/**
	 * Boxed copy of the configured field indices, set by init; the string form of each one names a
	 * table in the result.
	 */
	Integer[] colIndexs = null;
	/**
	 * Indices whose tables updateResults turns into averages; null disables that step.
	 */
	int[] colIndexesToComputeAverage = null;

	/**
	 * When true, each index encodes a group and a field as group*1000+field, and consecutive
	 * indices of one group build a single combined key.
	 */
	protected boolean byAllColumns = false;

	boolean caseSensitive = false;

	protected boolean ignoreEmptyCols = true;

	@Override
	public void init(LogAggregationConf conf) {
		super.init(conf);
		int[] _colIndexs = conf.getContentIndexToAgg();
		if (_colIndexs != null){
			colIndexs = new Integer[_colIndexs.length];
			for (int i = 0; i < _colIndexs.length; i++){
				colIndexs[i] = new Integer(_colIndexs[i]);
			}
		}
		colIndexesToComputeAverage = conf.getContentIndexToAggAverage();
		this.ignoreEmptyCols = conf.isIgnoreEmptyContent();
		this.byAllColumns = conf.isByAllContentColumns();
	}

	@Override
	public void aggregateResult(Record record, AggregationInfo info) {
		// No configured fields means there is nothing to count for this record.
		if (this.colIndexs.length == 0){
			return;
		}
		AggregationResultData data  = null;
		StringBuffer keyBuffer = new StringBuffer();
		boolean foundKey = false;
		int _col = -1;
		for(int k = 0; k < this.colIndexs.length; k++){
			int index = this.colIndexs[k].intValue();
			// With byAllColumns, index 2003 gives group 2 and field 3; otherwise the group is the
			// index itself, so each index forms its own group.
			int col = byAllColumns ? (index)/1000:index;


			// A new group starts: the previous group's key is counted first, then a fresh key is
			// built for the table named by this group's first index, so with indices 2001 and 2003
			// both fields count into table 2001.
			if (col != _col){
				if (data != null && foundKey){
					//Found match add the column data with the key represents the match.
					addKeyToData(data, keyBuffer.toString(), 1);
				}
				data = this.getColumnResult().getResultData(String.valueOf(index));
				keyBuffer = new StringBuffer();
				foundKey = false;
				_col = col;
			}
			// The key is counted when at least one field of the group was non-null; the OR keeps
			// an earlier hit from being lost.
			foundKey = updateResultDataForMatch(data, record, index%1000, keyBuffer) || foundKey;
		}
		// The loop only counts a key when the group changes, so the last group is counted here.
		if (foundKey){
			//Found match add the column data with the key represents the match.
			addKeyToData(data, keyBuffer.toString(), 1);
		}
	}

	protected boolean updateResultDataForMatch(AggregationResultData data, 
			Record record, int colIndex, StringBuffer keyBuffer){
		// Fields are joined with *^*, and a null field leaves a single space, so values a, null, b
		// give a*^* *^*b and field positions stay distinct.
		if (keyBuffer.length() > 0){
			keyBuffer.append("*^*");
		}
		Object obj = record.getFieldAt(colIndex);
		if (obj != null){
			String key = obj.toString();
			keyBuffer.append(key);
			return true;
		}else{
			keyBuffer.append(" ");
		}
		return false;
	}

	protected void addKeyToData(AggregationResultData data, String key, long count){
		// Lowercasing happens before the empty check and the lookup, so A and a share one count
		// unless caseSensitive is set.
		if (!caseSensitive){
			key = key.toLowerCase();
		}
		if (isEmptyKey(key)){
			return;
		}
		// The stored value is a Long running total; a missing key starts from zero, so adding 1 to
		// a key already counted twice stores 3.
		Long totalCount = (Long)data.getResultParameter(key);
		if (totalCount == null){
			totalCount = new Long(0);
		}
		totalCount = new Long(totalCount.longValue()+count);
		data.addResultParameter(key, totalCount);
		data.updateResultMap();
	}

	protected void appendResultData(AggregationResultData data, AggregationResultData origData){
		List list = origData.getParameterKeys();
		for(int i = 0; i < list.size(); i++){
			Object obj = list.get(i);
			String key = obj.toString();
			if (!isEmptyKey(key)){
				// Counts are re-added through addKeyToData, so they are summed with any count
				// already under that key in the target.
				addKeyToData(data, key, ((Long)origData.getResultParameter(key)).longValue());
			}
		}
	}

	protected boolean isEmptyKey(String key){
		if (this.ignoreEmptyCols){
			if (key == null || key.trim().length() == 0){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	protected void initResultWithParams(){
		initResultWithParams(this.getColumnResult());
	}

	protected void initResultWithParams(ColumnAggregationResult result){
		for(int t = 0; t < this.colIndexs.length; t++){
			result.put(String.valueOf(this.colIndexs[t].intValue())
					, new AggregationResultData());
		}
	}

	@Override
	public void createResult(){
		this.columnResult = new ColumnAggregationResult(this.getKey());
		this.result = this.columnResult;
		initResultWithParams();
	}

	public ColumnAggregationResult createEmptyResult(){
		ColumnAggregationResult result = new ColumnAggregationResult(this.getKey());
		initResultWithParams(result);
		return result;
	}

	@Override	
	public AggregationResult mergeResults(AggregationResult[] result){
		// A fresh result is filled, so the inputs are only read; each input is cast to
		// ColumnAggregationResult.
		ColumnAggregationResult rt = createEmptyResult();
		for(int t = 0; t < this.colIndexs.length; t++){
			int index = this.colIndexs[t].intValue();
			AggregationResultData resultData = rt.getResultData(String.valueOf(index));

			for (int j = 0; j < result.length; j++){
				AggregationResultData data = ((ColumnAggregationResult)result[j]).getResultData(String.valueOf(index));
				this.appendResultData(resultData, data);
			}
		}
		return rt;
	}

	@Override
	public void resetResult(){
		createResult();
	}

	public ColumnAggregationResult getColumnResult() {
		return columnResult;
	}

	@Override
	public String getKey() {
		return COLUMN_AGGREGATOR_TYPE;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	@Override
	public void updateResults(TimeFrameAggregatorResult[] results) {
		if (colIndexesToComputeAverage == null){
			return;
		}
		for (int i = 0; i < results.length; i++) {
			AggregationResultData data = 
			results[i].getResultData(ColumnAggregator.COLUMN_AGGREGATOR_TYPE);
			// The column counts sit inside each time frame's data under the AGGREGATION_RESULT
			// parameter.
			ColumnAggregationResult car = (ColumnAggregationResult) data.
			getResultParameter("AGGREGATION_RESULT");
			for (int t = 0; t < colIndexesToComputeAverage.length; t++) {
				AggregationResultData d = car.getResultData(String
						.valueOf(colIndexesToComputeAverage[t]));
				List keys = d.getParameterKeys();
				long total = 0;
				// An empty table is left as it is. Otherwise counts 3, 4 and 6 give total 13 and a
				// stored mean of 4, since long division truncates; the counts are then cleared so
				// only the mean remains.
				if (keys != null && keys.size() > 0) {
					for (int j = 0; j < keys.size(); j++) {
						String key = (String) keys.get(j);
						Long v = (Long) d.getResultParameter(key);
						total += v;
					}
					long avg = (total / keys.size());
					d.clearResults();
					// The average key goes through addKeyToData, so unless caseSensitive is set it
					// is stored lowercased as zalmerioavg.
					addKeyToData(d, ColumnAggregator.AVG_KEY, avg);
				}
			}
		}
	}

	@Override
	public void updateResultsList(ArrayList results) {
		if (colIndexesToComputeAverage == null){
			return;
		}
		for (int i = 0; i < results.size(); i++) {
			TimeFrameAggregatorResult result = (TimeFrameAggregatorResult) results.get(i);
			AggregationResultData data = 
			result.getResultData(ColumnAggregator.COLUMN_AGGREGATOR_TYPE);
			ColumnAggregationResult car = (ColumnAggregationResult) data.
			getResultParameter("AGGREGATION_RESULT");
			for (int t = 0; t < colIndexesToComputeAverage.length; t++) {
				AggregationResultData d = car.getResultData(String
						.valueOf(colIndexesToComputeAverage[t]));
				List keys = d.getParameterKeys();
				long total = 0;
				if (keys != null && keys.size() > 0) {
					for (int j = 0; j < keys.size(); j++) {
						String key = (String) keys.get(j);
						Long v = (Long) d.getResultParameter(key);
						total += v;
					}
					long avg = (total / keys.size());
					d.clearResults();
					addKeyToData(d, ColumnAggregator.AVG_KEY, avg);
				}
			}
		}
	}

}

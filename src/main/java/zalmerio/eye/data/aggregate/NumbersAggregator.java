/*
 * Keeps, for each configured numeric column, a running count, sum and average of the values that
 * parse as doubles. init turns the configured int indexes into the Integer column list.
 * initResultWithParams seeds one entry per column, keyed by the column index as a string. Each
 * record then updates those entries, and appendResultData combines entries when results are
 * merged.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class NumbersAggregator extends ColumnAggregator {
	
	
	public static final String NUMBER_AGGREGATOR_TYPE = "NUMBER_AGGREGATOR";
	public static final String TOTAL_COUNT_LONG = "TOTAL_COUNT_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	public static final String TOTAL_SUM_DOUBLE = "TOTAL_SUM_LONG";
	public static final String TOTAL_AVG_DOUBLE = "TOTAL_AVG_LONG";
	
	@Override
	public void init(LogAggregationConf conf) {
		super.init(conf);
		int[] _colIndexs = conf.getNumericIndexToAgg();
		
		// Column indexes are kept as Integer objects; their string form, e.g. "3" for column 3, is
		// the result key.
		colIndexs = new Integer[_colIndexs.length];
		for(int i=0;i<_colIndexs.length;i++){
			colIndexs[i] = new Integer(_colIndexs[i]);
		}
		
	}
	
	@Override
	protected boolean updateResultDataForMatch(AggregationResultData data, Record record, int colIndex, StringBuffer keyBuffer) {
		// Always returns false and leaves keyBuffer unused.
		updateResultDataForMatch(data, record, colIndex);
		return false;
	}
	
	protected void updateResultDataForMatch(AggregationResultData data,Record record,int index) {
		boolean haveValue = false;
		// The field is cast to String, so a field of any other type throws ClassCastException
		// before parsing.
		String val = (String)record.getFieldAt(index);
		double value = 0;
		try{
			// A null, empty or unparseable value leaves haveValue false: the count and sum keep
			// their values, but all three parameters are still written.
			if(val != null && val.length() > 0){
				value = Double.parseDouble(val);
				haveValue = true;
			}
		}catch(Exception e ){
		}
		Long totalCount = (Long)data.getResultParameter(TOTAL_COUNT_LONG);
		if(totalCount == null){
			totalCount = new Long(0l);
		}
		
		if(haveValue){
			totalCount = Long.valueOf(totalCount.longValue()+1l);
		}
		
		data.addResultParameter(TOTAL_COUNT_LONG, totalCount);
		
		Double totalSum = (Double)data.getResultParameter(TOTAL_SUM_DOUBLE);
		if(totalSum == null){
			totalSum = new Double(0d);
		}
		if(haveValue){
			totalSum = Double.valueOf(totalSum.doubleValue() + value);
		}
		data.addResultParameter(TOTAL_SUM_DOUBLE, totalSum);
		// The average is recomputed from the sum and count each time, e.g. "4", "", "6" give count
		// 2, sum 10 and average 5; with count 0 the average is 0 rather than NaN.
		if(totalCount.doubleValue() != 0d){
			double totalAvg = totalSum / totalCount.doubleValue();
			data.addResultParameter(TOTAL_AVG_DOUBLE, Double.valueOf(totalAvg));
		}else{
			data.addResultParameter(TOTAL_AVG_DOUBLE, Double.valueOf(0d));
		}
	}
	

	@Override
	protected void appendResultData(AggregationResultData data,AggregationResultData origData){
		Long totalCount = (Long)data.getResultParameter(TOTAL_COUNT_LONG);
		if(totalCount == null){
			totalCount = new Long(0l);
		}
		Long total2Count = (Long)origData.getResultParameter(TOTAL_COUNT_LONG);
		if(total2Count == null){
			total2Count = new Long(0l);
		}
		totalCount = Long.valueOf(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_COUNT_LONG, totalCount);
		
		
		Double totalSum = (Double)data.getResultParameter(TOTAL_SUM_DOUBLE);
		if(totalSum == null){
			totalSum = new Double(0d);
		}
		
		Double total2Sum = (Double)origData.getResultParameter(TOTAL_SUM_DOUBLE);
		if(total2Sum == null){
			total2Sum = new Double(0d);
		}
		totalSum = Double.valueOf(totalSum.doubleValue()+total2Sum.doubleValue());
		data.addResultParameter(TOTAL_SUM_DOUBLE, totalSum);
		
		// The merged average comes from the merged sum and count, not from the two averages: count
		// 2 with sum 10 and count 3 with sum 30 give 40/5 = 8, not 7.5.
		if(totalCount.doubleValue() != 0d){
			double totalAvg = totalSum / totalCount.doubleValue();
			data.addResultParameter(TOTAL_AVG_DOUBLE, Double.valueOf(totalAvg));
		}else{
			data.addResultParameter(TOTAL_AVG_DOUBLE, Double.valueOf(0d));
		}
	}
	
	@Override
	protected void initResultWithParams() {
		for(int i=0;i<colIndexs.length;i++){
			String key = colIndexs[i].toString();
			AggregationResultData data = getColumnResult().getResultData(key);
			// Only missing column entries are seeded, so existing counts survive.
			if(data == null){
				getColumnResult().put(key, initResultWithParams(new AggregationResultData()));
			}
		}
	}
	
	
	protected AggregationResultData initResultWithParams(AggregationResultData data) {
		data.addResultParameter(TOTAL_SUM_DOUBLE, new Double(0d));
		data.addResultParameter(TOTAL_AVG_DOUBLE, new Double(0d));
		data.addResultParameter(TOTAL_COUNT_LONG, new Long(0l));
		return data;
	}

	
	@Override
	public String getKey() {
		return NUMBER_AGGREGATOR_TYPE;
	}
	
	

}

/*
 * Groups records into similarity buckets and counts how many records fall into each bucket, keyed
 * by the bucket's similarity key. init(conf) sets up the computation, a SimilarityResults holder
 * with the configured threshold, and query info holding the included and excluded columns and the
 * log browsing manager. aggregateResult then adds each record to those buckets and records the
 * match in the current SimilarityAggregationResult. createResult must run first, because
 * getFilterResult returns the result it creates. mergeResults sums the counts of several results
 * key by key.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityComputation;
import zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

public class SimilarityAggregator extends AbstractLogAggregator{

	
	public static final String SIMILARITY_AGGREGATOR_TYPE = "SIMILARITY_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String SIMILARITY_RESULT = "SIMILARITY_RESULT";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	
	/**
	 * Current result that aggregateResult writes into; createResult also sets it as the inherited
	 * result.
	 */
	protected SimilarityAggregationResult similarityResult = null;
	protected SimilarityAggConf similarityConf = null;
	protected LogRecordsSimilarityComputation  similarityComputation = null; 
	/**
	 * Holds the buckets across all records; createResult and resetResult leave it untouched.
	 */
	protected SimilarityResults similarityResults = null;
	protected LogRecordsSimilarityQueryInfo queryInfo = null;
	/**
	 * Created once with the aggregator and attached to every result that createResult makes, so
	 * all of those results share this one instance, which each counted bucket updates.
	 */
	protected SimilarityResultInfo similarityResultInfo  = new LogRecordSimilarityResultInfo();
	/**
	 * Counts every call to aggregateResult, including calls with a null record that are otherwise
	 * skipped.
	 */
	protected int counter = 0;
	
	@Override
	public void init(LogAggregationConf conf) {
		super.init(conf);
		similarityConf = conf.getSimilarityConf();
		similarityComputation = new LogRecordsSimilarityComputation();
		similarityResults = new SimilarityResults();
		similarityResults.setThreshold(similarityConf.getThreshold());
		queryInfo = new LogRecordsSimilarityQueryInfo();
		queryInfo.setIncludeColumns(similarityConf.getIncludeColumns());
		queryInfo.setExcludeColumns(similarityConf.getExcludeColumns());
		
		try {
			// An external manager takes precedence over one looked up by log id; on failure the
			// error is logged and queryInfo gets no manager.
			LogBrowsingManager lbm = conf.getExternalLbm()!= null?conf.getExternalLbm():
				SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false, true);
			queryInfo.setLbm(lbm);
		} catch (Exception e) {
			log.error("Failed to init aggregation",e);
		} 
	}
	
	@Override
	public void init() {
		super.init();
		if(lbm != null){
			try {
				// Rewinds the linear data source to its start before aggregation begins.
				lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			} catch (Exception e) {
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}
		}
	}
	
	
	@Override
	public void aggregateResult(Record record,AggregationInfo info) {
		counter++;
		if(queryInfo == null || record == null){
			return;
		}
		SimilarityResultsBucket[] buckets = similarityComputation.addToSimilarityResults(record, similarityResults, queryInfo);
		similarityResults.getBuckets();
		// Only the first bucket returned for the record is counted; if none is returned, nothing
		// is recorded.
		SimilarityResultsBucket bucket = buckets!=null && buckets.length > 0?buckets[0]:null;
		if(bucket != null){
			String key = bucket.getSimilarityKey();
			AggregationResultData data = getFilterResult().getResultData(key);
			if(data == null){
				SimilarityAggregationResult result = getFilterResult(); 
				data = new AggregationResultData();
				result.put(key, data);
			}
			// a bucket re-keyed to its pattern takes over the counts kept under its former keys
			for (Object oldKey : bucket.getResultsKeys()) {
				AggregationResultData oldData = getFilterResult().getResultData((String) oldKey);
				// The identity check keeps the entry under the current key from being merged into
				// itself and then removed. For example, an old key with count 3 and a current
				// entry with count 4 leave count 7 under the current key only.
				if (oldData != null && oldData != data) {
					appendResultData(data, oldData);
					getFilterResult().removeResultData((String) oldKey);
				}
			}
			// Counting happens after the old-key merge, so this record's match is added to the
			// combined total.
			updateResultDataForMatch(data,record,bucket);
			bucket.updateSimilarityResultInfo(similarityResultInfo);
		}
		
	}
	
	
	protected void updateResultDataForMatch(AggregationResultData data,Record record,SimilarityResultsBucket bucket) {
		// Adds one match (a missing count starts at 0) and replaces the stored bucket with this
		// one.
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount == null){
			totalCount = new Long(0l);
		}
		totalCount = Long.valueOf(totalCount.longValue()+1l);
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		data.addResultParameter(SIMILARITY_RESULT, bucket);
		
	}

	protected void appendResultData(AggregationResultData data,AggregationResultData origData){
		// Sums the match counts, treating missing ones as 0. data keeps its own bucket if it has
		// one; otherwise it takes origData's.
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount == null){
			totalCount = new Long(0l);
		}
		Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);
		if(total2Count == null){
			total2Count = new Long(0l);
		}
		totalCount = Long.valueOf(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		
		SimilarityResultsBucket bucket = (SimilarityResultsBucket)data.getResultParameter(SIMILARITY_RESULT);
		SimilarityResultsBucket origBucket = (SimilarityResultsBucket)origData.getResultParameter(SIMILARITY_RESULT);
		if(bucket == null){
			if(origBucket != null){
				data.addResultParameter(SIMILARITY_RESULT, origBucket);
			}
		}
	}
	
	
	protected AggregationResultData initResultWithParams(AggregationResultData data) {
		// Seeds zero match and inspected-time counts and an empty per-hour map keyed by Double.
		data.addResultParameter(TOTAL_MATCH_LONG, new Long(0l));
		data.addResultParameter(TOTAL_TIME_INSPECTED_LONG, new Long(0l));
		data.addResultParameter(DISTRIBUTION_PER_HOUR_DATA, new HashMap<Double,Long>());
		return data;
	}
	
	@Override
	public void createResult() {
		similarityResult = createEmptyResult();
		similarityResult.setSimilarityResultInfo(similarityResultInfo);
		result = similarityResult;
	}

	public SimilarityAggregationResult createEmptyResult() {
		SimilarityAggregationResult result =new SimilarityAggregationResult(getKey());
		initResultWithParams(result);
		return result;
	}
	
	protected void initResultWithParams(FilterAggregationResult result) {
		
	}
	
	
	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {
		// Starts from an empty result; a key found in several inputs gets their counts summed
		// through appendResultData. Each input is cast to SimilarityAggregationResult, so any
		// other type throws ClassCastException.
		SimilarityAggregationResult result = createEmptyResult();
		for(int j=0;j<results.length;j++){
			SimilarityAggregationResult similarityResult = (SimilarityAggregationResult)results[j];
			String[] keys = similarityResult.getResultDataKeys();
			for(int i=0;i<keys.length;i++){
				AggregationResultData data = similarityResult.getResultData(keys[i]);
				if(data != null){
					AggregationResultData resultData = result.getResultData(keys[i]);
					if(resultData == null){
						resultData = new AggregationResultData();
						result.put(keys[i], resultData);
					}
					appendResultData(resultData,data);
				}
			}
		}
		return result;
	}
	
	

	@Override
	public void resetResult() {
		createResult();
	}

	public SimilarityAggregationResult getFilterResult() {
		return similarityResult;
	}

	@Override
	public String getKey() {
		return SIMILARITY_AGGREGATOR_TYPE;
	}
	
	
}

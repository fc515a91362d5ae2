/*
 * Runs each incoming record through a knowledge-processing step and counts, per result key, how
 * many records produced a qualifying knowledge result. init(conf) builds one request that carries
 * metadata from the log browsing manager. aggregateResult refills that request for each record,
 * creates a single processing object on first use and reuses it for later records, then adds
 * qualifying results to the current KnowledgeAggregationResult. createResult or resetResult must
 * run before aggregateResult, because the counts are written into knowledgeResult. mergeResults
 * combines several such results key by key, and dispose drops the request and the processor so
 * that later records are ignored.
 */
package zalmerio.eye.data.aggregate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;

public class KnowledgeAggregator extends AbstractLogAggregator{

	
	public static final String KNWOLEDGE_AGGREGATOR_TYPE = "KNWOLEDGE_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String KNOWLEDGE_RESULT = "KNOWLEDGE_RESULT";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	
	/**
	 * Current result that aggregateResult writes into; createResult also publishes it through the
	 * inherited result field.
	 */
	protected KnowledgeAggregationResult knowledgeResult = null;
	/**
	 * Reused for every record: aggregateResult clears and refills it. It stays null when init
	 * finds no log browsing manager, and then aggregateResult does nothing.
	 */
	protected KnowledgeDataRequest req = null;
	protected KnowledgeAggConf knowledgeConf = null;
	protected KnowledgeDataProcessing process = null; 
	
	@Override
	public void init(LogAggregationConf conf) {
		super.init(conf);
		knowledgeConf = conf.getKnowledgeConf();
		try {
			// An externally supplied manager takes precedence; otherwise one is looked up by this
			// aggregator's log id. Any failure is logged and leaves req null.
			LogBrowsingManager lbm = conf.getExternalLbm()!= null?conf.getExternalLbm():
				SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false, true);
			if(lbm != null){
			 req = new KnowledgeDataRequest();
			 	KnowledgeRequestMetaData meta = KnowledgeLogHelper.createMetaData(lbm);
			 	req.setRequestMetData(meta);
			 	req.setAddUnknownInfo(knowledgeConf.isAddUnknownResults());
			}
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
		if(req == null || record == null){
			return;
		}
		// Clearing first keeps data from the previous record out of this request.
		req.clearData();
		KnowledgeLogHelper.upadteRequestData(req, lbm,record);
		// The processor is created once, on the first record, and initialised with the request
		// already filled for that record; only dispose drops it.
		if(process==null){
			process = new KnowledgeDataProcessing();
			process.init(req);
		}
		KnowledgeResponse res = process.processRequest(req, status);
		KnowledgeResponseData[] dataArr = res.getAllResultsData();
		if(dataArr != null && dataArr.length > 0){
			
			// Only the first response data entry is examined.
			KnowledgeResult[] results = dataArr[0].getAllResponseData();
			// Unless all results are shown, results are sorted with the knowledge comparator, so
			// that order decides which result of a repeated key is counted.
			if(knowledgeConf != null && knowledgeConf.isShowAllResults() == false ){
				if(results.length > 1){
					Arrays.sort(results,KnowledgeHelper.knowledgeResultComparator);
				}
			}
			// Holds the keys already counted for this record, so a key that appears several times
			// in one record adds one match, not several.
			HashSet set = new HashSet();
			KnowledgeResult tmp =null;
			
			
			for(int i=0;i<results.length;i++){
				tmp = results[i];
				String key = tmp.getKey();
				if(key != null && set.contains(key) == false){
					// Results below the configured risk level are ignored; an equal level passes,
					// e.g. risk 5 against a threshold of 5.
					if(tmp.getRiskLevel() >= knowledgeConf.getRiskLevel()){
						if(problemsRepository != null){
							// The repository may replace the result or return null. On null the
							// result is skipped and its key is not marked, so a later result with
							// the same key can still be counted.
							tmp = (KnowledgeResult)problemsRepository.updateObjectByRepository(tmp);
							if(tmp == null){
								continue;
							}
						}
						set.add(key);
						AggregationResultData data = getFilterResult().getResultData(key);
						if(data == null){
							KnowledgeAggregationResult result = getFilterResult(); 
							data = new AggregationResultData();
							result.put(key, data);
						}
						updateResultDataForMatch(data,record,tmp);
						if(info != null){
							// Confidence level 10 flags the record as aggregated to the filter;
							// any other level flags it as aggregated to knowledge, for the caller
							// to read from info.
							if(tmp.getConfidenceLevel() == 10){
								info.setAggregatedToFilter(true);
							}else{
								info.setAggregatedToKnowledge(true);
							}
						}
					}
				}
			}
		}
		
	}
	
	
	protected void updateResultDataForMatch(AggregationResultData data,Record record,KnowledgeResult result) {
		// Adds one to the match count (a missing count starts at 0) and keeps only the latest
		// knowledge result, so three matches leave count 3 and the third result.
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount == null){
			totalCount = new Long(0l);
		}
		totalCount = Long.valueOf(totalCount.longValue()+1l);
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		data.addResultParameter(KNOWLEDGE_RESULT, result);
	}

	protected void appendResultData(AggregationResultData data,AggregationResultData origData){
		// Adds the two match counts, treating a missing one as 0, e.g. 2 and 5 give 7. If data
		// holds no knowledge result it takes origData's; otherwise origData's messages are
		// appended to the result data already holds.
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
		
		
		KnowledgeResult knowResult = (KnowledgeResult)data.getResultParameter(KNOWLEDGE_RESULT);
		KnowledgeResult origKnowResult = (KnowledgeResult)origData.getResultParameter(KNOWLEDGE_RESULT);
		if(knowResult == null){
			if(origKnowResult != null){
				data.addResultParameter(KNOWLEDGE_RESULT, origKnowResult);
			}
		}else{
			if(origKnowResult != null){
				knowResult.addMessages(origKnowResult.getMessages(),true);
			}
		}
	}
	
	
	protected AggregationResultData initResultWithParams(AggregationResultData data) {
		// Seeds the per-key parameters with zero match and inspected-time counts and an empty
		// per-hour map keyed by Double.
		data.addResultParameter(TOTAL_MATCH_LONG, new Long(0l));
		data.addResultParameter(TOTAL_TIME_INSPECTED_LONG, new Long(0l));
		data.addResultParameter(DISTRIBUTION_PER_HOUR_DATA, new HashMap<Double,Long>());
		return data;
	}
	
	@Override
	public void createResult() {
		knowledgeResult = createEmptyResult();
		result = knowledgeResult;
	}

	public KnowledgeAggregationResult createEmptyResult() {
		KnowledgeAggregationResult result =new KnowledgeAggregationResult(getKey());
		initResultWithParams(result);
		return result;
	}
	
	protected void initResultWithParams(FilterAggregationResult result) {
		
	}
	
	
	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {
		// Starts from an empty result. A key found in several inputs gets their counts summed
		// through appendResultData; a key found in one input is copied into a fresh entry. Each
		// input is cast to KnowledgeAggregationResult, so any other type throws
		// ClassCastException.
		KnowledgeAggregationResult result = createEmptyResult();

		for(int j=0;j<results.length;j++){
			KnowledgeAggregationResult knowResult = (KnowledgeAggregationResult)results[j];
			String[] keys = knowResult.getResultDataKeys();
			for(int i=0;i<keys.length;i++){
				AggregationResultData data = knowResult.getResultData(keys[i]);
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

	public KnowledgeAggregationResult getFilterResult() {
		return knowledgeResult;
	}

	@Override
	public String getKey() {
		return KNWOLEDGE_AGGREGATOR_TYPE;
	}
	
	
	@Override
	public void dispose() {
		super.dispose();
		// With req null, aggregateResult returns at once for any further record.
		req  = null;
		if(process != null){
			process.dispose();
			process = null;
		}
	}

}

/*
 * Runs one knowledge aggregation case over a log. It opens a log browsing manager for the
 * configured log id, builds an AggregationManager from the conf, and aggregates. It then copies
 * each time frame's knowledge entries into an AggKnowledgeResult, sorted by risk and then by match
 * count. If a result already exists, the task only registers it with the sub-report runtime and
 * computes nothing. The mgr field is set and cleared under this object's lock, and a finally block
 * disposes the log manager and restores the caller's status handler.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.KnowledgeAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeKnowledgeResult;
import zalmerio.eye.reports.agg.result.KnowledgeSourceInfo;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;

public class LogKnowledgeAggCaseTask extends AggCaseTask {

	@Override	
	public AggCaseDefinition getCaseDefinition() {
		// The definition is looked up among the sub-report's knowledge entries by this task's case
		// id.
		return getAggSubReport().getKnowledgeById(getCaseId());
	}

	@Override
	protected AggCaseResult createDefaultAggCaseResult() {
		AggKnowledgeResult result = new AggKnowledgeResult();
		// Without a display rule, setResultsToDisplay is never called on the new result.
		if(displayRule != null){
			result.setResultsToDisplay(displayRule.getResultsToDisplay());
		}
		return result;
	}	

	@Override
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		// The cast requires a LogAggregationConf; when the log id is null, the source id stays as
		// the superclass set it.
		LogAggregationConf logConf = (LogAggregationConf)getConf();
		if(logConf != null){
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if(logId != null)
				sourceInfo.setSourceId(logId);
		}
	}		
	
	@Override
	protected AggSourceInfo createSourceInfo() {
		return new KnowledgeSourceInfo();
	}	
	
	@Override
	public void run(JobStatus status) {
		// A non-null result means this case was already computed, so it is registered again and
		// the method returns.
		AggKnowledgeResult result = (AggKnowledgeResult)this.result;
		if(this.result != null){
			getAggSubReportRuntime().addReportTypeResult(result);
			return;
		}		
		LogAggregationConf conf = (LogAggregationConf)getConf();
		String logId = conf.getLogId();
		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		
		if(logId == null){
			log.error("No log id for merge log agg case task");
			return;
		}
		conf.setLogId(logId);
	
		LogBrowsingManager lbm = null;
		// Any exception from the lookup is swallowed, so a failed lookup falls into the "no log
		// found" branch below.
		try{
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		}catch(Exception e){}
		
		if(lbm == null){
			log.info("No log was found for id "+logId);
			return;
		}
		// A date column index of -1 means records carry no timestamp, so further down the minute,
		// hour and day breakdowns are switched off and only the total is kept.
		boolean noDate = lbm.getRecordMask().getDateColumnIndex() == -1;		
		// updateAggCaseResult assigns this.result, so the local reference, null until now, is read
		// again afterwards.
		updateAggCaseResult();
		
		result = (AggKnowledgeResult)this.result;
		getAggSubReportRuntime().addReportTypeResult(result);
		updateAggregationConf(conf, aggReport);
		
		// This override runs after updateAggregationConf, so it wins over whatever the report
		// settings asked for.
		if(noDate){
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}		
		
		// The aggregation reuses the already opened lbm, which the finally block disposes.
		conf.setExternalLbm(lbm);
		if(aggReport.getTimeRule() != null){
			// The conf gets its own clone of the report's time rule, not the report's instance.
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());			
		}
		
		
		// The caller's handler is saved here so that the finally block can put it back after this
		// case's handler replaces it.
		JobStatusHandler stats = status == null ? null : status.getStatuseHandler();
		
		try{

			synchronized(this){
				mgr = new AggregationManager(conf);
			}
			mgr.init();
			
			JobStatusHandler handler = createJobStatusHandler("Processing case "+this.result.getName(), mgr.getTag().getStatus());
			
			if(status != null)
				status.setStatusHandler(handler);
	
			try{
				// On failure, the error is logged and the method returns; the finally block still
				// disposes lbm and restores the status handler.
				mgr.aggregate(false, false);
			}catch(Exception e){
				log.error("Failed to aggregate "+getCaseId(), e);
				return;
			}
						
			// A cancelled run adds nothing to the result.
			if(isCanceled) return;
			
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			// The "all" frame supplies the case's overall start and end time and its top-level
			// knowledge list.
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			if(results != null && results.length > 0){
				addGlobalTimeFrameResults(result, conf, results, mgr);
			}
						
			
			// Each enabled breakdown files its frames under its own key, and each non-empty call
			// sets the default frame key. For example, with hour and day both enabled and
			// non-empty, "day" ends up as the default.
			if(conf.isMinDis()){
				results = timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(result, conf, "minute", results, mgr);
			}
			
			if(conf.isHourDis()){
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(result, conf, "hour", results, mgr);
			}
			
			if(conf.isDayDis()){
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(result, conf, "day", results, mgr);
			}	
			
			// Here the "all" frames are also added as a frame series, and as the last call this
			// makes "all" the default key.
			if(noDate || onlyTotal()){
				results = timeFramesResults.getTimeFrameResults("all");
				addTimeFrameResults(result, conf, "all", results, mgr);
			}
			
			if(!isCanceled){
				updateStatus(result);
			}

		}finally{
			if(lbm != null)
				lbm.dispose();
			if(status != null)
				status.setStatusHandler(stats);
		}	
		
		// This reset runs only when the try block completes, not on its early returns.
		synchronized(this){
			mgr = null;
		}	
	}
	
	
	/**
	 * Fills the case-level fields from the first frame only: its start and end time, plus the
	 * entries that carry both KNOWLEDGE_RESULT and TOTAL_MATCH_LONG, sorted with knowledgeCompare.
	 * The caller must pass a non-empty array.
	 */
	public static void addGlobalTimeFrameResults(AggKnowledgeResult result, LogAggregationConf conf, TimeFrameAggregatorResult[] results, AggregationManager mgr){
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		
		KnowledgeAggregationResult cresult = mgr.getKnowResult(results[0]);
		// A missing knowledge result gives an empty key array, so nothing is added.
		String[] keys = cresult == null ? new String[0] : ((cresult).getResultDataKeys());
		ArrayList list = new ArrayList();
		for(int z = 0; z < keys.length; z++){
			String key = keys[z];
			
			AggregationResultData data = cresult.getResultData(key);
			
			KnowledgeResult r = (KnowledgeResult)data.getResultParameter("KNOWLEDGE_RESULT");
			Long lx = (Long)data.getResultParameter("TOTAL_MATCH_LONG");
			if(r != null && lx != null){
				list.add(new AggKnowledgeData(r, lx.longValue()));
			}
		}
		AggKnowledgeData[] kresults = (AggKnowledgeData[])list.toArray(new AggKnowledgeData[list.size()]);
		Arrays.sort(kresults, knowledgeCompare);
		
		for(int i = 0; i < kresults.length; i++){
			result.addKnowledgeResult(kresults[i]);
		}			
	}		
	
	
	/**
	 * Adds one AggTimeKnowledgeResult per frame under key, filtered and sorted like the global
	 * list. The key becomes the default frame key only when at least one frame was given.
	 */
	public static void addTimeFrameResults(AggKnowledgeResult result, LogAggregationConf conf, String key, TimeFrameAggregatorResult[] results, AggregationManager mgr){
		
		if(results == null || results.length == 0) return;
		
		for(int i = 0; i < results.length; i++){
			AggTimeKnowledgeResult timeResult = new AggTimeKnowledgeResult(result.getId());
			timeResult.setStartTime(results[i].getStartTime());
			timeResult.setEndTime(results[i].getEndTime());
			
			KnowledgeAggregationResult cresult = mgr.getKnowResult(results[i]);
			String[] keys = cresult == null ? new String[0] : ((cresult).getResultDataKeys());
			ArrayList list = new ArrayList();
			for(int z = 0; z < keys.length; z++){
				String resultKey = keys[z];
				
				AggregationResultData data = cresult.getResultData(resultKey);
				
				KnowledgeResult r = (KnowledgeResult)data.getResultParameter("KNOWLEDGE_RESULT");
				Long lx = (Long)data.getResultParameter("TOTAL_MATCH_LONG");
				if(r != null && lx != null){
					list.add(new AggKnowledgeData(r, lx.longValue()));
				}
			}
			AggKnowledgeData[] kresults = (AggKnowledgeData[])list.toArray(new AggKnowledgeData[list.size()]);
			Arrays.sort(kresults, knowledgeCompare);
			for(int j = 0; j < kresults.length; j++){
				timeResult.addKnowledgeResult(kresults[j]);
			}	
			
			result.addFrameCaseResult(key, timeResult);
		}
		result.setDefaultFrameKey(key);		
	}	
	
	public static final Comparator knowledgeCompare = new KnowledgeComparator();
	public static final Comparator knowledgePrintCompare = new KnowledgePrintComparator();
	
	/**
	 * Orders entries by risk type, highest first, then by total, highest first; nulls sort last.
	 * For example, risk types 3 (o1) and 1 (o2) give diff = 1 - 3 = -2, so compare returns -1 and
	 * o1 comes first.
	 */
	static class KnowledgeComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if(o1 == o2) return 0;
			if(o1 == null)
				return 1;
			if(o2 == null)
				return -1;
			
			AggKnowledgeData result1 = (AggKnowledgeData)o1;
			AggKnowledgeData result2 = (AggKnowledgeData)o2;
			
			long diff = HealthViewRiskModel.getInstance().getRiskType(result2.getKnowledgeResult().getRiskLevel())-
					HealthViewRiskModel.getInstance().getRiskType(result1.getKnowledgeResult().getRiskLevel());
			int  result = diff < 0 ? -1 : (diff == 0) ? 0 : 1;
			if(result == 0){
					// With equal risk, totals of 10 (result1) and 4 (result2) give 4 - 10 = -6, so
					// the larger total sorts first.
					diff = (result2.getTotal()-result1.getTotal());
					result = diff < 0 ? -1 : (diff == 0) ? 0 : 1;
			}
			return result;
		}
	}	
	
	/**
	 * Groups entries by source report name ascending, then by report id, then falls back to the
	 * risk and total order of KnowledgeComparator.
	 */
	static class KnowledgePrintComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if(o1 == o2) return 0;
			if(o1 == null)
				return 1;
			if(o2 == null)
				return -1;
			
			AggKnowledgeData result1 = (AggKnowledgeData)o1;
			AggKnowledgeData result2 = (AggKnowledgeData)o2;
			
			
			long diff = 0;
			//compare report name, then report id
			String source1Name = null;
			String source1Id = null;
			if(result1.getSourceUnit() != null && result1.getSourceUnit().getReport() != null){
				source1Name  = result1.getSourceUnit().getReport().getReportName();
				source1Id = result1.getSourceUnit().getReport().getId();
			}
			String source2Name = null; 
			String source2Id = null;
			if(result2.getSourceUnit() != null && result2.getSourceUnit().getReport() != null){
				source2Name = result2.getSourceUnit().getReport().getReportName();
				source2Id = result2.getSourceUnit().getReport().getId();
			}
			// If either entry lacks a source report name, the grouping step leaves diff at 0 and
			// only risk and total decide.
			if(source1Name != null && source2Name != null){
				diff = source1Name.compareTo(source2Name);
				if(diff == 0){
					diff = source1Id.compareTo(source2Id);
				}
			}
			
			int  result = diff < 0 ? -1 : (diff == 0) ? 0 : 1;
			if(result == 0){
				diff = HealthViewRiskModel.getInstance().getRiskType(result2.getKnowledgeResult().getRiskLevel())-
						HealthViewRiskModel.getInstance().getRiskType(result1.getKnowledgeResult().getRiskLevel());
				result  = diff < 0 ? -1 : (diff == 0) ? 0 : 1;
				if(result == 0){
					diff = (result2.getTotal()-result1.getTotal());
					result = diff < 0 ? -1 : (diff == 0) ? 0 : 1;
				}
			}
			return result;
		}
	}		
	
	
	@Override
	public AggCaseTask mergeTasks(AggCaseTask task) {
		// Merging builds a new MergeLogAggCaseTask from this task and appends the other task to
		// it.
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;		
	}	
	

	@Override
	public String getMergeKey() {
		// The merge key is null unless the task is used in merges. Otherwise it is the log id
		// followed by "_" plus each data filter: for log "app" with filters ["a","b"], the key is
		// "app_a_b".
		if(isUseInMerge()){
			LogAggregationConf conf = (LogAggregationConf)getConf();
			String result = conf == null ? null : conf.getLogId();
			if(conf != null && conf.getDataFilters() != null){
				String [] filters = conf.getDataFilters();
				StringBuffer filtersKey = new StringBuffer();
				for(int i = 0; i < filters.length; i++){
					filtersKey.append("_"+filters[i]);
				}
				if(filtersKey.length() > 0){
					result+=filtersKey;
				}
				return result;
			}else{
				return result;
			}
		}else{
			return null;
		}
	}		

	
	
}

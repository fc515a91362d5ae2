/*
 * Runs one aggregation case for a transaction paradigm and turns the manager's time-frame results
 * into an AggCaseResult. If no result exists yet, run creates one and applies the report settings
 * and time rule to the task's TransactionAggregationConf. It then aggregates through a
 * TransactionAggregationManager and copies TOTAL_MATCH_LONG counts for the first configured filter
 * into the overall result and into minute, hour and day frames. The two add methods are public so
 * that MergeTranAggCaseTask can feed its shared manager's results into each merged task.
 * mergeTasks combines two such tasks into a MergeTranAggCaseTask.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class TranAggCaseTask extends AggCaseTask {
	
	/**
	 * After the base update, renames the result to the name of the filter collection whose id
	 * equals the case definition name. The lookup uses a session filter manager for the conf's
	 * paradigm. A missing def, result, conf, name or paradigm id leaves the base result as it is.
	 */
	protected void updateCaseResult(AggCaseResult result, AggCaseDefinition def) {
		
		super.updateCaseResult(result, def);
		
		if(def == null || result == null)
			return;
		
		String name = def.getName();
		TransactionAggregationConf conf = (TransactionAggregationConf)getConf();
		
		if((conf == null) || (name == null) || (name.length() == 0))
			return;
	
		String paradigmId = conf.getTransactionParaigmId();
		SessionFilterManager filterMgr = null;
		
		if((paradigmId != null) && (paradigmId.length() > 0)) {
			
			filterMgr = new SessionFilterManager(paradigmId,true);
		}
		else
			return;
		
		FilterCollection col = filterMgr.getFilterCollectionById(name);
		if (col != null)
		    result.setName(col.getName());
	}
	
	public void run(JobStatus jobStatus) {

	    // A result that is already present is registered again with the sub-report runtime, with
	    // no new aggregation.
	    if (result != null) {
	        getAggSubReportRuntime().addReportTypeResult(result);
	        return;
	    }
	    
		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		TransactionAggregationConf conf = (TransactionAggregationConf)getConf();
		
		AggCaseResult result = createAggCaseResult();
		// The new result is registered before aggregating, so it stays attached even if
		// aggregation fails or is cancelled.
		getAggSubReportRuntime().addReportTypeResult(result);

		updateAggregationConf(conf, aggReport);

		if(aggReport.getTimeRule() != null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());

		synchronized(this) {
			mgr = new TransactionAggregationManager(conf);
		}

		mgr.init();
		
		jobStatus.setCurrentStatus("Processing case - " + result.getName());

		try {
			mgr.aggregate();
		} catch (Exception e) {
		    // On failure the stack trace is printed and the run ends with the result registered
		    // but with no totals or status.
		    e.printStackTrace();
			return;
		}

		if(isCanceled)
			return;

		// Only the first configured filter id is used; an empty filter array throws
		// ArrayIndexOutOfBoundsException here.
		String filterId = conf.getFilters()[0];
		
		TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
		TimeFrameAggregatorResult[] results = (timeFramesResults == null ? null : timeFramesResults.getTimeFrameResults("all"));
		if (results != null && results.length > 0)
	        addGlobalTimeFrameResults(result, conf, results, filterId, mgr);//todo: need to verify conversion attributes
		if (timeFramesResults != null && conf.isMinDis()) {
		    results = timeFramesResults.getTimeFrameResults("minute");
	        addTimeFrameResults(result, conf, "minute", results, filterId, mgr);
		}

		if (timeFramesResults != null && conf.isHourDis()) {
		    results = timeFramesResults.getTimeFrameResults("hour");
	        addTimeFrameResults(result, conf, "hour", results, filterId, mgr);
		}

		if (timeFramesResults != null && conf.isDayDis()) {
		    results = timeFramesResults.getTimeFrameResults("day");
	        addTimeFrameResults(result, conf, "day", results, filterId, mgr);
		}

		if(!isCanceled)
			updateStatus(result);

		synchronized(this) {
			mgr = null;
		}
	}
	
	/**
	 * Adds one AggTimeCaseResult per frame under key, copying its start and end times. The total
	 * is set only when the manager holds a TOTAL_MATCH_LONG count for filterId. The key then
	 * becomes the default frame key, so in run, with minute and hour both enabled, "hour" ends as
	 * the default. A null or empty array returns before the default key changes.
	 */
	public void addTimeFrameResults(AggCaseResult result, TransactionAggregationConf conf,
	        String key, TimeFrameAggregatorResult[] results, String filterId, AggregationManager mgr) {
	    if (results == null || results.length <= 0)
	        return;
	    
	    for (int i = 0; i < results.length; i++) {
	        AggTimeCaseResult timeResult = new AggTimeCaseResult();
	        timeResult.setStartTime(results[i].getStartTime());
	        timeResult.setEndTime(results[i].getEndTime());
	        FilterAggregationResult fresult = mgr.getFaresult(results[i]);
	        AggregationResultData data = (fresult == null ? null : fresult.getResultData(filterId));
	        Long matchs = (data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG"));
	        if (matchs != null)
	            timeResult.setTotal(matchs.longValue());
	        result.addFrameCaseResult(key, timeResult);
        }
	    result.setDefaultFrameKey(key);
	}
	
	/**
	 * Reads only results[0], so callers pass a non-empty array; the total stays unchanged when no
	 * count exists for filterId.
	 */
	public void addGlobalTimeFrameResults(AggCaseResult result, TransactionAggregationConf conf,
	        TimeFrameAggregatorResult[] results, String filterId, AggregationManager mgr) {
        result.setStartTime(results[0].getStartTime());
        result.setEndTime(results[0].getEndTime());
        FilterAggregationResult fresult = mgr.getFaresult(results[0]);
        AggregationResultData data = fresult.getResultData(filterId);
        Long matchs = (data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG"));
        if (matchs != null)
            result.setTotal(matchs.longValue());
    }

	public String getMergeKey() {
		return null;
	}
	
	/**
	 * With another TranAggCaseTask, returns a new MergeTranAggCaseTask holding this task first and
	 * the other second. For any other task type, returns this task unchanged, and the other task
	 * is not included.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) {
		if (task instanceof TranAggCaseTask) {
			MergeTranAggCaseTask result = new MergeTranAggCaseTask(this);
			result.appendTask((TranAggCaseTask)task);
			return result;
		}
		
		return this;
	}
}

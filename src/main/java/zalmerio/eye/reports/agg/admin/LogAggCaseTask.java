/*
 * Runs a log aggregation for one case and fills an AggCaseResult with match totals. It builds and
 * registers the result, then configures an AggregationManager from the case's LogAggregationConf
 * and the report's settings and runs it. Totals come from the whole-period "all" frame and from
 * any enabled minute, hour or day frames. If a result already exists, run only registers it again.
 * The manager sits in the inherited `mgr` field, assigned and cleared inside blocks synchronized
 * on the task. The job's status handler is swapped during the run and restored in a finally block.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;

public class LogAggCaseTask extends AggCaseTask {

	public static final Comparator caseCompare = new CaseComparator();

	/**
	 * Marks the source as type "log" with the conf's log id. When the log id is non-null and
	 * filters exist, the filter ids are joined with commas, so filters {"a","b"} give "a,b".
	 */
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf = (LogAggregationConf)getConf();
		if (logConf != null) {
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if (logId != null) {
				sourceInfo.setSourceId(logId);
				String[] filtersIds = logConf.getFilters();
				if ((filtersIds != null) && (filtersIds.length > 0)) {
					StringBuffer buffer = new StringBuffer();
					for(int i=0;i<filtersIds.length;i++) {
						// The separator goes only between ids, never before the first.
						if (i > 0)
							buffer.append(",");
						buffer.append(filtersIds[i]);
					}
					sourceInfo.setFilterId(buffer.toString());
				}
			}
		}
	}

	@Override
	public void run(JobStatus jobStatus) {
		// When a result is already present, no aggregation runs; the existing result is just added
		// to the runtime again.
		if (result != null) {
			getAggSubReportRuntime().addReportTypeResult(result);
			return;
		}
		
		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		LogAggregationConf conf = (LogAggregationConf)getConf();

		updateAggCaseResult();
		
		// The result is registered before aggregation starts. If aggregation fails or is
		// cancelled, the runtime still holds it, without totals.
		getAggSubReportRuntime().addReportTypeResult(result);
		
		updateAggregationConf(conf,aggReport);

		if (aggReport.getTimeRule() != null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
		
		
		// Saved so the finally block can put back whatever handler the job had before.
		JobStatusHandler currHandler = jobStatus == null ? null : jobStatus.getStatuseHandler();
		try {
			synchronized(this) {
				mgr =  new AggregationManager(conf);
			}
			mgr.init();
			if (jobStatus != null) {
				// The job reports progress through a handler tied to the manager's tag status,
				// labelled with the case name.
				JobStatusHandler handler = createJobStatusHandler("Processing case " + result.getName(),mgr.getTag().getStatus());
				jobStatus.setStatusHandler(handler);
			}
			
			try {
				mgr.aggregate(false,false);
			} catch (Exception ex) {
				log.error("Failed to aggregate " + getCaseId(), ex);
				return;
			}
			if (isCanceled)
				return;

			// Totals are read for the first configured filter only, so the conf must hold at least
			// one filter id by this point.
			String filterId = conf.getFilters()[0];

			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();

			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");

    		if ((results != null) && (results.length > 0)) {
        		addGlobalTimeFrameResults(result,conf,results,filterId,mgr);

    		}
			// Each enabled granularity adds its frames under its own key. Every non-empty call
			// resets the default frame key, so with minute and day both on, "day" ends up as the
			// default.
			if (conf.isMinDis()) {
				results = timeFramesResults.getTimeFrameResults("minute");
	    		addTimeFrameResults(result,conf,"minute",results,filterId,mgr);
			}
			if (conf.isHourDis()) {
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(result,conf,"hour",results,filterId,mgr);
			}
			if (conf.isDayDis()) {
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(result,conf,"day",results,filterId,mgr);
			}

			if (!isCanceled)
				updateStatus(result);
		}
		finally {
			if (jobStatus != null)
				jobStatus.setStatusHandler(currHandler);
		}
		synchronized(this) {
			mgr = null;
		}
	}
	
	/**
	 * Only the first "all" frame is read, so results must be non-empty. It supplies the case's
	 * start, end and TOTAL_MATCH_LONG count for the filter. If the data or the parameter is
	 * missing, the total stays unchanged.
	 */
	public void addGlobalTimeFrameResults(AggCaseResult result,LogAggregationConf conf
				,TimeFrameAggregatorResult[] results,String filterId,AggregationManager mgr) {
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		FilterAggregationResult fresult = mgr.getFaresult(results[0]);
		AggregationResultData data = fresult.getResultData(filterId);
		Long matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG");
		if (matchs != null)
			result.setTotal(matchs);
	}
	/**
	 * Adds one AggTimeCaseResult per frame under key, with its own match count. A null or empty
	 * array adds nothing and leaves the default frame key as it was.
	 */
	public void addTimeFrameResults(AggCaseResult result,LogAggregationConf conf,String key
									,TimeFrameAggregatorResult[] results,String filterId,AggregationManager mgr) {
		if ((results != null) && (results.length > 0)) {
			for(int i=0;i<results.length;i++) {
				AggTimeCaseResult timeResult = new AggTimeCaseResult();
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				
				FilterAggregationResult fresult = mgr.getFaresult(results[i]);
				AggregationResultData data = fresult.getResultData(filterId);
				
				Long matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG");
				if (matchs != null)
					timeResult.setTotal(matchs);
				result.addFrameCaseResult(key,timeResult);
			}
			result.setDefaultFrameKey(key);
		}		
	}
	
	@Override
	public String getMergeKey() {
		// Tasks on the same log share a merge key. There is no key when the task is not used in
		// merging or has no conf.
		if (isUseInMerge()) {
			LogAggregationConf conf = (LogAggregationConf)getConf();
			return conf == null ? null : conf.getLogId();
		}
		else
			return null;
	}
	
	@Override
	public AggCaseTask mergeTasks(AggCaseTask task) {
		// The merged task wraps this task and then appends the other one.
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}

	// Orders case results by total, highest first; nulls go last.
	static class CaseComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return  0;
			else if (o1 == null)
				return 1;
			else if (o2 == null)
				return -1;
			else {
				AggCaseResult result1 = (AggCaseResult)o1;
				AggCaseResult result2 = (AggCaseResult)o2;
				// Example: totals 5 and 9 give diff 4 and a return of 1, so the 9 result sorts
				// ahead of the 5.
				long diff = result2.getTotal() - result1.getTotal();
				return (diff < 0 ) ? -1 : (diff == 0) ? 0 : 1;
			}
		}
	}


}

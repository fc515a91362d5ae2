/*
 * Runs an aggregation that counts the distinct values of a log column for one case and fills an
 * AggDimsResult. It opens the log through a LogBrowsingManager, names the aggregated columns from
 * the record mask, registers the result, then runs an AggregationManager over the same opened log.
 * The whole-period pass keeps the top values and stores their keys in a HashSet. The per-frame
 * passes then keep only keys in that set. Logs without a date column get no time distributions;
 * the "all" frame is added as frame results instead. The log and status handler are released in a
 * finally block.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.reports.agg.result.DimsSourceInfo;

public class LogDimsAggCaseTask extends AggCaseTask {

	public static final Comparator dimCompare = new DimComparator();
	/**
	 * The definition is looked up among the sub-report's dimensions by case id.
	 */
	public AggCaseDefinition getCaseDefinition() {
		return getAggSubReport().getDimsById(getCaseId());
	}
	
	/**
	 * Without a display rule, the result keeps the AggDimsResult default count of values to show.
	 */
	protected AggCaseResult createDefaultAggCaseResult() {
		AggCaseResult aggCaseResult = new AggDimsResult();
		if (displayRule != null)
			aggCaseResult.setResultsToDisplay(displayRule.getResultsToDisplay());
		return aggCaseResult;
	}

	/**
	 * Only the first aggregated column index is recorded. The cast relies on createSourceInfo
	 * returning a DimsSourceInfo.
	 */
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf = (LogAggregationConf)getConf();
		if (logConf != null) {
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if (logId != null) {
				sourceInfo.setSourceId(logId);
				int[] nindexs = logConf.getContentIndexToAgg();
				if ((nindexs != null) && (nindexs.length > 0)) {
					((DimsSourceInfo)sourceInfo).setColumnIndex(nindexs[0]);
				}
			}
		}
	}

	@Override
	protected AggSourceInfo createSourceInfo() {
		return new DimsSourceInfo();
	}
	
	/**
	 * Names each aggregated column from the record mask. An index past the mask's column count
	 * gets "", so with 3 columns the indexes {1,5} give {name of column 1, ""}. When lbm is
	 * non-null, the conf must list the content indexes.
	 */
	public void updateAggCaseResult(LogBrowsingManager lbm) {
		updateAggCaseResult();
		if (lbm != null) {

			LogAggregationConf conf = (LogAggregationConf)getConf();
			int[] nindexs = conf.getContentIndexToAgg();
			RecordMask mask = lbm.getRecordMask();
			String[] names = new String[nindexs.length];
			for(int i=0;i<nindexs.length;i++) {
				int index = nindexs[i];
				if (index < mask.getCulomnsNumber()) {
					names[i] = mask.getMaskColumn(index).getName();
				}
				else
					names[i] = "";
			}

			AggDimsResult dimResult = (AggDimsResult)result;
			dimResult.setColumnsNames(names);
		}
	}

	
	@Override
	public void run(JobStatus jobStatus) {

		// Casting a null result is allowed, so this cast happens before the null check.
		AggDimsResult dimResult = (AggDimsResult)result;
		if (result != null) {
			getAggSubReportRuntime().addReportTypeResult(dimResult);
			return;
		}

		
		
		LogAggregationConf conf = (LogAggregationConf)getConf();
		String logId = conf.getLogId();
		
		AggReport aggReport = (AggReport)getAggSubReport().getReport();

		if (logId == null) {
			log.error("No log id for merge log agg case task");
			return;
		}
		else
			conf.setLogId(logId);
	
		LogBrowsingManager lbm = null;
		// Lookup exceptions are dropped. Both a failure and a null manager end in the info log
		// below, and no result is registered.
		try {
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId,this);
		} catch (Exception ex) {
		}
		if (lbm == null) {
			log.info("No log was found for id " + logId);
			return;
		}
		updateAggCaseResult(lbm);
		// Read again because the local was taken while result was still null.
		dimResult = (AggDimsResult)result;

		getAggSubReportRuntime().addReportTypeResult(dimResult);

		updateAggregationConf(conf,aggReport);
		
		// Aggregation reads through this already opened log. The finally block disposes of it.
		conf.setExternalLbm(lbm);

		// A date column index of -1 means the log has no dates. In that case all time
		// distributions are switched off and only the total is computed.
		boolean noDate = lbm.getRecordMask().getDateColumnIndex() == -1;
		if (noDate) {
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}

		if (aggReport.getTimeRule() != null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
		
		JobStatusHandler currHandler = jobStatus == null ? null : jobStatus.getStatuseHandler();
		try {
			synchronized(this) {
				mgr =  new AggregationManager(conf);
			}
			mgr.init();
			if (jobStatus != null) {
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

			int[] nindexs = conf.getContentIndexToAgg();
			// Column results are keyed by the first aggregated column index as a string, e.g.
			// index 4 gives "4".
			String indexId =  String.valueOf(nindexs[0]);

			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();

			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
    		
    		// The set stays empty when the "all" frame is empty or resultsToDisplay is below 1. An
    		// empty set makes every frame keep all keys.
    		HashSet set = new HashSet();
    		
    		if ((results != null) && (results.length > 0)) {
        		addGlobalTimeFrameResults(dimResult,conf,results,indexId,mgr,set);
    		}

			if (conf.isMinDis()) {
				results = timeFramesResults.getTimeFrameResults("minute");
	    		addTimeFrameResults(dimResult,conf,"minute",results,indexId,mgr,set);
			}

			if (conf.isHourDis()) {
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(dimResult,conf,"hour",results,indexId,mgr,set);
			}

			if (conf.isDayDis()) {
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(dimResult,conf,"day",results,indexId,mgr,set);
			}
			
			// Adds the "all" frame under key "all". Because it runs last, "all" becomes the
			// default frame key.
			if (noDate || onlyTotal()) {
				results = timeFramesResults.getTimeFrameResults("all");
	    		addTimeFrameResults(dimResult,conf,"all",results,indexId,mgr,set);				
			}

			
			if (!isCanceled)
				updateStatus(dimResult);
		}
		finally {
			// Runs even when aggregation fails or is cancelled, because those returns happen
			// inside the try.
			if (lbm != null)
				lbm.dispose();
			if (jobStatus != null)
				jobStatus.setStatusHandler(currHandler);
		}
		synchronized(this) {
			mgr = null;
		}
	}
	
	/**
	 * Uses only results[0]. It makes one DimResult per key that has a Long count, sorts them
	 * highest first and keeps the top resultsToDisplay. Example: with a limit of 2 and counts a=5,
	 * b=9, c=1, it adds b then a, and the set becomes {b, a}. A limit below 1 keeps all values and
	 * leaves the set empty.
	 */
	public static void addGlobalTimeFrameResults(AggDimsResult result
											,LogAggregationConf conf
											,TimeFrameAggregatorResult[] results
											,String indexId,AggregationManager mgr
											,HashSet set) {
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		ColumnAggregationResult cresult = mgr.getCaresult(results[0]);
		AggregationResultData data = cresult.getResultData(indexId);
		List list = data == null ? new ArrayList() : data.getParameterKeys();
		ArrayList dimsList = new ArrayList();
		for(int z=0;z<list.size();z++) {
			String key = (String)list.get(z);
			// data is non-null here, since a null data gives an empty list and the loop body never
			// runs.
			Long lx = (Long)data.getResultParameter(key);
			if ((key != null) && (lx != null)) {
				dimsList.add(new DimResult(key,lx.longValue()));
			}
		}
		
		DimResult[] dimsResults = (DimResult[])dimsList.toArray(new DimResult[dimsList.size()]);
    	Arrays.sort(dimsResults, LogDimsAggCaseTask.dimCompare);
    	int resultToDisplay = result.getResultsToDisplay();
    	// Keep only the top results; their keys restrict the per-time-frame results
    	for(int i=0;(i<dimsResults.length) && ((resultToDisplay < 1) || (i < resultToDisplay));i++) {
    		if (resultToDisplay > 0) {
    			set.add(dimsResults[i].getContext());
    		}
    		result.addDimResult(dimsResults[i]);
    	}    		
	}
	public static void addTimeFrameResults(AggDimsResult result,LogAggregationConf conf,String key
									,TimeFrameAggregatorResult[] results,String indexId,AggregationManager mgr,HashSet set) {
		// Adds one AggTimeDimsResult per frame, tied to the parent result's id. Keys outside a
		// non-empty set are skipped, as are empty keys and keys with no count. Example: with set
		// {b, a}, frame keys a and c add only a.
		if ((results != null) && (results.length > 0)) {
			for(int i=0;i<results.length;i++) {
				AggTimeDimsResult timeResult = new AggTimeDimsResult(result.getId());
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				
				ColumnAggregationResult cresult = mgr.getCaresult(results[i]);
				AggregationResultData data = cresult.getResultData(indexId);
				List list = data == null ? new ArrayList() : data.getParameterKeys();
				
				ArrayList dimsList = new ArrayList();
				for(int z=0;z<list.size();z++) {
					String dataKey = (String)list.get(z);
					if ((set.size() > 0) && !set.contains(dataKey)) {
						continue;
					}
					Long lx = (Long)data.getResultParameter(dataKey);
					if ((dataKey != null) && (dataKey.length() > 0) && (lx != null)) {
						timeResult.addDimResult(dataKey,lx.longValue());
					}
				}
				
				DimResult[] dimsResults = (DimResult[])dimsList.toArray(new DimResult[dimsList.size()]);
		    	Arrays.sort(dimsResults,dimCompare);
		    	
		    	for(int j=0;j<dimsResults.length;j++) {
		    		timeResult.addDimResult(dimsResults[j]);
		    	}    		
				result.addFrameCaseResult(key,timeResult);
			}
			result.setDefaultFrameKey(key);
		}		
	}
	
	@Override
	public String getMergeKey() {
		if (isUseInMerge()) {
			LogAggregationConf conf = (LogAggregationConf)getConf();
			String result = conf == null ? null : conf.getLogId();
			// The key is the log id plus "_" and each data filter, so log "web" with filters {f1,
			// f2} gives "web_f1_f2". Tasks therefore merge only when both the log and the data
			// filters match.
			if ((conf != null) && (conf.getDataFilters() != null)) {
				String[] filters = conf.getDataFilters();
				StringBuffer filtersKey = new StringBuffer();
				for(int i=0;i<filters.length;i++) {
					filtersKey.append("_" + filters[i]);
				}
				if (filtersKey.length() > 0)
					result +=filtersKey;
			}
			return result;

		}
		else
			return null;
	}
	
	@Override
	public AggCaseTask mergeTasks(AggCaseTask task) {
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}

	// Orders dimension results by total, highest first; nulls go last.
	static class DimComparator implements Comparator,Serializable {
		private static final long serialVersionUID = -2010895787849680432L;
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return  0;
			else if (o1 == null)
				return 1;
			else if (o2 == null)
				return -1;
			else {
				DimResult result1 = (DimResult)o1;
				DimResult result2 = (DimResult)o2;
				// Example: totals 7 and 7 give diff 0, so neither moves ahead of the other.
				long diff = result2.getTotal() - result1.getTotal();
				return (diff < 0 ) ? -1 : (diff == 0) ? 0 : 1;
			}
		}
	}

	

}

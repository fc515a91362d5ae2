/*
 * Runs one similarity case against a single log and turns the aggregation output into an
 * AggSimilarityResult holding a global ranking plus optional per-minute, hour, day or "all" frame
 * rankings. run resolves the log, configures and runs an AggregationManager, then calls
 * updateResultsMapFromGlobal, updateBucketsShortKeys, addGlobalTimeFrameResults and
 * addTimeFrameResults in that order. The bucket map built from the "all" frame is shared by every
 * later step, so counts of buckets that share a representative bucket are summed under one short
 * key. Both comparators put larger totals first; the print comparator first groups by source
 * report name and id.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.SimilarityAggregationResult;
import zalmerio.eye.data.aggregate.SimilarityAggregator;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeSimilarityResult;

/**
 * An agg case task - a task which runs a single similarity case on a log
 */

public class LogSimilarityAggCaseTask extends AggCaseTask {
	/**
	 * Used by both add methods to rank AggSimilarityData by descending total.
	 */
	public static final Comparator similarityCompare = new SimilarityComparator(); 
	public static final Comparator similarityPrintCompare = new SimilarityPrintComparator();

	@Override
	public AggCaseDefinition getCaseDefinition() {		
		return getAggSubReport().getSimilarityById(this.getCaseId());
	}	
	
	
	@Override
	protected AggCaseResult createDefaultAggCaseResult() {
		AggSimilarityResult result = new AggSimilarityResult();
        if (this.displayRule != null)
            result.setResultsToDisplay(this.displayRule.getResultsToDisplay());
        return result;
	}

	@Override
	protected void updateSourceInfo(AggSourceInfo info) {
		super.updateSourceInfo(info);
		// updating the log aggregation
		LogAggregationConf logConf = (LogAggregationConf) getConf();
		if (logConf != null) {
			info.setSourceType("log");
			String logId = logConf.getLogId();
			if (logId != null)
				info.setSourceId(logId);
		}				
	}

	/** Runs the case task */
	public void run(JobStatus status) {	
		// A result already present is only registered with the runtime, and no aggregation runs.
		AggSimilarityResult result = (AggSimilarityResult) this.result;
		if (result != null) {
			this.getAggSubReportRuntime().addReportTypeResult(result);
			return;
		}
		LogAggregationConf conf = (LogAggregationConf) getConf();
		String logId = conf.getLogId();
		AggReport creatingAggReport = (AggReport) this.getAggSubReport().getReport();
		if (logId == null) {
			log.error("No log id for merge log agg case task");
			return;
		}
		conf.setLogId(logId);
		LogBrowsingManager lbm = null;
		// Any exception leaves lbm null, which the check below reports as a missing log.
		try {
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		} catch (Exception e) {
			
		}
		if (lbm == null) {
			log.info("No log was found for id " + logId);
			return;
		}
		conf.setExternalLbm(lbm); // taking the logbrowsing manager
		// A date column index of -1 means the log records carry no date.
		boolean noDate = (lbm.getRecordMask().getDateColumnIndex() == -1);
		// updateAggCaseResult fills this.result, so the local variable is read again afterwards.
		updateAggCaseResult();
		result = (AggSimilarityResult) this.result;
		this.getAggSubReportRuntime().addReportTypeResult(result);
		
		updateAggregationConf(conf, creatingAggReport);
			
		// Without dates only the total is meaningful, so the minute, hour and day distributions
		// are switched off.
		if (noDate) { // no date relevant
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}
		
		// adding time rule to aggregation conf
		if (creatingAggReport.getTimeRule() != null) {
			conf.setTimeRule((FilterCollection) creatingAggReport.getTimeRule().clone());
		}

		JobStatusHandler currHandler = (status == null ? null: status.getStatuseHandler());
		try {			
			// mgr is assigned here and cleared at the end while holding the lock on this, so other
			// code that synchronizes on this sees either the running manager or null.
			synchronized (this) {
				mgr = new AggregationManager(conf);
			}
			mgr.init();
			if (status != null) {
				// The caller's status handler is swapped for one that follows the manager's tag
				// status; the finally block puts the original back.
				JobStatusHandler handler = this.createJobStatusHandler("Processing case "+ this.result.getName(), mgr.getTag().getStatus());
				status.setStatusHandler(handler);
			}
			try {
				// On failure the method returns, but the finally block still disposes lbm and
				// restores the status handler.
				mgr.aggregate(false, false);
			} catch (Exception e) {
				log.error("Failed to aggregate " + this.getCaseId(), e);
				return;
			}
			
			if (this.isCanceled)
				return;

			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			
			// trying to find similarity info
			if (results != null && results.length > 0) {
				// Only the first SimilarityAggregator is examined; the break at its end applies
				// even when it has no result or info.
				ArrayList arr = mgr.getTag().getAggregators();		
				if (arr != null) {
					for (int i = 0 ; i < arr.size() ; i++) {
						AbstractLogAggregator aggr = (AbstractLogAggregator) arr.get(i);
						if (aggr instanceof SimilarityAggregator) {
							SimilarityAggregator sAgg = (SimilarityAggregator) aggr;
							SimilarityAggregationResult simAggResult = sAgg.getFilterResult();
							if (simAggResult != null) {	
								SimilarityResultInfo info = simAggResult.getSimilarityResultInfo();
								if (info != null) {
									if (info instanceof LogRecordSimilarityResultInfo) {
										LogRecordSimilarityResultInfo logRecSimResultInfo = (LogRecordSimilarityResultInfo) info;
										result.setInfo(logRecSimResultInfo);
									}
								}
							}
							break;
						}
					}
				}
			}
			
			// Built from the "all" frame; with null results this is null, which
			// updateBucketsShortKeys ignores.
			HashMap bucketsMap = updateResultsMapFromGlobal(mgr, results);
			updateBucketsShortKeys(bucketsMap);

			if (results != null && results.length > 0)
				addGlobalTimeFrameResults(result, conf, results, mgr, bucketsMap);				
			if (conf.isMinDis()) {
				results = timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(result, conf, "minute", results, mgr, bucketsMap);
			}
			if (conf.isHourDis()) {
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(result, conf, "hour", results, mgr, bucketsMap);
			}
			if (conf.isDayDis()) {
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(result, conf, "day", results, mgr, bucketsMap);
			}			
			// With no date, or when only totals are wanted, the "all" frame is also added as a
			// frame result; because frames are added in the order minute, hour, day, all, the last
			// one added becomes the default frame key.
			if (noDate || this.onlyTotal()) {
				results = timeFramesResults.getTimeFrameResults("all");
				addTimeFrameResults(result, conf, "all", results, mgr, bucketsMap);
			}
			if (this.isCanceled == false)
				updateStatus(result);
		} finally {
			// lbm is disposed on every path out of the try, including the early returns.
			if (lbm != null)
				lbm.dispose();
			if (status != null) {
				status.setStatusHandler(currHandler);
			}
		}
		synchronized (this) {
			this.mgr = null;
		}		
	}
	
	/** Maps each similarity key to the bucket with the largest results set containing it */
	public static HashMap updateResultsMapFromGlobal(AggregationManager mgr, TimeFrameAggregatorResult[] results) {
		// Null input gives null and an empty array gives an empty map; only results[0] is read.
		if (results == null)
			return null;
		if (results.length == 0)
			return new HashMap();
		SimilarityAggregationResult simResult = mgr.getSimilarityResult(results[0]);
		HashMap map = new HashMap();
		String[] keys = (simResult == null ? new String[0] : simResult.getResultDataKeys());		
		// For each bucket, every bucket is scanned (quadratic in the key count) for result sets
		// that contain its similarity key. Example: if bucket A has key a and results {a}, and
		// bucket C has key c and results {a,b,c}, then a maps to C because C's set is larger.
		for (int i = 0 ; i < keys.length ; i++) {
			String key = keys[i];
			AggregationResultData data = simResult.getResultData(key);
			SimilarityResultsBucket r = (SimilarityResultsBucket) data.getResultParameter("SIMILARITY_RESULT");
			String similarityKey = r.getSimilarityKey();
			SimilarityResultsBucket highestBucket = null;
			int largestSetSize = -1;
			for (int j = 0 ; j < keys.length ; j++) {
				String key2 = keys[j];
				AggregationResultData data2 = simResult.getResultData(key2);				
				SimilarityResultsBucket r2 = (SimilarityResultsBucket) data2.getResultParameter("SIMILARITY_RESULT");
				HashSet resultsKeys = r2.getResultsKeys();
				if (resultsKeys.contains(similarityKey)) {
					// The strict comparison keeps the first bucket found when set sizes tie.
					if (highestBucket == null ||
						resultsKeys.size() > largestSetSize) {  // this bucket is better
						highestBucket = r2;
						largestSetSize = resultsKeys.size();
					}
				}	
			}
			// If no set contains the key, not even the bucket's own, the bucket stands for itself.
			if (highestBucket == null) { // no such bucket?
				map.put(similarityKey, r);
				continue;
			}
			map.put(similarityKey, highestBucket);
		}
		return map;
	}
	
	public static void updateBucketsShortKeys(HashMap map) {
		if (map == null)
			return;
		// The index grows only when a key is assigned, and the same bucket can be the value of
		// several keys, so the null check gives it one short key. Example: values C, C, D give C
		// "key_0" and D "key_1". Numbering follows HashMap iteration order.
		int index = 0;
		for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			SimilarityResultsBucket bucket = (SimilarityResultsBucket) iter.next();
			if (bucket.getShortKey() == null)
				bucket.setShortKey("key_"+(index++));
		}
	}
		
	/**
	 * Callers must pass a non-empty results array; only results[0] is used. bucketsMap must come
	 * from updateResultsMapFromGlobal on the same frame so every lookup finds an entry.
	 */
	public static void addGlobalTimeFrameResults(AggSimilarityResult result, LogAggregationConf conf, TimeFrameAggregatorResult[] results, AggregationManager mgr, HashMap bucketsMap) {
		HashMap dataMap = new HashMap();
		// going over all.
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());			
		// sorting the results
		SimilarityAggregationResult cresult = mgr.getSimilarityResult(results[0]) ;
		String[] keys = (cresult == null ? new String[0] : cresult.getResultDataKeys());
		ArrayList list = new ArrayList();
		for (int z = 0 ; z < keys.length ; z++) {
			String key = keys[z];
			AggregationResultData data = cresult.getResultData(key);							
			SimilarityResultsBucket r = (SimilarityResultsBucket) data.getResultParameter("SIMILARITY_RESULT");				
			// The bucket is replaced by its representative and written back into the data, so
			// later readers of SIMILARITY_RESULT see the merged bucket.
			r = (SimilarityResultsBucket) bucketsMap.get(r.getSimilarityKey());
			data.addResultParameterStr("SIMILARITY_RESULT", r);
			// Grouping by the representative's short key sums the totals of buckets that share a
			// representative. Example: A with 5 matches and C with 7, both mapped to C, give one
			// entry of 12. Entries without TOTAL_MATCH_LONG are skipped.
			key = r.getShortKey();
			if (key == null) {
				System.out.println("no key found");
			}
			Long lx = (Long) data.getResultParameter("TOTAL_MATCH_LONG");
			AggSimilarityData aggSimData = (AggSimilarityData) dataMap.get(key);							
			if (lx != null) {
				if (aggSimData == null) {									
					aggSimData = new AggSimilarityData(r, lx.longValue());
					list.add(aggSimData);
					dataMap.put(key, aggSimData);
				} else {
					aggSimData.setTotal(aggSimData.getTotal() + lx);
				}
			}					
		}
		AggSimilarityData[] sresults = (AggSimilarityData[]) list.toArray(new AggSimilarityData[list.size()]);
		Arrays.sort(sresults, similarityCompare);
		for (int i = 0 ; i < sresults.length ; i++)
			result.addSimilarityResult(sresults[i]);
	}
	
	/**
	 * Adds one AggTimeSimilarityResult per frame under the frame key; nothing is added for null or
	 * empty results.
	 */
	public static void addTimeFrameResults(AggSimilarityResult result, LogAggregationConf conf, String key, TimeFrameAggregatorResult[] results, AggregationManager mgr, HashMap bucketsMap) {
		if (results != null && results.length > 0) {
			for (int i = 0 ; i < results.length ; i++) {
				HashMap dataMap = new HashMap();
				AggTimeSimilarityResult timeResult = new AggTimeSimilarityResult(result.getId());
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				// sorting the results
				SimilarityAggregationResult cresult = mgr.getSimilarityResult(results[i]);
				String[] keys = (cresult == null ? new String[0] : cresult.getResultDataKeys());
				ArrayList list = new ArrayList();
				for (int z = 0 ; z < keys.length ; z++) {
					String key2 = keys[z];
					AggregationResultData data = cresult.getResultData(key2);							
					SimilarityResultsBucket r = (SimilarityResultsBucket) data.getResultParameter("SIMILARITY_RESULT");
					r = (SimilarityResultsBucket) bucketsMap.get(r.getSimilarityKey());
					// Buckets absent from the global map are dropped, so a frame ranks only
					// patterns known from the "all" frame.
					if (r != null) {
						key2 = r.getShortKey();
						if (key2 == null) {
							System.out.println("no key found");
						}
						Long lx = (Long) data.getResultParameter("TOTAL_MATCH_LONG");
						AggSimilarityData aggSimData = (AggSimilarityData) dataMap.get(key2);
						
						if (r != null && lx != null) {
							if (aggSimData == null) {									
								aggSimData = new AggSimilarityData( r, lx.longValue());
								list.add(aggSimData);
								dataMap.put(key2, aggSimData);
							} else {
								aggSimData.setTotal( aggSimData.getTotal() + lx);
							}
						}
					}
				}
				AggSimilarityData[] kresults = (AggSimilarityData[]) list.toArray(new AggSimilarityData[list.size()]);
				Arrays.sort(kresults, similarityCompare); // sorting the results.
				for (int j = 0 ; j < kresults.length ; j++)
					timeResult.addSimilarityResult(kresults[j]);
				result.addFrameCaseResult(key, timeResult);
			}
			// Each call overwrites the default frame key, so the last frame type added wins.
			result.setDefaultFrameKey(key);
		}
	}	
	
	/** For merged tasks */
	public String getMergeKey() {
		// The key is the log id followed by "_" plus each data filter. Example: log "L1" with
		// filters ["f","g"] gives "L1_f_g". A missing conf gives null.
		if (!this.isUseInMerge()) // not in merge
			return null;
		LogAggregationConf conf = (LogAggregationConf) this.getConf();		
		String result = (conf == null ? null : conf.getLogId());
		if (conf == null || conf.getDataFilters() == null)
			return result;
		String[] filters = conf.getDataFilters();
		StringBuffer filtersKey = new StringBuffer();
		for (int i = 0 ; i < filters.length ; i++)
			filtersKey.append("_" + filters[i]);
		if (filtersKey.length() > 0)
			result += filtersKey;
		return result;
	}
	
	/**
	 * @param other - an AggCaseTask object
	 * @return - a task which is the combination of the other task
	 * 			and this one
	 */
	public AggCaseTask mergeTasks(AggCaseTask other) {
		// The combined task starts from this task and then appends the other.
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(other);
		return result;	
	}	
	
	/**
	 * Orders by descending total and puts nulls last.
	 */
	static class SimilarityComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 2985490588296639776L;

		public int compare(Object o1, Object o2) {
	  		  if (o1 == o2) 
				  return 0;
			  if (o1 == null)
				  return 1;
			  if (o2 == null)
				  return -1;
			  
			  AggSimilarityData result1 = (AggSimilarityData) o1;
			  AggSimilarityData result2 = (AggSimilarityData) o2;
			  // Example: totals 3 and 8 give a diff of 5 and a return of 1, so the 8 entry sorts
			  // first.
			  long diff = result2.getTotal() - result1.getTotal();
			  return (diff < 0 ? -1 : (diff == 0 ? 0 : 1));
		  }  
	}
	
	/**
	 * Groups entries by source report name, then by report id, then by descending total. If either
	 * entry lacks a source report, only the totals decide.
	 */
	static class SimilarityPrintComparator implements Comparator, Serializable {		
		public int compare(Object o1, Object o2) {
	  		  if (o1 == o2) 
				  return 0;
			  if (o1 == null)
				  return 1;
			  if (o2 == null)
				  return -1;
			  
			  AggSimilarityData result1 = (AggSimilarityData) o1;
			  AggSimilarityData result2 = (AggSimilarityData) o2;
			  long diff = 0;
			  String source1Name = null;
			  String source1Id = null;
			  if (result1.getSourceUnit() != null && result1.getSourceUnit().getReport() != null) {
				  source1Name = result1.getSourceUnit().getReport().getReportName();
				  source1Id = result1.getSourceUnit().getReport().getId();
			  }
			  String source2Name = null;
			  String source2Id = null;
			  if (result2.getSourceUnit() != null && result2.getSourceUnit().getReport() != null) {
				  source2Name = result2.getSourceUnit().getReport().getReportName();
				  source2Id = result2.getSourceUnit().getReport().getId();
			  }			  
			  if (source1Name != null && source2Name != null) {
				  diff = source1Name.compareTo(source2Name);
				  if (diff == 0) {
					  diff = (source1Id.compareTo(source2Id));
				  }
			  }
			  int result = (diff < 0 ? -1 : (diff == 0 ? 0 : 1));
			  if (result == 0) {
				  diff = result2.getTotal() - result1.getTotal();
				  result = (diff < 0 ? -1 : (diff == 0 ? 0 : 1));
			  } 
			  return result;
		  }  
	}
	
}

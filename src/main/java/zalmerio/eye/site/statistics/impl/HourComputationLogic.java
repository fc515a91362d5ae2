/*
 * Builds hour-level statistics baselines and hour-level anomaly reports from stored computation
 * result directories. compute walks each directory's over-time results in hour steps and fills
 * gaps with zero units. It skips hours the saved baseline's execution infos already cover, then
 * folds the units by hour key and adds per-column (dimension) context statistics from
 * computeColumnStatistics. computeAnomaly walks the same way but checks anomaly coverage and
 * groups units into year-week frames through getTimeFrameResult. It compares each hour key with
 * the saved baseline through the query's anomaly logics, then stores the new execution infos and
 * saves the baseline. updateStandardDeviation runs computeAnomaly and folds the averaged anomaly
 * percents into the baseline's standard deviation fields. compute resets the inherited
 * timeUnitResultsWrappers map, and addTimeUnit fills it.
 */
package zalmerio.eye.site.statistics.impl;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.result.AnomalyContextResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimResults;
import zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeFrameResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.admin.StatisticsQuery;
import zalmerio.eye.site.statistics.admin.StatisticsTimeUnitInfo;
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.site.statistics.result.StatisticsContextResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResults;
import zalmerio.eye.site.statistics.result.StatisticsDimTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsExecutionInfo;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeFrameResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.DateUtil;

/**
 * Statistics logic whose time units span HOUR_UNIT milliseconds and whose result keys carry the
 * DOW: and H: tokens that createKeyTokens lists; getTimeFrameType's "5" selects this logic's
 * result wherever a StatisticsResults holds several.
 */
public class HourComputationLogic extends StatisticsComputationLogic {
	public static final String HOUR_STATISTICS = "hourStatistics";
	/**
	 * 60 * 1000 = 60,000 ms; _createBaseResultKey compares the step against it to decide whether
	 * to add minute tokens.
	 */
	public static final long MINUTE_UNIT = 60 * 1000;
	/**
	 * 60 * 60,000 = 3,600,000 ms, the step of every gap-filling walk and the length given to each
	 * anomaly time unit.
	 */
	public static final long HOUR_UNIT = 60 * MINUTE_UNIT;
	
	/**
	 * Written to only in computeAnomaly, at debug level, when a directory has an empty over-time
	 * array.
	 */
	protected static Logger log = Logger.getLogger(HourComputationLogic.class);
	
	public HourComputationLogic() {
		
	}
	
	/**
	 * The value is used both to look this logic's result up in saved StatisticsResults and to
	 * stamp every result and anomaly result built here, so changing it disconnects new results
	 * from saved ones.
	 */
	@Override
	public String getTimeFrameType() {
		return String.valueOf(5);
	}


	
	/**
	 * Builds a fresh StatisticsResults for compQuery. Hours already present in the saved
	 * baseline's execution infos (statistics flag) are left out, so the returned result holds only
	 * hours not yet computed. Zero-valued units fill the gaps before the first result, between
	 * results and after the last one. firstData/lastData span the actual over-time results of all
	 * directories. Column statistics are computed last, after compQuery receives that span.
	 */
	@Override
	public StatisticsResults compute(StatisticsComputationQuery compQuery) {

		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsQuery query = createQueryFromComputationResults(compQuery);
		
		// May return null when nothing has been saved for this query; every later use of
		// baseResult, infos and the base bounds has a null branch for that case.
		StatisticsResults baseResults = mgr.getStatisticsResults(query);
		
		StatisticsResult baseResult = baseResults == null ? null : baseResults.getResultByKey(this.getTimeFrameType());

		// One timestamp for the whole run, so every execution info added from any directory
		// carries the same execution time.
		long executionTime = System.currentTimeMillis();
		
		// the units by the start of their hour (key and total), taken in as one value each at the end
		HashMap timeUnitResults = new LinkedHashMap();
		// the units of this run, step by step, for the anomaly walk (getWrappersList)
		timeUnitResultsWrappers = new HashMap();
		long steps = HOUR_UNIT;
		// With no baseline both bounds are -1. The leading-gap test tmpStart >= baseFirstData then
		// passes for any non-negative time, and the trailing loop's tmpStart <= baseLastData stops
		// it before its first step.
		long baseFirstData = baseResult == null? -1:baseResult.getFirstData();
		long baseLastData = baseResult == null? -1:baseResult.getLastData();
		StatisticsExecutionInfo infos[] = baseResult == null? null:baseResult.getExecutionInfosArr();

		// Looks up the same key as baseResult, since String.valueOf of a String returns that
		// string, so this is true exactly when baseResult is non-null.
		boolean statResultExists = baseResults !=null && baseResults.getResultByKey(String.valueOf(this.getTimeFrameType())) != null;
		
		// Minimum start and maximum end over all over-time results of all directories; they stay
		// -1 if no directory has any.
		long firstData = -1;
		long lastData = -1;
		
		// Collects one execution info per directory window via addStatisticsExecutionInfo; later
		// stored on the result unchanged.
		List list = new LinkedList();
		
		File[] statisticsDirs = compQuery.getStatisticsDirsArr();
		
		// Each directory holds one computation run whose window is [getStartTime, getEndTime).
		for(int di=0; di<statisticsDirs.length; di++) {
			
			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true, false);
			
			long startTime = statCompResult.getStartTime();
			long endTime   = statCompResult.getEndTime();
			
			// Recorded before the null and empty checks below, so a directory with no over-time
			// data still adds its window to the execution infos.
			addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, false);
			
			ComputationResults compResults = statCompResult.getCompResults();
			
			if(compResults == null || compResults.getResultsOverTime() == null) continue;
			
			ComputationResults overTime[] = compResults.getResultsOverTime();
			if(overTime==null || overTime.length == 0) continue;
			
			String key = null;
			//Check start time
			long prevEnd = startTime;
			// Leading gap: for example, window start 10:00 and first result at 12:00 give zero
			// units for 10:00 and 11:00, and prevEnd then becomes 12:00.
			if(prevEnd < overTime[0].getStartTime()) {
				// Computed once before the loop, so every step of this leading walk checks
				// coverage of [tmpStart, prevEnd + one hour).
				long tmpEnd = prevEnd+steps;
				long tmpStart;
				
				for(tmpStart=prevEnd; tmpStart<overTime[0].getStartTime(); 
						tmpStart += steps) {
					
					//Add a 0 result for time units that were not computed yet
					if(tmpStart >= baseFirstData && 
							!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {

						// createBaseResultKey is given the hour step, the unit start and the two
						// info flags; its key decides which hour bucket's key and which wrapper
						// entry the zero goes to.
						key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
						addTimeUnit(timeUnitResults, key, 0, tmpStart);
					}
				}
				
				// tmpStart has stepped to the first value not below the first result's start; with
				// hour-aligned times that is exactly that start.
				prevEnd=tmpStart;
			}			
			
			// Main walk over the directory's over-time results, assumed ordered by start since
			// each gap is measured from the previous placed end.
			for(int i=0; i<overTime.length; i++) {
				
				long start = overTime[i].getStartTime();
				
				// firstData and lastData track every result, including those skipped below as
				// already covered.
				if(firstData == -1 || start < firstData) firstData = start;
				
				long end = overTime[i].getEndTime();
				
				if(end > lastData) lastData = end;
				
				// A hole: zero units for each hour from prevEnd up to this start, each checked
				// against coverage of [tmpStart, start).
				if(prevEnd != -1 && start > prevEnd) {//There is a hole in data						
					long tmpEnd = start;
					for(long tmpStart=prevEnd; tmpStart < tmpEnd;  tmpStart += steps) {

						//Add a 0 result for time units that were not computed yet
						if((!statResultExists || 
								!(infos != null && 
									StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)))) {
							key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
							addTimeUnit(timeUnitResults, key, 0, tmpStart);	
						}
					}							
				}
				
				// A covered result is skipped and prevEnd is not advanced. The next uncovered
				// result then opens a hole from the older prevEnd, whose hours are checked for
				// coverage again.
				if((!statResultExists || 
						!(infos != null && 
							StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false)))) {

					key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
					addTimeUnit(timeUnitResults, key, overTime[i].getTotal(), start);				
					// Advancing only here keeps prevEnd on the last unit actually added.
					prevEnd = end;
				}
			}
			// Trailing gap from the last placed end to the window end, capped at baseLastData.
			// Example: prevEnd 15:00, endTime 18:00, baseLastData 16:00 gives zero units for 15:00
			// and 16:00 only.
			if(prevEnd != -1 && prevEnd < endTime) {
				// Fixed at the first trailing hour's end, so each step checks coverage of
				// [tmpStart, prevEnd + one hour).
				long tmpEnd = prevEnd+steps;
				
				for(long tmpStart=prevEnd; tmpStart<endTime && tmpStart <= baseLastData; 
						tmpStart += steps) {
					
					//Add a 0 result for time units that were not computed yet
					if((!statResultExists || 
							!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)))) {

						key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
						addTimeUnit(timeUnitResults, key, 0, tmpStart);
					}
				}				
			}
		}

		StatisticsResult statResult = new StatisticsResult();
		statResult.setId(compQuery.getId());
		statResult.setName(compQuery.getName());
		statResult.setTimeFrameType(this.getTimeFrameType());
		
		// hourValues turns each hour bucket's summed total into one weighted value of its key, so
		// several over-time entries within the same hour count once.
		statResult.setTimeUnitResults(hourValues(timeUnitResults));
		statResult.setExecutionInfos(list);
		statResult.setFirstData(firstData);
		statResult.setLastData(lastData);
		
		//Compute column statistics
		compQuery.setBaseResultFirstData(firstData);
		compQuery.setBaseResultLastData(lastData);
		
		// Keyed by dimension id, each value a StatisticsDimResults of type "Column".
		HashMap dimsStatResults = computeColumnStatistics(compQuery);
		
		StatisticsResults statResults = new StatisticsResults(compQuery);
		statResults.setId(compQuery.getId());
		statResults.setName(compQuery.getName());
		statResults.setType(compQuery.getType());
		statResults.addStatisticsResult(statResult);
		statResults.setDimsStatResults(dimsStatResults);
		
		return statResults;

	}
	
	/**
	 * For each dimension id found under the statistics directories, walks every directory's
	 * aggregated per-frame results. It accumulates one value per context per hour key and
	 * zero-fills hours for contexts already seen. It then merges each context's values into
	 * StatisticsDimTimeUnitResults keyed by hour key. Hours covered in the baseline's execution
	 * infos (statistics flag) are skipped. The returned map goes from dimension id to its
	 * StatisticsDimResults.
	 */
	@Override
	protected HashMap computeColumnStatistics(StatisticsComputationQuery compQuery) {
		
		StatisticsManager mgr = StatisticsManager.getInstance();
		
		StatisticsQuery query = createQueryFromComputationResults(compQuery);

		StatisticsResults baseResults = mgr.getStatisticsResults(query);

		StatisticsResult baseResult = baseResults == null ? null : baseResults.getResultByKey(this.getTimeFrameType());

		HashMap dimsStatResults = new HashMap();

		AggDimsResult agg = null;
		long steps = this.HOUR_UNIT;
		StatisticsExecutionInfo infos[] = baseResult == null? null:baseResult.getExecutionInfosArr();
		// Unlike compute, existence is judged directly on the result for this time frame type.
		boolean statResultExists = baseResult != null;
		long firstData = -1;
		long lastData = -1;
		
		File[] statisticsDirs = compQuery.getStatisticsDirsArr();
		// Maps each dimension id to the list of dimension files found for it across the
		// directories.
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);

		for(Iterator dimDirIt=dimStatisticsDir.keySet().iterator(); dimDirIt.hasNext(); ) {
		
			boolean useAvgContext = false;
			String id = (String)dimDirIt.next();
			List dimDirsList = (List)dimStatisticsDir.get(id);
		
			StatisticsDimResults statDimResults = baseResults == null? null:baseResults.getDimStatResultsFromXML(id);

			// contextInfos holds each context's first and last data across all directories of this
			// dimension. contextsTimeUnitResults maps context to (key to
			// StatisticsTimeUnitResult).
			HashMap contextInfos = new HashMap();
			HashMap contextsTimeUnitResults = new HashMap();
			
			for(int di=0; di<dimDirsList.size(); di++) {

				File dimFile = (File)dimDirsList.get(di);
				
				// The computation result directory sits two levels above the dimension file.
				File statCompResultBase = dimFile.getParentFile().getParentFile();

				StatisticsComputationResult statCompResult = new StatisticsComputationResult();
				statCompResult.setBaseFile(statCompResultBase);
				statCompResult.load();
				
				long startTime = statCompResult.getStartTime();
				long endTime   = statCompResult.getEndTime();
				
				agg = statCompResult.loadAggDimTimeResults(id);
				
				if(agg == null) continue;
				
				List list = agg.getFramesList();
				if(list == null || list.isEmpty()) continue;
			
				// Sticky: one directory whose aggregate sets the flag makes the whole dimension
				// use the average-context step.
				if(agg.isUseAvgContext()) useAvgContext = true;

				StatisticsContextInfo contextInfo;
				
				String key = null;
				//Check start time
				long prevEnd = startTime;
				
				// Leading gap before the first frame. In the first directory contextInfos is still
				// empty, so leading zeros only appear for contexts seen in an earlier directory.
				if(prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd) {
					long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
					long tmpEnd = prevEnd+steps;
					
					for(long tmpStart=prevEnd; tmpStart<st; 
							tmpStart += steps) {
						
						//Add a 0 result for time units that were not computed yet
						if((!statResultExists || 
								!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) &&
								!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {

							for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
								contextInfo = (StatisticsContextInfo)cit.next();
								
								// A context gets zeros only for hours after its first data, so no
								// zero is recorded before a context first appears.
								if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
								
								HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());
							
								if(timeUnitResults == null) {
									timeUnitResults = new HashMap();
									contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
								}
								
								key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
								// Folds a 0 into the context's values for that hour key, lowering
								// its mean and raising its weight.
								createStatTimeUnitResult(timeUnitResults, key, 0);
							}
						}
					}

				}
				
				// Each AggTimeDimsResult is one frame carrying a total per context.
				for(int i=0; list != null && i<list.size(); i++) {
					AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
					
					long start = tdr.getStartTime();
					
					// firstData and lastData are tracked here but not returned; the dimension
					// results carry no span.
					if(firstData == -1 || start < firstData) firstData = start;
					
					long end = tdr.getEndTime();
					
					if(end > lastData) lastData = end;

					// Covered frames are skipped before gap filling, and prevEnd stays put, so a
					// later hole check starts from the last uncovered frame's end.
					if((statResultExists && 
							infos != null && StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false))) continue;
					
					//Add 0 traffic for periods when there was a gap in data 
					if(prevEnd != -1 && start > prevEnd) {
						long tmpEnd = start;
						for(long tmpStart=prevEnd; tmpStart < tmpEnd;  tmpStart += steps) {

							if((!statResultExists || 
									!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)))) {
							
								for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
									contextInfo = (StatisticsContextInfo)cit.next();
									
									if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
									
									HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());									
									if(timeUnitResults == null) {
										timeUnitResults = new HashMap();
										contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
									}

									key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
									
									createStatTimeUnitResult(timeUnitResults, key, 0);
									
								}
							}
						}
					}
				
					//Add the totals of each context for that time frame
					DimResult[] drarr = tdr.getDimsResults();

					// One key per frame, shared by all its contexts; prevEnd moves to this frame's
					// end before the contexts are processed.
					key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
					prevEnd=end;
					
					for(int j=0; j<drarr.length; j++) {
						String context = drarr[j].getContext();
						
						contextInfo = (StatisticsContextInfo)contextInfos.get(context);
						
						// A context is registered on its first appearance in this dimension, so
						// later gaps in any directory zero-fill it.
						if(contextInfo == null) {
							contextInfo = new StatisticsContextInfo();
							contextInfo.setContext(context);
							contextInfos.put(context, contextInfo);
						}
						
						if(contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) {
							contextInfo.setFirstData(start);
						}
						
						if(end > contextInfo.getLastData()) {
							contextInfo.setLastData(end);
						}						
						
						HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(context);
						
						if(timeUnitResults == null) {
							timeUnitResults = new HashMap();
							contextsTimeUnitResults.put(context, timeUnitResults);
						}
						
						long total = drarr[j].getTotal();
						
						// Each frame adds one weight-1 value per context to that context's key.
						createStatTimeUnitResult(timeUnitResults, key, total);
						
					}
				}

				// Trailing gap to the window end. Unlike compute, this loop is not capped by the
				// baseline's last data.
				if(prevEnd != -1 && prevEnd < endTime) {
					long tmpEnd = prevEnd+steps;
					
					for(long tmpStart=prevEnd; tmpStart<endTime; 
							tmpStart += steps) {
						
						//Add a 0 result for time units that were not computed yet
						if((!statResultExists || 
								!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) &&
								!(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {
							
							for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
								contextInfo = (StatisticsContextInfo)cit.next();
								
								if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
								
								HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());
							
								if(timeUnitResults == null) {
									timeUnitResults = new HashMap();
									contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
								}
								
								key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
								createStatTimeUnitResult(timeUnitResults, key, 0);
							}
						}
					}
				}				
			}
			
			StatisticsDimResult statResult = new StatisticsDimResult();
			statResult.setId(id);
			statResult.setName(id);
			statResult.setTimeFrameType(this.getTimeFrameType());
			
			// Merges every context's per-key values into per-hour-key
			// StatisticsDimTimeUnitResults, each holding one context result per context.
			HashMap hourTimeUnitResults = createContextHourTimeUnitResults(contextsTimeUnitResults);
			
			if(useAvgContext) {
				updateDimsTimeUnitsWithAvgContext(hourTimeUnitResults);
			}
			
			statResult.setTimeUnitResults(hourTimeUnitResults);

			StatisticsDimResults statResults = new StatisticsDimResults();
			statResults.setId(id);
			statResults.setName(id);
			statResults.setType("Column");
			statResults.addStatisticsResult(statResult);
			
			dimsStatResults.put(statResults.getId(), statResults);
		}

		return dimsStatResults;
		
	}

	/**
	 * Adds the value to the unit of its hour (whatever the step of the values) and keeps it, as
	 * the unit of its hour, among the wrappers of this run.
	 */
	protected void addTimeUnit(HashMap timeUnitResults, String key, long total, long start) {
		// Buckets are keyed by the value getStartTimeByStep returns for the hour step. Starts that
		// map to the same bucket add into one long[] total: totals 5 and 7 give 12. The bucket
		// keeps the key of its first call.
		long startOfStep = DateUtil.getStartTimeByStep(start, HOUR_UNIT);
		// The total lives in a one-element long[] so it can be incremented in place without
		// putting the bucket again.
		Object[] hour = (Object[]) timeUnitResults.get(startOfStep);
		if (hour == null)
			timeUnitResults.put(startOfStep, hour = new Object[] { key, new long[1] });
		((long[]) hour[1])[0] += total;
		// A null key still adds to the bucket total, but no wrapper entry is made for it.
		if (key != null) {
			// Each call adds its own total as a separate weight-1 value under the key, spanning
			// one hour from the bucket start.
			createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, total, startOfStep, startOfStep + HOUR_UNIT));
		}
	}

	/**
	 * @return the key's statistics of the hours' units, each hour one value of its key
	 */
	protected HashMap hourValues(HashMap hours) {
		// Each bucket contributes exactly one weight-1 value with its summed total. Buckets
		// sharing a key, such as 10:00 on two different days with totals 12 and 8, fold into one
		// result: first mean 12 weight 1, then 8 is added through addTimeUnitResult.
		HashMap timeUnitResults = new HashMap();
		for (Iterator it = hours.values().iterator(); it.hasNext();) {
			Object[] hour = (Object[]) it.next();
			createStatTimeUnitResult(timeUnitResults, (String) hour[0], ((long[]) hour[1])[0]);
		}
		return timeUnitResults;
	}

	/**
	 * The first value for a key starts a result with mean = total and weight 1. Later values are
	 * wrapped the same way and merged by addTimeUnitResult, whose merge rule decides the resulting
	 * mean and weight.
	 */
	protected StatisticsTimeUnitResult createStatTimeUnitResult(HashMap map, String key, long total) {
		StatisticsTimeUnitResult result = (StatisticsTimeUnitResult)map.get(key);

		StatisticsTimeUnitResult tmp = null;
		
		if(result == null) {
			result = new StatisticsTimeUnitResult();
			result.setResultKey(key);
			result.setMean(total);
			result.setWeight(1);
		} else {
			tmp = new StatisticsTimeUnitResult();
			tmp.setResultKey(key);
			tmp.setMean(total);
			tmp.setWeight(1);
			
			result = result.addTimeUnitResult(tmp, null);
		}
		
		// Put back every time because addTimeUnitResult returns the merged result, which need not
		// be the object already in the map.
		map.put(key, result);

		return result;
	}
	
	@Override
	protected StatisticsDimTimeUnitResult createStatDimTimeUnitResult(HashMap map, String key, long total, String context) {
		StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult)map.get(key);
		StatisticsContextResult tmp = null;
		
		if(result == null) {
			result = new StatisticsDimTimeUnitResult();
			result.setResultKey(key);

			StatisticsContextResult contextResult = new StatisticsContextResult();
			contextResult.setContextKey(context);
			contextResult.setMean(total);
			contextResult.setWeight(1);

			result.addStatisticsContextResult(contextResult);
			
		} else {

			StatisticsContextResult contextResult = result.getResultByContext(context);
			
			if(contextResult == null) {
				contextResult = new StatisticsContextResult();
				contextResult.setContextKey(context);
				contextResult.setMean(total);
				contextResult.setWeight(1);
			} else {
				tmp = new StatisticsContextResult();
				tmp.setResultKey(key);
				tmp.setMean(total);
				tmp.setWeight(1);
				
				contextResult = (StatisticsContextResult)contextResult.addTimeUnitResult(tmp, null);
			}
			// Re-added in both branches because a new or merged context result may differ from the
			// object the key already holds.
			result.addStatisticsContextResult(contextResult);
		}
		
		map.put(key, result);

		return result;
	}
	
	/**
	 * Reduces each key with updateKeyByTokens and the DOW:/H: token set, and adds up the means and
	 * the weights of all keys reducing to the same hour key. Two minute-step entries of the same
	 * hour, mean 4 weight 1 and mean 6 weight 1, become one entry with mean 10 and weight 2.
	 */
	protected HashMap createHourTimeUnitResults(HashMap baseTimeUnitResults) {
		HashSet hourKeys = createKeyTokens();

		HashMap timeUnits = new HashMap();
		
		HashMap hourToMinsList = new HashMap(); 
		
		Iterator it = baseTimeUnitResults.keySet().iterator();
		int min = -1;
		int stepsInMins = -1;
		while(it.hasNext()) {
			
			String key = (String)it.next();
			StatisticsTimeUnitResult baseResult = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
			
			// Integer.parseInt throws NumberFormatException if a present m: or steps: token is not
			// an integer.
			String minStr = StatisticsTimeUnitResult.getTokenKey(key, "m:");
			if(minStr != null) min = Integer.parseInt(minStr);
			String stepsStr = StatisticsTimeUnitResult.getTokenKey(key, "steps:");
			if(stepsStr != null) {
				stepsInMins = Integer.parseInt(stepsStr);
				// Converts the step from milliseconds to minutes: steps:60000 gives 60000 / 1000 /
				// 60 = 1.
				stepsInMins = stepsInMins/1000/60;
			}

			String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, hourKeys);
			
			StatisticsTimeUnitResult hourResult = (StatisticsTimeUnitResult)timeUnits.get(hourKey);
			if(hourResult == null) {
				hourResult = new StatisticsTimeUnitResult();
				hourResult.setResultKey(hourKey);
				// Id and name come from the first base result seen for the hour key; HashMap order
				// decides which one that is.
				hourResult.setId(baseResult.getId());
				hourResult.setName(baseResult.getName());
				timeUnits.put(hourKey, hourResult);
			}
			

			// Sums rather than averages: mean holds the added totals and weight the added counts,
			// so a caller dividing mean by weight gets the average.
			hourResult.setMean(hourResult.getMean()+baseResult.getMean());
			hourResult.setWeight(hourResult.getWeight()+baseResult.getWeight());
			
			HashSet minsSet = (HashSet)hourToMinsList.get(hourKey);
			
			if(minsSet == null) {
				minsSet = new HashSet();
				hourToMinsList.put(hourKey, minsSet);
			}
		}

		return timeUnits;
	}	
	
	/**
	 * Per context, each key is reduced to its hour key and means and weights are summed into that
	 * context's StatisticsContextResult. All contexts of an hour key share one
	 * StatisticsDimTimeUnitResult. For example, context A with mean 3 under two keys of the same
	 * hour ends as mean 6 and weight 2 under that hour key.
	 */
	protected HashMap createContextHourTimeUnitResults(HashMap contextTimeUnitResults) {
		HashSet hourKeys = createKeyTokens();

		HashMap dimsTimeUnits = new HashMap();
		
		for(Iterator it=contextTimeUnitResults.keySet().iterator(); it.hasNext(); ) {
			String context = (String)it.next();
			
			HashMap timeUnitResults = (HashMap)contextTimeUnitResults.get(context); 
			
			for(Iterator it2=timeUnitResults.keySet().iterator(); it2.hasNext(); ) {
				
				String key = (String)it2.next();
				StatisticsTimeUnitResult baseResult = (StatisticsTimeUnitResult)timeUnitResults.get(key);
				
				String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, hourKeys);
				
				StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult)dimsTimeUnits.get(hourKey);
				
				if(hourResult == null) {
					hourResult = new StatisticsDimTimeUnitResult();
					hourResult.setResultKey(hourKey);
					dimsTimeUnits.put(hourKey, hourResult);
				}
				
				StatisticsContextResult dimResult = hourResult.getResultByContext(context);
				
				if(dimResult == null) {
					dimResult = new StatisticsContextResult();
					dimResult.setContextKey(context);
					// Added to the hour result before its mean is set, so the sums below go into
					// the object the hour result holds.
					hourResult.addStatisticsContextResult(dimResult);
				}
				
				dimResult.setMean(dimResult.getMean()+baseResult.getMean());
				dimResult.setWeight(dimResult.getWeight()+baseResult.getWeight());
			}
		}
				
		return dimsTimeUnits;
	}
	
	private void updateDimsTimeUnitsWithAvgContext(HashMap dimsTimeUnits) {
		if(dimsTimeUnits == null) return;
		
		for(Iterator it=dimsTimeUnits.keySet().iterator(); it.hasNext(); ) {
			String hourKey = (String)it.next();
			StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult)dimsTimeUnits.get(hourKey);
			
			if(hourResult == null) continue;
			
			String[] contexts = hourResult.getContexts();
			
			if(contexts == null) continue;
			
			double total = 0;
			double weight = 0;
			double numDimResults = 0;
			
			for(int i=0; i<contexts.length; i++) {
				
				StatisticsContextResult dimResult = hourResult.getResultByContext(contexts[i]);
		
				if(dimResult == null) continue;
				
				total += dimResult.getMean();
				weight += dimResult.getWeight();
				numDimResults++;
				
			}
		}		
	}
	
	@Override
	protected HashSet createKeyTokens() {
		HashSet hourKeys = new HashSet();
		hourKeys.add("DOW:");
		hourKeys.add("H:");
		return hourKeys;
	}
	
	/**
	 * Looks for the first info whose end is not before start. An equal end means the new window is
	 * adjacent and that info is stretched: [9:00,10:00) plus [10:00,11:00) becomes [9:00,11:00),
	 * keeping the old execution time and flags. Otherwise a new info is added. With no such info
	 * one is appended. The list is then sorted with execInfoComp.
	 */
	protected void _addStatisticsExecutionInfo(List list, long start, long end, long executionTime, 
			boolean statisticsRan, boolean anomaliesRan) {
		if(list == null) return;
		
		boolean added = false;
		
		for(int i=0; i<list.size(); i++) {
			StatisticsExecutionInfo execInfo = (StatisticsExecutionInfo)list.get(i);
			long infoEnd = execInfo.getEndTime();
			
			if(infoEnd < start) continue;
			
			if(infoEnd == start) {//extend the adjacent info
				execInfo.setEndTime(end);
			} else {
				// Adding while iterating by index is followed by the break below, so the loop
				// never reads past the change.
				list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
			}
			added = true;
			break;
		}
		
		if(!added) {
			list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
		}
		
		Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
	}
	
	/**
	 * A minute range [start, end) inside an hour, built by addMinutesToList; its hash depends only
	 * on start.
	 */
	protected class MinFromTo {
		int start, end;
		
		public MinFromTo(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public int hashCode() {
			return String.valueOf(start).hashCode();
		}		
	}
	
	/**
	 * Orders ranges by start only; ranges with equal starts compare as 0.
	 */
	class MinToFromComp implements Comparator {
		public int compare(Object o1, Object o2) {
			MinFromTo m1 = (MinFromTo)o1;
			MinFromTo m2 = (MinFromTo)o2;
			
			if(m1.start < m2.start) return -1;
			if(m1.start > m2.start) return 1;
			return 0;
		}
	}
	
	@Override
	protected void addMinutesToList(HashSet set, int start, int steps) {
		if(set == null) return;
		
		set.add(new MinFromTo(start, start+steps));
	}
	
	@Override
	protected boolean minsSetComplete(HashSet set) {

		if(set == null) return false;
		
		List list = new LinkedList(set);
		Collections.sort(list, new MinToFromComp());
		
		int from=-1, to = -1;
		
		int prevTo = -1;
		for(int i=0; i<list.size(); i++) {
			MinFromTo min = (MinFromTo)list.get(i);
			
			from = min.start;
			to   = min.end;
			
			if(prevTo == -1) {
				if(from != 0) return false;
			} else {
				if(from > prevTo) return false;
			}
			
			// prevTo is the end of the last range in start order, not the largest end seen, so
			// {0-60, 10-20} ends with prevTo 20 and returns false.
			prevTo = to;
		}
		
		if(prevTo != 60) return false;
		
		return true;
	}
	
	@Override
	protected void addBaseTimeUnits(List list, long from, long to) {
		
		if(list == null) return;
		
		for(int i=0; i<list.size(); i++) {
			long[] times = (long[])list.get(i);
			
			long start  = times[0];
			long end    = times[1];
			
			if(end < from) continue;
			if(end == from) {//modify
				times[1] = to;
				break;
			}
			
			list.add(new long[] {from, to});
			break;
		}
		
		//Sort the list
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				long[] t1 = (long[])o1;
				long[] t2 = (long[])o2;
				
				if(t1[0] < t2[0]) return -1;
				if(t1[0] > t2[0]) return 1;
				return 0;
			}
		});
	}
		
	/**
	 * Returns null unless end - start is a whole number of steps: a 2-hour span with the hour step
	 * passes, a 90-minute span does not. The key uses the hour of day in the default time zone
	 * with DOW fixed at 0. For the minute step it adds the minute and the step, so 14:05 gives
	 * "DOW:0*;*H:14*;*m:5*;*steps:60000", which createHourTimeUnitResults parses back to 1 minute.
	 */
	protected String _createBaseResultKey(long steps, long start, long end) {
		
		if((end-start)%steps != 0) return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		
		StringBuffer sb = new StringBuffer();
		
		String sep = "*;*";
		sb.append("DOW:").append(0);
		sb.append(sep);
		sb.append("H:").append(cal.get(Calendar.HOUR_OF_DAY));
		
		if(steps == this.MINUTE_UNIT) {
			sb.append(sep);
			sb.append("m:").append(cal.get(Calendar.MINUTE));
			
			sb.append(sep);
			sb.append("steps:").append(steps);			
		}
		
		return sb.toString();
	}


	@Override
	public AnomalyResults computeAnomaly(AnomalyQuery query) {
		
		StatisticsManager mgr = StatisticsManager.getInstance();
		
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		
		if(baseResults == null) return null;
		
		StatisticsResult baseResult = baseResults.getResultByKey(this.getTimeFrameType());
		StatisticsExecutionInfo infos[] = baseResult == null? null:baseResult.getExecutionInfosArr();
		boolean statResultExists = baseResult != null;
		
		if(!statResultExists) return null;

		long executionTime = System.currentTimeMillis();
		AnomalyComputationLogic logics[] = query.getLogics();
		
		// baseResult is known non-null here, so both bounds are the baseline's own.
		long baseFirstData = baseResult == null? -1:baseResult.getFirstData();
		long baseLastData = baseResult == null? -1:baseResult.getLastData();
		
		HashMap timeFramesResults = new HashMap();
		StatisticsTimeFrameResult timeFrameResult = null;

		String key = null;
		long steps = HOUR_UNIT;

		List list = new LinkedList();
		
		File[] statisticsDirs = query.getStatisticsDirsArr();
		
		for(int di=0; di<statisticsDirs.length; di++) {

			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true, false);
			
			long startTime = statCompResult.getStartTime();
			long endTime   = statCompResult.getEndTime();
			
			// Both flags are true here, unlike compute, and these infos are what the baseline
			// receives before it is saved below.
			addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, true);
			
			long prevEnd = startTime;
			
			ComputationResults compResults = statCompResult.getCompResults();
			
			if(compResults == null || compResults.getResultsOverTime() == null) continue;
			
			ComputationResults overTime[] = compResults.getResultsOverTime();
			
			if(overTime==null || overTime.length == 0) {
				if(log.isDebugEnabled()) log.debug(new StringBuilder("No data over time was found for ").append(compResults.getName()).toString());
				continue; //No data
			}
			//Check start time
			if(prevEnd < overTime[0].getStartTime()) {
				// Fixed once, so each leading step checks coverage of [tmpStart, prevEnd + one
				// hour).
				long tmpEnd = prevEnd+steps;
				long tmpStart;
				
				for(tmpStart=prevEnd; tmpStart<overTime[0].getStartTime(); 
						tmpStart += steps) {
					
					//Add a 0 result for time units that were not computed yet
					if(tmpStart < baseFirstData || 				
							(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) continue;
					
					key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
					// Each zero unit lands in the week frame of its own start, and that frame's
					// start and end widen to include it.
					timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
					HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
					createStatTimeUnitResult(timeUnitResults, key, 0);
				}
				
				prevEnd=tmpStart;
			}			
			
			for(int i=0; i<overTime.length; i++) {
				
				long start = overTime[i].getStartTime();

				// Results outside the directory window [startTime, endTime) are ignored; the break
				// assumes they are ordered by start.
				if(start < startTime) continue;
				if(start >= endTime) break;
				
				long end = overTime[i].getEndTime();
				
				// An already-covered result is skipped without moving prevEnd, so the next hole
				// check starts from the last placed end.
				if((infos != null && StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true))) continue;
				
				if(prevEnd != -1 && start > prevEnd) {//There is a hole in data						
					long tmpEnd = start;
					for(long tmpStart=prevEnd; tmpStart < tmpEnd;  tmpStart += steps) {

						//Add a 0 result for time units that were not computed yet
						if((infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) continue;
						
						key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
						timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
						HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
						createStatTimeUnitResult(timeUnitResults, key, 0);
					}							
				}				
				
				key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
				// The frame is looked up by this result's start, so results of one week share a
				// frame and its time unit map.
				timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);
				HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
				createStatTimeUnitResult(timeUnitResults, key, overTime[i].getTotal());				
				prevEnd = end;
			}
			
			// Trailing gap, limited to hours not after the baseline's last data.
			if(prevEnd != -1 && prevEnd < endTime) {
				long tmpEnd = prevEnd+steps;
				long tmpStart;
				
				for(tmpStart=prevEnd; tmpStart<endTime; 
						tmpStart += steps) {
					
					//Add a 0 result for time units that were not computed yet
					if(tmpStart > baseLastData || 
							(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) continue;
					
					key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
					timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
					HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
					createStatTimeUnitResult(timeUnitResults, key, 0);
				}
				
				prevEnd=tmpStart;
			}						
		}
		
		// Column anomalies are computed before the infos are stored, so the dimension walk checks
		// coverage against the execution infos as loaded.
		HashMap dimsAnomalyResults = this.computeAnomalyColumnResults(query, baseResults);
		
		baseResult.addStatisticsExecutionInfos(list);
		
		// Saves the updated execution infos before any anomaly result is built; a failure later in
		// this method leaves those hours marked as done.
		baseResults.save();
		
		AnomalyResult anomalyResult = new AnomalyResult();
		anomalyResult.setId(query.getId());
		anomalyResult.setName(query.getName());
		anomalyResult.setTimeFrameType(this.getTimeFrameType());
		
		Iterator it = timeFramesResults.keySet().iterator();
		
		while(it.hasNext()) {
			String timeFrameResultKey = (String)it.next();			
			timeFrameResult = (StatisticsTimeFrameResult)timeFramesResults.get(timeFrameResultKey);
			
			HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
			
			// Within one week frame, units of the same hour key fold into one summed entry before
			// comparison with the baseline.
			HashMap hourTimeUnitResults = this.createHourTimeUnitResults(timeUnitResults);
			
			// Frame key and hour key together let each anomaly get its own start time through
			// getTimeFromKey.
			HashMap anomalyTimeUnitResults = this.createAnomalyTimeUnitResults(timeFrameResultKey, logics, hourTimeUnitResults, baseResults);
			
			AnomalyTimeFrameResult anomalyTimeFrameResult = new AnomalyTimeFrameResult(timeFrameResult);
			anomalyTimeFrameResult.setTimeUnitResults(anomalyTimeUnitResults);
			anomalyResult.addAnomalyTimeFrameResult(anomalyTimeFrameResult);
		}	
		
		AnomalyResults anomalyResults = new AnomalyResults();
		anomalyResults.setId(query.getId());
		anomalyResults.setName(query.getName());
		anomalyResults.setType(query.getType());
		// The report span is the query's span, not the span of the data walked.
		anomalyResults.setStartTime(query.getStartTime());
		anomalyResults.setEndTime(query.getEndTime());
		anomalyResults.addAnomalyResult(anomalyResult);
		
		anomalyResults.setDimsAnomalyResults(dimsAnomalyResults);
		
		return anomalyResults;
	}

	@Override
	protected StatisticsTimeFrameResult getTimeFrameResult(HashMap timeFrameResults, long start, long end) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(start+1);
		
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		
		String key = new StringBuilder("y:").append(year)
			.append("*;*").append("W:").append(week).toString();
		
		StatisticsTimeFrameResult result = (StatisticsTimeFrameResult)timeFrameResults.get(key);
		
		if(result == null) {
			result = new StatisticsTimeFrameResult();
			result.setStartTime(start);
			result.setEndTime(end);
			result.setResultKey(key);
			timeFrameResults.put(key, result);
		} else {
			if(start < result.getStartTime())
				result.setStartTime(start);
			if(end > result.getEndTime()) 
				result.setEndTime(end);
		}
		
		return result;
	}
	
	/**
	 * Returns null without logics or without a baseline for this time frame type. For each hour
	 * key present in the baseline, the logics are tried in order. The first whose threshold is
	 * exceeded and whose createResult is non-null gives the key's anomaly, stamped with an hour
	 * span from getTimeFromKey. Keys missing from the baseline never yield an anomaly.
	 */
	protected HashMap createAnomalyTimeUnitResults(String timeFrameResultKey, AnomalyComputationLogic logics[], 
			HashMap timeUnitResults, StatisticsResults baseResults) {

		if(logics == null || logics.length == 0) return null;
		
		StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(this.getTimeFrameType()));
		
		if(baseResult == null) return null;

		HashMap result = new HashMap();
		
		HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();
		
		Iterator it = timeUnitResults.keySet().iterator();
		while(it.hasNext()) {
			
			String key = (String)it.next();
			
			String combinedKey = new StringBuilder(String.valueOf(timeFrameResultKey)).append("*;*").append(key).toString();
			// The combined key is the week frame key joined with the hour key, with the same
			// separator the keys use.
			long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
			long end = start+this.HOUR_UNIT;
			
			StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)timeUnitResults.get(key);
			StatisticsTimeUnitResult base = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
			
			if(base == null) continue;
			
			for(int i=0; i<logics.length; i++) {
				if(!logics[i].thresholdExceeded(tur, base)) continue;
				
				AnomalyTimeUnitResult atur = logics[i].createResult(tur, base);
				
				if(atur == null) continue;
				
				atur.setStartTime(start);
				atur.setEndTime(end);
				
				// The result is stored under the key createResult set, and the break keeps at most
				// one anomaly per hour key.
				result.put(atur.getResultKey(), atur);
				break;
			}							
		}
		
		return result;
	}
	
	@Override
	protected HashMap computeAnomalyColumnResults(AnomalyQuery query, StatisticsResults baseResults) {
		AnomalyComputationLogic[] logics = query.getLogics();
		
		StatisticsResult baseResult = baseResults.getResultByKey(this.getTimeFrameType());
		File baseResultsBaseFile = baseResults.getBaseFile();
		// Without a base file, the location falls back to the statistics data directory joined
		// with the results id.
		if(baseResultsBaseFile == null) baseResultsBaseFile = new File(StatisticsManager.getStatisticsDataDir(), baseResults.getId());
		
		StatisticsExecutionInfo infos[] = baseResult == null? null:baseResult.getExecutionInfosArr();

		File baseResultsDimDir = new File(baseResultsBaseFile, "dims");
		
		HashMap dimsStatResults = new HashMap();
		AggDimsResult agg = null;
		
		HashMap timeFramesResults = new HashMap();
		StatisticsTimeFrameResult timeFrameResult = null;

		long steps = this.HOUR_UNIT;
		
		File[] statisticsDirs = query.getStatisticsDirsArr();
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);

		for(Iterator dimDirIt=dimStatisticsDir.keySet().iterator(); dimDirIt.hasNext(); ) {
		
			// Context to (week frame key to StatisticsTimeFrameResult); the shared
			// timeFramesResults variable is pointed at one context's inner map at a time.
			HashMap contextTimeFramesResults = new HashMap();
			
			boolean useAvgContext = false;
			String id = (String)dimDirIt.next();
			List dimDirsList = (List)dimStatisticsDir.get(id);
		
			StatisticsDimResults statDimResults = baseResults == null? null:baseResults.getDimStatResultsFromFile(id);

			if(statDimResults == null) continue;
			
			// Set so createAnomalyDimTimeFrameResults can read the dimension result back through
			// baseResults.getBaseFile().
			statDimResults.setBaseFile(baseResultsDimDir);
			
			HashMap contextInfos = new HashMap();
			
			for(int di=0; di<dimDirsList.size(); di++) {

				File dimFile = (File)dimDirsList.get(di);
				
				File statCompResultBase = dimFile.getParentFile().getParentFile();

				StatisticsComputationResult statCompResult = new StatisticsComputationResult();
				statCompResult.setBaseFile(statCompResultBase);
				statCompResult.load();
				
				long startTime = statCompResult.getStartTime();
				long endTime   = statCompResult.getEndTime();
				
				agg = statCompResult.loadAggDimTimeResults(id);
				
				if(agg == null) continue;

				// Checked before the empty-frames test, so a directory with an empty frame list
				// can still set the flag.
				if(agg.isUseAvgContext()) useAvgContext = true;
				
				List list = agg.getFramesList();
				
				if(list == null || list.isEmpty()) continue;
				
				StatisticsContextInfo contextInfo;
				
				String key = null;
				//Check start time
				long prevEnd = startTime;
				
				// As in computeColumnStatistics, leading zeros go only to contexts already seen in
				// an earlier directory and only after each context's first data.
				if(prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd) {
					long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
					long tmpEnd = prevEnd+steps;
					
					for(long tmpStart=prevEnd; tmpStart<st; 
							tmpStart += steps) {
						
						//Add a 0 result for time units that were not computed yet
						if(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;

						for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
							contextInfo = (StatisticsContextInfo)cit.next();
							
							if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
							
							String c = contextInfo.getContext();
							timeFramesResults = (HashMap)contextTimeFramesResults.get(c); 
							
							if(timeFramesResults == null) {
								timeFramesResults = new HashMap();
								contextTimeFramesResults.put(c, timeFramesResults);
							}
							
							timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
							
							key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
							createStatTimeUnitResult(timeUnitResults, key, 0);
						}
						
					}

				}
				
				for(int i=0; list != null && i<list.size(); i++) {
					AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
					
					long start = tdr.getStartTime();
					long end = tdr.getEndTime();
					
					// Covered frames are skipped with prevEnd unchanged; no data span is tracked
					// in this walk.
					if(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true)) continue;
					
					if(prevEnd != -1 && start > prevEnd) {//There is a hole in data						
						long tmpEnd = start;
						for(long tmpStart=prevEnd; tmpStart < tmpEnd;  tmpStart += steps) {

							//Add a 0 result for time units that were not computed yet
							if(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;

							for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
								contextInfo = (StatisticsContextInfo)cit.next();
								
								if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
								
								String c = contextInfo.getContext();
								timeFramesResults = (HashMap)contextTimeFramesResults.get(c); 
								
								if(timeFramesResults == null) {
									timeFramesResults = new HashMap();
									contextTimeFramesResults.put(c, timeFramesResults);
								}
								
								timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
								HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
																
								key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
								createStatTimeUnitResult(timeUnitResults, key, 0);
							}
							
						}							
					}
					
					//Add the totals of each context for that time frame
					DimResult[] drarr = tdr.getDimsResults();

					// Keys here are not reduced to hour keys, so each is compared as built with
					// the baseline's dimension units.
					key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
					prevEnd=end;
					
					for(int j=0; j<drarr.length; j++) {
						String context = drarr[j].getContext();
						
						contextInfo = (StatisticsContextInfo)contextInfos.get(context);
						
						if(contextInfo == null) {
							contextInfo = new StatisticsContextInfo();
							contextInfo.setContext(context);
							contextInfos.put(context, contextInfo);
						}
						
						if(contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) {
							contextInfo.setFirstData(start);
						}
						
						if(end > contextInfo.getLastData()) {
							contextInfo.setLastData(end);
						}						
						
						String c = context;
						
						timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
						
						if(timeFramesResults == null) {
							timeFramesResults = new HashMap();
							contextTimeFramesResults.put(c, timeFramesResults);
						}
						
						// Each context's value goes into that context's own week frame, so
						// contexts never share frame objects.
						timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);
						
						HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
						
						long total = drarr[j].getTotal();
						
						createStatTimeUnitResult(timeUnitResults, key, total);
					}
				}

				if(prevEnd != -1 && prevEnd < endTime) {
					long tmpEnd = prevEnd+steps;
					
					for(long tmpStart=prevEnd; tmpStart<endTime; 
							tmpStart += steps) {
						
						//Add a 0 result for time units that were not computed yet
						if(infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
						
						for(Iterator cit=contextInfos.values().iterator(); cit.hasNext(); ) {
							contextInfo = (StatisticsContextInfo)cit.next();
							
							if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
							
							String c = contextInfo.getContext();
							timeFramesResults = (HashMap)contextTimeFramesResults.get(c); 
							
							if(timeFramesResults == null) {
								timeFramesResults = new HashMap();
								contextTimeFramesResults.put(c, timeFramesResults);
							}
							
							timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
							
							key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
							createStatTimeUnitResult(timeUnitResults, key, 0);
						}
					}
				}				
			}
			
			
			AnomalyDimResult anomalyDimResult = new AnomalyDimResult();
			anomalyDimResult.setId(id);
			anomalyDimResult.setName(id);
			anomalyDimResult.setTimeFrameType(this.getTimeFrameType());
			
			// Only frames containing at least one context anomaly get entries in their time unit
			// maps; frames without any still appear, empty.
			HashMap anomalyDimTimeTimeFrameResults = createAnomalyDimTimeFrameResults(logics, contextTimeFramesResults, statDimResults, id, useAvgContext);
			anomalyDimResult.setTimeFrameResults(anomalyDimTimeTimeFrameResults);

			AnomalyDimResults anomalyDimResults = new AnomalyDimResults();
			anomalyDimResults.setId(id);
			anomalyDimResults.setName(id);
			anomalyDimResults.setType("Column");
			anomalyDimResults.addAnomalyResult(anomalyDimResult);
			// The context spans gathered in this walk travel with the dimension's anomaly results.
			anomalyDimResults.setContextInfos(contextInfos);
			
			dimsStatResults.put(anomalyDimResults.getId(), anomalyDimResults);
		}
		
		return dimsStatResults;
		
	}

	/**
	 * Returns null without logics, without saved dimension results, or without a dimension result
	 * for this time frame type. For every context, week frame and key it takes the baseline
	 * dimension unit for the key and skips keys the baseline lacks. It then applies the first
	 * logic that fires. The result is one AnomalyTimeFrameResult per frame key, holding per-key
	 * units with per-context anomalies.
	 */
	protected HashMap createAnomalyDimTimeFrameResults(AnomalyComputationLogic logics[], 
			HashMap contextsTimeFrameResults, StatisticsDimResults baseResults, String dim, boolean useAvgContext) {

		if(logics == null || logics.length == 0) return null;
		
		if(baseResults == null) return null;
		
		StatisticsDimResult baseResult = baseResults.getResultFromFile(baseResults.getBaseFile(), dim, this.getTimeFrameType());
		
		if(baseResult == null) return null;

		HashMap dimTimeFramesMap = new HashMap();
		
		for(Iterator it=contextsTimeFrameResults.keySet().iterator(); it.hasNext(); ) {
			String context = (String)it.next(); 

			HashMap contextTimeFrameResults = (HashMap)contextsTimeFrameResults.get(context);
			
			for(Iterator tfi=contextTimeFrameResults.keySet().iterator(); tfi.hasNext(); ) {
				String frameKey = (String)tfi.next();
				
				StatisticsTimeFrameResult contextTimeFrameResult = (StatisticsTimeFrameResult)contextTimeFrameResults.get(frameKey);
				
				AnomalyTimeFrameResult timeFrameResult = (AnomalyTimeFrameResult)dimTimeFramesMap.get(frameKey);
				
				if(timeFrameResult == null) {
					// A frame's anomaly result copies the context frame seen first for that key;
					// frames of later contexts with the same key do not widen it.
					timeFrameResult = new AnomalyTimeFrameResult(contextTimeFrameResult);
					dimTimeFramesMap.put(frameKey, timeFrameResult);
				}
				
				HashMap contextTimeUnitResults = contextTimeFrameResult.getTimeUnitResults();
				
				Iterator turi = contextTimeUnitResults.keySet().iterator();
				
				while(turi.hasNext()) {
					
					String key = (String)turi.next();
					
					String combinedKey = new StringBuilder(String.valueOf(frameKey)).append("*;*").append(key).toString();
					long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
					long end = start+this.HOUR_UNIT;
					
					StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)contextTimeUnitResults.get(key);
					StatisticsDimTimeUnitResult base = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
					if(base == null) continue;
					
					StatisticsContextResult statContextResult = base.getResultByContext(context);
					// A context that the baseline hour does not have is compared against a fresh
					// result with mean 0, so any non-zero value there can exceed a threshold.
					if(statContextResult == null) {//check if 0 value
						statContextResult = new StatisticsContextResult();
						statContextResult.setMean(0);
					}
					
					for(int i=0; i<logics.length; i++) {
						if(!logics[i].thresholdExceeded(tur, statContextResult)) continue;
						
						AnomalyTimeUnitResult atur = logics[i].createResult(tur, statContextResult);
						
						if(atur == null) continue;
						
						// Only total, delta, percent and over are kept from the logic's result;
						// its own span is replaced below.
						AnomalyContextResult result = new AnomalyContextResult(context, 
								atur.getTotal(), atur.getDelta(),
								atur.getPercent(), atur.isOver());
						
						AnomalyDimTimeUnitResult dimTimeUnitResult = (AnomalyDimTimeUnitResult)timeFrameResult.getResultByKey(key);
						if(dimTimeUnitResult == null) {
							dimTimeUnitResult = new AnomalyDimTimeUnitResult();
							dimTimeUnitResult.setResultKey(key);
							timeFrameResult.addAnomalyTimeUnitResult(dimTimeUnitResult);
						}
						
						dimTimeUnitResult.addAnomalyContextResult(result);
						dimTimeUnitResult.setStartTime(start);
						dimTimeUnitResult.setEndTime(end);
						
						// At most one anomaly per context per key, from the first logic that
						// fires.
						break;
					}
					
				}
			}					
		}
		
		return dimTimeFramesMap;
	}
	
	@Override
	public String[] getAllTimeFrameKeys() {
		List list = new LinkedList();
		String sep = "*;*";
		String wk = "DOW:"+0;
		for(int j=0; j<=23; j++) {
			String tfk = new StringBuilder(wk).append(sep)
				.append("H:").append(j).toString();
			list.add(tfk);
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}


	@Override
	public void updateStandardDeviation(AnomalyQuery query) {

		StatisticsManager mgr = StatisticsManager.getInstance();
		
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		
		if(baseResults == null) return;
		
		AnomalyResults anomalyResults = this.computeAnomaly(query);
		
		if(anomalyResults == null) return;
		
		this.updateTotalsDeviation(baseResults, anomalyResults);
		this.updateColumnsDeviation(baseResults, anomalyResults);
		
		baseResults.save();
		
	}


	@Override
	protected void updateTotalsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults) {
		String key = String.valueOf(this.getTimeFrameType());
		
		StatisticsResult baseResult = baseResults.getResultByKey(key);		
		
		if(baseResult == null) return;
		
		if(anomalyResults == null) return;

		AnomalyResult anomalyResult = anomalyResults.getResultByKey(key);
		if(anomalyResult == null) return;
		
		this.updateStatResultDeviations(baseResult, anomalyResult);
	}

	@Override
	protected void updateStatResultDeviations(StatisticsResult baseResult, AnomalyResult anomalyResult) {
		String key = String.valueOf(this.getTimeFrameType());
		
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		
		if(timeFrameResults == null) return;
		
		Iterator it = timeFrameResults.keySet().iterator();
		
		//Iterate through time frames that have anomalies
		HashMap deviationsMap = new HashMap();
		
		while(it.hasNext()) {
			String tfrKey = (String)it.next();
			
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)timeFrameResults.get(tfrKey);
			HashMap timeUnitResults = tfr.getTimeUnitResults();
			
			if(timeUnitResults == null) continue;
			//Iterate through time units that have anomalies
			Iterator tuiIt = timeUnitResults.keySet().iterator();
			
			while(tuiIt.hasNext()) {
				String turKey = (String)tuiIt.next();
				AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult)timeUnitResults.get(turKey);

				StatisticsTimeUnitResult baseTur = baseResult.getResultByKey(turKey);
				// Anomaly keys missing from the baseline contribute nothing.
				if(baseTur == null) continue;
				
				double percent = atur.getPercent();
				Deviation deviation = (Deviation)deviationsMap.get(turKey);
				if(deviation == null) {
					deviation = new Deviation(1, percent);
					deviationsMap.put(turKey, deviation);
					// The first percent seeds the average with weight 1 and needs no merge.
					continue;
				}
				// A running mean: the previous average is weighted by its count, so every anomaly
				// counts equally.
				double p = (deviation.percent*deviation.weight+percent)/(deviation.weight+1);
				double weight = deviation.weight+1;
				deviation.percent = p;
				deviation.weight  = weight;
			}			
		}
		
		//Update statResult with standard deviation
		
		it = deviationsMap.keySet().iterator();
		
		while(it.hasNext()) {
			key = (String)it.next();
			
			Deviation d = (Deviation)deviationsMap.get(key);
			
			StatisticsTimeUnitResult tur = baseResult.getResultByKey(key);
			
			if(tur != null) {
				
				updateStandartDeviation(tur, d);
			}
		}
		
	}

	@Override
	protected void updateColumnsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults) {
		//Deal with dimensions standard deviation
		String key = String.valueOf(this.getTimeFrameType());
		
		HashMap dimAnomalyResultsMap = anomalyResults.getDimsAnomalyResults();
		
		if(dimAnomalyResultsMap == null) return;
		
		for(Iterator it=dimAnomalyResultsMap.keySet().iterator(); it.hasNext(); ) {
		
			String dimId = (String)it.next();
			
			AnomalyDimResults anomalyDimResults = (AnomalyDimResults)dimAnomalyResultsMap.get(dimId);
			
			if(anomalyDimResults == null) continue;
			
			StatisticsDimResults statDimResults = baseResults.getDimStatResultsFromFile(dimId);
			
			if(statDimResults == null) continue;
			
			baseResults.addDimStatisticsResults(statDimResults);
			
			AnomalyDimResult anomalyDimResult = (AnomalyDimResult)anomalyDimResults.getResultByKey(key);
			if(anomalyDimResult == null) continue;
			
			// The dimension files are read from the "dims" directory under the results' base file.
			File baseResultsDimDir = new File(baseResults.getBaseFile(), "dims");
			StatisticsDimResult statDimResult = statDimResults.getResultFromFile(baseResultsDimDir, dimId, this.getTimeFrameType());
			statDimResults.addStatisticsResult(statDimResult);
			
			updateStatDimResultDeviations(statDimResult, anomalyDimResult);
			
		}
		
	}
	
	@Override
	protected void updateStatDimResultDeviations(StatisticsDimResult baseResult, 
			AnomalyDimResult anomalyResult) {
		String key = String.valueOf(this.getTimeFrameType());
		
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		
		if(timeFrameResults == null) return;
		
		Iterator it = timeFrameResults.keySet().iterator();
		
		//Iterate through time frames that have anomalies
		HashMap contextDeviationsMap = new HashMap();
		HashMap deviationsMap = null;
		
		while(it.hasNext()) {
			String tfrKey = (String)it.next();
			
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)timeFrameResults.get(tfrKey);
			HashMap timeUnitResults = tfr.getTimeUnitResults();
			
			if(timeUnitResults == null) continue;
			//Iterate through time units that have anomalies
			Iterator tuiIt = timeUnitResults.keySet().iterator();
			
			while(tuiIt.hasNext()) {
				String turKey = (String)tuiIt.next();
				AnomalyDimTimeUnitResult atur = (AnomalyDimTimeUnitResult)timeUnitResults.get(turKey);

				StatisticsDimTimeUnitResult baseTur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(turKey);
				if(baseTur == null) continue;
				
				HashMap anomalyContextResultsMap = atur.getContextResults();
				
				Iterator cit = anomalyContextResultsMap.keySet().iterator();
				
				while(cit.hasNext()) {
					String context = (String)cit.next();
					
					AnomalyContextResult anomalyContextResult = atur.getResultByContext(context);
					StatisticsContextResult statContextResult = baseTur.getResultByContext(context);
					if(statContextResult == null) continue;
					
					double percent = anomalyContextResult.getPercent();
					// Context to (key to Deviation), so equal keys of different contexts keep
					// separate averages.
					deviationsMap = (HashMap)contextDeviationsMap.get(context);
					if(deviationsMap == null) {
						deviationsMap = new HashMap();
						contextDeviationsMap.put(context, deviationsMap);
					}
					
					Deviation deviation = (Deviation)deviationsMap.get(turKey);
					if(deviation == null) {
						deviation = new Deviation(1, percent);
						deviationsMap.put(turKey, deviation);
						continue;
					}
					double p = (deviation.percent*deviation.weight+percent)/(deviation.weight+1);
					double weight = deviation.weight+1;
					deviation.percent = p;
					deviation.weight  = weight;
					
				}
				
			}			
		}
		
		//Update statResult with standard deviation
		for(Iterator it2=contextDeviationsMap.keySet().iterator(); it2.hasNext(); ) {
			String context = (String)it2.next();
			
			deviationsMap = (HashMap)contextDeviationsMap.get(context);
			
			for(Iterator dmIt=deviationsMap.keySet().iterator(); dmIt.hasNext(); ) {
			
				key = (String)dmIt.next();
				
				Deviation d = (Deviation)deviationsMap.get(key);
				
				StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
				
				if(tur != null) {
					
					StatisticsContextResult statContextResult = tur.getResultByContext(context);
					
					if(statContextResult != null) {
						updateStandartDeviation(statContextResult, d);
					}
				}
			}
		}		
		
	}
	
	/**
	 * Merges a new average percent into the stored deviation as a weighted mean of the two. A
	 * stored 10 with weight 3 and a Deviation of 40 with weight 3 give (40*3 + 10*3) / 6 = 25 with
	 * weight 6. Every Deviation built here has weight at least 1.
	 */
	protected void updateStandartDeviation(StatisticsTimeUnitResult tur, Deviation d) {

		if(tur == null || d == null) return;
		
		double dSdw = d.weight;
		double turSdw = tur.getStandardDeviationWeight();
		
		double sd = (d.percent*dSdw+tur.getStandardDeviation()*turSdw)/(dSdw+turSdw);

		tur.setStandardDeviation(sd);
		tur.setStandardDeviationWeight(dSdw+turSdw);		
		
	}	
	
	
	/**
	 * Running average of anomaly percents for one key, with weight counting how many anomalies
	 * went into it.
	 */
	class Deviation {
		double weight;
		double percent;
		
		Deviation(double weight, double percent) {
			this.weight = weight;
			this.percent = percent;
		}
	}

}

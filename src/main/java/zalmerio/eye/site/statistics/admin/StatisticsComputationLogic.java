/*
 * Builds per-bucket statistics from stored computation runs and compares newer runs against them
 * to find anomalies. compute (totals) and computeColumnStatistics (per-column contexts) read each
 * run directory, fill gaps with zero-valued buckets, and pass every bucket to
 * createStatTimeUnitResult. That method merges buckets into maps keyed by createBaseResultKey, so
 * all buckets with the same weekday/hour key collect under one wrapper.
 * computeAnomaly(AnomalyQuery) scans runs the same way into week-of-year frames and builds column
 * anomaly results. updateStandardDeviation then folds anomaly percents back into the base results
 * and saves them. State carried between calls (the wrappers map, the current and last wrapper and
 * lastKey) lives on the instance, and the current wrapper is persisted in an XML file beside the
 * run directories.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionResult;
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
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsContextResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResultWrapper;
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
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * The info field must be set, normally through setConfiguration, before any computation runs.
 * getSteps, createBaseResultKey(long, info) and the other getters dereference it without a null
 * check, so a missing configuration ends in a NullPointerException.
 */
public class StatisticsComputationLogic implements Cloneable {

	/**
	 * Element name written by getConfiguration for this logic.
	 */
	public static final String STATISTICS_COMPUTATION_LOGIC_TAG = "StatisticsComputationLogic";

	public static final String CLASS_KEY_ATT = "classKey";
	/**
	 * Attribute holding the logic id; setConfiguration reads it (default null) and
	 * getConfiguration writes it only when id is non-null.
	 */
	public static final String ID_ATT = "id";

	/**
	 * Parent element whose AnomaliesComputationLogic children setConfiguration turns into anomaly
	 * logics.
	 */
	public static final String ANOMALIES_COMPUTATION_LOGICS_TAG = "AnomaliesComputationLogics";

	/**
	 * Root element of the logic data file written by saveComutationLogicData and searched for by
	 * loadLogicData.
	 */
	public static final String COMPUTATION_LOGIC_DATA_TAG = "ComputationLogicData";

	public static final String LAST_WRAPPER_TAG = "LastWrapper";
	/**
	 * Wraps the serialized current wrapper inside the logic data element; loadLogicDataFromElement
	 * looks for it by this name.
	 */
	public static final String CURRENT_WRAPPER_TAG = "CurrentWrapper";

	/**
	 * Shared by all instances; used for save, clone and debug messages.
	 */
	protected static final Logger log = Logger.getLogger(StatisticsComputationLogic.class);

	/** The configuration of this statistics logic. */
	protected StatisticsComputationLogicInfo info;

	// anomalies computation logics
	protected HashMap anomaliesComputationLogics = new HashMap();

	/** The key of this computation logic. */
	protected String id;

	/**
	 * Key of the bucket most recently opened by createStatTimeUnitResult; when a bucket arrives
	 * with a different key, currentTurWrapper moves into lastTurWrapper. loadLogicDataFromElement
	 * restores it from the saved wrapper, so the first bucket of a new run with the same key does
	 * not rotate the wrappers.
	 */
	protected String lastKey = null;

	// possible time unit wrappers
	protected StatisticsTimeUnitResultWrapper currentTurWrapper = null;
	/**
	 * Updated only alongside currentTurWrapper and never written to the logic data file, so it is
	 * null after a reload until the key changes again.
	 */
	protected StatisticsTimeUnitResultWrapper lastTurWrapper = null;

	/**
	 * Set by compute to the parent folder of the first run directory; the logic data file is read
	 * from and written to this folder.
	 */
	protected File statDirsBaseDirectory = null;

	/** Collection of time unit results wrappers. */
	protected HashMap timeUnitResultsWrappers = new HashMap();

	/**
	 * Results are stored and looked up under the logic id, so two logics with the same id would
	 * share base results.
	 */
	public String getTimeFrameType() {
		return getId();
	}

	/**
	 * Runs over each run directory in the query and adds a bucket for every over-time entry, plus
	 * zero buckets for gaps before, between and after entries. Each bucket is merged into the
	 * instance-wide timeUnitResultsWrappers map, so repeated calls keep adding to earlier data.
	 * Frames already listed in the base result's execution infos are skipped to avoid counting
	 * them twice. Returns a new StatisticsResults holding one StatisticsResult for this logic.
	 */
	public StatisticsResults compute(StatisticsComputationQuery query) {

		// Base results are the previously stored statistics for this id; on a first run both they
		// and the per-logic result are null.
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		StatisticsResult baseResult = baseResults != null ? baseResults.getResultByKey(getTimeFrameType()) : null;
		boolean hasBaseResult = baseResult != null;

		long executionTime = System.currentTimeMillis();
		// Bucket size in milliseconds from info; every gap loop advances by this amount, so a
		// value of zero would never leave those loops.
		long steps = getSteps();

		// With no base result this is -1, so the leading-gap test tmpStart >= baseFirstData passes
		// for any non-negative time and every leading gap is zero-filled.
		long baseFirstData = baseResult != null ? baseResult.getFirstData() : -1;
		// Time ranges already processed by earlier runs; timeFrameExists(infos, ..., true, false)
		// is used to decide whether a bucket was already counted.
		StatisticsExecutionInfo[] infos = baseResult != null ? baseResult.getExecutionInfosArr() : null;

		// Same value as hasBaseResult; the gap and entry checks test it together with infos.
		boolean statResultExists = baseResult != null;

		// the first and last data of this statistics result
		long firstData = -1;
		long lastData = -1;

		// Collects one execution info per run directory for this call, merged by
		// addStatisticsExecutionInfo and attached to the new result.
		List list = new LinkedList();

		// here we are updating the wrappers with the given statistics results
		File[] statisticsDirs = query.getStatisticsDirsArr();
		// true if this computation logic has some data
		if (statisticsDirs.length > 0) {
			// setting the dirs statistics base directory
			statDirsBaseDirectory = statisticsDirs[0].getParentFile();
			// reloading last values and current wrapper
			loadLogicData();
		}
		// Each directory is a past run covering [startTime, endTime). Before this loop, the first
		// directory's parent becomes statDirsBaseDirectory and loadLogicData restores the current
		// wrapper and lastKey. With no directories nothing is loaded and the result is built only
		// from wrappers already held by this instance.
		for (int di = 0; di < statisticsDirs.length; di++) {
			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true, false);

			long startTime = statCompResult.getStartTime();
			long endTime = statCompResult.getEndTime();

			// Recorded before the over-time checks, so a run with no over-time data still marks
			// its range as processed.
			addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, false);

			ComputationResults compResults = statCompResult.getCompResults();
			if (compResults == null || compResults.getResultsOverTime() == null) {
				continue;
			}

			ComputationResults[] overTime = compResults.getResultsOverTime();
			if (overTime == null || overTime.length == 0) {
				continue;
			}
			// Gap filling starts from the run start, so buckets between the run start and the
			// first entry are created with a total of zero.
			long prevEnd = startTime;

			boolean isEndOfStep = false;
			String key = null;

			// Example with one-hour steps: the run starts at 10:00 and the first entry starts at
			// 12:00, so zero buckets are added for 10:00 and 11:00 and prevEnd becomes 12:00.
			if (prevEnd < overTime[0].getStartTime()) {
				// => add missing period
				long tmpEnd = prevEnd + steps;
				long tmpStart = prevEnd;
				while (tmpStart < overTime[0].getStartTime()) {
					// Zero buckets are only added from the base's first data onward, so no empty
					// history appears before statistics existed.
					if (tmpStart >= baseFirstData
							&& (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {

						// The bucket bounds come from DateUtil.getStartTimeByStep applied to the
						// gap time, with the end one step later; these bounds let
						// createStatTimeUnitResult tell a repeat of the same bucket from the next
						// occurrence of the key.
						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep + steps;
						// A null key means the time falls on a weekend and info excludes weekends;
						// that bucket is skipped.
						key = createBaseResultKey(tmpStart, info);
						if (key != null) {
							createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep,
									endOfStep, true));
						}
					}
					tmpStart += steps;

				}
				// prevEnd becomes the first stepped time at or after the first entry's start,
				// which is where the gap check inside the entry loop compares from.
				prevEnd = tmpStart;
			}

			for (int i = 0; i < overTime.length; i++) {

				// Entry starts are rounded down to a step boundary, so firstData and bucket keys
				// use aligned times.
				long start = DateUtil.getStartTimeByStep(overTime[i].getStartTime(), steps);

				// firstData is the smallest aligned start and lastData the largest entry end over
				// all runs; both stay -1 when no run has over-time entries.
				if (firstData == -1 || start < firstData) {
					firstData = start;
				}

				long end = overTime[i].getEndTime();
				if (end > lastData) {
					lastData = end;
				}

				// A gap between the previous end and this entry gets zero buckets one step apart;
				// the existence check covers the whole gap [tmpStart, start).
				if (prevEnd != -1 && start > prevEnd) {
					// => add missing period
					long tmpEnd = start;
					long tmpStart = prevEnd;
					while (tmpStart < tmpEnd) {

						// Zero buckets in the gap are skipped only when a base result exists and
						// its infos already cover the frame.
						if (!statResultExists || infos == null
								|| !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) {
							long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
							long endOfStep = startOfStep + steps;

							key = createBaseResultKey(tmpStart, info);
							if (key != null) {
								createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep,
										endOfStep, true));
							}
						}

						tmpStart += steps;
					}
				}

				// now creating the time unit result
				if (!statResultExists || infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false)) {

					// The aligned start is rounded again here, which leaves it unchanged, and the
					// bucket ends one step later.
					long startOfStep = DateUtil.getStartTimeByStep(start, steps);
					long endOfStep = startOfStep + steps;

					// isEndOfStep is true only when the entry ends exactly at the step boundary.
					// With one-hour steps, an entry from 10:00 to 10:30 gives false and one from
					// 10:00 to 11:00 gives true.
					isEndOfStep = end == endOfStep;

					key = createBaseResultKey(start, info);
					if (key != null) {
						createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, overTime[i].getTotal(),
								startOfStep, endOfStep, isEndOfStep));
						// prevEnd only advances when a bucket was added. A weekend key or an
						// already-processed frame leaves it at the older end, so the next gap is
						// measured from there.
						prevEnd = end;
					}
				}
			}

			// Trailing gap: zero buckets are added from the last end up to the run end, each
			// checked against the first step after prevEnd.
			if (prevEnd != -1 && prevEnd < endTime) {

				long tmpEnd = prevEnd + steps;
				long tmpStart = prevEnd;
				while (tmpStart < endTime) {

					if (!statResultExists || infos == null
							|| !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) {
						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep + steps;

						key = createBaseResultKey(tmpStart, info);
						if (key != null) {
							createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep,
									endOfStep, true));
						}
					}
					tmpStart += steps;

				}
			}
		}

		// The assembled result carries the buckets of every compute call made on this instance,
		// because timeUnitResultsWrappers is never cleared here.
		StatisticsResult statResult = new StatisticsResult();

		statResult.setId(query.getId());
		statResult.setName(query.getName());
		statResult.setTimeFrameType(getTimeFrameType());
		// The request flags are passed along, but createTimeUnitResultsMapFromWrappersMap reads
		// every wrapper's result whatever the flags say.
		WrappersMapUpdateRequest updateRequest = new WrappersMapUpdateRequest(hasBaseResult, true);
		// For a key that has spread over several steps, the map value is the
		// MultiStatisticsTimeUnitResult built in createStatTimeUnitResult.
		statResult.setTimeUnitResults(createTimeUnitResultsMapFromWrappersMap(updateRequest));
		statResult.setExecutionInfos(list);
		statResult.setFirstData(firstData);
		statResult.setLastData(lastData);

		// saving computation logic data
		saveComutationLogicData();

		// if the base result does not exist yet, update the new one
		if (baseResult == null) {
			// update is called on the new result only on a first run, when there is no stored base
			// result for this logic.
			statResult.update();

		}

		// The query carries the data range back to the caller; both values are -1 when no run had
		// over-time entries.
		query.setBaseResultFirstData(firstData);
		query.setBaseResultLastData(lastData);

		// A fresh container holding only this logic's result, tagged with the query's id, name and
		// type.
		StatisticsResults statResults = new StatisticsResults(query);
		statResults.setId(query.getId());
		statResults.setName(query.getName());
		statResults.setType(query.getType());
		statResults.addStatisticsResult(statResult);

		return statResults;
	}

	/**
	 * Computes anomaly over time results for each defined logic
	 * 
	 * @param query
	 *            The statistics computation query.
	 * @param baseResults
	 *            The base statistics results.
	 * @return The computed anomaly results.
	 */
	protected AnomalyResults computeAnomaly(StatisticsComputationQuery query, StatisticsResults baseResults) {
		// Builds one AnomalyResult per configured anomaly logic, then saves the set as a new
		// execution under a folder named by the current time.
		AnomalyResults anomalyResults = new AnomalyResults();

		// Logics come from a HashMap, so the order of the anomaly results does not follow the
		// configuration order.
		AnomalyComputationLogic[] logics = getAnomaliesComputationLogics();

		String id = query.getId();
		String name = query.getName();

		for (int i = 0; i < logics.length; i++) {
			AnomalyResult anomalyResult = new AnomalyResult();
			anomalyResult.setId(id);
			anomalyResult.setName(name);
			anomalyResult.setTimeFrameType(getTimeFrameType());

			// creating anomaly time frame results
			HashMap anomalyTimeFrameResults = createAnomalyTimeFrameResults(query, logics[i], baseResults);
			anomalyResult.setTimeFrameResults(anomalyTimeFrameResults);

			anomalyResults.addAnomalyResult(anomalyResult);
		}
		anomalyResults.setId(query.getId());
		anomalyResults.setName(query.getName());
		anomalyResults.setType(query.getType());
		anomalyResults.setStartTime(query.getStartTime());
		anomalyResults.setEndTime(query.getEndTime());

		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		// The current time serves both as the execution folder name and as the execution time of
		// the registered result.
		long executionId = System.currentTimeMillis();

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

		// The same first argument is passed to addExecutionResult below, so the folder and the
		// registered execution refer to the same place.
		File logComputationBaseDir = compExecMgr.getBaseDir(3, id);
		File baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
		anomalyResults.setBaseFile(baseDir);
		anomalyResults.setStartTime(startTime);
		anomalyResults.setEndTime(endTime);

		// The UI result is created before save so that it is stored together with the anomaly
		// results.
		anomalyResults.createAnomalyUIResult(); // creating AnomalyUIResult
		anomalyResults.save();

		ExecutionResult execResult = anomalyResults.createExecutionResult();
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		execResult.setExecutionTime(executionId);

		// Registered only after save, so the execution entry refers to results already on disk.
		compExecMgr.addExecutionResult(3, anomalyResults.getId(), execResult);

		return anomalyResults;

	}

	/**
	 * Per-column version of compute. getDimDirs groups dimension files by column id; for each
	 * column, every run's aggregated frames are turned into buckets per context value, and known
	 * contexts get zero buckets in gaps. Each column yields a StatisticsDimResults of type Column
	 * with one StatisticsDimResult for this logic. The context maps are local, but
	 * createStatTimeUnitResult still moves the instance's currentTurWrapper and lastKey.
	 */
	protected HashMap computeColumnStatistics(StatisticsComputationQuery compQuery) {

		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsQuery query = createQueryFromComputationResults(compQuery);
		StatisticsResults baseResults = mgr.getStatisticsResults(query);
		StatisticsResult baseResult = baseResults != null ? baseResults.getResultByKey(getTimeFrameType()) : null;

		// Result map from column id to its StatisticsDimResults.
		HashMap dimsStatResults = new HashMap();

		// the aggregation result to add to the current one
		AggDimsResult agg = null;
		long steps = getSteps();
		StatisticsExecutionInfo[] infos = baseResult != null ? baseResult.getExecutionInfosArr() : null;

		boolean statResultExists = baseResult != null;

		
		// the first and last data of this statistics result
		long firstData = -1;
		long lastData = -1;
		
		File[] statisticsDirs = compQuery.getStatisticsDirsArr();
		// Maps each column id to the list of its dimension files across all run directories.
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
		
		Iterator dimDirIt = dimStatisticsDir.entrySet().iterator();
		while (dimDirIt.hasNext()) {
			// Set per column when any run's aggregation requests the average context; it decides
			// whether the avg-context step runs for that column.
			boolean useAvgContext = false;
			Map.Entry entry = (Map.Entry) dimDirIt.next();
			String id = (String) entry.getKey();
			List dimDirsList = (List) entry.getValue();
				// Base column statistics are read from XML; on a first run there are no base
				// results and every context starts unknown.
				StatisticsDimResults statDimResults = baseResults == null ? null : baseResults.getDimStatResultsFromXML(id);
				
				StatisticsDimResult statDimResult = statDimResults == null ? null : (StatisticsDimResult)statDimResults.getResultByKey(id);
				
				// Context infos from the base result seed the zero-filling, so contexts seen in
				// earlier runs get zero buckets even before they appear in this run.
				HashMap contextInfos = statDimResult == null ? new HashMap() : statDimResult.getContextInfos(); 
				
				// Maps context value to its own key-to-wrapper map, filled by
				// createStatTimeUnitResult.
				HashMap contextsTimeUnitResultsWrappers = new HashMap();
				
				for (int di = 0; di < dimDirsList.size(); di++) {
					File dimFile = (File) dimDirsList.get(di);
					// The dimension file sits two levels under its run directory, so the
					// grandparent folder is loaded as the run.
					File statCompResultBase = dimFile.getParentFile().getParentFile();
					StatisticsComputationResult statCompResult = new StatisticsComputationResult();
					statCompResult.setBaseFile(statCompResultBase);
					statCompResult.load();
					long startTime = statCompResult.getStartTime();
					long endTime = statCompResult.getEndTime();
					
					// Frames aggregated for this column; runs without them or with an empty frame
					// list are skipped.
					agg = statCompResult.loadAggDimTimeResults(id);
					
					if (agg == null) {
						continue;
					}
					
					List list = agg.getFramesList();
					if (list == null || list.isEmpty()) {
						continue;
					}
					
					if (agg.isUseAvgContext()) {
						useAvgContext = true;
					}
					// As in compute, gap filling starts at the run start.
					long prevEnd = startTime;
					if (prevEnd != -1 && ((AggTimeDimsResult) list.get(0)).getStartTime() > prevEnd) {
						long st = ((AggTimeDimsResult) list.get(0)).getStartTime();
						long tmpEnd = prevEnd + steps;
						long tmpStart = prevEnd;
						while (tmpStart < st) {
							
							if ((!statResultExists || infos == null
									|| !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
									&& (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {
								// Zero buckets go only to contexts whose first data is earlier
								// than the gap time. For example, a context first seen at 09:00
								// gets zeros for a 10:00 gap but not for an 08:00 gap, so a
								// context never gains zeros before it first appeared.
								Iterator cit = contextInfos.values().iterator();
								while (cit.hasNext()) {
									StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
									if (contextInfo == null || contextInfo.getFirstData() == -1
											|| contextInfo.getFirstData() >= tmpStart) {
										continue;
									}
									HashMap timeUnitResultsWrappers = (HashMap) contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
									if (timeUnitResultsWrappers == null) {
										timeUnitResultsWrappers = new HashMap();
										contextsTimeUnitResultsWrappers.put(contextInfo.getContext(), timeUnitResultsWrappers);
									}
									long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
									long endOfStep = startOfStep + steps;
									
									String key = createBaseResultKey(tmpStart, info);
									if (key == null) {
										continue;
									}
									createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
								}
							}
							tmpStart += steps;
						}
					}
					
					for (int i = 0; list != null && i < list.size(); i++) {
						AggTimeDimsResult tdr = (AggTimeDimsResult) list.get(i);
						long start = tdr.getStartTime();
						
						if (firstData == -1 || start < firstData) {
							firstData = start;
						}
						long end = tdr.getEndTime();
						
						if (end > lastData) {
							lastData = end;
						}
						
						// Frames already covered by the base infos are skipped before any gap
						// filling, and prevEnd stays where it was.
						if (statResultExists && infos != null
								&& StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false)) {
							continue;
						}
						
						// Gap buckets are checked step by step against the base infos, and each
						// known context with earlier data gets a zero bucket.
						if (prevEnd != -1 && start > prevEnd) {
							// => add missing period
							long tmpEnd = start;
							long tmpStart = prevEnd;
							while (tmpStart < tmpEnd) {
								
								if (statResultExists && infos != null) {
									if (StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) {
										tmpStart += steps;
										continue;
									}
								}
								Iterator cit = contextInfos.values().iterator();
								while (cit.hasNext()) {
									StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
									if (contextInfo == null || contextInfo.getFirstData() == -1
											|| contextInfo.getFirstData() >= tmpStart) {
										continue;
									}
									HashMap timeUnitResultsWrappers = (HashMap) contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
									if (timeUnitResultsWrappers == null) {
										timeUnitResultsWrappers = new HashMap();
										contextsTimeUnitResultsWrappers.put(contextInfo.getContext(), timeUnitResultsWrappers);
									}
									long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
									long endOfStep = startOfStep + steps;
									
									String key = createBaseResultKey(tmpStart, info);
									if (key == null) {
										continue;
									}
									createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
								}
								
								tmpStart += steps;
							}
						}
						
						DimResult[] drarr = tdr.getDimsResults();
						long startOfStep = DateUtil.getStartTimeByStep(start, steps);
						long endOfStep = startOfStep + steps;
						
						String key = createBaseResultKey(start, info);
						if (key == null) {
							continue;
						}
						
						// Set only once a key exists, so weekend frames excluded by the key do not
						// move the gap start.
						prevEnd = end;
						
						// Each context value in the frame adds its total to its own wrapper map; a
						// new context gets a fresh StatisticsContextInfo here.
						for (int j = 0; j < drarr.length; j++) {
							String context = drarr[j].getContext();

							StatisticsContextInfo contextInfo = (StatisticsContextInfo) contextInfos.get(context);
							if (contextInfo == null) {
								contextInfo = new StatisticsContextInfo();
								contextInfo.setContext(context);

								contextInfos.put(context, contextInfo);
							}
							// The context's data range widens to include this frame: the first
							// data drops to an earlier start and the last data rises to a later
							// end.
							if (contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) {
								contextInfo.setFirstData(start);
							}

							if (end > contextInfo.getLastData()) {
								contextInfo.setLastData(end);
							}
							
							HashMap timeUnitResultsWrappers = (HashMap) contextsTimeUnitResultsWrappers.get(context);
							if (timeUnitResultsWrappers == null) {
								timeUnitResultsWrappers = new HashMap();
								contextsTimeUnitResultsWrappers.put(context, timeUnitResultsWrappers);
							}

							long total = drarr[j].getTotal();
							
							createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, total, startOfStep, endOfStep));
						}
					}
					
					// Trailing gap up to the run end, filled for known contexts as in the leading
					// gap.
					if (prevEnd != -1 && prevEnd < endTime) {
						long tmpEnd = prevEnd + steps;
						long tmpStart = prevEnd;
						while (tmpStart < endTime) {
							if ((!statResultExists || infos == null
									|| !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
									&& (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))) {
								Iterator cit = contextInfos.values().iterator();
								while (cit.hasNext()) {
									StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
									if (contextInfo == null || contextInfo.getFirstData() == -1
											|| contextInfo.getFirstData() >= tmpStart) {
										continue;
									}
									HashMap timeUnitResultsWrappers = (HashMap) contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
									if (timeUnitResultsWrappers == null) {
										timeUnitResultsWrappers = new HashMap();
										contextsTimeUnitResultsWrappers.put(contextInfo.getContext(), timeUnitResultsWrappers);
									}
									long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
									long endOfStep = startOfStep + steps;
									
									String key = createBaseResultKey(tmpStart, info);
									if (key == null) {
										continue;
									}
									createStatTimeUnitResult(timeUnitResultsWrappers, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
								}
							}
							tmpStart += steps;
						}
					}
				}
				
				// Id and name are both the column id, and the updated context infos are stored
				// with the result.
				StatisticsDimResult statResult = new StatisticsDimResult();
				statResult.setId(id);
				statResult.setName(id);
				statResult.setTimeFrameType(getTimeFrameType());
				statResult.setContextInfos(contextInfos);
				
				// Turns the context-to-key-to-wrapper maps into key-to-dim time unit results
				// holding one context result per context.
				HashMap contextsTimeUnitResults = createContextTimeUnitResults(contextsTimeUnitResultsWrappers);
				if (useAvgContext) {
					updateDimsTimeUnitsWithAvgContext(contextsTimeUnitResults);
				}
				statResult.setTimeUnitResults(contextsTimeUnitResults);
				
				StatisticsDimResults statResults = new StatisticsDimResults();

				statResults.setId(id);
				statResults.setName(id);

				// Column results are tagged with type Column.
				statResults.setType("Column");
				statResults.addStatisticsResult(statResult);
				dimsStatResults.put(statResults.getId(), statResults);
		}
		return dimsStatResults;
	}

	/**
	 * Merges one bucket into a key-to-wrapper map. A new key gets a single result and wrapper. A
	 * repeat within the same step adds its total to the mean, so mean holds a running sum. A
	 * repeat in a later step turns the entry into a multi result with one inner result per step.
	 * Example with key DOW:2*;*H:10: total 5 creates [10:00,11:00) with mean 5, another 3 for the
	 * same hour gives 8, and next week's 4 adds a second inner result. Returns the result found
	 * under the key before the call, or the new one.
	 */
	protected StatisticsTimeUnitResult createStatTimeUnitResult(HashMap map, StatisticsTimeUnitInfo info) {

		String key = info.getKey();
		long total = info.getTotal();
		long startOfStep = info.getStartOfStep();
		long endOfStep = info.getEndOfStep();

		// The map may hold single or multi wrappers; a multi result is only ever stored in a multi
		// wrapper, which the casts below rely on.
		StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper) map.get(key);
		StatisticsTimeUnitResult result = wrapper != null ? wrapper.getResult() : null;

		StatisticsTimeUnitResult tmp = null;
		// a new time unit result wrapper
		StatisticsTimeUnitResultWrapper w = null;

		// New key: weight starts at 1, and only a change of key rotates current to last, so
		// repeated keys keep the same current wrapper.
		if (result == null) {
			result = createStatisticsTimeUnitResult();
			result.setResultKey(key);
			result.setMean(total);
			result.setWeight(1);

			w = createStatisticsTimeUnitResultWrapper();
			w.setResult(result);
			w.setStartTime(startOfStep);
			w.setEndTime(endOfStep);
			map.put(key, w);
			// lastKey is compared, not the wrapper, so a reload that restored lastKey prevents a
			// spurious rotation.
			if (lastKey == null || !lastKey.equals(key)) {
				lastTurWrapper = currentTurWrapper;
				currentTurWrapper = w;
				lastKey = key;
			}
			updateStatisticsTimeUnitResultWrapper(w);

		} else {
			// tmp and the wrapper w are built in advance; depending on the branch below, they are
			// used or dropped.
			tmp = createStatisticsTimeUnitResult();
			tmp.setResultKey(key);
			tmp.setMean(total);
			tmp.setWeight(1);

			w = createStatisticsTimeUnitResultWrapper();
			w.setResult(tmp);
			w.setStartTime(startOfStep);
			w.setEndTime(endOfStep);

			long wrapperStart = wrapper.getStartTime();
			long wrapperEnd = wrapper.getEndTime();

			// An existing multi entry: the new bucket either joins the newest inner result or
			// becomes another inner result.
			if (result instanceof MultiStatisticsTimeUnitResult) {
				MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult) result;
				MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper) wrapper;
				// The multi wrapper's end is the end of its newest step, so an equal end means the
				// same step and the total joins the last inner result.
				if (wrapperEnd == endOfStep) {
					// a last result is the same timeframe
					// adding the new result to the last result
					StatisticsTimeUnitResult lastResult = multi.getLastResult();
					if (lastResult != null) {
						lastResult.setMean((lastResult.getMean() + total));
					}
					updateStatisticsTimeUnitResultWrapper(wrapper);

				} else {
					// a new result is on the next timeframe
					multi.addResult(tmp);
					// The multi wrapper grows to the new step's end, so the next bucket with the
					// same key and end is merged into this inner result.
					multiWrapper.addWrapper(w);
					multiWrapper.setEndTime(endOfStep);
					if (lastKey == null || !lastKey.equals(key)) {
						lastTurWrapper = currentTurWrapper;
						currentTurWrapper = w;
						lastKey = key;
					}
					updateStatisticsTimeUnitResultWrapper(w);
				}
			} else {
				// Single entry: the same end means the same step, so totals are summed; a
				// different end means a later step.
				if (wrapperEnd == endOfStep) {
					// => the same timeframe with added values
					result.setMean((result.getMean() + total));
					updateStatisticsTimeUnitResultWrapper(wrapper);

				} else {
					// => creating multi wrapper
					MultiStatisticsTimeUnitResult multi = new MultiStatisticsTimeUnitResult();
					// The multi result takes basic data from the first result and lists both the
					// old and the new result in step order; its wrapper spans from the old start
					// to the new end.
					multi.updateBasicData(result);
					multi.addResult(result);
					multi.addResult(tmp);

					MultiStatisticsTimeUnitResultWrapper multiWrapper = new MultiStatisticsTimeUnitResultWrapper(multi, wrapperStart,
							endOfStep);
					multiWrapper.addWrapper(wrapper);
					multiWrapper.addWrapper(w);

					// The multi wrapper replaces the single one under the same key; the old single
					// result stays inside it as the first entry.
					map.put(key, multiWrapper);
					if (lastKey == null || (lastKey != null && !lastKey.equals(key))) {
						lastTurWrapper = currentTurWrapper;
						currentTurWrapper = w;
						lastKey = key;
					}
					updateStatisticsTimeUnitResultWrapper(w);
				}
			}

		}

		// After a conversion to multi, the returned object is the old single result, not the multi
		// now stored under the key.
		return result;
	}

	/**
	 * Hook called after each wrapper is created or changed; empty here, so subclasses can keep
	 * running values such as last values.
	 */
	protected void updateStatisticsTimeUnitResultWrapper(StatisticsTimeUnitResultWrapper wrapper) {
	}

	/**
	 * Factory hook for every new single result created here; multi results are always created
	 * directly.
	 */
	protected StatisticsTimeUnitResult createStatisticsTimeUnitResult() {
		return new StatisticsTimeUnitResult();
	}

	/**
	 * Factory hook for new single wrappers; multi wrappers are always created directly.
	 */
	protected StatisticsTimeUnitResultWrapper createStatisticsTimeUnitResultWrapper() {
		return new StatisticsTimeUnitResultWrapper();
	}

	/**
	 * Keeps one dim time unit result per key, holding one context result per context. The first
	 * value for a context sets mean to the total and weight to 1; a later value is combined
	 * through addTimeUnitResult, and the returned context result is added back. The entry is then
	 * put back into the map under the key.
	 */
	protected StatisticsDimTimeUnitResult createStatDimTimeUnitResult(HashMap map, String key, long total, String context) {

		StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult) map.get(key);
		StatisticsContextResult tmp = null;

		if (result == null) {
			result = new StatisticsDimTimeUnitResult();
			result.setResultKey(key);

			StatisticsContextResult contextResult = new StatisticsContextResult();
			contextResult.setContextKey(context);
			contextResult.setMean(total);
			contextResult.setWeight(1);
			result.addStatisticsContextResult(contextResult);
		} else {
			StatisticsContextResult contextResult = result.getResultByContext(context);
			if (contextResult == null) {
				contextResult = new StatisticsContextResult();
				contextResult.setContextKey(context);
				contextResult.setMean(total);
				contextResult.setWeight(1);
			} else {
				tmp = new StatisticsContextResult();
				tmp.setResultKey(key);
				tmp.setMean(total);
				tmp.setWeight(1);
				// The merged context result comes from addTimeUnitResult with a null second
				// argument and replaces the previous one for this context.
				contextResult = (StatisticsContextResult) contextResult.addTimeUnitResult(tmp, null);
			}
			result.addStatisticsContextResult(contextResult);

		}

		map.put(key, result);

		return result;

	}

	/**
	 * Rolls base results up into coarser keys: updateKeyByTokens rewrites each key using the
	 * tokens from createKeyTokens, and every result mapping to the same rolled key adds its mean
	 * and weight to one sum. Id and name come from the first base result that reaches a rolled
	 * key.
	 */
	protected HashMap createTimeUnitResults(HashMap baseTimeUnitResults) {
		// Which tokens are kept depends on the bucket size, as traced in createKeyTokens.
		HashSet keyTokens = createKeyTokens();

		HashMap timeUnits = new HashMap();
		HashMap hourToMinsList = new HashMap();

		Iterator it = baseTimeUnitResults.entrySet().iterator();
		Map.Entry entry = null;

		StatisticsTimeUnitResult baseResult, hourResult;
		String key;
		int min = -1;
		int stepsInMins = -1;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			key = (String) entry.getKey();
			baseResult = (StatisticsTimeUnitResult) entry.getValue();

			String minStr = StatisticsTimeUnitResult.getTokenKey(key, "m:");
			if (minStr != null) {
				min = Integer.parseInt(minStr);
			}
			String stepsStr = StatisticsTimeUnitResult.getTokenKey(key, "steps:");
			if (stepsStr != null) {
				stepsInMins = Integer.parseInt(stepsStr);
				stepsInMins = (stepsInMins / 1000) / 60;
			}

			// Tokens in keys can be parsed with Integer.parseInt, which throws
			// NumberFormatException if a token is not an integer.
			String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, keyTokens);
			hourResult = (StatisticsTimeUnitResult) timeUnits.get(hourKey);

			if (hourResult == null) {
				// => new TimeUnitResult
				hourResult = createStatisticsTimeUnitResult();
				hourResult.setResultKey(hourKey);
				hourResult.setId(baseResult.getId());
				hourResult.setName(baseResult.getName());

				timeUnits.put(hourKey, hourResult);
			}

			// Means and weights are summed, not averaged, so a rolled result built from two
			// results with mean 4 and weight 1 each has mean 8 and weight 2.
			hourResult.setMean((hourResult.getMean() + baseResult.getMean()));
			hourResult.setWeight((hourResult.getWeight() + baseResult.getWeight()));

			HashSet minsSet = (HashSet) hourToMinsList.get(hourKey);
			if (minsSet == null) {
				minsSet = new HashSet();
				hourToMinsList.put(hourKey, minsSet);
			}

		}

		return timeUnits;

	}

	/**
	 * Transposes context to key to wrapper into key to StatisticsDimTimeUnitResult, adding one
	 * context result per context to each key. A multi wrapper becomes a
	 * MultiStatisticsContextResult with one entry per step, copying each step's mean and weight; a
	 * single wrapper becomes one plain context result.
	 */
	protected HashMap createContextTimeUnitResults(HashMap contextTimeUnitResults) {
		HashMap dimsTimeUnits = new HashMap();

		Iterator it = contextTimeUnitResults.entrySet().iterator();

		Map.Entry entry = null;
		StatisticsTimeUnitResult tur;

		StatisticsDimTimeUnitResult dimResult = null;

		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			String context = (String) entry.getKey();
			String contextKey = context;
			HashMap timeUnitResults = (HashMap) entry.getValue();
			Iterator it2 = timeUnitResults.entrySet().iterator();

			String key;

			while (it2.hasNext()) {
				entry = (Map.Entry) it2.next();

				key = (String) entry.getKey();
				StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper) entry.getValue();
				tur = wrapper.getResult();

				dimResult = (StatisticsDimTimeUnitResult) dimsTimeUnits.get(key);
				if (dimResult == null) {
					dimResult = new StatisticsDimTimeUnitResult();
					dimResult.setResultKey(key);
					dimsTimeUnits.put(key, dimResult);
				}

				StatisticsContextResult contextResult = null;
				// Each inner result keeps its own step, so anomaly checks can later compare each
				// step separately.
				if (tur instanceof MultiStatisticsTimeUnitResult) {
					contextResult = new MultiStatisticsContextResult();

					contextResult.setContextKey(contextKey);

					MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult) tur;

					StatisticsTimeUnitResult[] results = multi.getAllResults();

					if (results != null) {
						StatisticsContextResult r;
						for (int i = 0; i < results.length; i++) {
							r = new StatisticsContextResult();
							r.setContextKey(contextKey);

							r.setMean(results[i].getMean());
							r.setWeight(results[i].getWeight());
							((MultiStatisticsContextResult) contextResult).addResult(r);
						}
					}

				} else {
					// Plain case: the context result copies the single result's mean (the running
					// sum from createStatTimeUnitResult) and weight.
					contextResult = new StatisticsContextResult();

					contextResult.setContextKey(context);
					contextResult.setMean(tur.getMean());
					contextResult.setWeight(tur.getWeight());

				}

				dimResult.addStatisticsContextResult(contextResult);
			}
		}
		return dimsTimeUnits;
	}

	private void updateDimsTimeUnitsWithAvgContext(HashMap dimsTimeUnits) {
		if (dimsTimeUnits == null) {
			return;
		}

		Iterator it = dimsTimeUnits.values().iterator();
		while (it.hasNext()) {
			StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult) it.next();
			if (hourResult == null) {
				continue;
			}

			String[] contexts = hourResult.getContexts();
			if (contexts == null) {
				continue;
			}

			double total = 0;
			double weight = 0;

			double numDimResults = 0;

			for (int i = 0; i < contexts.length; i++) {
				StatisticsContextResult dimResult = hourResult.getResultByContext(contexts[i]);

				if (dimResult == null) {
					continue;
				}

				// updating totals
				double mean = dimResult.getMean();

				total = total + mean;
				weight = weight + dimResult.getWeight();

				numDimResults++;
			}
		}

	}

	/**
	 * DOW: is always kept; H: is added when the step is shorter than a day and m: when shorter
	 * than an hour. With 15-minute steps the set is DOW:, H:, m:; with steps of exactly
	 * DateUtil.HOUR_UNIT it is DOW:, H:; with one-day steps only DOW:.
	 */
	protected HashSet createKeyTokens() {
		HashSet tokenKeys = new HashSet();
		tokenKeys.add("DOW:");

		if (getSteps() < DateUtil.DAY_UNIT) {
			tokenKeys.add("H:");
		}

		if (getSteps() < DateUtil.HOUR_UNIT) {
			tokenKeys.add("m:");
		}

		return tokenKeys;
	}

	/**
	 * Merges one run's range into a list of execution infos. The first info ending at or after
	 * start decides the outcome: an equal end is extended to the new end, and a later end leads to
	 * a new info being appended. With no such info a new one is appended. Example: [0,100] plus
	 * [100,200] becomes [0,200], while adding [50,150] to [0,100] appends a second, overlapping
	 * info. A null list is ignored.
	 */
	public static void addStatisticsExecutionInfo(List list, long start, long end, long executionTime, boolean statisticsRan,
			boolean anomaliesRan) {
		if (list == null) {
			return;
		}

		boolean added = false;

		// the loop will exit after adding the new execution info
		for (int i = 0; i < list.size();) {
			StatisticsExecutionInfo info = (StatisticsExecutionInfo) list.get(i);

			long infoEnd = info.getEndTime();

			// Infos ending before the new start are passed over.
			if (infoEnd < start) {
				i++;
				continue;
			}
			// here infoEnd >= start
			if (infoEnd == start) {
				// extending last execution time
				info.setEndTime(end);
			} else {
				// building a new one
				list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
			}

			added = true;
			break;
		}

		if (!added) { // adding new one
			list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
		}

		// Sorting by execInfoComp keeps the list ordered after an append, which the scan above and
		// later timeFrameExists checks read in order.
		Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
	}

	/**
	 * A minute interval [start, end) within an hour.
	 */
	protected static class MinFromTo {
		int start;
		int end;

		public MinFromTo(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public int hashCode() {
			// Only start feeds the hash; equality stays Object identity, so a HashSet keeps
			// separate instances even when they have the same start and end.
			return String.valueOf(start).hashCode();
		}
	}

	/**
	 * Orders intervals by start only; intervals with the same start compare equal.
	 */
	static class MinToFromComp implements Comparator, Serializable {

		private static final long serialVersionUID = 7924479712188651355L;

		public int compare(Object o1, Object o2) {
			MinFromTo m1 = (MinFromTo) o1;
			MinFromTo m2 = (MinFromTo) o2;

			if (m1.start < m2.start) {
				return -1;
			}
			if (m1.start > m2.start) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Stores the interval [start, start + steps) in minutes; a null set is ignored.
	 */
	protected void addMinutesToList(HashSet set, int start, int steps) {
		if (set == null) {
			return;
		}

		set.add(new MinFromTo(start, start + steps));
	}

	/**
	 * Checks that the intervals cover a whole hour: after sorting by start, the first must start
	 * at 0, each next start must not exceed the previous end, and the final end must be 60.
	 * Example: {0-30, 30-60} is complete, {0-30, 40-60} fails at 40, and an empty set fails
	 * because prevTo stays -1.
	 */
	protected boolean minsSetComplete(HashSet set) {
		if (set == null) {
			return false;
		}

		List list = new LinkedList(set);
		Collections.sort(list, new MinToFromComp());

		// -1 marks that no interval has been seen yet.
		int prevTo = -1;
		for (int i = 0; i < list.size(); i++) {
			MinFromTo min = (MinFromTo) list.get(i);
			int from = min.start;
			int to = min.end;

			if (prevTo == -1) {
				if (from != 0) {
					return false;
				}
			} else {

				if (from > prevTo) {
					return false;
				}
			}

			// prevTo takes the current interval's end even when an earlier interval ended later,
			// so it tracks the latest interval, not the largest end.
			prevTo = to;
		}

		// Full coverage requires the last end to be exactly 60; an interval ending past 60 also
		// fails.
		if (prevTo != 60) {
			return false;
		}

		return true;
	}

	/**
	 * Merges [from, to] into a list of long pairs [start, end]. The first pair ending at or after
	 * from is extended when its end equals from; otherwise a new pair is appended. If no pair ends
	 * at or after from, including on an empty list, nothing is added. The list is then sorted by
	 * start.
	 */
	protected void addBaseTimeUnits(List list, long from, long to) {
		if (list == null) {
			return;
		}

		// Stops at the first matching pair, so at most one pair changes per call.
		for (int i = 0; i < list.size(); i++) {
			long[] times = (long[]) list.get(i);
			long start = times[0];
			long end = times[1];

			if (end >= from) {
				if (end == from) {
					// lengthen this step
					times[1] = to;
					break;
				}
				// end > from => new step
				list.add(new long[] { from, to });
				break;

			}
		}

		// The anonymous comparator orders pairs by start only; pairs with equal starts keep their
		// order because Collections.sort is stable.
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				long[] t1 = (long[]) o1;
				long[] t2 = (long[]) o2;

				if (t1[0] < t2[0]) {
					return -1;
				} else if (t1[0] > t2[0]) {
					return 1;
				}
				return 0;
			}
		});

	}

	/**
	 * Key format with day of week fixed at 0: hour always, plus minute and step size for steps
	 * under an hour. The range must be a whole number of steps, otherwise null is returned, and a
	 * step of zero throws ArithmeticException. Example: 15-minute steps and a start at 10:45 give
	 * DOW:0*;*H:10*;*m:45*;*steps:900000.
	 */
	protected String createBaseResultKey0(long steps, long start, long end) {

		// => require complete steps
		if (((end - start) % steps) != 0) {
			return null;
		}
		// Hour and minute come from the default time zone of Calendar.getInstance.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);

		StringBuffer sb = new StringBuffer();
		String sep = "*;*";

		sb.append("DOW:");
		sb.append(0);
		sb.append(sep);
		sb.append("H:");
		sb.append(cal.get(Calendar.HOUR_OF_DAY));

		// Minute and step tokens are added only for steps under an hour, so hourly keys match the
		// DOW:0 keys from _getAllTimeFrameKeys.
		if (steps < DateUtil.HOUR_UNIT) {
			sb.append(sep);
			sb.append("m:");
			sb.append(cal.get(Calendar.MINUTE));
			sb.append(sep);
			sb.append("steps:");
			sb.append(steps);
		}

		return sb.toString();

	}

	
	/**
	 * Reads the bucket size, day-of-week flag and weekend flag from info; info must not be null.
	 */
	public static String createBaseResultKey(long start, StatisticsComputationLogicInfo info) {
		return createBaseResultKey(info.getStatisticsBucketsSize(), start, info.isUseDow(), info.isComputeWeekends());
	}
	
	/**
	 * Creates the base result key for the given start time.
	 * 
	 * @param start
	 *            The start time.
	 * @return The key, or null if weekends are not computed and the start time is on a weekend.
	 */
	public static String createBaseResultKey(long steps, long start, boolean useDow, boolean computeWeekends) {
		// for full period statistics
		if (steps == -1) {
			// A bucket size of -1 sends every time to the same key, giving one bucket for the
			// whole period.
			return "g:";
		}
		// Day, hour and minute follow the default time zone, so the same instant can get different
		// keys under different zone settings.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);

		// Calendar numbers days from SUNDAY (1) to SATURDAY (7), so DOW: values run from 1 to 7.
		int dow = cal.get(Calendar.DAY_OF_WEEK);

		// Weekend times yield null, and every caller skips a bucket whose key is null.
		if (!computeWeekends && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		String sep = "*;*";

		if (useDow) {
			sb.append("DOW:");
			sb.append(dow);
		}

		// Example with useDow and one-hour steps: a Tuesday at 14:20 gives DOW:3*;*H:14. With
		// 15-minute steps, the minute is appended as well: DOW:3*;*H:14*;*m:20.
		if (steps < DateUtil.DAY_UNIT) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append("H:");
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
		}

		if (steps < DateUtil.HOUR_UNIT) {
			if (sb.length() > 0) {
				sb.append(sep);
			}

			sb.append("m:");
			sb.append(cal.get(Calendar.MINUTE));
		}

		return sb.toString();
	}

	/**
	 * Computes anomaly over time graphs for this computation logic.
	 * 
	 * @param query
	 *            The anomaly query.
	 * @return The anomaly results, or null if no base statistics result exists.
	 */
	public AnomalyResults computeAnomaly(AnomalyQuery query) {
		// Needs stored statistics for this logic; returns null without them. Runs are scanned like
		// compute, but buckets are grouped into week frames by getTimeFrameResult. Frames are
		// checked against the anomaly side of the infos (false, true). Column anomalies are
		// computed next, the runs' execution infos are added to the base result, and the base is
		// saved. The returned AnomalyResults holds one AnomalyResult whose frames carry empty time
		// unit maps, plus the column results.
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		if (baseResults == null) {
			return null;
		}

		boolean statResultExists = baseResults != null && (baseResults.getResultByKey(getTimeFrameType())) != null;
		if (!statResultExists) {
			return null;
		}

		StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
		// Infos from before this call; the new execution infos are only added after the column
		// results, so those results also see the old infos.
		StatisticsExecutionInfo[] infos = baseResult.getExecutionInfosArr();

		long executionTime = System.currentTimeMillis();
		// Leading zero buckets are not created before the base's first data.
		long baseFirstData = baseResult.getFirstData();
		// Trailing zero buckets are not created after the base's last data.
		long baseLastData = baseResult.getLastData();

		HashMap timeFramesResults = new HashMap();
		StatisticsTimeFrameResult timeFrameResult = null;

		String key = null;

		long steps = getSteps();
		List list = new LinkedList();

		// here we are updating the wrappers with the given statistics results
		File[] statisticsDirs = query.getStatisticsDirsArr();
		for (int di = 0; di < statisticsDirs.length; di++) {
			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true, false); // we don't need full results here
												// yet

			long startTime = statCompResult.getStartTime();
			long endTime = statCompResult.getEndTime();

			// Both flags are true here, marking each range as processed for both statistics and
			// anomalies.
			addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, true);

			ComputationResults compResults = statCompResult.getCompResults();
			if (compResults == null || compResults.getResultsOverTime() == null) {
				continue;
			}

			ComputationResults[] overTime = compResults.getResultsOverTime();
			if (overTime == null || overTime.length == 0) {
				if (log.isDebugEnabled()) {
					log.debug("No data over time was found for " + compResults.getName());
				}
				continue;
			}

			long prevEnd = startTime;
			if (prevEnd < overTime[0].getStartTime()) {
				// => add missing period
				long tmpEnd = prevEnd + steps;
				long tmpStart = prevEnd;
				while (tmpStart < overTime[0].getStartTime()) {
					// Unlike compute, this check uses the anomaly flags, so a frame counted for
					// statistics can still be scanned for anomalies.
					if (tmpStart >= baseFirstData
							&& (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) {

						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep + steps;
						key = createBaseResultKey(tmpStart, info);
						if (key != null) {
							// Each zero bucket goes into the week frame of its own time; the
							// frame's range grows to include it.
							timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
							createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
						}
					}
					tmpStart += steps;
				}
				prevEnd = tmpStart;

			}

			for (int i = 0; i < overTime.length; i++) {
				long start = overTime[i].getStartTime();
				// Only entries starting inside [startTime, endTime) are used; entries before are
				// skipped and the first one at or after the end stops the loop.
				if (start < startTime) {
					continue;
				}
				// here start >= startTime
				if (start >= endTime) {
					break;
				}

				// here startTime <= start < endTime
				long end = overTime[i].getEndTime();

				// Frames already checked for anomalies are skipped without moving prevEnd.
				if (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true)) {
					continue;
				}

				// now creating the time unit result

				if (prevEnd != -1 && start > prevEnd) {
					// => add missing period
					long tmpEnd = start;
					long tmpStart = prevEnd;
					while (tmpStart < tmpEnd) {
						if (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) {

							long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
							long endOfStep = startOfStep + steps;

							key = createBaseResultKey(tmpStart, info);
							if (key != null) {
								timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
								HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
								createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
							}
						}

						tmpStart += steps;
					}
				}

				long startOfStep = DateUtil.getStartTimeByStep(start, steps);
				long endOfStep = startOfStep + steps;

				key = createBaseResultKey(start, info);
				if (key != null) {
					timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);

					HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
					createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, overTime[i].getTotal(), startOfStep,
							endOfStep));
					// prevEnd advances only when the entry produced a bucket, as in compute.
					prevEnd = end;
				}

			}
			if (prevEnd != -1 && prevEnd < endTime) {
				long tmpEnd = prevEnd + steps;
				long tmpStart = prevEnd;
				while (tmpStart < endTime) {
					// The trailing check combines the base's last data and the infos, so zeros
					// stop where the base data stops.
					if (tmpStart <= baseLastData
							&& (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) {

						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep + steps;

						key = createBaseResultKey(tmpStart, info);
						if (key != null) {
							timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
							createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
						}
					}
					tmpStart += steps;
				}
				prevEnd = tmpStart;
			}
		}

		// now we can compute anomaly column results
		HashMap dimsAnomalyResults = computeAnomalyColumnResults(query, baseResults);

		// Adds this call's execution infos to the base result; the save below writes them so later
		// calls skip these ranges.
		baseResult.addStatisticsExecutionInfos(list);

		// updating statistics results with some execution information
		baseResults.save();

		AnomalyResult anomalyResult = new AnomalyResult();
		anomalyResult.setId(query.getId());
		anomalyResult.setName(query.getName());
		anomalyResult.setTimeFrameType(getTimeFrameType());

		Iterator it = timeFramesResults.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			timeFrameResult = (StatisticsTimeFrameResult) entry.getValue();

			timeFrameResult.getTimeUnitResults();
			HashMap anomalyTimeUnitResults = new HashMap();

			// Each week frame is copied into an anomaly frame that starts with a new, empty time
			// unit map.
			AnomalyTimeFrameResult anomalyTimeFrameResult = new AnomalyTimeFrameResult(timeFrameResult);
			anomalyTimeFrameResult.setTimeUnitResults(anomalyTimeUnitResults);

			anomalyResult.addAnomalyTimeFrameResult(anomalyTimeFrameResult);

		}

		AnomalyResults anomalyResults = new AnomalyResults();
		anomalyResults.setId(query.getId());
		anomalyResults.setName(query.getName());
		anomalyResults.setType(query.getType());
		anomalyResults.setStartTime(query.getStartTime());
		anomalyResults.setEndTime(query.getEndTime());

		anomalyResults.addAnomalyResult(anomalyResult);
		anomalyResults.setDimsAnomalyResults(dimsAnomalyResults);

		return anomalyResults;
	}

	// return the timeFrame result to which the given key belong
	protected StatisticsTimeFrameResult getTimeFrameResult(HashMap timeFrameResults, long start, long end) {
		// Frames are keyed by calendar year and week of year (y:<year>*;*W:<week>), with the week
		// following the default locale's Calendar rules. The first time seen in a week creates the
		// frame with its start and end; later times widen the range to the earliest start and
		// latest end.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(start + 1);

		int year = cal.get(Calendar.YEAR);
		// Year and week are read from separate Calendar fields of the same instant.
		int week = cal.get(Calendar.WEEK_OF_YEAR);

		// the key is built from the year and the week
		StringBuilder sb = new StringBuilder("y:").append(year);
		sb.append("*;*");
		sb.append("W:").append(week);

		String key = sb.toString();

		StatisticsTimeFrameResult result = (StatisticsTimeFrameResult) timeFrameResults.get(key);
		// The new frame is stored in the caller's map, so later calls for the same week return
		// this object.
		if (result == null) {
			result = new StatisticsTimeFrameResult();

			result.setStartTime(start);
			result.setEndTime(end);
			result.setResultKey(key);
			timeFrameResults.put(key, result);
		} else {
			// Only widening happens; a frame's range never shrinks.
			if (start < result.getStartTime()) {
				result.setStartTime(start);

			}
			if (end > result.getEndTime()) {
				result.setEndTime(end);
			}
		}
		return result;
	}

	/**
	 * Creates anomaly time frame results for the given statistics computation results.
	 * 
	 * @param query
	 *            The statistics computation query.
	 * @param logic
	 *            An anomaly computation logic.
	 * @param baseResults
	 *            The base statistics results.
	 * @return Map - key = the anomaly time frame result key, value = the anomaly time frame result.
	 */
	protected HashMap createAnomalyTimeFrameResults(StatisticsComputationQuery query, AnomalyComputationLogic logic,
			StatisticsResults baseResults) {

		// Uses the instance's wrappers map, so compute must already have filled it on this
		// instance. Returns null when there is no logic, no wrappers, no base results, or no
		// stored result for this logic.
		if (logic == null || timeUnitResultsWrappers == null || timeUnitResultsWrappers.isEmpty() || baseResults == null) {
			return null;
		}

		StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(getTimeFrameType()));
		String id = query.getId();
		String name = query.getName();
		String type = getTimeFrameType();

		if (baseResult == null) {
			return null;
		}
		HashMap anomalyTimeFrameResults = new HashMap();
		HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();

		// Each wrapper key is matched to the base result under the same key, and keys without a
		// base are skipped.
		Iterator it = timeUnitResultsWrappers.entrySet().iterator();
		Map.Entry entry = null;

		String key;
		StatisticsTimeUnitResultWrapper wrapper;
		StatisticsTimeUnitResult base;

		while (it.hasNext()) {
			entry = (Map.Entry) it.next();

			key = (String) entry.getKey();
			wrapper = (StatisticsTimeUnitResultWrapper) entry.getValue();

			base = (StatisticsTimeUnitResult) baseTimeUnitResults.get(key);
			if (base == null) {
				continue;
			}

			// Anomaly frames are keyed by the wrapper's start time, so each step of a multi
			// wrapper gets its own frame.
			addAnomalyTimeFrameResult(anomalyTimeFrameResults, logic, base, wrapper, id, name, type, key);
		}

		return anomalyTimeFrameResults;
	}

	protected void addAnomalyTimeFrameResult(HashMap anomalyTimeFrameResults, AnomalyComputationLogic logic,
			StatisticsTimeUnitResult base, StatisticsTimeUnitResultWrapper wrapper, String id, String name, String type,
			String key) {

		// Multi wrappers recurse into their inner wrappers, each compared with the same base
		// result. A multi wrapper whose inner list is null produces nothing.
		if (wrapper instanceof MultiStatisticsTimeUnitResultWrapper) {
			MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper) wrapper;

			StatisticsTimeUnitResultWrapper[] wrappers = multiWrapper.getAllWrappers();
			if (wrappers != null) {
				for (int i = 0; i < wrappers.length; i++) {
					StatisticsTimeUnitResultWrapper w = wrappers[i];
					addAnomalyTimeFrameResult(anomalyTimeFrameResults, logic, base, w, id, name, type, key);
				}
				return;
			}
		} else {
			// The start millis as a string make the frame key; the frame spans the wrapper's own
			// start and end.
			String atfrKey = String.valueOf(wrapper.getStartTime());

			AnomalyTimeFrameResult result = (AnomalyTimeFrameResult) anomalyTimeFrameResults.get(atfrKey);
			if (result == null) {
				result = new AnomalyTimeFrameResult();
				result.setId(id);
				result.setName(name);
				result.setTimeFrameType(type);
				result.setResultKey(atfrKey);
				result.setStartTime(wrapper.getStartTime());
				result.setEndTime(wrapper.getEndTime());
				anomalyTimeFrameResults.put(atfrKey, result);
			}

			StatisticsTimeUnitResult tur = wrapper.getResult();

			// A result is only added when the logic's threshold is exceeded and createResult
			// returns non-null; the frame itself is created either way.
			if (logic.thresholdExceeded(tur, base)) {
				AnomalyTimeUnitResult atur = logic.createResult(tur, base);
				if (atur != null) {
					atur.setStartTime(wrapper.getStartTime());
					atur.setEndTime(wrapper.getEndTime());
					result.addAnomalyTimeUnitResult(atur);
				}
			}
		}
	}

	/**
	 * Creates anomaly time unit results for the given statistics computation result by comparing statistics time unit results to base statistics
	 * time unit results.
	 * 
	 * @param logic
	 *            The computation logic.
	 * @param timeUnitResults
	 *            The computation time unit results.
	 * @param baseResults
	 *            The base statistics results.
	 * @return Map - the computed anomaly time unit results map, key - the time unit result key, value AnomalyTimeUnitResult.
	 */
	protected HashMap createAnomalyTimeUnitResults(AnomalyComputationLogic logic, HashMap timeUnitResults, StatisticsResults baseResults) {

		// Null when the inputs are missing or there is no stored result for this logic; otherwise
		// one anomaly per key whose threshold is exceeded.
		if (logic == null || timeUnitResults == null || timeUnitResults.isEmpty() || baseResults == null) {
			return null;
		}

		StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(getTimeFrameType()));
		if (baseResult == null) {
			return null;
		}

		HashMap result = new HashMap();
		HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();
		Iterator it = timeUnitResults.entrySet().iterator();
		Map.Entry entry = null;
		String key = null;
		StatisticsTimeUnitResultWrapper wrapper;
		StatisticsTimeUnitResult tur;
		StatisticsTimeUnitResult base;

		long start;
		long end;

		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			key = (String) entry.getKey();
			wrapper = (StatisticsTimeUnitResultWrapper) entry.getValue();

			start = wrapper.getStartTime();
			// The end is start plus one step, not the wrapper's end, so a multi wrapper reports
			// only its first step's span.
			end = start + getSteps();

			tur = wrapper.getResult();
			base = (StatisticsTimeUnitResult) baseTimeUnitResults.get(key);

			if (base == null) {
				continue;
			}

			// base found, compute anomaly if threshold exceeded
			if (logic.thresholdExceeded(tur, base)) {
				AnomalyTimeUnitResult atur = logic.createResult(tur, base);
				if (atur != null) {
					atur.setStartTime(start);
					atur.setEndTime(end);
					// Results are keyed by their own result key, so two results with the same key
					// keep only the later one.
					result.put(atur.getResultKey(), atur);
				}
			}
		}

		return result;
	}

	/**
	 * Compares a new statistics time unit result to baseline statistics time unit result and returns anomaly result if threshold exceeded.
	 * 
	 * @param logic
	 *            The anomaly computation logic.
	 * @param tur
	 *            The new statistics time unit result to check anomaly on.
	 * @param base
	 *            The base statistics time unit result.
	 * @return AnomalyTimeUnitResult, If threshold was exceeded.
	 */
	protected AnomalyTimeUnitResult getAnomalyTimeUnitResult(AnomalyComputationLogic logic, StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {
		// Stays null when the threshold is not exceeded or createResult returns null.
		AnomalyTimeUnitResult atur = null;

		if (logic.thresholdExceeded(tur, base)) {
			atur = logic.createResult(tur, base);
		}

		return atur;

	}

	/**
	 * Column version of the anomaly scan. For every column with stored base dim results, runs are
	 * turned into per-context week frames (zero-filled for contexts already seen in this scan),
	 * then compared against the base with createAnomalyDimTimeFrameResults. Returns column id
	 * mapped to AnomalyDimResults, or null without base results.
	 */
	protected HashMap computeAnomalyColumnResults(AnomalyQuery query, StatisticsResults baseResults) {
		if (baseResults == null) {
			return null;
		}

		// Only the first logic is used below, so the query must supply at least one logic.
		AnomalyComputationLogic[] logics = query.getLogics();

		File baseResultsBaseFile = baseResults.getBaseFile();

		// Without a stored base file, the folder is assumed to be the statistics data folder plus
		// the results id; dim data sits in its dims subfolder.
		if (baseResultsBaseFile == null) {
			baseResultsBaseFile = new File(StatisticsManager.getStatisticsDataDir(), baseResults.getId());
		}
		StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
		StatisticsExecutionInfo[] infos = baseResult != null ? baseResult.getExecutionInfosArr() : null;

		File baseResultsDimDir = new File(baseResultsBaseFile, "dims");
		HashMap dimsStatResults = new HashMap();

		StatisticsDimResults statDimResults = null;

		// the aggregation result to add to the current one
		AggDimsResult agg = null;
		HashMap timeFramesResults = new HashMap();

		StatisticsTimeFrameResult timeFrameResult = null;
		long steps = getSteps();
		File[] statisticsDirs = query.getStatisticsDirsArr();
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
		Iterator dimDirIt = dimStatisticsDir.entrySet().iterator();
		while (dimDirIt.hasNext()) {

			HashMap contextTimeFramesResults = new HashMap();

			boolean useAvgContext = false;
			Map.Entry entry = (Map.Entry) dimDirIt.next();
			String id = (String) entry.getKey();

			List list = null;
			List dimDirsList = (List) entry.getValue();

			// Columns without stored base dim results are skipped entirely, since there is nothing
			// to compare against.
			statDimResults = baseResults.getDimStatResultsFromFile(id);
			if (statDimResults == null) {
				continue;
			}
			statDimResults.setBaseFile(baseResultsDimDir);
			
			// Context infos start empty for each column here, so zero buckets only go to contexts
			// already met earlier in this scan, not to contexts known only from the base.
			HashMap contextInfos = new HashMap();

			for (int di = 0; di < dimDirsList.size(); di++) {
				File dimFile = (File) dimDirsList.get(di);

				File statCompResultBase = dimFile.getParentFile().getParentFile();
				StatisticsComputationResult statCompResult = new StatisticsComputationResult();
				statCompResult.setBaseFile(statCompResultBase);
				statCompResult.load();
				
				long startTime = statCompResult.getStartTime();
				long endTime = statCompResult.getEndTime();

				agg = statCompResult.loadAggDimTimeResults(id);

				if (agg == null) {
					continue;
				}

				if (agg.isUseAvgContext()) {
					useAvgContext = true;
				}

				list = agg.getFramesList();
				if (list == null || list.isEmpty()) {
					continue;
				}

				long prevEnd = startTime;

				// Leading gap zero-filled per known context into that context's week frames,
				// checked against the anomaly side of the infos.
				if (prevEnd != -1 && ((AggTimeDimsResult) list.get(0)).getStartTime() > prevEnd) {
					long st = ((AggTimeDimsResult) list.get(0)).getStartTime();
					// => add missing period
					long tmpEnd = prevEnd + steps;
					long tmpStart = prevEnd;
					while (tmpStart < st) {
						if (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) {

							Iterator cit = contextInfos.values().iterator();
							while (cit.hasNext()) {
								StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
								if (contextInfo == null || contextInfo.getFirstData() == -1
										|| contextInfo.getFirstData() >= tmpStart) {
									continue;
								}
								String c = contextInfo.getContext();
								timeFramesResults = (HashMap) contextTimeFramesResults.get(c);
								if (timeFramesResults == null) {
									timeFramesResults = new HashMap();
									contextTimeFramesResults.put(c, timeFramesResults);
								}
								timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
								HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
								long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
								long endOfStep = startOfStep + steps;
								
								String key = createBaseResultKey(tmpStart, info);
								if (key == null) {
									continue;
								}
								createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));

							}
						}
						tmpStart += steps;

					}

				}
				for (int i = 0; list != null && i < list.size(); i++) {
					AggTimeDimsResult tdr = (AggTimeDimsResult) list.get(i);
					long start = tdr.getStartTime();

					long end = tdr.getEndTime();

					// Frames already checked for anomalies are skipped before gap filling, leaving
					// prevEnd unchanged.
					if (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true)) {
						continue;
					}

					if (prevEnd != -1 && start > prevEnd) {
						// => add missing period
						long tmpEnd = start;
						long tmpStart = prevEnd;
						while (tmpStart < tmpEnd) {

							if (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) {

								Iterator cit = contextInfos.values().iterator();
								while (cit.hasNext()) {
									StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
									if (contextInfo == null || contextInfo.getFirstData() == -1
											|| contextInfo.getFirstData() >= tmpStart) {
										continue;
									}
									String c = contextInfo.getContext();
									timeFramesResults = (HashMap) contextTimeFramesResults.get(c);
									if (timeFramesResults == null) {
										timeFramesResults = new HashMap();
										contextTimeFramesResults.put(c, timeFramesResults);
									}

									timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
									HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
									long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
									long endOfStep = startOfStep + steps;
									
									String key = createBaseResultKey(tmpStart, info);
									if (key == null) {
										continue;
									}
									createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
								}
							}

							tmpStart += steps;
						}
					}

					DimResult[] drarr = tdr.getDimsResults();

					long startOfStep = DateUtil.getStartTimeByStep(start, steps);
					long endOfStep = startOfStep + steps;
					
					String key = createBaseResultKey(start, info);
					if (key == null) {
						continue;
					}

					// prevEnd moves only after a key exists, as in the other scans.
					prevEnd = end;

					for (int j = 0; j < drarr.length; j++) {
						String context = drarr[j].getContext();

						StatisticsContextInfo contextInfo = (StatisticsContextInfo) contextInfos.get(context);
						if (contextInfo == null) {
							contextInfo = new StatisticsContextInfo();
							contextInfo.setContext(context);

							contextInfos.put(context, contextInfo);
						}
						if (contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) {
							contextInfo.setFirstData(start);
						}

						if (end > contextInfo.getLastData()) {
							contextInfo.setLastData(end);
						}

						timeFramesResults = (HashMap) contextTimeFramesResults.get(context);
						if (timeFramesResults == null) {
							timeFramesResults = new HashMap();
							contextTimeFramesResults.put(context, timeFramesResults);
						}

						timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);
						HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
						long total = drarr[j].getTotal();
						createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, total, startOfStep, endOfStep));
					}

				}

				if (prevEnd != -1 && prevEnd < endTime) {

					long tmpEnd = prevEnd + steps;
					long tmpStart = prevEnd;
					while (tmpStart < endTime) {
						if (infos == null || !StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) {

							Iterator cit = contextInfos.values().iterator();
							while (cit.hasNext()) {
								StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
								if (contextInfo == null || contextInfo.getFirstData() == -1
										|| contextInfo.getFirstData() >= tmpStart) {
									continue;
								}
								String c = contextInfo.getContext();
								timeFramesResults = (HashMap) contextTimeFramesResults.get(c);
								if (timeFramesResults == null) {
									timeFramesResults = new HashMap();
									contextTimeFramesResults.put(c, timeFramesResults);
								}

								timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
								HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
								long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
								long endOfStep = startOfStep + steps;

								String key = createBaseResultKey(tmpStart, info);
								if (key == null) {
									continue;
								}
								createStatTimeUnitResult(timeUnitResults, new StatisticsTimeUnitInfo(key, 0, startOfStep, endOfStep));
							}
						}
						tmpStart += steps;
					}

				}
			}

			AnomalyDimResult anomalyDimResult = new AnomalyDimResult();
			anomalyDimResult.setId(id);
			anomalyDimResult.setName(id);
			anomalyDimResult.setTimeFrameType(getTimeFrameType());

			// Compares every context's week frames with the stored base for this column using the
			// query's first logic.
			HashMap anomalyDimTimeTimeFrameResults = createAnomalyDimTimeFrameResults(null, logics[0], contextTimeFramesResults,
					statDimResults, id, useAvgContext);
			anomalyDimResult.setTimeFrameResults(anomalyDimTimeTimeFrameResults);

			AnomalyDimResults anomalyDimResults = new AnomalyDimResults();

			anomalyDimResults.setId(id);
			anomalyDimResults.setName(id);

			anomalyDimResults.setType("Column");
			anomalyDimResults.addAnomalyResult(anomalyDimResult);
			anomalyDimResults.setContextInfos(contextInfos);

			dimsStatResults.put(anomalyDimResults.getId(), anomalyDimResults);

		}
		return dimsStatResults;
	}

	/**
	 * Frames of all contexts sharing a frame key are merged into one anomaly frame. For each
	 * bucket key the stored dim time unit result is looked up; a context missing there is compared
	 * with an empty context result whose mean is 0. Every context over the threshold becomes an
	 * AnomalyContextResult under that key. The map of contexts must not be null, as it is iterated
	 * without a check.
	 */
	protected HashMap createAnomalyDimTimeFrameResults(StatisticsComputationQuery query, AnomalyComputationLogic logic,
			HashMap contextsTimeFrameResultsWrappers, StatisticsDimResults baseResults, String dim, boolean useAvgContext) {

		// A missing logic or base returns null, and the column then has no time frame results.
		if (logic == null || baseResults == null) {
			return null;
		}

		// The stored column result for this logic is read from the base file folder set by the
		// caller.
		StatisticsDimResult baseResult = baseResults.getResultFromFile(baseResults.getBaseFile(), dim, getTimeFrameType());

		if (baseResult == null) {
			return null;
		}

		HashMap dimTimeFramesMap = new HashMap();

		// Outer loop over contexts, inner loops over that context's week frames and then their
		// bucket keys.
		Iterator it = contextsTimeFrameResultsWrappers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			String context = (String) entry.getKey();

			HashMap contextTimeFrameResults = (HashMap) entry.getValue();
			Iterator tfi = contextTimeFrameResults.entrySet().iterator();
			while (tfi.hasNext()) {
				entry = (Map.Entry) tfi.next();

				String frameKey = (String) entry.getKey();
				StatisticsTimeFrameResult contextTimeFrameResult = (StatisticsTimeFrameResult) entry.getValue();
				// The first context to reach a frame key creates the anomaly frame by copying that
				// context's frame.
				AnomalyTimeFrameResult timeFrameResult = (AnomalyTimeFrameResult) dimTimeFramesMap.get(frameKey);

				if (timeFrameResult == null) {
					timeFrameResult = new AnomalyTimeFrameResult(contextTimeFrameResult);

					dimTimeFramesMap.put(frameKey, timeFrameResult);
				}
				HashMap contextTimeUnitResults = contextTimeFrameResult.getTimeUnitResults();

				Iterator turi = contextTimeUnitResults.entrySet().iterator();
				while (turi.hasNext()) {
					entry = (Map.Entry) turi.next();
					String key = (String) entry.getKey();
					String combinedKey = frameKey + "*;*" + key;

					// The start is parsed from the frame key joined with the bucket key, for
					// example y:<year>*;*W:<week>*;*DOW:3*;*H:14.
					long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
					// The end is always one hour after the start, whatever the bucket size.
					long end = start + DateUtil.HOUR_UNIT;

					StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper) entry.getValue();

					StatisticsTimeUnitResult tur = wrapper.getResult();

					StatisticsDimTimeUnitResult base = (StatisticsDimTimeUnitResult) baseResult.getResultByKey(key);
					if (base == null) {
						continue;
					}
					StatisticsContextResult statContextResult = base.getResultByContext(context);
					// With no base value for this context, the comparison runs against a mean of
					// 0.
					if (statContextResult == null) {

						statContextResult = new StatisticsContextResult();
						statContextResult.setMean(0);

					}
					// The anomaly's total, delta, percent and over flag are copied into the
					// context result; all contexts for a key share one dim time unit result.
					if (logic.thresholdExceeded(tur, statContextResult)) {
						AnomalyTimeUnitResult atur = logic.createResult(tur, statContextResult);
						if (atur != null) {
							AnomalyContextResult contextResult = new AnomalyContextResult(context, atur.getTotal(), atur.getDelta(),
									atur.getPercent(), atur.isOver());
							AnomalyDimTimeUnitResult dimTimeUnitResult = (AnomalyDimTimeUnitResult) timeFrameResult.getResultByKey(key);
							if (dimTimeUnitResult == null) {
								dimTimeUnitResult = new AnomalyDimTimeUnitResult();
								dimTimeUnitResult.setResultKey(key);
								timeFrameResult.addAnomalyTimeUnitResult(dimTimeUnitResult);
							}

							dimTimeUnitResult.addAnomalyContextResult(contextResult);
							dimTimeUnitResult.setStartTime(start);
							dimTimeUnitResult.setEndTime(end);

						}
					}
				}
			}
		}

		return dimTimeFramesMap;

	}

	/**
	 * Lists 24 keys, DOW:0*;*H:0 to DOW:0*;*H:23, in hour order; hourly keys from
	 * createBaseResultKey0 take this form.
	 */
	public String[] _getAllTimeFrameKeys() {
		List list = new LinkedList();
		String sep = "*;*";
		String wk = "DOW:" + 0;

		for (int j = 0; j <= 23; j++) {
			String tfk = wk + sep + "H:" + j;
			list.add(tfk);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Lists 168 keys, DOW:1 to DOW:7 each with H:0 to H:23, in that order; createBaseResultKey
	 * with useDow and hourly steps produces the same form.
	 */
	public String[] getAllTimeFrameKeys() {
		List list = new LinkedList();
		String sep = "*;*";

		for (int i = 1; i <= 7; i++) {

			String wk = "DOW:" + i;
			for (int j = 0; j <= 23; j++) {
				String tfk = wk + sep + "H:" + j;
				list.add(tfk);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Compute standard deviation
	 * 
	 * @param query
	 *            The anomaly query.
	 */
	public void updateStandardDeviation(AnomalyQuery query) {
		// Returns without change when there are no base results or computeAnomaly returns null.
		// computeAnomaly runs first because it provides the anomaly results and saves the
		// execution infos; totals and columns are then updated, and the base is saved again.
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		if (baseResults == null) {
			return;
		}

		// This call also saves the base results after recording the new execution infos.
		AnomalyResults anomalyResults = computeAnomaly(query);
		if (anomalyResults == null) {
			return;
		}

		// update total standard deviation
		updateTotalsDeviation(baseResults, anomalyResults);

		// update column level standard deviation
		updateColumnsDeviation(baseResults, anomalyResults);

		// Writes the deviations set on the base results loaded above.
		baseResults.save();
	}

	/**
	 * Matches the stored result and the anomaly result for this logic by the same key; nothing
	 * changes if either is missing.
	 */
	protected void updateTotalsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults) {
		// for totals - get the baseline result from the statistics results with given key
		String key = String.valueOf(getTimeFrameType());

		StatisticsResult baseResult = baseResults.getResultByKey(key);
		if (baseResult == null) {
			return;
		}

		// get the anomaly result corresponding to this statistics result
		if (anomalyResults == null) {
			return;
		}

		// The anomaly result is looked up by this logic's key.
		AnomalyResult anomalyResult = anomalyResults.getResultByKey(key);
		if (anomalyResult == null) {
			return;
		}

		updateStatResultDeviations(baseResult, anomalyResult);
	}

	/**
	 * Averages the anomaly percent of each bucket key across all frames, counting how many were
	 * averaged, then merges each average into the base result through updateStandartDeviation.
	 * Keys without a base result are skipped.
	 */
	protected void updateStatResultDeviations(StatisticsResult baseResult, AnomalyResult anomalyResult) {
		String key = String.valueOf(getTimeFrameType());

		// check if the anomaly result has time frame results
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		if (timeFrameResults == null) {
			return;
		}

		// if yes, iterate over time frame results and compute for each time unit result it's percent vs base result and update it's deviation
		Iterator it = timeFrameResults.values().iterator();
		
		// Key mapped to a running Deviation for this call only.
		HashMap deviationsMap = new HashMap();

		while (it.hasNext()) {
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult) it.next();

			HashMap timeUnitResults = tfr.getTimeUnitResults();
			if (timeUnitResults == null) {
				continue;
			}

			Iterator tuiIt = timeUnitResults.entrySet().iterator();
			while (tuiIt.hasNext()) {
				Map.Entry entry = (Map.Entry) tuiIt.next();
				String turKey = (String) entry.getKey();

				AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult) entry.getValue();

				// corresponding time unit result for base
				StatisticsTimeUnitResult baseTur = baseResult.getResultByKey(turKey);
				if (baseTur == null) {
					// no base result for this time unit, continue
					continue;
				}

				// computing deviation percent
				double percent = atur.getPercent();
				
				// The first percent for a key starts the average with weight 1.
				Deviation deviation = (Deviation) deviationsMap.get(turKey);
				if (deviation == null) {
					deviation = new Deviation(1, percent);
					deviationsMap.put(turKey, deviation);
					continue;
				}
				
				// Running mean: with percents 10, 20 and 30, the first gives (10, 1), the second
				// (10×1+20)/2 = 15 with weight 2, the third (15×2+30)/3 = 20 with weight 3.
				double p = (deviation.percent * deviation.weight + percent) / (deviation.weight + 1);
				double weight = deviation.weight + 1;
				
				
				
				deviation.percent = p;
				deviation.weight = weight;
			}
		}
		
		// The stored value is updated once per key, after all frames are averaged.
		it = deviationsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			key = (String) entry.getKey();
			Deviation d = (Deviation) entry.getValue();
			
			StatisticsTimeUnitResult tur = baseResult.getResultByKey(key);
			
			if (tur != null) {
				updateStandartDeviation(tur, d);
			}
		}
	}

	/**
	 * For each column with anomaly results, loads its stored dim statistics and this logic's
	 * result from the dims folder. Adding them to the base results puts the updated deviations
	 * into the later save.
	 */
	protected void updateColumnsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults) {
		String key = String.valueOf(getTimeFrameType());

		// iterate over dims anomaly results
		HashMap dimAnomalyResultsMap = anomalyResults.getDimsAnomalyResults();
		if (dimAnomalyResultsMap == null) {
			return;
		}

		Iterator it = dimAnomalyResultsMap.entrySet().iterator();
		Map.Entry entry = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();

			String dimId = (String) entry.getKey();

			// get the corresponding dim anomaly result
			AnomalyDimResults anomalyDimResults = (AnomalyDimResults) entry.getValue();
			if (anomalyDimResults == null) {
				continue;
			}

			// get the corresponding dim statistics results
			StatisticsDimResults statDimResults = baseResults.getDimStatResultsFromFile(dimId);
			// Columns without stored dim statistics are skipped.
			if (statDimResults == null) {
				continue;
			}

			// Attaching the loaded dim results to the base results makes them part of what the
			// base results hold when saved.
			baseResults.addDimStatisticsResults(statDimResults);

			AnomalyDimResult anomalyDimResult = (AnomalyDimResult) anomalyDimResults.getResultByKey(key);
			if (anomalyDimResult == null) {
				continue;
			}
			File baseResultsDimDir = new File(baseResults.getBaseFile(), "dims");

			// The per-logic dim result is read from the dims folder of the base results and added
			// back to its container before being updated.
			StatisticsDimResult statDimResult = statDimResults.getResultFromFile(baseResultsDimDir, dimId, getTimeFrameType());			
			statDimResults.addStatisticsResult(statDimResult);
			
			updateStatDimResultDeviations(statDimResult, anomalyDimResult);
		}
	}

	/**
	 * Same averaging as for totals, done per context: each context has its own key-to-Deviation
	 * map, and each average is merged into that context's stored result for the key. Keys or
	 * contexts with no stored result are skipped.
	 */
	protected void updateStatDimResultDeviations(StatisticsDimResult baseResult, AnomalyDimResult anomalyResult) {
		String key = String.valueOf(getTimeFrameType());

		// check if the anomaly result has time frame results
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		if (timeFrameResults == null) {
			return;
		}

		// if yes, iterate over time frame results and compute for each time unit result it's percent vs base result and update it's deviation
		Iterator it = timeFrameResults.values().iterator();
		
		// Context mapped to key mapped to Deviation.
		HashMap contextDeviationsMap = new HashMap();
		while (it.hasNext()) {
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult) it.next();

			HashMap timeUnitResults = tfr.getTimeUnitResults();
			if (timeUnitResults == null) {
				continue;
			}

			Iterator tuiIt = timeUnitResults.entrySet().iterator();
			while (tuiIt.hasNext()) {
				Map.Entry entry = (Map.Entry) tuiIt.next();
				String turKey = (String) entry.getKey();

				AnomalyDimTimeUnitResult atur = (AnomalyDimTimeUnitResult) entry.getValue();

				// corresponding time unit result for base
				StatisticsDimTimeUnitResult baseTur = (StatisticsDimTimeUnitResult) baseResult.getResultByKey(turKey);
				if (baseTur == null) {
					// no base result for this time unit, continue
					continue;
				}

				HashMap anomalyContextResultsMap = atur.getContextResults();
				Iterator cit = anomalyContextResultsMap.keySet().iterator();
				while (cit.hasNext()) {
					String context = (String) cit.next();
					AnomalyContextResult anomalyContextResult = atur.getResultByContext(context);
					StatisticsContextResult statContextResult = baseTur.getResultByContext(context);
					if (statContextResult == null) {
						// no stat context result for this context
						continue;
					}
					
					// computing deviation percent
					double percent = anomalyContextResult.getPercent();
					// Each context's running averages are kept apart, so one context's percents
					// never mix with another's.
					HashMap deviationsMap = (HashMap) contextDeviationsMap.get(context);
					if (deviationsMap == null) {
						deviationsMap = new HashMap();
						contextDeviationsMap.put(context, deviationsMap);
					}
					Deviation deviation = (Deviation) deviationsMap.get(turKey);
					if (deviation == null) {
						deviation = new Deviation(1, percent);
						deviationsMap.put(turKey, deviation);
						continue;
					}
					
					double p = (deviation.percent * deviation.weight + percent) / (deviation.weight + 1);
					double weight = deviation.weight + 1;
					
					deviation.percent = p;
					deviation.weight = weight;
				}
			}
		}
		
		// Each average is applied only when both the stored key and the stored context result
		// exist.
		it = contextDeviationsMap.keySet().iterator();
		while (it.hasNext()) {
			String context = (String) it.next();
			HashMap deviationsMap = (HashMap) contextDeviationsMap.get(context);
			Iterator dmIt = deviationsMap.keySet().iterator();
			while (dmIt.hasNext()) {
				key = (String) dmIt.next();
				Deviation d = (Deviation) deviationsMap.get(key);
				
				StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult) baseResult.getResultByKey(key);
				
				if (tur != null) {
					StatisticsContextResult statContextResult = tur.getResultByContext(context);
					if (statContextResult != null) {
						updateStandartDeviation(statContextResult, d);
					}
				}
			}
		}
	}

	/**
	 * Merges a new average into the stored value as a weighted mean: (new percent × new weight +
	 * stored × stored weight) / total weight. For example, stored 12 with weight 4 and new 20 with
	 * weight 1 gives 68/5 = 13.6 with weight 5. Deviations built in this class have weight at
	 * least 1, so the division is never by zero.
	 */
	protected void updateStandartDeviation(StatisticsTimeUnitResult tur, Deviation d) {
		if (tur == null || d == null) {
			return;
		}

		double dSdw = d.weight;
		double turSdw = tur.getStandardDeviationWeight();
		
		// The value stored as the standard deviation is this weighted average of anomaly percents.
		double sd = (d.percent * dSdw + tur.getStandardDeviation() * turSdw) / (dSdw + turSdw);

		tur.setStandardDeviation(sd);
		tur.setStandardDeviationWeight(dSdw + turSdw);
	}

	/**
	 * Writes the current wrapper to <id>.xml in the run folder's parent; failures are logged and
	 * not thrown, so compute still returns its result.
	 */
	protected void saveComutationLogicData() {
		try {
			// creating XML
			Document doc = XMLUtil.buildXml();
			Element elem = getLogicDataElement(doc);
			doc.appendChild(elem);
			// saving to the file
			File logicDataFile = new File(getStatDirsBaseDirectory(), getLogicDataFileName());
			XMLUtil.saveXml(doc, logicDataFile);
		} catch (Exception e) {
			// A failed save leaves the previous file in place; the next load then restores an
			// older current wrapper.
			log.error("Failed to save computation logic data", e);
		}
	}

	/**
	 * Only the current wrapper is written; without one, or when its configuration is null, the
	 * element is empty.
	 */
	protected Element getLogicDataElement(Document doc) {
		Element elem = doc.createElement(COMPUTATION_LOGIC_DATA_TAG);

		if (currentTurWrapper != null) {
			Element currentWrapperElem = doc.createElement(CURRENT_WRAPPER_TAG);
			Element ctwElem = currentTurWrapper.getConfiguration(doc);
			if (ctwElem != null) {
				currentWrapperElem.appendChild(ctwElem);
				elem.appendChild(currentWrapperElem);
			}
		}
		return elem;
	}

	/**
	 * Does nothing when the file does not exist, as on a first run; otherwise restores from the
	 * first ComputationLogicData element.
	 */
	protected void loadLogicData() {
		File logicDataFile = new File(getStatDirsBaseDirectory(), getLogicDataFileName());
		if (logicDataFile.exists()) {
			Document doc = XMLUtil.parseXML(logicDataFile.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(COMPUTATION_LOGIC_DATA_TAG);
			Element elem = (Element) nl.item(0);
			loadLogicDataFromElement(elem);
		}
	}

	/**
	 * Named after the logic id; a null id gives the name null.xml through string concatenation.
	 */
	protected String getLogicDataFileName() {
		return getId() + ".xml";
	}

	/**
	 * Rebuilds the current wrapper from its TimeUnitResultWrapper element; only a
	 * StatisticsTimeUnitResultWrapper instance is accepted.
	 */
	protected void loadLogicDataFromElement(Element elem) {
		Element currentWrapperElem = XMLUtil.getFirstElementByTagName(elem, CURRENT_WRAPPER_TAG);
		if (currentWrapperElem != null) {
			Element ctwElem = XMLUtil.getFirstElementByTagName(currentWrapperElem, "TimeUnitResultWrapper");
			if (ctwElem != null) {
				Object obj = Configurator.createInstance(ctwElem);
				// Configurator.createInstance builds the object from the element, and
				// setConfiguration then loads its state.
				if (obj instanceof StatisticsTimeUnitResultWrapper) {
					StatisticsTimeUnitResultWrapper w = (StatisticsTimeUnitResultWrapper) obj;
					w.setConfiguration(ctwElem);
					currentTurWrapper = w;
					// lastKey comes from the restored result, so the next bucket with the same key
					// in createStatTimeUnitResult does not rotate the wrappers.
					if (currentTurWrapper != null && currentTurWrapper.getResult() != null)
						lastKey = currentTurWrapper.getResult().getResultKey();
				}
			}
		}
	}

	/**
	 * Running average of anomaly percents for one key, as built by the deviation updates.
	 */
	static class Deviation {

		double weight; // how many results were included to the percent deviation
		/**
		 * The mean of every percent counted so far; weight is the count.
		 */
		double percent;

		Deviation(double weight, double percent) {
			this.weight = weight;
			this.percent = percent;

		}

	}

	/**
	 * Bucket size in milliseconds; it sets every step in the scans and which tokens the keys
	 * carry.
	 */
	public long getSteps() {
		return info.getStatisticsBucketsSize();
	}

	public boolean useLastValueAsMean() {
		return info.isUseLastValueAsMean();
	}

	public int getMinLastValueWeight() {
		return info.getMinLastValueWeight();
	}

	/**
	 * Reads the id attribute, replaces info only when a StatisticsComputationLogicInfo element
	 * exists, and adds each anomaly logic. The logics map is not cleared first, so logics from an
	 * earlier call remain unless a new one has the same key.
	 */
	public void setConfiguration(Element elem) {

		setId(XMLUtil.getAttribute(elem, ID_ATT, null));

		// Without this element, info keeps its previous value, which is null on a fresh instance.
		Element infoElem = XMLUtil.getElementByTagName(elem, "StatisticsComputationLogicInfo");
		if (infoElem != null) {
			info = new StatisticsComputationLogicInfo();
			info.setConfiguration(infoElem);
		}

		Element anomaliesCompLogicsElem = XMLUtil.getElementByTagName(elem, ANOMALIES_COMPUTATION_LOGICS_TAG);
		if (anomaliesCompLogicsElem != null) {
			List anomaliesCompLogicsList = XMLUtil.getChildsElementsByTagName(anomaliesCompLogicsElem,
					"AnomaliesComputationLogic");
			if (anomaliesCompLogicsList != null) {
				for (int i = 0; i < anomaliesCompLogicsList.size(); i++) {
					Element e = (Element) anomaliesCompLogicsList.get(i);
					if (e != null) {
						AnomalyComputationLogic acl = (AnomalyComputationLogic) Configurator.createInstance(e);
						if (acl != null) {
							acl.setConfiguration(e);
							// Added by key, so a later logic with the same key replaces an earlier
							// one.
							addAnomalyComputationLogic(acl);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the id and info only; anomaly logics are not written into this element.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STATISTICS_COMPUTATION_LOGIC_TAG);

		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}

		if (info != null) {
			Element infoElem = info.getConfiguration(doc);
			if (infoElem != null) {
				elem.appendChild(infoElem);
			}
		}

		return elem;
	}

	/**
	 * Scans frames given as [start, end] pairs and stops at the first whose end is at or after
	 * startTime. The result is true only when [startTime, endTime] lies within that frame; later
	 * frames are never checked. Example with [0,100] and [200,300]: 210–250 gives true, while
	 * 150–180 gives false at the second frame because 150 < 200.
	 */
	public static boolean inMissingTimeFrame(List missingTimeFrames, long startTime, long endTime) {
		if (missingTimeFrames == null || missingTimeFrames.size() == 0) {
			return false;
		}

		for (int i = 0; i < missingTimeFrames.size(); i++) {
			long[] se = (long[]) missingTimeFrames.get(i);
			long start = se[0];
			long end = se[1];

			// Frames ending before startTime are passed over.
			if (end < startTime) {
				continue;
			}
			// here end>=startTime
			if (startTime >= start && endTime <= end) {
				return true;
			}
			// The first frame reaching startTime decides the result; if it does not contain the
			// range, the answer is false.
			return false;
		}
		return false;
	}

	/**
	 * Creates the statistics query on the base of the given statistics computation query and this computation logic.
	 * 
	 * @param info
	 *            The given statistics computation query.
	 * @return The statistics query for this computation logic's time frame type.
	 */
	public StatisticsQuery createQueryFromComputationResults(StatisticsComputationQuery info) {

		// The parameter named info shadows the info field; only the computation query's id and
		// type, plus this logic's id as time frame type, are copied.
		StatisticsQuery query = new StatisticsQuery();

		query.setId(info.getId());
		query.setType(info.getType());
		query.setTimeFrameType(getTimeFrameType());

		return query;
	}

	/**
	 * Keyed by the logic's key; a null logic is ignored and a logic with the same key replaces the
	 * earlier one.
	 */
	public void addAnomalyComputationLogic(AnomalyComputationLogic logic) {
		if (logic != null) {
			anomaliesComputationLogics.put(logic.getKey(), logic);
		}
	}

	public AnomalyComputationLogic getAnomalyComputationLogic(String key) {
		return (AnomalyComputationLogic) anomaliesComputationLogics.get(key);
	}

	/**
	 * Order follows HashMap iteration, not configuration order; null is returned only if the map
	 * field itself has been set to null.
	 */
	public AnomalyComputationLogic[] getAnomaliesComputationLogics() {
		if (anomaliesComputationLogics != null) {
			return (AnomalyComputationLogic[]) anomaliesComputationLogics.values().toArray(
					new AnomalyComputationLogic[anomaliesComputationLogics.size()]);
		}
		return null;
	}

	/**
	 * Flags for building time unit results from wrappers; by default there is no base result and
	 * time constraints are checked.
	 */
	public static class WrappersMapUpdateRequest {
		protected boolean hasBaseResult = false;
		protected boolean checkTimeConstraints = true;

		public WrappersMapUpdateRequest() {
		}

		public WrappersMapUpdateRequest(boolean hasBaseResult, boolean checkTimeConstraints) {
			this.hasBaseResult = hasBaseResult;
			this.checkTimeConstraints = checkTimeConstraints;
		}

		public boolean isHasBaseResult() {
			return hasBaseResult;
		}

		public void setHasBaseResult(boolean hasBaseResult) {
			this.hasBaseResult = hasBaseResult;
		}

		public boolean isCheckTimeConstraints() {
			return checkTimeConstraints;
		}

		public void setCheckTimeConstraints(boolean checkTimeConstraints) {
			this.checkTimeConstraints = checkTimeConstraints;
		}

	}

	/**
	 * Copies each key with its wrapper's result from the instance's wrappers map; the request is
	 * not read, and a multi wrapper yields its MultiStatisticsTimeUnitResult.
	 */
	public HashMap createTimeUnitResultsMapFromWrappersMap(WrappersMapUpdateRequest updateRequest) {

		HashMap map = new HashMap();
		Iterator it = timeUnitResultsWrappers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			String key = (String) entry.getKey();
			StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper) entry.getValue();

			// The results are the same objects the wrappers hold, so later merges into a wrapper
			// also change the returned map's values.
			map.put(key, wrapper.getResult());
		}
		return map;
	}

	public boolean useDow() {
		return info.isUseDow();
	}

	public boolean computeWeekends() {
		return info.isComputeWeekends();
	}

	public long getMinDataForInitialStatistics() {
		return info.getMinDataForInitialStatistics();
	}
 
	/**
	 * Object.clone makes a shallow copy, so the clone shares the wrappers map, anomaly logics map,
	 * info and current wrappers with the original; compute on either changes both maps. The class
	 * implements Cloneable, so the catch branch and its null return do not run in practice.
	 */
	@Override
	public Object clone() {
		
		StatisticsComputationLogic logic = null;

		try {
			logic = (StatisticsComputationLogic) super.clone();
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics computation logic", e);
		}
		
		return logic;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public File getStatDirsBaseDirectory() {
		return statDirsBaseDirectory;
	}

	public void setStatDirsBaseDirectory(File statDirsBaseDirectory) {
		this.statDirsBaseDirectory = statDirsBaseDirectory;
	}
	
	/**
	 * Flattens this instance's wrappers map into single wrappers.
	 */
	public StatisticsTimeUnitResultWrapper[] getWrappersList() {
		return getWrappersList(timeUnitResultsWrappers);
	}


	/**
	 * Keys are sorted with TimeFrameKeyCompartor, and multi wrappers are expanded into their inner
	 * wrappers. The final sort by statisticsWrappersComp decides the order; because
	 * Collections.sort is stable, the key order only settles ties. Returns null for a null map.
	 */
	protected StatisticsTimeUnitResultWrapper[] getWrappersList(HashMap wrappersMap) {
		if (wrappersMap == null) {
			return null;
		}

		List wrappersList = new LinkedList();
		List keysList = new LinkedList(wrappersMap.keySet());

		// The first sort fixes the order in which wrappers enter the list.
		Collections.sort(keysList, new TimeFrameKeyCompartor());
		StatisticsTimeUnitResultWrapper wrapper = null;

		for (int i = 0; i < keysList.size(); i++) {
			String key = (String) keysList.get(i);
			wrapper = (StatisticsTimeUnitResultWrapper) wrappersMap.get(key);

			if (wrapper instanceof MultiStatisticsTimeUnitResultWrapper) {
				MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper) wrapper;
				StatisticsTimeUnitResultWrapper[] wrappers = multiWrapper.getAllWrappers();
				for (int j = 0; j < wrappers.length; j++) {
					wrappersList.add(wrappers[j]);
				}

			} else {
				wrappersList.add(wrapper);
			}
		}
		// This order is what callers get back.
		Collections.sort(wrappersList, StatisticsTimeUnitResultWrapper.statisticsWrappersComp);

		return (StatisticsTimeUnitResultWrapper[])wrappersList.toArray(new StatisticsTimeUnitResultWrapper[wrappersList.size()]);
	}
	
	/**
	 * A null result gives null; otherwise the result looks up its own base in the given map.
	 */
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults, StatisticsTimeUnitResult result) {
		if (result == null) {
			return null;
		}
		return result.getBaseResult(baseTimeUnitResults);
	}
	
	/**
	 * Empty hook here for subclasses to post-process computed results.
	 */
	public void updateResults(StatisticsResults statResults){
		
	}
	
}

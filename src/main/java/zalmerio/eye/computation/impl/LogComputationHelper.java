/*
 * Keeps the stored computation executions of a log and its aggregations consistent in time by
 * merging, re-aggregating, cropping and deleting execution records and the result files saved
 * beside them. Every operation pairs an ExecutionResult header, registered through the
 * ComputationExecutionManager singleton, with a ComputationResults file named by its execution id
 * under the query's base directory, and replaces a record by adding the new header first and then
 * saving data under the id that addExecutionResult returns. The aggregation and dirty-cleanup
 * methods share a caller-supplied HashMap of ExecutionInfoWrapper objects keyed by query key, so
 * later calls in one run reuse the ExecutionInfo loaded or created by earlier calls. Merging runs
 * hour windows before day windows, so a day merge sees the hour merge's output.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogStatisticsManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionInfoWrapper;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.DateUtil;

public class LogComputationHelper {

	public static void mergeLogExecutions(int type, ComputationQuery query, String lbmId, int dataType) {
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(type, "Log", lbmId, null);
		mergeComputationExecutions(query, compExecQuery, dataType, ComputationExecutionManager.getInstance().getExecutionInfo(compExecQuery), true);
	}

	public static void mergeComputationExecutions(ComputationQuery query, ComputationExecutionQuery compExecQuery, int dataType, ExecutionInfo execInfo, boolean saveExecutionInfo) {
		long endTime = query.getEndTime();
		// an end time ending in 999 ms is rounded up to the next full second
		if (endTime % 1000 == 999) {
			endTime = endTime + 1;
		}

		// The calendar uses the default time zone, so the hour and day windows below fall on local
		// boundaries. For example, an end time of 10:59:59.999 first becomes 11:00:00.000, so the
		// hour window ends at 11:00 instead of 10:00.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endTime);

		// The hour window ends at endTime truncated to its hour and starts one DateUtil.HOUR_UNIT
		// earlier; for 14:37:12 it ends at 14:00:00.000.
		if (query.isMergeHourResults()) {
			Calendar hoursCal = (Calendar) cal.clone();
			hoursCal.set(Calendar.MILLISECOND, 0);
			hoursCal.set(Calendar.SECOND, 0);
			hoursCal.set(Calendar.MINUTE, 0);

			long end = hoursCal.getTimeInMillis();
			long start = end - DateUtil.HOUR_UNIT;

			mergeLogExecutions(compExecQuery, start, end, dataType, execInfo, saveExecutionInfo);
		}

		// The day window ends at local midnight on or before endTime and starts one
		// DateUtil.DAY_UNIT earlier; it runs after the hour merge, on the same ExecutionInfo.
		if (query.isMergeDayResults()) {
			Calendar daysCal = (Calendar) cal.clone();
			daysCal.set(Calendar.MILLISECOND, 0);
			daysCal.set(Calendar.SECOND, 0);
			daysCal.set(Calendar.MINUTE, 0);
			daysCal.set(Calendar.HOUR_OF_DAY, 0);

			long end = daysCal.getTimeInMillis();
			long start = end - DateUtil.DAY_UNIT;

			mergeLogExecutions(compExecQuery, start, end, dataType, execInfo, saveExecutionInfo);
		}
	}

	/**
	 * Collapses executions inside [startTime, endTime] of the given data type into one record per
	 * group that ExecutionResult.checkExecutions returns. For each group it loads the file of each
	 * member, merges the data, tracks the earliest start and latest end, removes the member, and
	 * then registers one new execution that spans the members, saving the merged data under its
	 * new id.
	 */
	protected static void mergeLogExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime, int dataType, ExecutionInfo execInfo, boolean saveExecutionInfo) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationResults logResults = null;
		ComputationResults tmp = null;
		ExecutionResult execResult = null;
		ExecutionResult[] execResults = null;
		String executionId = null;
		File logComputationBaseDir = null;
		boolean empty = false;
		long minTime = -1;
		long maxTime = -1;
		boolean splitExceedingResults = false;
		if (splitExceedingResults) {
			minTime = startTime;
			maxTime = endTime;
		}

		ExecutionResultFilter filter = new ExecutionResultFilter();
		filter.setStartTime(startTime);
		filter.setEndTime(endTime);
		filter.setDataType(dataType);

		execResults = execInfo != null ? execInfo.getExecutionResults(filter) : null;
		List[] execResultsLists = null;
		List execResultsList = null;
		String errorMessage = "";
		// A null ExecutionInfo, no matching results or no groups all end the call without changes.
		if (execResults == null || execResults.length == 0) {
			return;
		} else {
			execResultsLists = ExecutionResult.checkExecutions(startTime, endTime, execResults);

			if (execResultsLists == null || execResultsLists.length == 0) {
				return;
			}
		}

		for (int i = 0; i < execResultsLists.length; i++) {
			execResultsList = execResultsLists[i];

			// A group of zero or one execution has nothing to combine, so it is left as stored.
			if (execResultsList == null || execResultsList.size() <= 1) {
				continue;
			}

			logResults = null;
			minTime = splitExceedingResults ? startTime : -1;
			maxTime = splitExceedingResults ? endTime : -1;
			logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);

			for (int j = 0; j < execResultsList.size(); j++) {
				tmp = null;
				execResult = (ExecutionResult) execResultsList.get(j);
				executionId = execResult.getExecutionId();
				// The merged error message follows each member's message until one member has none
				// (null or empty); from then on it stays null for this and all later groups.
				if (errorMessage != null) {
					errorMessage = execResult.getErrorMessage();
					if (errorMessage != null && errorMessage.length() == 0) {
						errorMessage = null;
					}
				}

				// A member whose file is missing adds no data, but it still widens the time span
				// and is removed below.
				File logBaseFile = new File(logComputationBaseDir, executionId);
				if (logBaseFile.exists()) {
					tmp = ComputationResults.load(logBaseFile, null);
					if (tmp != null) {
						if (splitExceedingResults) {
							if (execResult.getStartTime() < startTime && execResult.getEndTime() > startTime || execResult.getStartTime() < endTime && execResult.getEndTime() > endTime) {
								ComputationResults cr = null;
								if (execResult.getStartTime() < startTime) {
									cr = tmp.getResultsByTime(execResult.getStartTime(), startTime);
								} else {
									cr = tmp.getResultsByTime(endTime, execResult.getEndTime());
								}
								if (cr != null) {
									File baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
									if (!cr.isEmpty()) {
										cr.save(baseDir);
									}
									if (execResult.getStartTime() < startTime) {
										execResult = createExecutionResult(execResult.getStartTime(), startTime - 1, tmp);
									} else {
										execResult = createExecutionResult(endTime + 1, execResult.getEndTime(), tmp);
									}
									compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
								}
							}
						}

						// The first loaded result becomes the accumulator, and each later one is
						// merged into it, so the merged data follows the group's order.
						if (logResults == null) {
							logResults = tmp;
						} else {
							logResults = logResults.mergeResults(new ComputationResults[] { tmp });
						}
					}
				}
				// -1 means no bound yet, so the first member sets both bounds. For example,
				// members [10,20] and [15,30] give minTime 10 and maxTime 30.
				if (minTime == -1 || execResult.getStartTime() < minTime) {
					minTime = execResult.getStartTime();
				}
				if (maxTime == -1 || execResult.getEndTime() > maxTime) {
					maxTime = execResult.getEndTime();
				}

				// Each member is removed right after its file is read, so the merged record
				// replaces every member of the group.
				compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfo);
			}

			// When no member had loadable data, an empty results object tagged with the query's
			// object type and id still lets the group produce one execution.
			if (logResults == null) {
				logResults = new ComputationResults();
				logResults.setType(compExecQuery.getObjectType());
				logResults.setId(compExecQuery.getObjectId());
			}

			empty = logResults.isEmpty();

			execResult = ExecutionResult.generateFromComputationResults(logResults);
			execResult.setStartTime(minTime);
			execResult.setEndTime(maxTime);
			execResult.setExecutionTime(System.currentTimeMillis());
			if (dataType == 2) {
				execResult.setDirty(true);
			}
			execResult.setEmpty(empty);
			execResult.setErrorMessage(errorMessage);
			// The id returned here names the data file. An empty merge saves no file, so a later
			// load by this id returns null.
			String newExecutionId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

			logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
			File baseDir = new File(logComputationBaseDir, String.valueOf(newExecutionId));
			if (!empty) {
				logResults.save(baseDir);
			}
			execResult = ExecutionResult.generateFromComputationResults(logResults);
		}
	}

	/**
	 * Builds a header from the results and then overwrites its time span with the given bounds.
	 */
	private static ExecutionResult createExecutionResult(long startTime, long endTime, ComputationResults compResults) {
		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(compResults);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		return execResult;
	}

	/**
	 * Pushes one log's results into every aggregation type, one parent-type interval at a time.
	 * The range is first widened to the statistics manager's bounds, so anomaly data outside the
	 * log's own span is still covered.
	 */
	protected static void updateCompResultsAgg(ComputationExecutionQuery compExecQuery, long startTime, long endTime, int dataType, ComputationResults logResults, LogStatisticsManager logStatMgr,
			HashSet computedStatisticsLogics, JobStatus jobStatus, HashMap executionInfos, boolean saveExecutionInfos, String objectId) {

		// -1 marks an unknown bound, and a span of one millisecond or less is too short to
		// aggregate.
		if (startTime == -1 || endTime == -1 || (endTime - startTime) <= 1) {
			return;
		}

		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Computing aggregated health status for log " + logResults.getName());
		}

		long ds, de;
		if (logStatMgr != null) {
			if (logStatMgr.getStartTime() != -1 && logStatMgr.getStartTime() < startTime) {
				startTime = logStatMgr.getStartTime();
			}

			if (logStatMgr.getEndTime() != -1 && logStatMgr.getEndTime() > endTime) {
				endTime = logStatMgr.getEndTime();
			}
		}

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String[] aggTypes = compExecMgr.getAllAggTypes();
		long[] aggResultTimeInterval = null;
		List parentAggTypeIntervals = null;
		long step = -1;
		String parentAggType = null;
		for (int i = 0; i < aggTypes.length; i++) {
			ComputationExecutionQuery query = new ComputationExecutionQuery(compExecQuery.getComputationType(), logResults.getType(), objectId, aggTypes[i]);
			query.setGroup(compExecQuery.getGroup());
			step = ComputationExecutionManager.getTimeIntervalByAggType(aggTypes[i]);
			// Aggregation types with no time interval, or with no valid start-end pair for this
			// range, get no records.
			if (step == -1) {
				continue;
			}
			parentAggType = ComputationExecutionManager.getParentAggregationType(aggTypes[i]);
			aggResultTimeInterval = ComputationExecutionManager.getAggStartEndTimes(startTime, endTime, aggTypes[i]);
			if (aggResultTimeInterval == null || aggResultTimeInterval.length != 2 || aggResultTimeInterval[0] == -1 || aggResultTimeInterval[1] == -1) {
				continue;
			}
			// Bucket boundaries come from the parent aggregation type, while step from the current
			// type sets the resolution of the data inside each bucket.
			parentAggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, parentAggType);

			if (parentAggTypeIntervals == null || parentAggTypeIntervals.size() <= 0) {
				continue;
			}

			for (int j = 0; j < parentAggTypeIntervals.size(); j++) {
				long[] interval = (long[]) parentAggTypeIntervals.get(j);

				// Intervals of one millisecond or less are skipped.
				if ((interval[1] - interval[0]) <= 1) {
					continue;
				}

				// The bucket end is made inclusive; for example, [3600000, 7200000] becomes
				// [3600000, 7199999], so adjacent buckets do not share a millisecond.
				if (interval[1] % 1000 == 0) {
					interval[1] = interval[1] - 1;
				}

				// ds and de clip the bucket to the widened range. With range [3700000, 5000000]
				// and the bucket above, ds is 3700000 and de is 5000000, while the bucket bounds
				// themselves go on to become the record's span.
				ds = interval[0] < startTime ? startTime : interval[0];
				de = interval[1] > endTime ? endTime : interval[1];

				addCompResultsAgg(query, interval[0], interval[1], step, ds, de, dataType, logResults, logStatMgr, computedStatisticsLogics, executionInfos, saveExecutionInfos);
			}
		}
	}

	/**
	 * Writes one aggregation bucket [startTime, endTime]. It slices the log results to the bucket
	 * and re-buckets them by step, finds stored executions of the same data type that match the
	 * bucket, and either merges the slice into each of them or registers a new execution. ds and
	 * de are the bucket clipped to the real data range, and they set the data start and end.
	 */
	protected static void addCompResultsAgg(ComputationExecutionQuery compExecQuery, long startTime, long endTime, long step, long ds, long de, int dataType, ComputationResults logResults,
			LogStatisticsManager logStatMgr, HashSet computedStatisticsLogics, HashMap executionInfos, boolean saveExecutionInfos) {

		// an end time on a full second is moved back by 1ms
		if (endTime % 1000 == 0) {
			endTime = endTime - 1;
		}

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationResults aggResults = null;
		boolean isEmpty = logResults.isEmpty();
		if (!isEmpty) {
			// Only a log that overlaps the bucket contributes data. When the bucket covers the
			// whole log, allowing one millisecond for the inclusive end, a deep clone replaces the
			// time slice.
			if (startTime < logResults.getEndTime() && endTime > logResults.getStartTime()) {
				if (startTime <= logResults.getStartTime() && (logResults.getEndTime() - endTime) <= 1) {
					aggResults = (ComputationResults) logResults.deepClone();
				} else {
					aggResults = logResults.getResultsByTime(startTime, endTime);
				}
			}
			if (aggResults != null) {
				aggResults.updateResultsOverTime(step);
			}
		}

		// The ExecutionInfo is cached in executionInfos under the query key, so every later bucket
		// of the same aggregation type edits the same object; if none is stored, a new
		// ExecutionInfo(false) is created.
		ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(compExecQuery.getKey());
		ExecutionInfo execInfo = null;
		File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
		if (execInfoWrapper == null) {
			execInfo = compExecMgr.getExecutionInfo(compExecQuery);
			if (execInfo == null) {
				execInfo = new ExecutionInfo(false);
			}
			execInfoWrapper = new ExecutionInfoWrapper(compExecQuery.getKey(), execInfo, logComputationBaseDir);
			executionInfos.put(compExecQuery.getKey(), execInfoWrapper);
		} else {
			execInfo = execInfoWrapper.getExecInfo();
		}
		ExecutionResultFilter filter = new ExecutionResultFilter();
		filter.setStartTime(startTime);
		filter.setEndTime(endTime);
		filter.setDataType(dataType);
		ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
		String executionId = null;
		if (execResults != null && execResults.length > 0) {
			boolean execResultUpdated = false;

			for (int i = 0; i < execResults.length; i++) {
				// The header is cloned, so the stored record changes only through replacement or
				// through the explicit copy-back in the empty branch.
				ExecutionResult execResult = (ExecutionResult) execResults[i].clone();
				executionId = execResult.getExecutionId();
				ComputationResults compResults = null;
				if (!isEmpty) {
					long s = Math.max(startTime, execResult.getStartTime());
					long e = Math.max(endTime, execResult.getEndTime());
					// Stored data is refreshed and its subject members flattened before the new
					// slice is merged in. It is then re-bucketed, so the merged series keeps one
					// resolution.
					compResults = loadComputationResultsByExecutionId(compExecQuery, executionId);
					if (compResults != null) {

						compResults.updateData();
						updateComputationResult(compResults);

						if (aggResults != null) {
							compResults = compResults.mergeResults(new ComputationResults[] { aggResults });
							compResults.updateResultsOverTime(step);
						}
					} else {
						// With no stored file, the new slice alone becomes the bucket's data.
						if (aggResults != null) {
							compResults = aggResults;
						}
					}

					// Anomaly results for the span and step are merged in only when there is data
					// and a statistics manager.
					if (compResults != null && logStatMgr != null) {

						LogStatisticsManager.AnomalyComputationResponse anomalyCompResponse = logStatMgr.createAnomalyComputationResults(s, e, step, computedStatisticsLogics);
						if (anomalyCompResponse != null) {
							HashMap anomalyComputationResults = anomalyCompResponse.getAnomalyComputationResults();
							if (anomalyComputationResults != null && !anomalyComputationResults.isEmpty()) {
								compResults = updateWithAnomalyComputationResults(anomalyComputationResults, (LogComputationResults) compResults);
							}
						}
					}
				}

				// The record's span only grows to cover the bucket. For example, a stored
				// [3600000, 5000000] becomes [3600000, 7199999].
				if (execResult.getStartTime() > startTime) {
					execResult.setStartTime(startTime);
					execResultUpdated = true;
				}
				if (execResult.getEndTime() < endTime) {
					execResult.setEndTime(endTime);
					execResultUpdated = true;
				}
				if (!isEmpty) {
					// A data start of 0 counts as unset, so the first real ds always replaces it;
					// the data span, like the record span, only widens.
					if (execResult.getDataStartTime() == 0 || execResult.getDataStartTime() > ds) {
						execResult.setDataStartTime(ds);
						execResultUpdated = true;
					}
					if (execResult.getDataEndTime() < de) {
						if (de > execResult.getDataEndTime()) {
							execResult.setDataEndTime(de);
							execResultUpdated = true;
						}
					}
				}
				if (execResult.isEmpty()) {
					if (!isEmpty) {
						execResult.setEmpty(false);
					}
				}
				execResult.setExecutionTime(System.currentTimeMillis());

				// When there is data, the record is replaced. The old id is removed and the id
				// cleared, so addExecutionResult assigns a new one, and the merged data is saved
				// under it. With no data, only the stored header's times are updated in place and
				// no file is written.
				if (!isEmpty) {
					compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfos);
					execResult.setExecutionId(null);
					String newExecutionId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfos);
					if (compResults != null && !compResults.isEmpty()) {
						File newBaseFile = new File(logComputationBaseDir, String.valueOf(newExecutionId));
						compResults.save(newBaseFile);
					}
				} else {
					if (execResultUpdated) {
						execResults[i].setStartTime(execResult.getStartTime());
						execResults[i].setEndTime(execResult.getEndTime());
						execResults[i].setDataStartTime(execResult.getDataStartTime());
						execResults[i].setDataEndTime(execResult.getDataEndTime());
					}
				}
			}
		} else {
			// With no stored record, one is created from the slice's header, or from the whole
			// log's header when nothing overlapped. Anomalies are merged into the data after the
			// header is built, so only the saved file holds them.
			ExecutionResult execResult = null;
			if (aggResults != null) {
				execResult = ExecutionResult.generateFromComputationResults(aggResults);
				if (logStatMgr != null) {
					LogStatisticsManager.AnomalyComputationResponse anomalyCompResponse = logStatMgr.createAnomalyComputationResults(startTime, endTime, step, computedStatisticsLogics);

					if (anomalyCompResponse != null) {
						HashMap anomalyComputationResults = anomalyCompResponse.getAnomalyComputationResults();
						if (anomalyComputationResults != null && !anomalyComputationResults.isEmpty()) {
							aggResults = updateWithAnomalyComputationResults(anomalyComputationResults, (LogComputationResults) aggResults);
						}
					}
				}
			} else {
				execResult = ExecutionResult.generateFromComputationResults(logResults);
			}

			execResult.setStartTime(startTime);
			execResult.setEndTime(endTime);
			if (dataType == 2) {
				execResult.setDirty(true);
			}
			execResult.setEmpty(isEmpty);
			// The data span is set only when there is data; empty records keep their default.
			if (!isEmpty) {
				execResult.setDataStartTime(ds);
				execResult.setDataEndTime(de);
			}

			String executionId1 = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfos);
			if (aggResults != null && !aggResults.isEmpty()) {
				File baseDir = new File(logComputationBaseDir, String.valueOf(executionId1));
				aggResults.save(baseDir);
			}
		}
	}

	/**
	 * Only LogComputationResults are changed. A null or empty member array leaves the object as
	 * is; otherwise the flattened list, in the original order, replaces the members.
	 */
	protected static void updateComputationResult(ComputationResults compResults) {
		if (compResults != null && compResults instanceof LogComputationResults) {
			LogComputationResults logResults = (LogComputationResults) compResults;
			ComputationResults[] memberResults = logResults.getMembersResults();
			ArrayList results = new ArrayList();
			SubjectComputationResults subjCompResults = null;
			ComputationResults[] knowledgeResults = null;
			if (memberResults != null && memberResults.length != 0) {
				// flattens subject results into their member results
				for (int i = 0; i < memberResults.length; i++) {
					if (memberResults[i] instanceof SubjectComputationResults) {
						subjCompResults = (SubjectComputationResults) memberResults[i];
						knowledgeResults = subjCompResults.getMembersResults();
						for (int j = 0; j < knowledgeResults.length; j++) {
							results.add(knowledgeResults[j]);
						}
					} else {
						results.add(memberResults[i]);
					}
				}

				logResults.setMemberResults(results);
			}

		}
	}

	/**
	 * Builds a log result carrying the basic data of result. The "allAnomalyEvents" entry is
	 * folded into its all-result through LogComputationUnit, the "all" entry is dropped, and every
	 * other entry becomes a member. The result is then merged into the original and returned. It
	 * returns null only for a null map, and the callers check for a non-empty map first.
	 */
	protected static LogComputationResults updateWithAnomalyComputationResults(HashMap anomalyComputationResults, LogComputationResults result) {
		if (anomalyComputationResults != null) {
			LogComputationResults anomalyLogCompResults = new LogComputationResults();
			anomalyLogCompResults.updateBasicDataFromComputationResults(result);
			Iterator it = anomalyComputationResults.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				ComputationResults r = (ComputationResults) entry.getValue();
				if (r.getId().equals("allAnomalyEvents")) {
					LogComputationUnit.updateAllResultWithAllAnomalyEvents(anomalyLogCompResults, r);
				} else if (!r.getId().equals("all")) {
					anomalyLogCompResults.addMemeberResult(r);
				}
			}
			return (LogComputationResults) result.mergeResults(new ComputationResults[] { anomalyLogCompResults }, true, true);

		}
		return null;
	}

	/**
	 * Reads only the shared cache and never loads from the manager, so callers get null for a
	 * query whose info was not cached earlier in the run.
	 */
	protected static ExecutionInfo getExecutionInfo(ComputationExecutionQuery compExecQuery, HashMap executionInfos) {
		ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(compExecQuery.getKey());
		return execInfoWrapper != null ? execInfoWrapper.getExecInfo() : null;
	}

	/**
	 * Clears dirty executions of the base query that match [startTime, endTime], then does the
	 * same for every aggregation type. It uses only the cached ExecutionInfo, so an uncached base
	 * query ends the call early and skips the aggregation cleanup as well.
	 */
	public static void removeDirtyExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime, boolean isEmpty, HashMap executionInfos, boolean saveExecutionInfos) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
		filter.setStartTime(startTime);
		filter.setEndTime(endTime);
		filter.setDirtyOnly();
		ExecutionInfo execInfo = getExecutionInfo(compExecQuery, executionInfos);
		ExecutionResult[] execResults = execInfo != null ? execInfo.getExecutionResults(filter) : null;

		if (execResults == null || execResults.length == 0) {
			return;
		}
		File compResultsBaseFile = compExecMgr.getBaseDir(compExecQuery);
		for (int i = 0; i < execResults.length; i++) {
			// A record wholly inside the range is dropped, and any other is cropped. With range
			// [100, 200], a record [120, 180] is removed, while a record [50, 150] is split so
			// that only [50, 99] remains.
			if (execResults[i].getStartTime() >= startTime && endTime >= execResults[i].getEndTime()) {
				compExecMgr.removeExecutionResult(compExecQuery, execResults[i].getExecutionId(), execInfo, saveExecutionInfos);
			} else {
				cropDirtyResults(compResultsBaseFile, execResults[i], execInfo, saveExecutionInfos, compExecQuery, compExecMgr, startTime, endTime);
			}
		}

		removeDirtyAggExecutions(compExecQuery, startTime, endTime, isEmpty, executionInfos, saveExecutionInfos);
	}

	/**
	 * Works on a clone of the query per aggregation type, creating and caching its ExecutionInfo
	 * as addCompResultsAgg does. Empty records are never touched.
	 */
	public static void removeDirtyAggExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime, boolean isEmpty, HashMap executionInfos, boolean saveExecutionInfos) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String[] aggTypes = compExecMgr.getAllAggTypes();
		for (int i = 0; i < aggTypes.length; i++) {

			ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
			filter.setStartTime(startTime);
			filter.setEndTime(endTime);
			filter.setDirtyOnly();
			ComputationExecutionQuery q = (ComputationExecutionQuery) compExecQuery.clone();
			q.setAggType(aggTypes[i]);
			ExecutionInfo execInfo = null;
			ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(q.getKey());
			File baseFile = compExecMgr.getBaseDir(q);

			if (execInfoWrapper == null) {
				execInfo = compExecMgr.getExecutionInfo(q);
				if (execInfo == null) {
					execInfo = new ExecutionInfo(false);
				}
				execInfoWrapper = new ExecutionInfoWrapper(q.getKey(), execInfo, baseFile);
				executionInfos.put(q.getKey(), execInfoWrapper);
			} else {
				execInfo = execInfoWrapper.getExecInfo();
			}

			ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
			if (execResults == null || execResults.length == 0) {
				continue;
			}

			for (int j = 0; j < execResults.length; j++) {
				if (execResults[j].isEmpty()) {
					continue;
				}

				// A record is removed when either its span or its data span lies inside the range.
				if ((execResults[j].getStartTime() >= startTime && execResults[j].getEndTime() <= endTime) || (execResults[j].getDataStartTime() >= startTime && execResults[j].getDataEndTime() <= endTime)) {
					compExecMgr.removeExecutionResult(q, execResults[j].getExecutionId(), execInfo, saveExecutionInfos);
				} else {
					// Partial overlaps are cropped only when isEmpty is false; otherwise they stay
					// as they are.
					if (!isEmpty) {
						cropDirtyResults(baseFile, execResults[j], execInfo, saveExecutionInfos, q, compExecMgr, startTime, endTime);
					}
				}
			}
		}
	}

	/**
	 * Splits one dirty record around [startTime, endTime]. The parts before and after become new
	 * dirty executions, each with its slice of the saved data, and the original is removed. For
	 * example, a record [0, 1000] cropped by [400, 600] leaves [0, 399] and [601, 1000].
	 */
	protected static void cropDirtyResults(File compResultsBaseFile, ExecutionResult execResult, ExecutionInfo execInfo, boolean saveExecutionInfo, ComputationExecutionQuery compExecQuery,
			ComputationExecutionManager compExecMgr, long startTime, long endTime) {

		String executionId = execResult.getExecutionId();
		boolean isEmpty = execResult.isEmpty();
		File logBaseFile = new File(compResultsBaseFile, executionId);
		// The file is loaded once at the start, before any piece is written or the original is
		// removed, and both slices are cut from this copy.
		boolean fileExists = logBaseFile.exists();

		ComputationResults compResults = null;
		if (fileExists) {
			compResults = ComputationResults.load(logBaseFile, null);
		}

		ExecutionResult execResultOrig = execResult;
		ComputationResults tmp = null;
		File baseDir = null;
		String execId = null;
		long dataStartTime = execResultOrig.getDataStartTime();
		long dataEndTime = execResultOrig.getDataEndTime();
		// keeps the part before the cropped range as a separate dirty execution
		if (execResultOrig.getStartTime() < (startTime - 1)) {
			execResult = createExecutionResult(execResultOrig.getStartTime(), startTime - 1, tmp);
			execResult.setDirty(true);
			execResult.setEmpty(execResultOrig.isEmpty());
			execResult.setErrorMessage(execResultOrig.getErrorMessage());
			execResult.setExecutionTime(System.currentTimeMillis());
			if (!isEmpty) {
				// The before-part keeps a data span only when the original data started before the
				// cut, and its data end is capped at startTime - 1.
				if ((startTime - 1) > dataStartTime) {
					execResult.setDataStartTime(dataStartTime);
					execResult.setDataEndTime((startTime - 1) < dataEndTime ? startTime - 1 : dataEndTime);
				}
			}
			execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

			if (!isEmpty && fileExists) {
				baseDir = new File(compResultsBaseFile, String.valueOf(execId));
				tmp = compResults.getResultsByTime(execResultOrig.getStartTime(), startTime - 1);
				if (tmp != null && !tmp.isEmpty()) {
					tmp.save(baseDir);
				}
			}
		}

		// keeps the part after the cropped range as a separate dirty execution
		if (execResultOrig.getEndTime() > (endTime + 1)) {
			execResult = createExecutionResult(endTime + 1, execResultOrig.getEndTime(), tmp);
			execResult.setDirty(true);
			execResult.setEmpty(execResultOrig.isEmpty());
			execResult.setErrorMessage(execResultOrig.getErrorMessage());
			execResult.setExecutionTime(execResult.getExecutionTime());

			if (!isEmpty) {
				if ((endTime + 1) < dataEndTime) {
					execResult.setDataStartTime((endTime + 1) > dataStartTime ? endTime + 1 : dataStartTime);
					execResult.setDataEndTime(dataEndTime);
				}
			}
			execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

			if (!isEmpty && fileExists) {
				baseDir = new File(compResultsBaseFile, String.valueOf(execId));
				tmp = compResults.getResultsByTime(endTime + 1, execResultOrig.getEndTime());
				if (tmp != null && !tmp.isEmpty()) {
					tmp.save(baseDir);
				}
			}
		}

		// The original is removed even when no part was kept, so a record lying wholly inside the
		// range simply disappears.
		compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfo);
	}

	/**
	 * Fixes the object type to "Log"; the five-argument overload builds the query.
	 */
	public static ComputationResults loadLogComputationResultsByExecutionId(int type, String lbmId, String executionId, String aggType) {
		return loadLogComputationResultsByExecutionId(type, "Log", lbmId, executionId, aggType);
	}

	public static ComputationResults loadLogComputationResultsByExecutionId(int type, String objectType, String objectId, String executionId, String aggType) {
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(type, objectType, objectId, aggType);
		return loadComputationResultsByExecutionId(compExecQuery, executionId);
	}

	/**
	 * Returns null when no file exists for the id, for example for executions saved while empty.
	 */
	public static ComputationResults loadComputationResultsByExecutionId(ComputationExecutionQuery compExecQuery, String executionId) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

		File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
		File logBaseFile = new File(logComputationBaseDir, executionId);
		if (!logBaseFile.exists()) {
			return null;
		}
		return ComputationResults.load(logBaseFile, null);
	}

	/**
	 * Removes the type 2 executions of the given log that match the range and whose
	 * comma-separated logic keys cover every statistics logic now configured for it. For example,
	 * with configured {a, b}, keys "a,b,c" count 2 and are removed, while "a" counts 1 and is
	 * kept. When no logics are configured, the count matches at zero, so every execution with
	 * non-empty keys is removed.
	 */
	public static void deleteStatisticsComputationResults(String lbmId, long startTime, long endTime) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
		StatisticsManager statMgr = StatisticsManager.getInstance();
		StatisticsComputationLogic[] logics = statMgr.getStatisticsComputationLogics(lbmId);
		HashSet logicsIds = new HashSet();
		if (logics != null && logics.length > 0) {
			for (int i = 0; i < logics.length; i++) {
				logicsIds.add(logics[i].getId());
			}
		}

		filter.setStartTime(startTime);
		filter.setEndTime(endTime);
		ExecutionInfo execInfo = compExecMgr.getExecutionInfo(2, lbmId);
		if (execInfo != null) {
			ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
			if (execResults != null) {
				ComputationExecutionResult execResult = null;
				String statCompLogicKeys = null;
				String computedLogicsIds[] = null;
				for (int i = 0; i < execResults.length; i++) {
					// Only ComputationExecutionResult entries carry logic keys; other records and
					// records with empty keys are skipped.
					if (!(execResults[i] instanceof ComputationExecutionResult)) {
						continue;
					}

					execResult = (ComputationExecutionResult) execResults[i];
					statCompLogicKeys = execResult.getStatisticsCompLogicKeys();
					if (statCompLogicKeys == null || statCompLogicKeys.length() <= 0) {
						continue;
					}
					computedLogicsIds = statCompLogicKeys.split(",");

					int totalComputed = 0;
					for (int j = 0; j < computedLogicsIds.length; j++) {
						if (logicsIds.contains(computedLogicsIds[j])) {
							totalComputed++;
						}
					}

					if (totalComputed == logicsIds.size()) {
						compExecMgr.removeExecutionResult(2, lbmId, execResult.getExecutionId());
					}
				}
			}
		}
	}

	/**
	 * Runs deleteStatisticsComputationResults once for a fixed log id and a fixed date range,
	 * printing markers before and after.
	 */
	public static void main(String args[])
			throws Exception {

		System.out.println("start");

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Date start = sdf.parse("10/07/2006 00:00:00");

		Date end = sdf.parse("15/07/2006 00:00:00");

		String lbmId = "WP4_Access_short_1248335337237";
		deleteStatisticsComputationResults(lbmId, start.getTime(), end.getTime());

		System.out.println("finish");
	}
}

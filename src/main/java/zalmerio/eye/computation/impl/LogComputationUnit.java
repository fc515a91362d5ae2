/*
 * Computes a log's dashboard slot by slot and stores each slot as an execution. _compute clones
 * the query, opens the log in init, optionally refreshes the statistics, and asks
 * ComputationExecutionManager for the intervals not yet computed. For each interval with data,
 * compute0 runs an AggregationManager that hands finished slots to consume.
 * createCompuationResultsFromTimeSlot then builds LogComputationResults, splits them at the last
 * clean time and passes them to saveAndUpdate. query, aggMgr, statistics, slotsResults and the
 * cached executionInfos are shared by these steps, so one unit must not run two computations at
 * once. reset drops the aggregation after each interval, and dispose releases the log.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationHelper;
import zalmerio.eye.computation.ComputationInfo;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.LogStatisticsManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataResponse;
import zalmerio.eye.data.aggregate.AggregationDataTimeSlot;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AnalyticsAggConf;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.impl.AnalyticsStatisticsMetaData;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionInfoWrapper;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Computes the dashboard of one log: for each time slot of the query (its steps) not computed yet,
 * the log is aggregated (events per filter, content knowledge and analytics) and the slot's
 * LogComputationResults is saved as an execution of the log (ComputationExecutionManager), then
 * the dashboard cache of the log is refreshed.
 * <p>
 * Subclasses (hosts) change where the data comes from through the protected steps: init, hasData,
 * compute0, createCompuationResultsFromTimeSlot and the object methods.
 */
public class LogComputationUnit implements ComputationUnit, AggregationDataConsumer, ResourceConsumer, ZalmeRioSystemProcess {

	protected static final Logger log = Logger.getLogger(LogComputationUnit.class);

	public static final String LOG_TYPE = "Log";

	/**
	 * Id of the log; in this class it is also the object id and the full object id.
	 */
	protected String lbmId;

	protected String moduleId;

	/**
	 * Filters to count; null counts every filter collection of the log.
	 */
	protected String[] filterIds;

	/**
	 * When false, no filter is counted even if filterIds is set, and the per-filter results are
	 * skipped.
	 */
	protected boolean calculateFilters = true;

	/**
	 * The query being computed. _compute sets a clone here and moves its period over each missing
	 * interval.
	 */
	protected ComputationQuery query;

	protected JobStatus jobStatus;

	protected LogBrowsingManager lbm;

	protected ZalmeRioDataSourceWrapper dsWrapper;

	protected ZalmeRioSystemProcessInfo processInfo;

	protected ComputationInfo computationInfo;

	/**
	 * The aggregation of the current interval: consume reads its results, reset disposes it and
	 * cancel stops it.
	 */
	protected AggregationManager aggMgr;

	/** the log's statistics, run by the compute when its query asks for them (null when none ran) */
	protected LogStatisticsManager statistics;

	/** execution infos by execution query key */
	protected HashMap executionInfos = new HashMap();

	/** the results of the slots computed by the last compute */
	protected List slotsResults = new ArrayList();

	/**
	 * Set when any dirty part is saved; nothing in this class clears it.
	 */
	protected boolean hasDirtyResults = false;

	/**
	 * Volatile because cancel may run on another thread while the loops in _compute and consume
	 * read it.
	 */
	protected volatile boolean isCanceled = false;

	protected SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	public ComputationResults compute(ComputationQuery query) {
		return compute(query, null, null);
	}

	public ComputationResults compute(ComputationQuery query, JobStatus jobStatus) {
		return compute(query, jobStatus, null);
	}

	/**
	 * Computes the slots of the query's period that have no execution yet.
	 * 
	 * @return the slots computed, merged (null when none)
	 */
	public ComputationResults compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) {
		// Any exception is logged and gives null. In every case the process entry is removed and
		// the job status is marked finished.
		try {
			setJobStatus(jobStatus);
			return _compute(query, jobStatus, info);
		} catch (Exception e) {
			log.error("Failed to compute " + getObjectType() + " " + getObjectId(), e);
			return null;
		} finally {
			removeProcessInfo();
			if (jobStatus != null)
				jobStatus.setFinish(true);
		}
	}

	public ComputationResults _compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
		if (query == null)
			return null;
		// A working copy, so the caller's query keeps its period, which bounds every interval
		// below.
		ComputationQuery q = (ComputationQuery) query.clone();
		setQuery(q);
		// A log that cannot be opened ends the computation with null. addProcessInfo comes after
		// init because it reads the opened log and the query.
		if (!init(q))
			return null;
		addProcessInfo(SystemUserConext.getSystemUserContext(), jobStatus);
		slotsResults.clear();
		// the log's statistics brought up to date; the units they computed are compared with the
		// log's base statistics for anomalies when the slots are aggregated
		statistics = null;
		// Statistics run only for the log type, not for subclasses that report another object
		// type. They are kept only when they produced a start time; otherwise statistics stays
		// null.
		if (q.isRunStatistics() && LOG_TYPE.equals(getObjectType())) {
			LogStatisticsManager s = new LogStatisticsManager(lbmId, getObjectName(), jobStatus);
			s.init();
			s.run();
			if (s.getStartTime() != -1) {
				s.save();
				statistics = s;
			}
		}
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		// Intervals with no execution yet; when the manager returns null, the whole query period
		// is computed as one interval.
		List missing = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), compExecQuery, 1);
		if (missing == null) {
			missing = new ArrayList();
			missing.add(new long[] { query.getStartTime(), query.getEndTime() });
		}
		// The loop stops once canceled, and slots already saved stay saved.
		for (int i = 0; i < missing.size() && !isCanceled; i++) {
			long[] interval = (long[]) missing.get(i);
			// Intervals of 1 ms or less are skipped, and the rest are clipped to the query's
			// period. Example: interval 0–7200000 with a query over 3600000–10800000 computes
			// 3600000–7200000.
			if (interval[1] - interval[0] <= 1)
				continue;
			q.setStartTime(Math.max(query.getStartTime(), interval[0]));
			q.setEndTime(Math.min(query.getEndTime(), interval[1]));
			// An interval of a log known to be empty is skipped without writing an execution.
			if (!hasData())
				continue;
			compute0(createAggregationDataQuery(q), q, jobStatus);
			// Disposes this interval's aggregation before the next interval creates a new manager.
			reset();
		}
		// the executions of the last full hour and day merged into one each, as the query asks
		LogComputationHelper.mergeComputationExecutions(query, compExecQuery, 1, getExecutionInfo(compExecQuery), true);
		return mergeSlotsResults();
	}

	/**
	 * @return the results of the slots computed, merged (null when none)
	 */
	protected ComputationResults mergeSlotsResults() {
		if (slotsResults.isEmpty())
			return null;
		ComputationResults first = (ComputationResults) slotsResults.get(0);
		// A single slot is returned as it is, without a merge.
		if (slotsResults.size() == 1)
			return first;
		ComputationResults[] others = (ComputationResults[]) slotsResults.subList(1, slotsResults.size()).toArray(
				new ComputationResults[slotsResults.size() - 1]);
		return first.mergeResults(others);
	}

	/**
	 * @return a data query with one slot of the query's steps each, over the query's period
	 */
	protected AggregationDataQuery createAggregationDataQuery(ComputationQuery query) {
		AggregationDataQuery aggDataQuery = new AggregationDataQuery();
		aggDataQuery.setStartTime(query.getStartTime());
		aggDataQuery.setEndTime(query.getEndTime());
		// A step of 0 or less makes one slot of the whole period. Example: 0–3600000 with steps
		// 900000 gives 0–899999, 900000–1799999, 1800000–2699999 and 2700000–3599999. A last
		// partial step is cut at the period's end.
		long step = query.getSteps() > 0 ? query.getSteps() : query.getEndTime() - query.getStartTime();
		for (long start = query.getStartTime(); start < query.getEndTime(); start += step) {
			long end = Math.min(start + step, query.getEndTime());
			// a slot takes both its ends
			aggDataQuery.addAggregationDataTimeSlot(new AggregationDataTimeSlot(start, end - 1));
		}
		return aggDataQuery;
	}

	/**
	 * Opens the log.
	 */
	protected boolean init(ComputationQuery query) {
		setQuery(query);
		// The log is opened once and kept across calls until dispose. If opening fails, init
		// returns false.
		if (lbm == null && lbmId != null) {
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			} catch (Exception e) {
				log.error("Failed to open log " + lbmId + " for computation", e);
			}
		}
		if (lbm == null)
			return false;
		// The data wrapper is optional. When it cannot be created the computation goes on, and
		// hasData then assumes the log has data.
		if (dsWrapper == null) {
			try {
				dsWrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(lbm.getLinearDataBuilder().getLinearDataSource(), lbmId);
				if (dsWrapper != null)
					dsWrapper.init();
			} catch (Exception e) {
				log.error("Failed to open the data of log " + lbmId, e);
			}
		}
		return true;
	}

	/**
	 * @return true when the log holds data, or may (the size of a remote log is not known: -1)
	 */
	protected boolean hasData() {
		return dsWrapper == null || dsWrapper.getTotalSize() != 0;
	}

	/**
	 * Aggregates the log over the query's slots; each complete slot comes back through consume.
	 */
	protected void compute0(AggregationDataQuery aggDataQuery, ComputationQuery query, JobStatus jobStatus) throws Exception {
		setQuery(query);
		// Clears a cancel left from an earlier run; a cancel during this aggregation sets it
		// again.
		isCanceled = false;
		if (jobStatus != null)
			jobStatus.setCurrentStatus("Computing health status for log " + getObjectName());
		// Manual runs, those without an execution id, are marked in both audit messages.
		String manual = isManual(query) ? " (manual)" : "";
		auditWrite("start computing log " + getObjectName() + " " + new Date(query.getStartTime()) + " - " + new Date(query.getEndTime()) + manual);
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(lbmId);
		conf.setExternalLbm(lbm);
		conf.setTotal(true);
		conf.setMinDis(true);
		conf.setFilters(true);
		// the filters counted: the ones given, all filters of the log when none given
		String[] ids = filterIds;
		// With calculateFilters false, the list is empty and no filter is counted.
		if (ids == null) {
			List fcs = calculateFilters ? lbm.getFilterManager().getFilterCollections() : new ArrayList();
			ids = new String[fcs.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = ((FilterCollection) fcs.get(i)).getId();
		}
		conf.setFilters(calculateFilters ? ids : new String[0]);
		// the unit reads the totals and the filters' counts (the knowledge and analytics below)
		conf.setNumeric(false);
		conf.setContent(false);
		// the log's events annotated by the knowledge base, when the query runs it and the base is there
		conf.setKnowledge(query.isRunKnowledge() && SiteManagment.getInstance().getZalmerioManagment().isKnowledgeValid());
		conf.setKnowledgeConf(new KnowledgeAggConf());
		conf.setExpression(false);
		conf.setSimilarity(false);
		// the log's analytics, when the query runs them and an analyzer maps the log: the
		// analyzers compare the records of the query's range with the log's base statistics
		if (query.isRunAnalytics() && !AnalyticsConfigurationManager.getInstance().getAnalyzerConfigurationQueries(new ArrayList(Collections.singletonList(lbmId))).isEmpty()) {
			// A separate statistics manager, not the statistics field, is opened only to supply
			// the base results for the analyzers.
			LogStatisticsManager statistics = new LogStatisticsManager(lbmId, getObjectName(), null);
			statistics.init();
			AnalyticsStatisticsMetaData metaData = new AnalyticsStatisticsMetaData();
			metaData.setBaseResults(statistics.getBaseResults());
			conf.setAnalytics(true);
			conf.setAnalyticsConf(new AnalyticsAggConf(metaData));
			DateFilter range = new DateFilter();
			range.setIndexing(lbm.getRecordMask());
			range.setMinDate(new Date(query.getStartTime()));
			range.setMaxDate(new Date(query.getEndTime()));
			conf.setTimeRule(new FilterCollection());
			conf.getTimeRule().addFilter(range);
		}
		// The CPU limit and the end time come from the query of this interval.
		conf.setCpuLimit(query.getCpuLimit());
		conf.setEndTime(query.getEndTime());
		conf.setDashboard(true);
		conf.setAggDataQuery(aggDataQuery);
		// This unit is the consumer, so consume receives the finished slots of this aggregation.
		conf.setAggDataConsumer(this);
		aggMgr = new AggregationManager(conf);
		aggMgr.aggregate(false);
		// Reached only when aggregate returns normally; an exception skips this audit and goes up
		// to compute.
		auditWrite("finished computing log " + getObjectName() + " " + new Date(query.getStartTime()) + " - " + new Date(query.getEndTime()) + manual);
	}

	/**
	 * Each complete slot becomes the results of one execution.
	 */
	public void consume(AggregationDataResponse response) {
		AggregationDataTimeSlot[] slots = response.getAggregationDataTimeSlots();
		// Stops between slots once canceled, and slots that give no results are dropped.
		for (int i = 0; slots != null && i < slots.length && !isCanceled; i++) {
			ComputationResults r = createCompuationResultsFromTimeSlot(slots[i], response.getLastRecordDate());
			if (r != null)
				slotsResults.add(r);
		}
	}

	/**
	 * Builds the log's results of the slot from the aggregation (all events, the events of each
	 * filter, over time by the query's steps), saves them as an execution (split in a clean and a
	 * dirty part when events may still come after the last record) and refreshes the cache.
	 */
	protected ComputationResults createCompuationResultsFromTimeSlot(AggregationDataTimeSlot aggDataTimeSlot, long lastRecordDate) {
		// The slot's own copy of the query, so the shared query's period is not changed.
		ComputationQuery q = (ComputationQuery) getQuery().clone();
		long startTime = aggDataTimeSlot.getStartTime();
		// Example: a slot ending at 3600000 is stored as ending at 3599999, while 3599999 is kept
		// as it is.
		long endTime = updateEndTime(aggDataTimeSlot.getEndTime());
		q.setStartTime(startTime);
		q.setEndTime(endTime);
		LogComputationResults result = createEmptyResults();
		// The id, name and type come from overridable methods, so a subclass labels the results as
		// its own object.
		result.setId(getFullObjectId());
		result.setName(getObjectName());
		result.setType(getObjectType());
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setSteps(q.getSteps());
		result.setSavedData(false);
		result.setLogicDef("global", new LogicDefData("global", "maxWeight"));
		// while the aggregation runs, its results so far are in the time-frame aggregator
		TimeFramesAggregatorResults taresult = aggMgr == null ? null : aggMgr.getTag() != null ? aggMgr.getTag().getTimeResult() : aggMgr.getTaresult();
		if (taresult != null) {
			TimeFrameAggregatorResult[] all = taresult.getTimeFrameResults(TimeFramesAggregatorResults.ALL_UNIT);
			TimeFrameAggregatorResult[] frames = taresult.getTimeFrameResults(TimeFramesAggregatorResults.MINUTE_UNIT);
			// the last hand-off also carries the slots after the last event: they have none
			boolean hasEvents = frames == null;
			// A slot has events when some minute frame starts within it, both ends included.
			// Without minute frames the slot is assumed to have events.
			for (int i = 0; !hasEvents && i < frames.length; i++)
				hasEvents = frames[i] != null && frames[i].getStartTime() >= startTime && frames[i].getStartTime() <= endTime;
			// With all cleared, createAllResults and the filter counts skip this slot.
			if (!hasEvents)
				all = null;
			// Filter events are built before the "all" totals, because those totals take their
			// filtered counts from them.
			ComputationResults allFilterEvents = ComputationHelper.createAllFilterEventsResults(q, all, frames, aggMgr);
			if (allFilterEvents != null)
				result.addMemeberResult(allFilterEvents);
			ComputationResults allTotal = createAllResults(q, all, frames);
			if (allTotal != null) {
				if (allFilterEvents != null)
					updateAllResultWithAllEvents(allTotal, allFilterEvents);
				result.addMemeberResult(allTotal);
			}
			// Only filters with a positive TOTAL_MATCH_LONG that still exist in the log add
			// results, and each of them also adds a top result.
			if (calculateFilters && all != null && all.length > 0 && all[0] != null) {
				FilterAggregationResult fresult = aggMgr.getFaresult(all[0]);
				String[] keys = fresult == null ? new String[0] : fresult.getResultDataKeys();
				for (int i = 0; i < keys.length; i++) {
					AggregationResultData data = fresult.getResultData(keys[i]);
					Long matchs = data == null ? null : (Long) data.getResultParameter("TOTAL_MATCH_LONG");
					if (matchs == null || matchs.longValue() <= 0)
						continue;
					FilterCollection col = lbm.getFilterManager().getFilterCollectionById(keys[i]);
					if (col == null)
						continue;
					// the filter's count, weighed by its computation definitions (risk per health type)
					LogFilterComputationResult filterCount = new LogFilterComputationResult(lbm, col, null);
					filterCount.setStartTime(startTime);
					filterCount.setEndTime(endTime);
					filterCount.setTotal(matchs.longValue());
					ComputationResults filterResults = filterCount.calculate();
					filterResults.setSteps(q.getSteps());
					result.addMemeberResult(filterResults);
					result.addTopResult(filterResults.createTopComputationResult());
				}
			}
			// the knowledge matched: all of them, and each match of the base over time by the steps
			ComputationResults allKnowledgeEvents = ((LogAggregationConf) aggMgr.getAggConf()).isKnowledge() ? ComputationHelper.createAllKnowledgeEventsResults(q, all, frames, aggMgr) : null;
			if (allKnowledgeEvents != null) {
				result.addMemeberResult(allKnowledgeEvents);
				if (allTotal != null)
					updateAllResultWithAllKnowledgeEvents(allTotal, allKnowledgeEvents);
				ComputationResults[] knowledge = ComputationHelper.addKnowledgeTimeFrameResults(frames, all, aggMgr, startTime, endTime, q.getSteps());
				for (int i = 0; knowledge != null && i < knowledge.length; i++) {
					knowledge[i].setSteps(q.getSteps());
					result.addMemeberResult(knowledge[i]);
					result.addTopResult(knowledge[i].createTopComputationResult());
				}
			}
			ComputationResults allAnalyticsEvents = ((LogAggregationConf) aggMgr.getAggConf()).isAnalytics() ? ComputationHelper.createAllAnalyticsEventsResults(q, all, frames, aggMgr) : null;
			if (allAnalyticsEvents != null) {
				result.addMemeberResult(allAnalyticsEvents);
				if (allTotal != null)
					updateAllResultWithAllAnalyticsEvents(allTotal, allAnalyticsEvents);
			}
			// The log's own totals are taken from "all" last, after the filter, knowledge and
			// analytics totals were added to it.
			if (allTotal != null)
				updateLogComputationResultsFromAllTotal(result, allTotal);
		}
		// The period is set again after updateData, so the saved results carry the slot's bounds.
		result.updateData(false);
		result.setStartTime(startTime);
		result.setEndTime(endTime);

		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		// Loads the execution info into executionInfos before the dirty executions are removed,
		// because that call works on the cached map.
		getExecutionInfo(compExecQuery);
		LogComputationHelper.removeDirtyExecutions(compExecQuery, startTime, endTime, result.isEmpty(), executionInfos, false);
		computationInfo = updateComputationInfo(q, lastRecordDate);
		boolean manualExecution = isManual(q);
		long lastCleanExecution = computationInfo != null ? computationInfo.getLastCleanExecution() : -1;
		// One execution is saved when no clean time is known or the clean time is at or after the
		// slot's end; otherwise the slot is split at the clean time. Example: slot 0–3599999 with
		// clean time 1800000 saves 0–1800000 clean and 1800000–3599999 dirty. A clean time before
		// the slot's start saves the whole slot as dirty.
		if (lastCleanExecution == -1 || lastCleanExecution >= endTime) {
			execResult.setStartTime(startTime);
			execResult.setEndTime(endTime);
			execResult.setManual(manualExecution);
			execResult.setEmpty(result.isEmpty());
			saveAndUpdate(result, execResult, startTime, endTime, false);
		} else {
			// A part of 1 ms or less is not saved.
			if (lastCleanExecution - startTime > 1) {
				LogComputationResults clean = (LogComputationResults) result.getResultsByTime(startTime, lastCleanExecution);
				ExecutionResult cleanExecResult = (ExecutionResult) execResult.clone();
				cleanExecResult.setStartTime(startTime);
				cleanExecResult.setEndTime(lastCleanExecution);
				cleanExecResult.setManual(manualExecution);
				cleanExecResult.setEmpty(clean.isEmpty());
				saveAndUpdate(clean, cleanExecResult, startTime, lastCleanExecution, false);
			}
			long dirtyStartTime = Math.max(lastCleanExecution, startTime);
			if (endTime - dirtyStartTime > 1) {
				LogComputationResults dirty = (LogComputationResults) result.getResultsByTime(dirtyStartTime, endTime);
				ExecutionResult dirtyExecResult = (ExecutionResult) execResult.clone();
				dirtyExecResult.setStartTime(dirtyStartTime);
				dirtyExecResult.setEndTime(endTime);
				dirtyExecResult.setDirty(true);
				dirtyExecResult.setManual(manualExecution);
				dirtyExecResult.setEmpty(dirty.isEmpty());
				hasDirtyResults = true;
				saveAndUpdate(dirty, dirtyExecResult, dirtyStartTime, endTime, false);
			}
		}
		return result;
	}

	/**
	 * @return the "all" results of the slot: every event counted, over time by the steps
	 */
	protected ComputationResults createAllResults(ComputationQuery query, TimeFrameAggregatorResult[] all, TimeFrameAggregatorResult[] frames) {
		// No "all" results without a total for the whole slot.
		if (all == null || all.length == 0 || all[0] == null)
			return null;
		ComputationResults result = new ComputationResults();
		result.setType("Filter");
		result.setId("all");
		result.setName("All Events");
		result.setStartTime(query.getStartTime());
		result.setEndTime(query.getEndTime());
		result.setSteps(query.getSteps());
		result.setSavedData(true);
		result.setTotal(all[0].getTotal());
		long steps = query.getSteps();
		// For each step, the minute frames that start in [start, end) are summed, and steps with
		// no events add no slot. Example: steps 900000 and frames with totals 4 and 6 starting at
		// 60000 and 120000 give one slot, 0–900000, with total 10.
		if (frames != null && steps > 0) {
			for (long start = query.getStartTime(); start < query.getEndTime(); start += steps) {
				long end = Math.min(start + steps, query.getEndTime());
				long total = 0;
				for (int i = 0; i < frames.length; i++) {
					if (frames[i] != null && frames[i].getStartTime() >= start && frames[i].getStartTime() < end)
						total += frames[i].getTotal();
				}
				if (total > 0) {
					ComputationResults slot = new ComputationResults();
					slot.setType("Filter");
					slot.setId("all");
					slot.setName("All Events");
					slot.setStartTime(start);
					slot.setEndTime(end);
					slot.setTotal(total);
					result.addComutationResultsOverTime(slot);
				}
			}
		}
		result.updateData();
		return result;
	}

	/**
	 * The filtered total of "all" (and of each of its time slots) is the total of the filters'
	 * events.
	 */
	public static void updateAllResultWithAllEvents(ComputationResults all, ComputationResults allEvents) {
		// Filter events count both as filtered events and as problems.
		all.setTotalFiltered(allEvents.getTotal());
		all.setTotalProblems(allEvents.getTotal());
		updateOverTime(all, allEvents, 0);
	}

	public static void updateAllResultWithAllKnowledgeEvents(ComputationResults all, ComputationResults allKnowledgeEvents) {
		all.setTotalKnowledgeEvents(allKnowledgeEvents.getTotal());
		updateOverTime(all, allKnowledgeEvents, 1);
	}

	public static void updateAllResultWithAllAnalyticsEvents(ComputationResults all, ComputationResults allAnalyticsEvents) {
		all.setTotalAnalyticsEvents(allAnalyticsEvents.getTotal());
		updateOverTime(all, allAnalyticsEvents, 2);
	}

	public static void updateAllResultWithAllAnomalyEvents(ComputationResults all, ComputationResults allAnomalyEvents) {
		all.setTotalAnomalyEvents(allAnomalyEvents.getTotal());
		updateOverTime(all, allAnomalyEvents, 3);
	}

	/**
	 * A log's totals are the sums of its time slots: each slot of the anomaly events becomes a
	 * slot of the log holding its anomalies, merged with the log's slot of that time. The log's
	 * slots are cut to its period, an end at ...999 taken to the full second
	 * (LogComputationResults.getResultsOverTime(step)): so is this one.
	 */
	public static void updateAllResultWithAllAnomalyEvents(LogComputationResults all, ComputationResults allAnomalyEvents) {
		// The totals are set through the generic overload first. Then each anomaly slot becomes a
		// new log slot that carries only its anomaly total.
		updateAllResultWithAllAnomalyEvents((ComputationResults) all, allAnomalyEvents);
		ComputationResults[] slots = allAnomalyEvents.getResultsOverTime();
		for (int i = 0; i < slots.length; i++) {
			LogComputationResults slot = createSlot(all, slots[i]);
			slot.setStartTime(Math.max(slot.getStartTime(), all.getStartTime()));
			if (all.getEndTime() > 0 && all.getEndTime() < slot.getEndTime())
				slot.setEndTime(all.getEndTime() % 1000 == 999 ? all.getEndTime() + 1 : all.getEndTime());
			slot.setTotalAnomalyEvents(slots[i].getTotal());
			all.addComutationResultsOverTime(slot);
		}
	}

	/**
	 * @return an empty time slot of the log's results, over the period of the given one
	 */
	protected static LogComputationResults createSlot(LogComputationResults logResults, ComputationResults period) {
		LogComputationResults slot = new LogComputationResults();
		slot.setType(logResults.getType());
		slot.setId(logResults.getId());
		slot.setName(logResults.getName());
		slot.setStartTime(period.getStartTime());
		slot.setEndTime(period.getEndTime());
		return slot;
	}

	/**
	 * Copies into each time slot of all the total of the matching slot of events, as the kind of
	 * total given (0 filtered, 1 knowledge, 2 analytics, 3 anomaly).
	 */
	protected static void updateOverTime(ComputationResults all, ComputationResults events, int kind) {
		// Event slots are matched to each slot by their start time in [start, end). A slot with no
		// match gets 0, which overwrites any earlier value, and every kind above 2 sets anomaly
		// events.
		ComputationResults[] allSlots = all.getResultsOverTime();
		ComputationResults[] eventsSlots = events.getResultsOverTime();
		for (int i = 0; i < allSlots.length; i++) {
			long total = 0;
			for (int j = 0; j < eventsSlots.length; j++) {
				if (eventsSlots[j].getStartTime() >= allSlots[i].getStartTime() && eventsSlots[j].getStartTime() < allSlots[i].getEndTime())
					total += eventsSlots[j].getTotal();
			}
			switch (kind) {
			case 0:
				allSlots[i].setTotalFiltered(total);
				allSlots[i].setTotalProblems(total);
				break;
			case 1:
				allSlots[i].setTotalKnowledgeEvents(total);
				break;
			case 2:
				allSlots[i].setTotalAnalyticsEvents(total);
				break;
			default:
				allSlots[i].setTotalAnomalyEvents(total);
			}
		}
	}

	/**
	 * The log's totals (and time slots) are those of its "all" results.
	 */
	public static void updateLogComputationResultsFromAllTotal(LogComputationResults logResults, ComputationResults all) {
		logResults.setTotal(all.getTotal());
		logResults.setTotalFiltered(all.getTotalFiltered());
		logResults.setTotalProblems(all.getTotalProblems());
		logResults.setTotalKnowledgeEvents(all.getTotalKnowledgeEvents());
		logResults.setTotalAnalyticsEvents(all.getTotalAnalyticsEvents());
		logResults.setTotalAnomalyEvents(all.getTotalAnomalyEvents());
		ComputationResults[] slots = all.getResultsOverTime();
		// The log's slots are replaced only when "all" has some; otherwise the existing slots
		// stay.
		if (slots.length > 0) {
			logResults.clearOverTimeResults();
			for (int i = 0; i < slots.length; i++) {
				LogComputationResults slot = createSlot(logResults, slots[i]);
				slot.setTotal(slots[i].getTotal());
				slot.setTotalFiltered(slots[i].getTotalFiltered());
				slot.setTotalProblems(slots[i].getTotalProblems());
				slot.setTotalKnowledgeEvents(slots[i].getTotalKnowledgeEvents());
				slot.setTotalAnalyticsEvents(slots[i].getTotalAnalyticsEvents());
				slot.setTotalAnomalyEvents(slots[i].getTotalAnomalyEvents());
				slot.setFixedData(true);
				logResults.addComutationResultsOverTime(slot);
			}
		}
	}

	/**
	 * Saves the results as an execution of the object and refreshes the dashboard cache.
	 */
	protected void saveAndUpdate(LogComputationResults result, ExecutionResult execResult, long startTime, long endTime, boolean saveExecutionInfo) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		ExecutionInfo info = getExecutionInfo(compExecQuery);
		// The execution is registered first, and its id names the directory the results are saved
		// in.
		String executionId = compExecMgr.addExecutionResult(compExecQuery, execResult, info, true);
		File baseDir = new File(compExecMgr.getBaseDir(compExecQuery), executionId);
		result.save(baseDir);
		// clean results are a statistics execution of the log too, taken in by its statistics on the next run
		if (getQuery().isRunStatistics() && !execResult.isDirty() && LOG_TYPE.equals(getObjectType())) {
			StatisticsComputationResult stats = new StatisticsComputationResult();
			stats.setId(lbmId);
			stats.setName(getObjectName());
			stats.setStartTime(startTime);
			stats.setEndTime(endTime);
			stats.setSteps(result.getSteps());
			stats.setCompResults(result);
			ComputationExecutionResult statsExecution = stats.createExecutionResult();
			statsExecution.setStartTime(startTime);
			statsExecution.setEndTime(endTime);
			// The statistics execution is stored under its own execution query and base directory
			// for the log, apart from the dashboard execution.
			stats.save(new File(compExecMgr.getBaseDir(2, lbmId), compExecMgr.addExecutionResult(new ComputationExecutionQuery(2, LOG_TYPE, lbmId, null), statsExecution)));
		}
		// the object's aggregated results (hourly, daily, weekly, monthly) take the new ones in
		LogComputationHelper.updateCompResultsAgg(compExecQuery, startTime, endTime, execResult.isDirty() ? 2 : 1, result, statistics, null, jobStatus,
				executionInfos, true, getObjectId());
		// the anomalies of the statistics' units go into the aggregated results once, with the
		// first results that hold events (empty results take none in)
		if (!result.isEmpty())
			statistics = null;
		// The cache is refreshed last, after the execution and the aggregated results are written.
		updateCache(startTime, endTime, result.isEmpty());
	}

	/**
	 * @return the execution info of the query, loaded once and kept
	 */
	protected ExecutionInfo getExecutionInfo(ComputationExecutionQuery compExecQuery) {
		String key = compExecQuery.getKey();
		ExecutionInfoWrapper wrapper = (ExecutionInfoWrapper) executionInfos.get(key);
		if (wrapper == null) {
			ExecutionInfo info = ComputationExecutionManager.getInstance().getExecutionInfo(compExecQuery);
			// A query with no stored info starts from new ExecutionInfo(false). Later calls return
			// the same instance by key, so changes made through it are shared within this unit.
			if (info == null)
				info = new ExecutionInfo(false);
			wrapper = new ExecutionInfoWrapper(key, info, ComputationExecutionManager.getInstance().getBaseDir(compExecQuery));
			executionInfos.put(key, wrapper);
		}
		return wrapper.getExecInfo();
	}

	/**
	 * Records the last event seen; results after it (less the largest delay events were seen to
	 * come with) are dirty, later runs recompute them, until a step has passed over them: then no
	 * event may still come for them, and the hour they end can be merged.
	 */
	protected ComputationInfo updateComputationInfo(ComputationQuery query, long lastRecordDate) {
		// The stored info is reloaded on each call, so each slot builds on the state the previous
		// slot saved.
		ComputationInfo info = ComputationInfo.loadComputationInfo(createComputationExecutionQuery());
		if (info == null)
			info = createComputationInfo();
		// Without a last record date, the info is only saved unchanged.
		if (lastRecordDate > 0) {
			if (lastRecordDate > info.getLastEvent())
				info.setLastEvent(lastRecordDate);
			// Example: last event 10:00, now 10:30, steps of 15 minutes and a largest delay of 5
			// minutes give max(10:00, 10:15) − 5 minutes = 10:10, capped at the query's end.
			long clean = Math.max(info.getLastEvent(), System.currentTimeMillis() - Math.max(0, query.getSteps())) - Math.max(0, info.getMaxEventDelay());
			info.setLastCleanExecution(Math.min(clean, query.getEndTime()));
		}
		info.save();
		return info;
	}

	/**
	 * A slot ending on a whole second ends 1 ms before it.
	 */
	protected long updateEndTime(long endTime) {
		if (endTime % 1000 == 0)
			return endTime - 1;
		return endTime;
	}

	protected boolean isManual(ComputationQuery query) {
		String id = query.getComputationExecutionId();
		// An execution id that is null or empty makes the query manual.
		return id == null || id.length() == 0;
	}

	protected LogComputationResults createEmptyResults() {
		return new LogComputationResults();
	}

	/**
	 * Releases what one interval's computation held.
	 */
	protected void reset() {
		if (aggMgr != null) {
			aggMgr.dispose();
			aggMgr = null;
		}
	}

	protected ComputationExecutionQuery createComputationExecutionQuery() {
		// The group of the current query, when set, is copied onto the execution query.
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, getObjectType(), getObjectId(), null);
		updateComputationExecutionQuery(compExecQuery);
		return compExecQuery;
	}

	protected void updateComputationExecutionQuery(ComputationExecutionQuery compExecQuery) {
		if (query != null && query.getGroup() != null)
			compExecQuery.setGroup(query.getGroup());
	}

	protected ComputationInfo createComputationInfo() {
		return new ComputationInfo(getObjectType(), getObjectId());
	}

	protected String getObjectType() {
		return LOG_TYPE;
	}

	protected String getObjectId() {
		return lbmId;
	}

	protected String getObjectName() {
		return lbm != null ? lbm.getName() : lbmId;
	}

	protected String getFullObjectId() {
		return lbmId;
	}

	/**
	 * Refreshes the dashboard cache of the log over the period.
	 */
	protected void updateCache(long startTime, long endTime, boolean empty) {
		// Nothing is refreshed without a log id; otherwise only this log's cache over the period
		// is updated.
		if (lbmId == null)
			return;
		HashSet set = new HashSet();
		set.add(lbmId);
		DashboardUpdateCacheQuery cacheQuery = new DashboardUpdateCacheQuery(startTime, endTime);
		cacheQuery.setLogsIds(set);
		DashboardDataManager.getInstance().updateCache(cacheQuery);
	}

	public void addProcessInfo(UserContext context, JobStatus jobStatus) {
		if (context == null)
			context = SystemUserConext.getSystemUserContext();
		// Without a query the CPU limit is -1. The process is registered only when an info was
		// created.
		CPULimitation cpuLimitation = new CPULimitation(query == null ? -1 : query.getCpuLimit());
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = query != null && isManual(query) ? "Manual log computation" : "Log computation";
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("COMPUTATION", id, getObjectName(), desc, this, context, jobStatus,
				cpuLimitation, lbm);
		if (processInfo != null)
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}

	protected void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
			processInfo = null;
		}
	}

	protected void auditWrite(String message) {
		AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log computation",
				"COMPUTATION", message, LOG_TYPE, lbmId, getObjectName(), lbmId, null));
	}

	/**
	 * @return the key of a message telling why the object has no data in the period, null when
	 *         none
	 */
	public String getErrorMessage(long startTime, long endTime) {
		// A log always returns null here.
		return null;
	}

	/**
	 * Computes the query set on this unit, under the resource manager.
	 */
	public void run(ResourceConsumptionInfo info) throws Exception {
		// Uses the query and job status set on the unit beforehand; compute clones the query and
		// marks the job finished.
		compute(query, jobStatus, null);
	}

	public void stop() {
		cancel();
	}

	public void cancel() {
		// The flag stops the interval loop and consume between slots, and stopping the manager
		// ends the running aggregation.
		isCanceled = true;
		if (aggMgr != null)
			aggMgr.stop();
	}

	public void dispose() {
		// Releases the aggregation, the data wrapper and the log in that order; init opens the log
		// and the data again on the next compute.
		reset();
		if (dsWrapper != null) {
			dsWrapper.dispose();
			dsWrapper = null;
		}
		if (lbm != null) {
			lbm.dispose();
			lbm = null;
		}
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String[] getFilterIds() {
		return filterIds;
	}

	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds;
	}

	public boolean isCalculateFilters() {
		return calculateFilters;
	}

	public void setCalculateFilters(boolean calculateFilters) {
		this.calculateFilters = calculateFilters;
	}

	public ComputationQuery getQuery() {
		return query;
	}

	public void setQuery(ComputationQuery query) {
		this.query = query;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public boolean isHasDirtyResults() {
		return hasDirtyResults;
	}
}

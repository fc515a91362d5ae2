/*
 * Builds and stores anomaly summaries for dashboards. Each result holds a list of per-time-unit
 * anomaly entries, running maxima of total, percent and delta, and the over flag of the entry with
 * the top percent. The static factories walk down from an application through nested applications,
 * modules and logs. Log results are loaded from computation output directories, merged across
 * directories, and optionally re-bucketed to a coarser step; application and module results
 * combine member results and their time ranges. save writes one summary line and one line per time
 * unit, and load reads them back by pointing two named log browsing managers at the directory.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Cloneable so getResultsByTime can copy a result without sharing its time-unit list; see clone
 * for what is and isn't copied.
 */
public class AnomalyUIResult implements Cloneable {
	protected static int COUNTER = 0;

	protected static final int DEFAULT_TIME_FRAME_TYPE = 5;

	/**
	 * Assigned once when the class loads and shared by every instance and subclass.
	 */
	protected static AnomalyResultsLogic logic = null;

	static {
		logic = new MaxDeviationResultsLogic();
	}
	
	/**
	 * Shared, stateless start-time ordering used when merging and removing duplicate time units.
	 */
	protected static final ResultsTimeComparator resultsTimeComp = new ResultsTimeComparator();
	

	protected static final Logger log = Logger.getLogger(AnomalyUIResult.class); 

	/**
	 * Save and load data to computation results directory constants
	 */
	public static final String ANOMALY_RESULTS_FILE = "anomalyResults.log";

	/**
	 * File in a result directory holding one line per time unit, written by saveOverTimeData; the
	 * summary line goes to ANOMALY_RESULTS_FILE instead.
	 */
	public static final String ANOMALY_RESULTS_OVER_TIME_FILE = "anoamlyResultsOverTime.log";

	/**
	 * One hour in milliseconds; createLogResult re-buckets raw per-directory data only when the
	 * requested step is coarser than this.
	 */
	public static final long DEFAULT_STEP = 3600000l;

	protected String id;

	protected String type;

	protected String name;

	protected long startTime;

	protected long endTime;
	
	/**
	 * Resolution of the stored time units, in the same unit as the step values it is compared with
	 * in getResultsOverTime.
	 */
	protected long steps;

	/**
	 * Holds AnomalyTimeUnitResult entries and is not kept sorted, so callers needing order use
	 * getSortedResultsOverTime or getTimeUnitResultsArr.
	 */
	protected ArrayList timeUnitResults = new ArrayList();

	/**
	 * total, percent and delta are the largest values among added entries; clear and resetData set
	 * them to -1 so any non-negative entry replaces them.
	 */
	protected double total;

	protected double percent;

	/**
	 * Over flag taken from the entry that last raised percent, not combined across entries.
	 */
	protected boolean over;

	protected double delta;

	protected String dim;

	protected String context;

	/**
	 * Find anomalies
	 * 
	 * @param query
	 */
	public static MultiAnomalyUIResult createApplicationResult(ReportRuntimeQuery query, String appId, String timeFrameType,
			UserContext userContext) {
		// Builds a tree. Nested MetaData children become sub-application results first, and then
		// this application's members are added. A null appId, or an application with nothing
		// loadable beneath it, yields null.
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		String[] members = null;
		if (appId == null) {
			return null;
		}

		MultiAnomalyUIResult uiResult = new MultiAnomalyUIResult();
		String[] metaDatas = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, MetaData.class.getSimpleName());
		// Recursion goes one level deeper per nested MetaData; child application results are added
		// but do not widen this result's time range below.
		for (int i = 0; metaDatas != null && i < metaDatas.length; i++) {
			String childId = metaDatas[i];
			MetaData child = metaDataMgr.getMetaData(childId);
			if (child != null) {
				MultiAnomalyUIResult childUiResult = createApplicationResult(query, child.getId(), timeFrameType,
						userContext);
				if (childUiResult != null) {
					uiResult.addMemberResult(childUiResult);
				}
			}
		}

		// The "other" pseudo-application gathers modules and logs that are not associated with any
		// application. A module counts only if it contains logs shown under other, and each item
		// is encoded as "Module-<id>" or "Log-<id>" to match the form parsed in the loop below.
		if (appId.equals("other")) {
			HashMap modules = new HashMap();
			HashMap logs = new HashMap();
			metaDataMgr.getNonAssociatedModuleMembers(userContext, modules, logs, false);
			List list = new LinkedList();
			Iterator it = modules.keySet().iterator();
			ModuleMemberRenderer renderer = new ModuleMemberRenderer();
			while (it.hasNext()) {
				String id = (String) it.next();
				if (renderer.containsLogsInOther(id)) {
					list.add("Module-" + id);
				}
			}

			it = logs.keySet().iterator();
			while (it.hasNext()) {
				list.add("Log-" + ((String) it.next()));
			}
			members = (String[]) list.toArray(new String[list.size()]);
		} else {
			members = metaDataMgr.getXplgObjectsByMetaData(appId);
			members = ModuleMembersUtil.updateModuleMembers(members);
		}

		MetaData md = metaDataMgr.getMetaData(appId);

		uiResult.setId(appId);
		uiResult.setType("Application");
		uiResult.setName(md != null ? md.getName() : "");

		// get start and end time
		long startTime = 0;
		long endTime = 0;
		boolean timesSet = false;
		// A query with a two-element start/end array fixes the range; otherwise the range is
		// widened from member results, with 0 meaning not yet set.
		if (query != null) {
			long[] times = query.getStartEndTime();
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			}
		}

		AnomalyUIResult memberUiResult = null;
		for (int i = 0; members != null && i < members.length; i++) {
			String s = members[i];
			// Members are "Type-id" split at the first dash: "Module-a-b" gives type Module and id
			// a-b. Strings with no dash or a trailing dash, and types other than Module and Log,
			// are skipped.
			int ind = s.indexOf("-");
			if (ind == -1 || ind == s.length() - 1) {
				continue;
			}

			String type = s.substring(0, ind);
			String id = s.substring(ind + 1);

			if (type.equals("Module")) {
				memberUiResult = createModuleResult(query, id, timeFrameType, userContext);
			} else if (type.equals("Log")) {
				memberUiResult = createLogResult(query, id, null, -1, timeFrameType);
			} else {
				continue;
			}

			if (memberUiResult != null) {
				// Without a query range, start is the smallest member start and end the largest
				// member end; e.g. members spanning 100–200 and 50–150 give 50–200. Because 0
				// means unset, a member start of 0 is replaced by the next member's start.
				if(!timesSet){
					if (startTime == 0 || memberUiResult.getStartTime() < startTime) {
						startTime = memberUiResult.getStartTime();
					}
					if (memberUiResult.getEndTime() > endTime) {
						endTime = memberUiResult.getEndTime();
					}
				}
				
				uiResult.addMemberResult(memberUiResult);
			}
		}

		// Null rather than an empty result, so parents skip applications with no loadable members.
		if (uiResult.getMembersCount() == 0) {
			return null;
		}

		uiResult.setStartTime(startTime);
		uiResult.setEndTime(endTime);
		
		return uiResult;

	}

	/**
	 * Create module anomaly result based on members
	 * 
	 * @param query
	 * @param modId
	 * @return
	 */
	public static MultiAnomalyUIResult createModuleResult(ReportRuntimeQuery query, String modId, String timeFrameType,
			UserContext userContext) {
		// Same shape as createApplicationResult, applied to a module. Returns null when the module
		// can't be read, is not used in the dashboard, or has no members visible to the user
		// context.
		Module module = null;
		try {
			module = SiteManagment.getInstance().getModuleFromId(modId);
		} catch (IOException e) {
			return null;
		}

		if (module == null || !ComputationResultsHelper.isModuleMemberUseInDashboard(module)) {
			return null;
		}

		List members = module.getModuleMembers(userContext);
		if (members == null || members.size() == 0) {
			return null;
		}

		MultiAnomalyUIResult uiResult = new MultiAnomalyUIResult();
		uiResult.setId(modId);
		uiResult.setType("Module");
		uiResult.setName(module.getName());

		// get start and end time
		long startTime = 0;
		long endTime = 0;
		boolean timesSet = false;
		if (query != null) {
			long[] times = query.getStartEndTime();
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			}
		}

		AnomalyUIResult memberUiResult = null;

		// Log members are passed their display name; nested modules recurse with the same query
		// and context.
		for (int i = 0; i < members.size(); i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			String type = member.getType();
			String name = member.getName();

			if (type.equals("Log")) {
				memberUiResult = createLogResult(query, member.getId(), name, -1, timeFrameType);
			} else if (type.equals("Module")) {
				memberUiResult = createModuleResult(query, member.getId(), timeFrameType, userContext);
			}

			if (memberUiResult != null) {
				if(!timesSet){
					if (startTime == 0 || memberUiResult.getStartTime() < startTime) {
						startTime = memberUiResult.getStartTime();
					}
					if (memberUiResult.getEndTime() > endTime) {
						endTime = memberUiResult.getEndTime();
					}
				}
				uiResult.addMemberResult(memberUiResult);
			}
		}

		// Null when no member produced a result, so the parent does not list an empty module.
		if (uiResult.getMembersCount() == 0) {
			return null;
		}

		uiResult.setStartTime(startTime);
		uiResult.setEndTime(endTime);

		return uiResult;
	}

	/**
	 * Create log anomaly ui result
	 * 
	 * @param query
	 * @param logId
	 * @param logName
	 * @param colIndex
	 * @return
	 */
	public static AnomalyUIResult createLogResult(ReportRuntimeQuery query, String logId, String logName, int colIndex, String timeFrameType) {

		if (logId.equals("one_year_data_1242728631540")) {
			System.out.println(logId);
		}

		// get start and end time
		long startTime = 0;
		long endTime = 0;
		if (query != null) {
			long[] times = query.getStartEndTime();
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
			}
		}
		

		ModuleMember mm = null;
		try {
			mm = SiteManagment.getInstance().getModuleMember(logId);
		} catch (Exception e) {
			log.error("Failed to get module member from id " + logId, e);
		}

		// Members that fail to load or are excluded from the dashboard produce no result; a lookup
		// failure is logged, not thrown.
		if (mm == null || !mm.isUseInDashboard()) {
			return null;
		}

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		
		
		// Without a query the step is -1. The step chooses an aggregation type, and that type's
		// pre-aggregated directories are tried first.
		long step = (query != null) ? query.getSteps() : -1;
		String aggType = ComputationExecutionManager.getAggTypeByTimeInterval(step);
		// get directories from computation execution manager
		AnomalyUIResult uiResult = null;
		AnomalyUIResult tmp = null;
		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter(startTime, endTime);
		filter.setId(logId);
		HashMap statDirsMap = compExecMgr.getDirsMap(3, filter, aggType);
		// If no aggregated directories exist, fall back to raw directories. Clearing aggType marks
		// that the loaded data still has its stored resolution and may need re-bucketing below.
		if ((statDirsMap == null || statDirsMap.isEmpty()) && aggType != null) {
			statDirsMap = compExecMgr.getDirsMap(3, filter);
			aggType = null;
		}
		 
		if (statDirsMap == null || statDirsMap.isEmpty()) {
			return null;
		}

		// The map is keyed by log id; only this log's directory list is used.
		List logExecutionDirs = (List) statDirsMap.get(logId);
		if (logExecutionDirs == null || logExecutionDirs.size() == 0) {
			return null;
		}

		// Each directory is loaded on its own and folded into the first non-null result.
		// mergeTimeUnitResults keeps one entry per start time, the one with the higher percent, so
		// overlapping directories do not duplicate buckets.
		for (int i = 0; i < logExecutionDirs.size(); i++) {
			File baseFile = (File) logExecutionDirs.get(i);

			tmp = AnomalyUIResult.load(baseFile, query);
			
			//update results over time if step was used from the dashboard
			if(aggType == null && tmp != null && step != -1 && step > DEFAULT_STEP){
				tmp.updateResultsOverTime(step);	
			}
			
			
			if (uiResult == null) {
				uiResult = tmp;
			} else {
				uiResult.mergeTimeUnitResults(tmp);
			}

		}
		
		// A log whose directories held no time units is dropped, just like a missing log.
		if(uiResult == null || !uiResult.hasTimeUnitResults()){
			return null;
		}
		
		// Query bounds override the loaded range only when they are non-zero, unlike the aggregate
		// factories, which always set them.
		if(startTime != 0){
			uiResult.setStartTime(startTime);
		}
		if(endTime != 0){
			uiResult.setEndTime(endTime);
		}
		
		return uiResult;

	}

	/**
	 * @param atur
	 */
	public void updateUiResultMaxValues(AnomalyTimeUnitResult atur) {
		// Raises the maxima from one entry without storing it, by the same rules as
		// addTimeUnitResult; a null entry is ignored.
		if (atur == null) {
			return;
		}

		if (atur.getTotal() > getTotal()) {
			this.setTotal(atur.getTotal());
		}

		if (atur.getPercent() > getPercent()) {
			this.setPercent(atur.getPercent());
			setOver(atur.isOver());
		}

		if (atur.getDelta() > getDelta()) {
			this.setDelta(atur.getDelta());
		}
	}

	/**
	 * Merge time unit results
	 * 
	 * @param uiResult
	 */
	public void mergeTimeUnitResults(AnomalyUIResult uiResult) {
		// Combines the argument's entries with this one's, sorts them by start time and keeps one
		// entry per start time; a null argument leaves this result unchanged.
		ArrayList list = new ArrayList();

		if (uiResult == null)
			return;

		AnomalyTimeUnitResult[] timeResults = uiResult.getResultsOverTime();
		if (timeResults != null) {
			for (int j = 0; j < timeResults.length; j++) {
				list.add(timeResults[j]);
			}
		}

		timeResults = getResultsOverTime();
		if (timeResults != null) {
			for (int j = 0; j < timeResults.length; j++) {
				list.add(timeResults[j]);
			}
		}

		timeResults = (AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
		// Maxima are reset so they are rebuilt from the kept entries as addTimeUnitResult re-adds
		// them.
		clear();
		if (timeResults.length > 0) {
			timeUnitResults.clear();

			// Arrays.sort on objects is stable and the argument's entries were listed first, so
			// when start time and percent are both equal, the argument's entry is the one kept.
			Arrays.sort(timeResults, resultsTimeComp);

            AnomalyTimeUnitResult lastResult = null;
			for (int i = 0; i < timeResults.length; i++) {
                // Duplicates sit next to each other after sorting. A later entry replaces the last
                // kept one only if its percent is strictly higher; e.g. starts 10(p=2), 10(p=5),
                // 20(p=1) keep 10(p=5) and 20(p=1).
                if(lastResult != null && resultsTimeComp.compare(lastResult, timeResults[i]) == 0)
                {
                    if(timeResults[i].getPercent() > lastResult.getPercent())
                    {
                        timeUnitResults.remove(timeUnitResults.size() - 1);
                        addTimeUnitResult(timeResults[i]);
                        lastResult = timeResults[i];
                    }
                }
                else
                {
                    addTimeUnitResult(timeResults[i]);
                    lastResult = timeResults[i];
                }
                
			}

		}
	}

	/**
	 * Empties the list and sets the maxima to -1 so the next added entry sets them; clear does the
	 * same but keeps the entries.
	 */
	public void resetData() {
		timeUnitResults.clear();
		percent = -1;
		delta = -1;
		total = -1;
	}
	
	public void clearTimeUnitResults(){
		timeUnitResults.clear();
	}

	/**
	 * Reset time range data
	 */
	public void clear() {
		// Leaves timeUnitResults untouched; entries must be re-added for the maxima to reflect
		// them again.
		percent = -1;
		delta = -1;
		total = -1;

	}

	/**
	 * Get results by time
	 * 
	 * @param startTime
	 * @param endTime
	 */
	public AnomalyUIResult getResultsByTime(long startTime, long endTime) {
		// Works on a clone whose list is a separate copy, so resetting and refilling it does not
		// alter this result.
		AnomalyUIResult result = (AnomalyUIResult) this.clone();

		// Filters again only when the requested range is narrower than this result's range, or
		// when this result has no end yet. An entry is kept if its start lies in [startTime,
		// endTime); e.g. with range 100–200, entries starting at 100 and 199 stay and one at 200
		// is dropped. Otherwise all entries are kept and only the bounds change.
		if (startTime > getStartTime() || endTime < getEndTime() || (endTime > 0 && getEndTime() == 0)) {
			result.resetData();

			for (int i = 0; i < timeUnitResults.size(); i++) {
				AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult) timeUnitResults.get(i);
				if (atur.getStartTime() >= startTime && atur.getStartTime() < endTime) {
					result.addTimeUnitResult(atur);
				}
			}
		}

		if (result != null) {
			result.setStartTime(startTime);
			result.setEndTime(endTime);
		}

		return result;
	}
	
	public void updateResultsOverTime(long step){
		// getResultsOverTime(step) never returns null, so the list is always replaced; it becomes
		// empty when the stored steps exceed step or the times are unset. Existing maxima are not
		// reset first, so they can only grow.
		AnomalyTimeUnitResult[] timeResults = getResultsOverTime(step);
		if(timeResults != null){
			clearTimeUnitResults();
			for (int i = 0; i < timeResults.length; i++) {
				addTimeUnitResult(timeResults[i]);
			}
			return;
		}
		return;
	}
	
	/**
	 * Convert time results to the resolution of the given step
	 * @param step
	 */
	public AnomalyTimeUnitResult[] getResultsOverTime(long step) {
		ArrayList list = new ArrayList();
		AnomalyTimeUnitResult[] results = getResultsOverTime();
		
		// Buckets finer than the stored resolution can't be produced, so that case, like an empty
		// list, yields an empty array.
		if(results == null || results.length == 0 || getSteps() > step){
			return new AnomalyTimeUnitResult[0];
		}
		

		// A zero first start or last end is treated as unset and gives an empty array.
		if(results[0].getStartTime() == 0 || results[results.length - 1].getEndTime() == 0){
			return new AnomalyTimeUnitResult[0];
		}
		
		// Start rounds down to a multiple of step, then shifts by the local zone offset so buckets
		// align to local boundaries. End rounds up to the next multiple, adding a whole step when
		// it is already aligned. E.g. with step 86400000, a first start of 90000000 gives
		// 86400000, and an offset of 7200000 makes it 79200000.
		long startTime = results[0].getStartTime() - results[0].getStartTime() % step;
		long offset = Calendar.getInstance().getTimeZone().getOffset(startTime);
		startTime = startTime - offset;
		long endTime = results[results.length - 1].getEndTime() + (step - results[results.length - 1].getEndTime() % step);
		endTime = endTime - offset;
		long currStart = startTime;
		long currEnd = 0;
		int i = 0;
		
		// Walks buckets and entries together. Entries are consumed in list order, so the grouping
		// relies on them being sorted by start time, as mergeTimeUnitResults leaves them. Only a
		// bucket's upper bound is checked, so an entry starting before the first bucket joins it.
		while(currStart < endTime && i < results.length){
			currEnd = currStart + step;
			ArrayList timeList = new ArrayList();
			long start = -1;
			long end = -1;
			while(i < results.length && results[i].getStartTime() < currEnd){
				timeList.add(results[i]);
				if(start == -1 || results[i].getStartTime() < start){
					start = results[i].getStartTime();	
				}
				
				if(results[i].getEndTime() > end){
					end = results[i].getEndTime();
				}
				i++;
			}
			
			// Empty buckets produce nothing. A filled bucket becomes a clone of its first entry,
			// merged with the rest and given the bucket's bounds, so setting bounds does not
			// change the stored entry.
			AnomalyTimeUnitResult[] timeResults = (AnomalyTimeUnitResult[]) timeList.toArray(new AnomalyTimeUnitResult[timeList.size()]);
			if(timeResults.length > 0){
				AnomalyTimeUnitResult r = (AnomalyTimeUnitResult) timeResults[0].clone();
				if(timeResults.length > 1){
					r.mergeResults(timeResults);
				}
				
				r.setStartTime(currStart);
				r.setEndTime(currEnd);
				list.add(r);
			}
			
			currStart = currEnd;
		}
		

		return (AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
	}

	/**
	 * Add time unit result to the list and update totals
	 * 
	 * @param result
	 */
	public void addTimeUnitResult(AnomalyTimeUnitResult result) {
		// Null is ignored. Otherwise the entry is appended even if another has the same start
		// time, and each maximum rises on its own, with over following whichever entry raised
		// percent.
		if (result == null) {
			return;
		}

		timeUnitResults.add(result);

		if (result.getTotal() > getTotal()) {
			setTotal(result.getTotal());
		}

		if (result.getPercent() > getPercent()) {
			setPercent(result.getPercent());
			setOver(result.isOver());
		}

		if (result.getDelta() > getDelta()) {
			setDelta(result.getDelta());
		}
	}

	// no-op
	public void truncate(int timeFrameType) {
	}

	public Object clone() {
		AnomalyUIResult result = null;
		try {
			// Shallow copy with its own ArrayList, so adding or removing entries in the copy
			// leaves this list intact, though both share the entry objects. Any failure is
			// swallowed and null is returned.
			result = (AnomalyUIResult) super.clone();
			result.timeUnitResults = (ArrayList) this.timeUnitResults.clone();
		} catch (Exception e) {

		}

		return result;
	}

	public Object deepClone() {
		AnomalyUIResult result = null;
		try {
			// Also clones each entry so the copy's entries can be changed freely; on failure it
			// returns whatever was built so far, possibly null.
			result = (AnomalyUIResult) clone();
			ArrayList list = new ArrayList();
			for (int i = 0; i < timeUnitResults.size(); i++) {
				AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult) timeUnitResults.get(i);
				list.add(atur.clone());
			}
			result.setTimeUnitResults(list);
		} catch (Exception e) {

		}

		return result;
	}

	public int getTimeUnitResultsSize() {
		if (timeUnitResults != null) {
			return timeUnitResults.size();
		}

		return 0;
	}

	public boolean hasTimeUnitResults() {
		if (getTimeUnitResultsSize() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Get array of time unit results sorted by start time
	 * 
	 * @return
	 */
	public AnomalyTimeUnitResult[] getTimeUnitResultsArr() {
		// Returns a sorted copy; the stored list order is unchanged.
		AnomalyTimeUnitResult[] timeResults = (AnomalyTimeUnitResult[]) timeUnitResults
				.toArray(new AnomalyTimeUnitResult[timeUnitResults.size()]);
		Arrays.sort(timeResults, AnomalyTimeUnitResult.anomalyTURCompByStartTime);
		return timeResults;
	}
	
	
	protected String getInstanceKey(){
		// Written as the first field of each summary line; because getClass is used, subclasses
		// record their own class name.
		return getClass().getName();
	}

	public void save(File baseFile){
		// Summary line first, then the time-unit lines, each into its own file inside baseFile.
		saveData(baseFile);
		saveOverTimeData(baseFile);
	}
	
	/**
	 * Save computation results
	 * 
	 * @param baseFile
	 */
	public void saveData(File baseFile) {
		// Creates the directory if needed, and FileOutputStream replaces any earlier file.
		// Failures are logged, not thrown, so callers get no signal.
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}

		File resultFile = new File(baseFile, ANOMALY_RESULTS_FILE);
		FileOutputStream fos = null;
		try {
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			write(fos, doc);
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + this.getName());
		}
		finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}

		

	}
	
	public void saveOverTimeData(File baseFile){
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}

		File resultFile = new File(baseFile, ANOMALY_RESULTS_OVER_TIME_FILE);
		FileOutputStream fos = null;
		try{
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			// Time units are written in start-time order, one line each, with this result's id and
			// type as parent and the over-time flag set.
			AnomalyTimeUnitResult[] timeResults = getSortedResultsOverTime();	
			for(int i = 0; i < timeResults.length; i++){
				timeResults[i].write(fos, doc, getId(), getType(), true);
			}
		}catch (Exception e) {
			log.error("Failed to save statistics totals for " + this.getName());
		}
		finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}

		
	}

	public void write(OutputStream os, Document doc) throws Exception {
		write(os, doc, null, null, false);
	}

	public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult)
			throws Exception {
		// Line format: sixteen fields, each followed by *;*, then a trailing "-" and a newline.
		// The fields are class name, type, id, name, parent type, parent id, steps, start, end,
		// total, percent, delta, dim, context, over-time flag and the write time. Null parent, dim
		// and context values become "-", and the bytes use the platform default charset.
		String sep = "*;*";

		StringBuffer sb = new StringBuffer();
		sb.append(getInstanceKey()+ sep);
		sb.append(getType()+ sep);
		sb.append(getId() + sep);
		sb.append(getName() + sep);
		sb.append(((parentType != null) ? parentType : "-") + sep);
		sb.append(((parentId != null) ? parentId : "-") + sep);
		sb.append(getSteps() + sep);
		sb.append(getStartTime() + sep);
		sb.append(getEndTime() + sep);
		sb.append(getTotal() + sep);
		sb.append(getPercent() + sep);
		sb.append(getDelta() + sep);
		sb.append(((getDim() != null) ? getDim() : "-") + sep);
		sb.append(((getContext() != null) ? getContext() : "-") + sep);
		sb.append(isOverTimeResult + sep);
		sb.append(System.currentTimeMillis() + sep);
		sb.append("-");
		sb.append("\n");
		
		os.write(sb.toString().getBytes());
	}

	public AnomalyTimeUnitResult[] getResultsOverTime() {
		// Copy in insertion order, unsorted.
		return (AnomalyTimeUnitResult[]) timeUnitResults.toArray(new AnomalyTimeUnitResult[timeUnitResults.size()]);
	}
	
	public AnomalyTimeUnitResult[] getSortedResultsOverTime() {
		AnomalyTimeUnitResult[] timeResults = getResultsOverTime();
		Arrays.sort(timeResults, AnomalyTimeUnitResult.anomalyTURCompByStartTime);
		return timeResults;
	}
	
	/**
	 * Load computation results
	 * 
	 * @return
	 */
	public static AnomalyUIResult load(File logBaseFile, ReportRuntimeQuery query){
		// Loads the summary, then the time units, into one builder and returns the result it
		// assembles.
		AnomalyUIResultsBuilder builder = new AnomalyUIResultsBuilder();
		loadData(logBaseFile, builder, query);
		loadOverTimeData(logBaseFile, builder, query);
		return builder.getRootComputationResults();
	}
	
	public static void loadData(File logBaseFile, AnomalyUIResultsBuilder builder, ReportRuntimeQuery query){
		// A null or root-level directory, or one that does not exist, loads nothing. The named log
		// browsing manager is pointed at this directory, read, then disposed, and any failure is
		// logged.
		if (logBaseFile == null || logBaseFile.getParentFile() == null || !logBaseFile.exists()) {
			return;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		
		try {
			resultsLbm = mgmt.getLogBrowserManager("anomalyResults");
			if (resultsLbm == null) {
				return;
			}

			resultsLbm.setUsingProxy(false);
			LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath());
			builder.setLbm(resultsLbm);
			builder.getAnomalyUIResultFromLbm();		
			resultsLbm.dispose();
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from " + logBaseFile.getAbsolutePath(),
					e);
			return;
		}
	}
	
	protected static void loadOverTimeData(File logBaseFile, AnomalyUIResultsBuilder builder, ReportRuntimeQuery query){
		if (logBaseFile == null || logBaseFile.getParentFile() == null) {
			return;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		
		try {
			resultsLbm = mgmt.getLogBrowserManager("anomalyResultsOverTime");
			if (resultsLbm == null) {
				return;
			}

			resultsLbm.setUsingProxy(false);
			LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath());
			builder.setLbm(resultsLbm);
			// Time units are filtered to the query's date range before reading, when a filter can
			// be built.
			FilterCollection fc = ReportRuntimeQuery.createDateFilter(resultsLbm, query);
			 
			if(fc != null){	
				FilterManager filterMgr = resultsLbm.getFilterManager();	
				if(filterMgr != null){
					filterMgr.addFilterCollection(fc);
				}
			}
			
			builder.loadTimeUnitResultsFromLbm();
			resultsLbm.dispose();
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from " + logBaseFile.getAbsolutePath(),
					e);
			return;
		}
	}
	
	protected void updateFromAnomalyUIResult(AnomalyUIResult uiResult){
		// Null is ignored. Every field is copied, but the time-unit list is shared, not copied, so
		// later changes through either object affect both.
		if(uiResult == null){
			return;
		}
		setId(uiResult.getId());
		setType(uiResult.getType());
		setName(uiResult.getName());
		setSteps(uiResult.getSteps());
		setStartTime(uiResult.getStartTime());
		setEndTime(uiResult.getEndTime());
		setTotal(uiResult.getTotal());
		setPercent(uiResult.getPercent());
		setOver(uiResult.isOver());
		setDelta(uiResult.getDelta());
		setDim(uiResult.getDim());
		setContext(uiResult.getContext());
		timeUnitResults = uiResult.timeUnitResults;
	}
	

	/**
	 * generate execution result
	 * 
	 * @param anomalyUIResult
	 * @return
	 */
	public static ExecutionResult generateExecutionResult(AnomalyUIResult anomalyUIResult) {
		// A null input gives an empty ExecutionResult rather than null.
		if (anomalyUIResult == null) {
			return new ExecutionResult();
		}

		return new ExecutionResult(anomalyUIResult.getId(), anomalyUIResult.getName(), anomalyUIResult.getType(),
				null);
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(String context) {
		this.context = context;
	}
	/**
	 * @return the steps
	 */
	public long getSteps() {
		return steps;
	}

	/**
	 * @param steps the steps to set
	 */
	public void setSteps(long steps) {
		this.steps = steps;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the timeUnitResults
	 */
	public ArrayList getTimeUnitResults() {
		return timeUnitResults;
	}

	/**
	 * @param timeUnitResults
	 *            the timeUnitResults to set
	 */
	public void setTimeUnitResults(ArrayList timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A comparator used to compare results and be able to sort them. The
	 * comparator orders according to start time.
	 */
	public static class ResultsTimeComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return compare((AnomalyTimeUnitResult) o1, (AnomalyTimeUnitResult) o2);
		}

		public int compare(AnomalyTimeUnitResult results1, AnomalyTimeUnitResult results2) {
			// The same object compares equal, and a null sorts after any non-null result.
			// Otherwise the order is by start time, using the sign of the difference.
			if (results1 == results2) {
				return 0;
			} else if (results1 == null) {
				return 1;
			} else if (results2 == null) {
				return -1;
			}
			
			long diff = results1.getStartTime() - results2.getStartTime();
			return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
		}
	};

	public double getDelta() {
		return delta;
	}

	public void setDelta(double delta) {
		this.delta = delta;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public void update() {
		
		
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}
}

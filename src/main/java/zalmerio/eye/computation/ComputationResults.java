/*
 * Holds and combines the dashboard numbers of one object: per-type results in a map, time slots as
 * nested objects of the same class, and top results. updateData rebuilds the derived parts in
 * order (each result, the combined weight, the slots, the totals from the slots, the top results)
 * unless the data is fixed. Merging, subtracting, filtering and narrowing by time work on copies
 * and leave this object unchanged. Saving writes tab-separated lines and a serialized copy;
 * loading prefers the serialized file, otherwise rebuilds the tree through
 * ComputationResultsBuilder, then narrows it to the filter.
 */
package zalmerio.eye.computation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.data.Record;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * The dashboard results of one object (log, host, subject, filter, ...) for a period: its event
 * totals, its computation results by type (with their weights), its results over time (one
 * ComputationResults a time slot, of the same kind) and its top results.
 * <p>
 * Stored in an execution folder as "computationResults.gz" (the object and its members) and
 * "computationResultsOverTime.gz" (their time slots): one tab-separated line a result, with the
 * fields ComputationResultsBuilder reads (class key, type, id, name, parent type, parent id, steps
 * (0 for a time slot), start, end, saved data, total, filtered[:knowledge:analytics:anomaly],
 * weight, data results, logic type, extra data). "computationResultsSer.gz" holds the same tree
 * serialized.
 */
public class ComputationResults extends Configurator implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(ComputationResults.class);

	public static final String COMPUTATION_RESULTS_TAG = "ComputationResults";
	/**
	 * Written as the first field of each line by getClassKey; classKeys maps it back to this
	 * class.
	 */
	public static final String COMPUTATION_RESULTS_CLASS_KEY = "1";
	public static final String RESULTS_FILE = "computationResults.gz";
	public static final String RESULTS_OVER_TIME_FILE = "computationResultsOverTime.gz";
	public static final String SERIALIZED_RESULTS_FILE = "computationResultsSer.gz";
	public static final String OVER_TIME_TAG = "ResultsOverTime";
	public static final String DATA_TAG = "Data";

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String STEPS_ATT = "steps";
	public static final String TOTAL_ATT = "total";
	public static final String TOTAL_FILTERED_ATT = "totalFiltered";
	public static final String TOTAL_KNOWLEDGE_ATT = "totalKnowledgeEvents";
	public static final String TOTAL_ANALYTICS_ATT = "totalAnalyticsEvents";
	public static final String TOTAL_ANOMALY_ATT = "totalAnomalyEvents";
	public static final String TOTAL_PROBLEMS_ATT = "totalProblems";
	public static final String WEIGHT_ATT = "weight";
	public static final String EXTRA_DATA_ATT = "extraData";

	/**
	 * Field separator of the results files; field() turns tabs and line breaks inside values into
	 * spaces, so a value never adds a field or a line.
	 */
	protected static final String FIELDS_SEP = "\t";

	/**
	 * Class keys written in the results files, and the classes they stand for.
	 */
	protected static final HashMap classKeys = new HashMap();

	static {
		// The keys are stored in written files, so a key must keep the class it names for those
		// files to read back as the same kind.
		classKeys.put(COMPUTATION_RESULTS_CLASS_KEY, "zalmerio.eye.computation.ComputationResults");
		classKeys.put("2", "zalmerio.eye.computation.MultiComputationResults");
		classKeys.put("3", "zalmerio.eye.computation.impl.LogComputationResults");
		classKeys.put("4", "zalmerio.eye.computation.impl.KnowledgeComputationResults");
		classKeys.put("5", "zalmerio.eye.computation.impl.SubjectComputationResults");
		classKeys.put("6", "zalmerio.eye.computation.impl.AnalyticsComputationResults");
		classKeys.put("7", "zalmerio.eye.computation.impl.AnomaliesComputationResults");
		classKeys.put("8", "zalmerio.eye.computation.impl.HostComputationResults");
		classKeys.put("9", "zalmerio.eye.computation.impl.HostMeasurementComputationResults");
	}

	/**
	 * Prints the time the update steps take (MultiComputationResults).
	 */
	protected static boolean doPrint = false;

	/**
	 * Orders results by start time, then end time.
	 */
	protected static final Comparator resultsTimeComp = new ResultsTimeComparator();

	/**
	 * Start as empty strings; field() writes an empty id or name as "-", which parseLine reads
	 * back as null.
	 */
	protected String id = "";
	protected String name = "";
	protected String type;
	protected long startTime;
	protected long endTime;
	protected long steps;

	/**
	 * When time slots exist, updateTotal replaces all six totals with the sums of the slots'
	 * totals.
	 */
	protected long total;
	protected long totalFiltered;
	protected long totalKnowledgeEvents;
	protected long totalAnalyticsEvents;
	protected long totalAnomalyEvents;
	protected long totalProblems;

	/**
	 * -1 means no weight; updateAllResult sets it to the combined result's weight, and resetData
	 * puts it back to -1.
	 */
	protected double weight = -1;
	/**
	 * Below 0, the confidence check accepts every filter.
	 */
	protected int confidenceLevel = -1;
	/**
	 * Added as a source of the top result built from these results, when not empty.
	 */
	protected String sourceId;
	protected String extraData;

	/** computation results by type, in insertion order */
	protected LinkedHashMap results = new LinkedHashMap();
	/** the weight of all the results together */
	protected ComputationResult allResult;
	/**
	 * Time slots, each a ComputationResults of its own, kept in the order added and sorted only on
	 * demand.
	 */
	protected ArrayList resultsOverTime = new ArrayList();
	/**
	 * Top results, combined by similarity in addTopResult; getTopResults sorts and cuts them.
	 */
	protected ArrayList topResults = new ArrayList();
	/**
	 * 0 or less lets getTopResults return all of them.
	 */
	protected int maxNumberOfTopResults = 10;
	/**
	 * Logic definitions by result type; "global" serves the combined result and the logic type
	 * written with each line.
	 */
	protected HashMap logicDefs = new HashMap();

	protected ExecutionInfo executionInfo;
	protected DataStatus execStatus = new DataStatus();

	/**
	 * While true, updateData does nothing; resetData clears it.
	 */
	protected boolean isFixedData = false;
	protected boolean isFixedAfterUpdate = false;
	protected boolean setTopResultsParent = true;
	/**
	 * Written as is in the tenth field of each line.
	 */
	protected boolean savedData = false;
	/**
	 * When true, saveSerializedData writes this object itself instead of a deep copy, so the write
	 * preparation (top results losing their parent) happens on this object.
	 */
	protected boolean saveSerializedOriginal = false;
	/**
	 * When true, preWriteSerializable drops the parent of each top result, so the written graph
	 * does not reach the parent through them.
	 */
	protected boolean clearTopResultParentOnSeralization = true;
	/**
	 * Extra data is written on slot lines only when this is true.
	 */
	protected boolean writeExtraDataForOverTime = false;

	public ComputationResults() {
	}

	public String getTagName() {
		return COMPUTATION_RESULTS_TAG;
	}

	public String getClassKey() {
		return COMPUTATION_RESULTS_CLASS_KEY;
	}

	/**
	 * @return the class a key of the results files stands for, null for an unknown key
	 */
	public static String getClassStringFromKey(String key) {
		return key == null ? null : (String) classKeys.get(key);
	}

	/* ---------------- computation results ---------------- */

	public void addComputationResult(ComputationResult result) {
		if (result == null)
			return;
		// A null type is stored under "", the same key getResultByType looks up for a null type.
		String key = result.getType() == null ? "" : result.getType();
		LogicDefData def = (LogicDefData) logicDefs.get(key);
		// A logic definition only fills a result that has neither a logic nor a logic type; the
		// definition's logic object is preferred over its type name.
		if (def != null && result.getLogic() == null && result.getComputationLogicType() == null) {
			if (def.getLogic() != null)
				result.setLogic(def.getLogic());
			else
				result.setComputationLogicType(def.getComputationLogicType());
		}
		// A second result of the same type replaces the first, and LinkedHashMap keeps the first
		// one's position in the order.
		results.put(key, result);
	}

	public ComputationResult getResultByType(String type) {
		return (ComputationResult) results.get(type == null ? "" : type);
	}

	public ComputationResult[] getResults() {
		// In the order the types were first added.
		return (ComputationResult[]) results.values().toArray(new ComputationResult[results.size()]);
	}

	public void clearResults() {
		results.clear();
		allResult = null;
	}

	public ComputationResult getAllResult() {
		return allResult;
	}

	public void setLogicDef(String healthType, LogicDefData logicDef) {
		if (logicDef == null)
			logicDefs.remove(healthType);
		else
			logicDefs.put(healthType, logicDef);
	}

	public LogicDefData getLogicDef(String healthType) {
		return (LogicDefData) logicDefs.get(healthType);
	}

	/**
	 * Reads the computation results written as a &lt;Data&gt; element (or a single result
	 * element).
	 */
	public void setDataConfiguration(Element elem) {
		if (elem == null)
			return;
		// Accepts either a single result element or a container, whose result children are read in
		// document order.
		List list = ComputationResult.COMPUTATION_RESULT_TAG.equals(elem.getTagName()) ? Arrays.asList(new Object[] { elem })
				: XMLUtil.getChildsElementsByTagName(elem, ComputationResult.COMPUTATION_RESULT_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			// Elements no instance can be made for are skipped.
			ComputationResult r = (ComputationResult) createInstance(e);
			if (r != null) {
				r.setConfiguration(e);
				addComputationResult(r);
			}
		}
	}

	/* ---------------- update ---------------- */

	public void updateData() {
		updateData(true);
	}

	/**
	 * Order matters: results are updated before the combined weight reads them, slots before their
	 * totals are summed, and totals before top results are built.
	 */
	public void updateData(boolean updateDataOverTime) {
		if (isFixedData())
			return;
		updateDataResults(updateDataOverTime);
		updateAllResult();
		if (updateDataOverTime)
			updateDateOverTime();
		updateTotal();
		updateTopResults();
		updateExecutionInfo();
		// Fixing after the update makes every later update a no-op until resetData or
		// setFixedData(false).
		if (isFixedAfterUpdate())
			setFixedData(true);
	}

	protected void updateDataResults(boolean updateDataOverTime) {
		// Each result recomputes its own data in place.
		ComputationResult[] arr = getResults();
		for (int i = 0; i < arr.length; i++)
			arr[i].updateData();
	}

	/**
	 * The weight of the whole is the highest weight of its results (or what the "global" logic
	 * gives).
	 */
	protected void updateAllResult() {
		ComputationResult[] arr = getResults();
		// Without results the combined result is dropped, and the weight keeps its earlier value.
		if (arr.length == 0) {
			allResult = null;
			return;
		}
		MultiComputationResult all = new MultiComputationResult();
		all.setId(getId());
		all.setType("all");
		// The logic comes from the "global" definition: its logic object, else its logic type,
		// else MAX_WEIGHT_TYPE.
		LogicDefData def = (LogicDefData) logicDefs.get("global");
		if (def != null && def.getLogic() != null)
			all.setLogic(def.getLogic());
		else
			all.setComputationLogicType(def != null && def.getComputationLogicType() != null ? def.getComputationLogicType()
					: GlobalComputationManager.MAX_WEIGHT_TYPE);
		for (int i = 0; i < arr.length; i++)
			all.addResult(arr[i]);
		all.updateData();
		// Without a logic object, the weight is set to the highest result weight, replacing what
		// updateData gave: weights 20, 75 and -1 give 75. The start value -1 stays only when no
		// result weighs more.
		if (all.getLogic() == null) {
			double max = -1;
			for (int i = 0; i < arr.length; i++)
				max = Math.max(max, arr[i].getWeight());
			all.setWeight(max);
		}
		allResult = all;
		// The object's weight always follows the combined result.
		weight = all.getWeight();
	}

	public void updateDateOverTime() {
		// Slots are updated with false so they do not update slots of their own.
		for (int i = 0; i < resultsOverTime.size(); i++)
			((ComputationResults) resultsOverTime.get(i)).updateData(false);
	}

	/**
	 * With results over time, the totals are their sums.
	 */
	protected void updateTotal() {
		// Without slots the totals stay as set; with slots of 100 and 250 events, the total
		// becomes 350.
		if (resultsOverTime.isEmpty())
			return;
		long t = 0, f = 0, k = 0, a = 0, an = 0, p = 0;
		for (int i = 0; i < resultsOverTime.size(); i++) {
			ComputationResults r = (ComputationResults) resultsOverTime.get(i);
			t += r.getTotal();
			f += r.getTotalFiltered();
			k += r.getTotalKnowledgeEvents();
			a += r.getTotalAnalyticsEvents();
			an += r.getTotalAnomalyEvents();
			p += r.getTotalProblems();
		}
		setTotal(t);
		setTotalFiltered(f);
		setTotalKnowledgeEvents(k);
		setTotalAnalyticsEvents(a);
		setTotalAnomalyEvents(an);
		setTotalProblems(p);
	}

	/**
	 * Does nothing in this class; updateData calls it after the totals.
	 */
	public void updateTopResults() {
	}

	/**
	 * Does nothing in this class; updateData calls it last.
	 */
	protected void updateExecutionInfo() {
	}

	protected boolean isFixedAfterUpdate() {
		return isFixedAfterUpdate;
	}

	/**
	 * @param isFixedAfterUpdate when true, the next update fixes the data (later updates do nothing)
	 */
	public void setFixedAfterUpdate(boolean isFixedAfterUpdate) {
		this.isFixedAfterUpdate = isFixedAfterUpdate;
	}

	public boolean isSetTopResultsParent() {
		return setTopResultsParent;
	}

	/**
	 * @param setTopResultsParent when false, the top results added keep the parent they came with
	 */
	public void setSetTopResultsParent(boolean setTopResultsParent) {
		this.setTopResultsParent = setTopResultsParent;
	}

	/**
	 * Sets on target the execution info of all the results merged.
	 */
	protected void mergeExecutionInfo(MultiComputationResults target, ComputationResults[] results) {
		// The first info found is the start, and each further one is merged into the running
		// value; target gets null when no result has info.
		ExecutionInfo info = null;
		for (int i = 0; results != null && i < results.length; i++) {
			ExecutionInfo ei = results[i].getExecutionInfo();
			if (ei == null)
				continue;
			info = info == null ? ei : info.mergeExecutionInfo(ei);
		}
		target.setExecutionInfo(info);
	}

	public void resetData() {
		resetData(true);
	}

	/**
	 * With resetAll false, the totals and top results are kept. Time slots are kept either way,
	 * and the fixed flag is cleared so updates work again.
	 */
	public void resetData(boolean resetAll) {
		results.clear();
		allResult = null;
		weight = -1;
		isFixedData = false;
		if (resetAll) {
			total = 0;
			totalFiltered = 0;
			totalKnowledgeEvents = 0;
			totalAnalyticsEvents = 0;
			totalAnomalyEvents = 0;
			totalProblems = 0;
			topResults.clear();
		}
	}

	public void resetExtraData() {
	}

	/* ---------------- over time ---------------- */

	public void addComutationResultsOverTime(ComputationResults result) {
		// Null is ignored; duplicates are not checked, and the order of adding is kept.
		if (result != null)
			resultsOverTime.add(result);
	}

	public ComputationResults[] getResultsOverTime() {
		return (ComputationResults[]) resultsOverTime.toArray(new ComputationResults[resultsOverTime.size()]);
	}

	public void clearOverTimeResults() {
		resultsOverTime.clear();
	}

	public ComputationResults[] getSortedResultsOverTime() {
		// Sorts a copy; the list itself stays in the order of adding.
		ComputationResults[] arr = getResultsOverTime();
		Arrays.sort(arr, resultsTimeComp);
		return arr;
	}

	/**
	 * @return the results over time merged into slots of step ms (empty when the results are
	 *         finer than the step asked for... coarser)
	 */
	public ComputationResults[] getResultsOverTime(long step) {
		// Slots are grouped by the start DateUtil gives for their start and the step. A lone slot
		// is deep-copied, and several are merged into the first without a data update. Nothing is
		// returned without slots, with a step of 0 or less, or when these results' own steps
		// exceed the step.
		ComputationResults[] arr = getSortedResultsOverTime();
		if (arr.length == 0 || step <= 0 || getSteps() > step)
			return new ComputationResults[0];
		// The input is sorted, so the groups come out in time order.
		LinkedHashMap slots = new LinkedHashMap();
		for (int i = 0; i < arr.length; i++) {
			long slotStart = DateUtil.getStartTimeByStep(arr[i].getStartTime(), step);
			Long key = new Long(slotStart);
			List list = (List) slots.get(key);
			if (list == null) {
				list = new ArrayList();
				slots.put(key, list);
			}
			list.add(arr[i]);
		}
		ArrayList result = new ArrayList();
		for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			long slotStart = ((Long) entry.getKey()).longValue();
			List list = (List) entry.getValue();
			ComputationResults first = (ComputationResults) list.get(0);
			ComputationResults r;
			if (list.size() == 1) {
				r = (ComputationResults) first.deepClone();
			} else {
				ComputationResults[] others = (ComputationResults[]) list.subList(1, list.size()).toArray(new ComputationResults[list.size() - 1]);
				// Totals are added up, and the merged copy is not updated here;
				// updateResultsOverTime updates it afterwards.
				r = first.mergeResults(others, true, false);
			}
			r.setSteps(step);
			// Each new slot is clipped to this object's period: slot start 0, step 3,600,000 and
			// period 900,000 to 3,000,000 give a slot from 900,000 to 3,000,000. An end time of 0
			// leaves the slot end unclipped.
			r.setStartTime(Math.max(slotStart, getStartTime()));
			long end = slotStart + step;
			r.setEndTime(getEndTime() > 0 ? Math.min(end, getEndTime()) : end);
			result.add(r);
		}
		return (ComputationResults[]) result.toArray(new ComputationResults[result.size()]);
	}

	/**
	 * Replaces the results over time by their merge into slots of step ms.
	 */
	public void updateResultsOverTime(long step) {
		ComputationResults[] arr = getResultsOverTime(step);
		// An empty regrouping leaves the slots and steps as they were.
		if (arr.length == 0)
			return;
		clearOverTimeResults();
		for (int i = 0; i < arr.length; i++) {
			// The merged slots were not updated when built, so they are updated before being
			// added.
			arr[i].updateData();
			addComutationResultsOverTime(arr[i]);
		}
		setSteps(step);
	}

	public ComputationResults getResultsByTime(long startTime, long endTime) {
		return getResultsByTime(startTime, endTime, true);
	}

	/**
	 * @return a copy holding only the time slots that overlap the period, its totals theirs
	 */
	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime) {
		return getResultsByTime(startTime, endTime, updateDataOverTime, true);
	}

	/**
	 * @param updateData false to leave the copy's data as it was copied (no update)
	 */
	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime, boolean updateData) {
		// Works on a deep copy; this object is not changed.
		ComputationResults result = (ComputationResults) deepClone();
		ComputationResults[] arr = getResultsOverTime();
		// Without slots the copy keeps its full totals, since there is nothing to narrow them by.
		if (arr.length > 0) {
			result.clearOverTimeResults();
			for (int i = 0; i < arr.length; i++) {
				// A slot is kept when it overlaps the period: a slot from 10 to 20 is kept for 15
				// to 30 but not for 20 to 30.
				if (arr[i].getStartTime() < endTime && arr[i].getEndTime() > startTime)
					result.addComutationResultsOverTime((ComputationResults) arr[i].deepClone());
			}
			// Totals are zeroed first because updateTotal returns early on an empty slot list:
			// with no slot in the period, the totals end at 0 instead of keeping the full ones.
			result.total = 0;
			result.totalFiltered = 0;
			result.totalKnowledgeEvents = 0;
			result.totalAnalyticsEvents = 0;
			result.totalAnomalyEvents = 0;
			result.totalProblems = 0;
			result.updateTotal();
		}
		// The period is set to the one asked for, even when the slots cover less of it.
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		if (updateData)
			result.updateData(updateDataOverTime);
		return result;
	}

	public void setDeepStartTime(long startTime) {
		// In this class only this object's start changes, not its slots.
		setStartTime(startTime);
	}

	public void setDeepEndTime(long endTime) {
		setEndTime(endTime);
	}

	/* ---------------- filters ---------------- */

	public ComputationResults getResultsByFilter(ComputationsResultFilter filter) {
		return getResultsByFilter(filter, true);
	}

	/**
	 * @return a copy when these results pass the filter (member, type, thresholds, confidence),
	 *         else null
	 */
	public ComputationResults getResultsByFilter(ComputationsResultFilter filter, boolean updateDataOverTime) {
		if (filter == null)
			return null;
		// Members are matched by the type-id unique id.
		if (!filter.haveMember(getUniqueId()))
			return null;
		// An empty or absent type set accepts every type.
		if (filter.getTypes() != null && !filter.getTypes().isEmpty() && !filter.getTypes().contains(getType()))
			return null;
		if (!filterThresholdsAccepted(filter) || !filterConfidenceAccepted(filter))
			return null;
		// A shallow copy: the maps and lists are new, and their entries are shared with this
		// object.
		return (ComputationResults) clone();
	}

	/**
	 * @return a copy when these results are not among the filter's members, else null
	 */
	public ComputationResults getResultsByFilterNegation(ComputationsResultFilter filter) {
		// The negation checks membership only, not types, thresholds or confidence.
		if (filter == null || filter.haveMember(getUniqueId()))
			return null;
		return (ComputationResults) clone();
	}

	/**
	 * @return true when, for every type with a threshold, the result of that type weighs at
	 *         least the threshold
	 */
	protected boolean filterThresholdsAccepted(ComputationsResultFilter filter) {
		// Every threshold must be met: with threshold "50" for type A, a result A weighing 40
		// rejects, and so does having no result of type A. Values that do not parse as numbers are
		// skipped.
		if (filter == null || filter.getThresholds() == null || filter.getThresholds().isEmpty())
			return true;
		for (Iterator it = filter.getThresholds().entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			double threshold;
			try {
				threshold = Double.parseDouble(String.valueOf(entry.getValue()));
			} catch (NumberFormatException e) {
				continue;
			}
			ComputationResult r = getResultByType((String) entry.getKey());
			if (r == null || r.getWeight() < threshold)
				return false;
		}
		return true;
	}

	protected boolean filterConfidenceAccepted(ComputationsResultFilter filter) {
		// A filter level of 0 or less, or a level of these results below 0, accepts.
		if (filter == null || filter.getConfidenceLevel() <= 0 || confidenceLevel < 0)
			return true;
		return confidenceLevel >= filter.getConfidenceLevel();
	}

	/* ---------------- top results ---------------- */

	protected TopComputationResult createBasicTopComputationResult() {
		TopComputationResult result = new TopComputationResult();
		result.setId(getId());
		result.setName(getName());
		result.setParent(this);
		result.setTotal(getTotal());
		// The weight is cast to short, which drops the fraction: 73.9 becomes 73.
		result.setWeight((short) getWeight());
		result.setType(getType());
		result.setStartTime(getStartTime());
		// The source is added only when set and not empty.
		if (getSourceId() != null && getSourceId().length() > 0)
			result.addSource(getSourceId());
		return result;
	}

	public TopComputationResult createTopComputationResult() {
		return createBasicTopComputationResult();
	}

	/**
	 * Adds the top result to the list, merged into a similar one (same name) when there is one.
	 */
	public static void addTopResult(TopComputationResult topResult, List topResults, ComputationResults parent) {
		if (topResult == null || topResults == null)
			return;
		// Only the first similar top result absorbs the new one, and the parent's updateTopResult
		// hook runs for it.
		for (int i = 0; i < topResults.size(); i++) {
			TopComputationResult tr = (TopComputationResult) topResults.get(i);
			if (tr.isSimiliar(topResult)) {
				tr.mergeResults(topResult);
				if (parent != null)
					parent.updateTopResult(tr);
				return;
			}
		}
		// A clone is stored, so the caller's object never ends up in the list, and later changes
		// to it do not reach the list.
		TopComputationResult tr = (TopComputationResult) topResult.clone();
		topResults.add(tr);
		// The parent is set only when the parent asks for it; the hook runs in both cases.
		if (parent != null && parent.isSetTopResultsParent())
			tr.setParent(parent);
		if (parent != null)
			parent.updateTopResult(tr);
	}

	public void addTopResult(TopComputationResult topResult) {
		addTopResult(topResult, topResults, this);
	}

	public void addTopResultDirectly(TopComputationResult topResult) {
		// No merging, no copy and no parent: the object is added as given, even when a similar one
		// is already there.
		if (topResult != null)
			topResults.add(topResult);
	}

	/**
	 * Does nothing in this class; addTopResult calls it for each top result added or merged.
	 */
	protected void updateTopResult(TopComputationResult topResult) {
	}

	/**
	 * @return the top results, highest weight (then total) first, at most maxNumberOfTopResults
	 *         (all when it is 0 or less)
	 */
	public TopComputationResult[] getTopResults() {
		// Sorts a copy: higher weight first, then higher total. With a limit of 2, weights 5, 9, 9
		// and totals 1, 3, 7 give the 9/7 entry, then the 9/3 one.
		TopComputationResult[] arr = (TopComputationResult[]) topResults.toArray(new TopComputationResult[topResults.size()]);
		Arrays.sort(arr, new Comparator() {
			public int compare(Object o1, Object o2) {
				TopComputationResult t1 = (TopComputationResult) o1;
				TopComputationResult t2 = (TopComputationResult) o2;
				if (t1.getWeight() != t2.getWeight())
					return t2.getWeight() - t1.getWeight();
				return t1.getTotal() == t2.getTotal() ? 0 : (t1.getTotal() > t2.getTotal() ? -1 : 1);
			}
		});
		// Only the first maxNumberOfTopResults after sorting are kept.
		if (maxNumberOfTopResults > 0 && arr.length > maxNumberOfTopResults) {
			TopComputationResult[] tmp = new TopComputationResult[maxNumberOfTopResults];
			System.arraycopy(arr, 0, tmp, 0, maxNumberOfTopResults);
			arr = tmp;
		}
		return arr;
	}

	public void clearTopResults() {
		topResults.clear();
	}

	public void setMaxNumberOfTopResults(int maxNumberOfTopResults) {
		this.maxNumberOfTopResults = maxNumberOfTopResults;
	}

	/* ---------------- merge, subtract, copy ---------------- */

	public ComputationResults mergeResults(ComputationResults[] results) {
		// Totals are added and the copy is updated.
		return mergeResults(results, true, true);
	}

	/**
	 * @return a copy of these results with the given ones merged in: period widened, results of a
	 *         type merged, time slots merged by start time, totals added (when aggregateTotals)
	 *         and top results merged
	 */
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
		// Works on a deep copy and leaves this object as it was; a null array gives just that
		// copy. The steps run in a fixed order: period, per-type results, slots, totals, top
		// results, then the optional update.
		ComputationResults result = (ComputationResults) deepClone();
		if (results == null)
			return result;
		updateBasicResultData(result, results);
		mergeComputationResults(result, results);
		mergeOvertimeResults(result, results, aggregateTotals);
		// The totals are always added; aggregateTotals only reaches the merging of matching slots.
		// When the copy has slots and its update runs, updateTotal replaces these sums with the
		// slot sums.
		mergeTotals(result, results);
		mergeTopResults(result, results);
		if (updateData)
			result.updateData();
		return result;
	}

	protected void updateBasicResultData(ComputationResults result, ComputationResults[] results) {
		long start = result.getStartTime();
		long end = result.getEndTime();
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			// A start of 0 or less counts as unset, so starts 0 and 5,000 give 5,000; the latest
			// end wins.
			if (results[i].getStartTime() > 0 && (start <= 0 || results[i].getStartTime() < start))
				start = results[i].getStartTime();
			if (results[i].getEndTime() > end)
				end = results[i].getEndTime();
			// Steps are taken from the merged results until one gives a positive value.
			if (result.getSteps() <= 0)
				result.setSteps(results[i].getSteps());
		}
		result.setStartTime(start);
		result.setEndTime(end);
	}

	protected void mergeComputationResults(ComputationResults result, ComputationResults[] results) {
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			ComputationResult[] arr = results[i].getResults();
			for (int j = 0; j < arr.length; j++) {
				// Results are matched by type: a new type is added as a clone, and an existing one
				// is merged and put back under its key.
				ComputationResult curr = result.getResultByType(arr[j].getType());
				if (curr == null)
					result.addComputationResult((ComputationResult) arr[j].clone());
				else
					result.addComputationResult(curr.mergeResults(new ComputationResult[] { arr[j] }));
			}
		}
	}

	protected void mergeOvertimeResults(ComputationResults result, ComputationResults[] results, boolean aggregateTotals) {
		// Slots are matched by the exact "start-end" text, so two slots with the same start and
		// different ends stay apart.
		LinkedHashMap slots = new LinkedHashMap();
		ComputationResults[] own = result.getResultsOverTime();
		for (int i = 0; i < own.length; i++)
			slots.put(own[i].getStartTime() + "-" + own[i].getEndTime(), own[i]);
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			ComputationResults[] arr = results[i].getResultsOverTime();
			for (int j = 0; j < arr.length; j++) {
				String key = arr[j].getStartTime() + "-" + arr[j].getEndTime();
				ComputationResults curr = (ComputationResults) slots.get(key);
				// Unmatched slots are deep-copied; matched ones are merged without an update, with
				// aggregateTotals passed on.
				if (curr == null)
					slots.put(key, arr[j].deepClone());
				else
					slots.put(key, curr.mergeResults(new ComputationResults[] { arr[j] }, aggregateTotals, false));
			}
		}
		result.clearOverTimeResults();
		ComputationResults[] merged = (ComputationResults[]) slots.values().toArray(new ComputationResults[slots.size()]);
		// The result's slots end up sorted by start, then end, whatever order they came in.
		Arrays.sort(merged, resultsTimeComp);
		for (int i = 0; i < merged.length; i++)
			result.addComutationResultsOverTime(merged[i]);
	}

	protected void mergeTotals(ComputationResults result, ComputationResults[] results) {
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			// All six totals are added, totalProblems included.
			result.total += results[i].getTotal();
			result.totalFiltered += results[i].getTotalFiltered();
			result.totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
			result.totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
			result.totalAnomalyEvents += results[i].getTotalAnomalyEvents();
			result.totalProblems += results[i].getTotalProblems();
		}
	}

	protected void mergeTopResults(ComputationResults result, ComputationResults[] results) {
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			for (int j = 0; j < results[i].topResults.size(); j++)
				addTopResult((TopComputationResult) results[i].topResults.get(j), result.topResults, result);
		}
	}

	/**
	 * @return a copy with the totals (and matching time slots) of the given results taken off
	 */
	public ComputationResults subtract(ComputationResults resultsToSubtract) {
		// Works on a deep copy; only totals and slots change, and the per-type results and top
		// results stay as copied.
		ComputationResults result = (ComputationResults) deepClone();
		if (resultsToSubtract == null)
			return result;
		// Each total stops at 0: 100 minus 130 gives 0.
		result.total = Math.max(0, total - resultsToSubtract.getTotal());
		result.totalFiltered = Math.max(0, totalFiltered - resultsToSubtract.getTotalFiltered());
		result.totalKnowledgeEvents = Math.max(0, totalKnowledgeEvents - resultsToSubtract.getTotalKnowledgeEvents());
		result.totalAnalyticsEvents = Math.max(0, totalAnalyticsEvents - resultsToSubtract.getTotalAnalyticsEvents());
		result.totalAnomalyEvents = Math.max(0, totalAnomalyEvents - resultsToSubtract.getTotalAnomalyEvents());
		result.totalProblems = Math.max(0, totalProblems - resultsToSubtract.getTotalProblems());
		ComputationResults[] other = resultsToSubtract.getResultsOverTime();
		// When the other results have no slots, the copy's slots are kept untouched.
		if (other.length > 0) {
			HashMap map = new HashMap();
			for (int i = 0; i < other.length; i++)
				map.put(other[i].getStartTime() + "-" + other[i].getEndTime(), other[i]);
			ComputationResults[] own = result.getResultsOverTime();
			result.clearOverTimeResults();
			for (int i = 0; i < own.length; i++) {
				ComputationResults o = (ComputationResults) map.get(own[i].getStartTime() + "-" + own[i].getEndTime());
				// Matching slots are subtracted recursively; every slot, matched or not, is kept
				// only when its total is above 0.
				ComputationResults r = o == null ? own[i] : own[i].subtract(o);
				if (r.getTotal() > 0)
					result.addComutationResultsOverTime(r);
			}
		}
		return result;
	}

	/**
	 * Takes the identity, period and totals of the given results.
	 */
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		if (crs == null)
			return;
		id = crs.id;
		name = crs.name;
		type = crs.type;
		startTime = crs.startTime;
		endTime = crs.endTime;
		steps = crs.steps;
		total = crs.total;
		totalFiltered = crs.totalFiltered;
		totalKnowledgeEvents = crs.totalKnowledgeEvents;
		totalAnalyticsEvents = crs.totalAnalyticsEvents;
		totalAnomalyEvents = crs.totalAnomalyEvents;
		totalProblems = crs.totalProblems;
		weight = crs.weight;
		confidenceLevel = crs.confidenceLevel;
		sourceId = crs.sourceId;
		// Fields are assigned, not copied: executionInfo and execStatus become the same objects as
		// in crs.
		executionInfo = crs.executionInfo;
		execStatus = crs.execStatus;
	}

	/**
	 * Takes everything of the given results but its members: identity, totals, results, time
	 * slots and top results.
	 */
	public void updateFromComputationResults(ComputationResults compResults) {
		if (compResults == null)
			return;
		updateBasicDataFromComputationResults(compResults);
		// The containers are new, but their results, slots and top results are the same objects as
		// in compResults, so changes to one show in the other.
		results = new LinkedHashMap(compResults.results);
		allResult = compResults.allResult;
		resultsOverTime = new ArrayList(compResults.resultsOverTime);
		topResults = new ArrayList(compResults.topResults);
		logicDefs = new HashMap(compResults.logicDefs);
		extraData = compResults.extraData;
		isFixedData = compResults.isFixedData;
	}

	public void copy(ComputationResults compResults) {
		// The same as updateFromComputationResults.
		updateFromComputationResults(compResults);
	}

	/**
	 * Does nothing in this class.
	 */
	public void truncate(int fromLevel) {
	}

	public Object clone() {
		ComputationResults result = null;
		try {
			// Shallow: the four containers are new and their elements shared; on failure the error
			// is logged and null returned.
			result = (ComputationResults) super.clone();
			result.results = new LinkedHashMap(results);
			result.resultsOverTime = new ArrayList(resultsOverTime);
			result.topResults = new ArrayList(topResults);
			result.logicDefs = new HashMap(logicDefs);
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone computation results " + id, e);
		}
		return result;
	}

	/**
	 * @return a copy whose results, time slots and top results are copies too
	 */
	public Object deepClone() {
		// Starts from clone, whose new containers are then refilled with copies; allResult, the
		// logic definitions, executionInfo and execStatus stay shared with this object.
		ComputationResults result = (ComputationResults) clone();
		if (result == null)
			return null;
		result.results = new LinkedHashMap();
		for (Iterator it = results.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			result.results.put(entry.getKey(), ((ComputationResult) entry.getValue()).clone());
		}
		result.resultsOverTime = new ArrayList();
		for (int i = 0; i < resultsOverTime.size(); i++)
			result.resultsOverTime.add(((ComputationResults) resultsOverTime.get(i)).deepClone());
		result.topResults = new ArrayList();
		for (int i = 0; i < topResults.size(); i++)
			result.topResults.add(((TopComputationResult) topResults.get(i)).clone());
		return result;
	}

	/* ---------------- serialization ---------------- */

	public void preWriteSerializable() {
		// Prepares each result, the combined result, each slot (recursively) and each top result
		// for writing.
		ComputationResult[] arr = getResults();
		for (int i = 0; i < arr.length; i++)
			arr[i].preWriteSerializable();
		if (allResult != null)
			allResult.preWriteSerializable();
		for (int i = 0; i < resultsOverTime.size(); i++)
			((ComputationResults) resultsOverTime.get(i)).preWriteSerializable();
		for (int i = 0; i < topResults.size(); i++) {
			TopComputationResult tr = (TopComputationResult) topResults.get(i);
			tr.preWriteSerializable();
			if (clearTopResultParentOnSeralization)
				tr.setParent(null);
		}
		// Shrinks the lists' capacity to their size before the write.
		topResults.trimToSize();
		resultsOverTime.trimToSize();
	}

	public void postReadSerializableBasic() {
		// Containers that came back null are replaced by empty ones, so later code can iterate
		// them.
		if (results == null)
			results = new LinkedHashMap();
		if (resultsOverTime == null)
			resultsOverTime = new ArrayList();
		if (topResults == null)
			topResults = new ArrayList();
		if (logicDefs == null)
			logicDefs = new HashMap();
	}

	public void postReadSerializable() {
		// Containers are restored first; then each result, slot and top result runs its own step.
		// The combined result is not visited.
		postReadSerializableBasic();
		ComputationResult[] arr = getResults();
		for (int i = 0; i < arr.length; i++)
			arr[i].postReadSerializable();
		for (int i = 0; i < resultsOverTime.size(); i++)
			((ComputationResults) resultsOverTime.get(i)).postReadSerializable();
		for (int i = 0; i < topResults.size(); i++)
			((TopComputationResult) topResults.get(i)).postReadSerializable();
	}

	/**
	 * Writes these results serialized (gzip) as computationResultsSer.gz in the folder.
	 */
	public void saveSerializedData(File baseDir) {
		saveSerializedData(baseDir, SERIALIZED_RESULTS_FILE);
	}

	public void saveSerializedData(File baseDir, String fileName) {
		// A folder that cannot be created is logged, and nothing is written.
		if (!baseDir.exists() && !baseDir.mkdirs()) {
			log.error("Failed to create " + baseDir);
			return;
		}
		// A deep copy is written by default because preWriteSerializable changes what it prepares,
		// such as dropping top result parents; the live object keeps its own.
		ComputationResults toWrite = saveSerializedOriginal ? this : (ComputationResults) deepClone();
		ObjectOutputStream oos = null;
		try {
			toWrite.preWriteSerializable();
			oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(new File(baseDir, fileName))));
			oos.writeObject(toWrite);
		} catch (Exception e) {
			// Failures are logged, not thrown.
			log.error("Failed to save serialized computation results of " + id, e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
			// When this object itself was written, postReadSerializable runs on it afterwards.
			if (saveSerializedOriginal)
				postReadSerializable();
		}
	}

	public static ComputationResults loadSerializedData(File baseDir, ComputationsResultFilter filter) {
		return loadSerializedData(baseDir, SERIALIZED_RESULTS_FILE, filter);
	}

	/**
	 * @return the results serialized in the file, narrowed to the filter's period and members;
	 *         null without file
	 */
	public static ComputationResults loadSerializedData(File baseDir, String fileName, ComputationsResultFilter filter) {
		File f = new File(baseDir, fileName);
		// A missing file gives null, and so does a read failure, after logging.
		if (!f.isFile())
			return null;
		ObjectInputStream ois = null;
		ComputationResults result = null;
		try {
			ois = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(f))));
			result = (ComputationResults) ois.readObject();
			result.postReadSerializable();
		} catch (Exception e) {
			log.error("Failed to load serialized computation results " + f, e);
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		// The filter is applied to what was read, as applyFilter describes.
		return applyFilter(result, filter);
	}

	protected static ComputationResults applyFilter(ComputationResults result, ComputationsResultFilter filter) {
		// Member, type, threshold and confidence filtering runs only when the filter sets one of
		// them, and gives null on a miss.
		if (result == null || filter == null)
			return result;
		if (filter.getMembers() != null || (filter.getTypes() != null && !filter.getTypes().isEmpty())
				|| (filter.getThresholds() != null && !filter.getThresholds().isEmpty()) || filter.getConfidenceLevel() > 0) {
			result = result.getResultsByFilter(filter);
		}
		// The period is narrowed only when the filter has both times, its period is narrower than
		// the results', and there are slots to narrow by: results over 0 to 86,400,000 read with
		// 3,600,000 to 7,200,000 keep only the slots overlapping that range.
		if (result != null && filter.getStartTime() > 0 && filter.getEndTime() > 0
				&& (filter.getStartTime() > result.getStartTime() || (result.getEndTime() > 0 && filter.getEndTime() < result.getEndTime()))
				&& result.getResultsOverTime().length > 0) {
			result = result.getResultsByTime(filter.getStartTime(), filter.getEndTime());
		}
		return result;
	}

	/**
	 * Saves these results (and their members) in the folder: the results file, the over-time
	 * file and the serialized file.
	 */
	public void save(File baseDir) {
		// Each file is written on its own and logs its own failure, so one failing does not stop
		// the next.
		saveData0(baseDir);
		saveOverTimeData(baseDir);
		saveSerializedData(baseDir);
	}

	protected void saveData0(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to save computation results " + getName());
			return;
		}
		OutputStream os = null;
		try {
			os = new GZIPOutputStream(new FileOutputStream(new File(baseFile, RESULTS_FILE)));
			// The lines come from write(os, doc), which writes these results as the root line into
			// one new document.
			write(os, XMLUtil.buildXml());
		} catch (Exception e) {
			log.error("Failed to save computation results " + getName(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the time slots of these results and of their members to the over-time file.
	 */
	public void saveOverTimeData(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to save computation results over time " + getName());
			return;
		}
		OutputStream os = null;
		try {
			os = new GZIPOutputStream(new FileOutputStream(new File(baseFile, RESULTS_OVER_TIME_FILE)));
			Document doc = XMLUtil.buildXml();
			// Writes slot lines for this object and, for multi results, for each member in turn.
			writeOverTime(os, doc, this);
		} catch (Exception e) {
			log.error("Failed to save computation results over time " + getName(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected static void writeOverTime(OutputStream os, Document doc, ComputationResults results) throws Exception {
		ComputationResults[] arr = results.getResultsOverTime();
		for (int i = 0; i < arr.length; i++)
			arr[i].writeLine(os, doc, results.getId(), results.getType(), true);
		// Members are visited recursively, so slots of nested members are written too.
		if (results instanceof MultiComputationResults) {
			ComputationResults[] members = ((MultiComputationResults) results).getMembersResults();
			for (int i = 0; i < members.length; i++)
				writeOverTime(os, doc, members[i]);
		}
	}

	/**
	 * Writes these results as the root line.
	 */
	public void write(OutputStream os, Document doc) throws Exception {
		writeLine(os, doc, null, null, false);
	}

	/**
	 * Writes the line of these results under the given parent, then (multi results) the lines of
	 * their members under them.
	 */
	public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult) throws Exception {
		writeLine(os, doc, parentId, parentType, isOverTimeResult);
		// Members are written under this object's id and type, recursively; a slot line never
		// writes members.
		if (this instanceof MultiComputationResults && !isOverTimeResult) {
			ComputationResults[] members = ((MultiComputationResults) this).getMembersResults();
			for (int i = 0; i < members.length; i++)
				members[i].write(os, doc, getId(), getType(), false);
		}
	}

	protected void writeLine(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult) throws Exception {
		StringBuffer line = new StringBuffer();
		line.append(field(getClassKey())).append(FIELDS_SEP);
		line.append(field(type)).append(FIELDS_SEP);
		line.append(field(id)).append(FIELDS_SEP);
		line.append(field(name)).append(FIELDS_SEP);
		line.append(field(parentType)).append(FIELDS_SEP);
		line.append(field(parentId)).append(FIELDS_SEP);
		// 0 marks a slot; a result with steps of 0 or less is written as 1, so only slot lines
		// carry 0.
		line.append(isOverTimeResult ? 0 : (steps > 0 ? steps : 1)).append(FIELDS_SEP);
		line.append(startTime).append(FIELDS_SEP);
		line.append(endTime).append(FIELDS_SEP);
		line.append(savedData).append(FIELDS_SEP);
		line.append(total).append(FIELDS_SEP);
		// Four counts share one field, joined by colons: 12 filtered, 3 knowledge, 0 analytics and
		// 1 anomaly give "12:3:0:1".
		line.append(totalFiltered).append(':').append(totalKnowledgeEvents).append(':').append(totalAnalyticsEvents).append(':')
				.append(totalAnomalyEvents).append(FIELDS_SEP);
		line.append(weight).append(FIELDS_SEP);
		// The per-type results go in as one XML Data element, or "-" when there are none.
		String data = "-";
		ComputationResult[] arr = getResults();
		if (arr.length > 0) {
			Element dataElem = doc.createElement(DATA_TAG);
			for (int i = 0; i < arr.length; i++) {
				Element e = arr[i].getConfiguration(doc);
				if (e != null)
					dataElem.appendChild(e);
			}
			data = XMLUtil.getXml(dataElem, true);
		}
		line.append(field(data)).append(FIELDS_SEP);
		LogicDefData def = (LogicDefData) logicDefs.get("global");
		// The global logic type is written with every line, or "-" when there is none.
		line.append(field(def == null ? null : def.getComputationLogicType())).append(FIELDS_SEP);
		// Extra data is left out of slot lines unless writeExtraDataForOverTime is set.
		String extra = (!isOverTimeResult || writeExtraDataForOverTime) ? getExtraDataAsStr() : null;
		line.append(field(extra));
		line.append('\n');
		// Lines are UTF-8, one per result, each ending in a newline.
		os.write(line.toString().getBytes("UTF-8"));
	}

	protected static String field(String str) {
		// An empty or null value becomes "-", so every field has text; a value that is itself "-"
		// reads back as null, except in the data and extra data fields.
		if (str == null || str.length() == 0)
			return "-";
		StringBuffer buffer = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Tabs and line breaks become spaces: a value with a tab between a and b is written "a
			// b".
			if (c == '\t' || c == '\n' || c == '\r')
				buffer.append(' ');
			else
				buffer.append(c);
		}
		return buffer.toString();
	}

	protected String getExtraDataAsStr() {
		return extraData;
	}

	/**
	 * Loads the results and over-time files of an execution folder, or its serialized file when
	 * there is one.
	 */
	public static ComputationResults load(File baseDir, ComputationsResultFilter filter) {
		// The serialized file wins, and it is already narrowed by the filter when returned.
		ComputationResults result = loadSerializedData(baseDir, filter);
		if (result != null)
			return result;
		ComputationResultsBuilder builder = new ComputationResultsBuilder();
		// The results file goes first and sets the root from its first line; the over-time file
		// needs that root to narrow it to the filter.
		loadData(baseDir, builder, filter, null);
		loadOverTimeData(baseDir, builder, filter, null);
		result = builder.getRootComputationResults();
		if (result != null)
			result.updateData(false);
		return result;
	}

	/**
	 * Reads the results file of the folder into the builder (the first line is the root).
	 */
	public static void loadData(File baseDir, ComputationResultsBuilder builder, ComputationsResultFilter filter, LogBrowsingManager lbm) {
		// With setRoot true, the first line read becomes the root.
		readLines(new File(baseDir, RESULTS_FILE), builder, true);
	}

	public static void loadOverTimeData(File baseDir, ComputationResultsBuilder builder, ComputationsResultFilter filter) {
		loadOverTimeData(baseDir, builder, filter, null);
	}

	/**
	 * Reads the over-time file of the folder into the builder: each slot goes to its result; the
	 * root results are then narrowed to the filter's period.
	 */
	public static void loadOverTimeData(File baseDir, ComputationResultsBuilder builder, ComputationsResultFilter filter, LogBrowsingManager lbm) {
		// With setRoot false, slot lines never set the root.
		readLines(new File(baseDir, RESULTS_OVER_TIME_FILE), builder, false);
		// narrowed to the filter's period, as the serialized results are: an execution read for a
		// period it only overlaps counts only its slots in the period
		ComputationResults narrowed = builder == null || builder.getRootComputationResults() == null ? null : applyFilter(builder.getRootComputationResults(), filter);
		// The builder's root is replaced by the narrowed copy; a filter that rejects the root
		// leaves the root as read.
		if (narrowed != null)
			builder.setRoot(narrowed);
	}

	protected static void readLines(File f, ComputationResultsBuilder builder, boolean setRoot) {
		// A missing file or builder reads nothing.
		if (!f.isFile() || builder == null)
			return;
		BufferedReader reader = null;
		try {
			InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)));
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0)
					continue;
				Object[] fields = parseLine(line);
				// Lines with fewer than 16 fields are skipped.
				if (fields == null)
					continue;
				ComputationResults r = builder.getComputationResultsFromRecord(new Record(fields));
				// The root id has the form type-id, as getUniqueId gives, and is set only once;
				// the first parsed line ends the chance even when it builds no results.
				if (first && setRoot && builder.getRootId() == null && r != null)
					builder.setRootId(r.getType() + "-" + r.getId());
				first = false;
			}
		} catch (Exception e) {
			// A failure, such as a time field that is not a number, stops reading this file; lines
			// read before it stay in the builder.
			log.error("Failed to read computation results " + f, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @return the record fields of a results line, the times as dates and "-" as null
	 */
	protected static Object[] parseLine(String line) {
		// The limit -1 keeps trailing empty fields; fields past the sixteenth are ignored.
		String[] parts = line.split(FIELDS_SEP, -1);
		if (parts.length < 16)
			return null;
		Object[] fields = new Object[16];
		for (int i = 0; i < 16; i++) {
			String s = parts[i];
			// Indexes 13 and 15, the data and extra data, keep "-" as text; every other "-"
			// becomes null.
			fields[i] = "-".equals(s) && i != 13 && i != 15 ? null : s;
		}
		// Start and end are epoch milliseconds turned into Dates; a non-number throws to
		// readLines.
		fields[7] = new Date(Long.parseLong(parts[7]));
		fields[8] = new Date(Long.parseLong(parts[8]));
		return fields;
	}

	/**
	 * @return empty log results (a host's with getEmptyHostComputationResults) for the period
	 */
	public static ComputationResults getEmptyComputationResults(String type, String id, String name, long startTime, long endTime) {
		// Gives log results; getEmptyHostComputationResults gives host results.
		return initEmpty(new LogComputationResults(), type, id, name, startTime, endTime);
	}

	public static ComputationResults getEmptyHostComputationResults(String type, String id, String name, long startTime, long endTime) {
		return initEmpty(new HostComputationResults(), type, id, name, startTime, endTime);
	}

	protected static ComputationResults initEmpty(ComputationResults result, String type, String id, String name, long startTime, long endTime) {
		result.setType(type);
		result.setId(id);
		// The name falls back to the id, and steps span the whole period: 0 to 3,600,000 gives
		// steps of 3,600,000.
		result.setName(name == null ? id : name);
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setSteps(endTime - startTime);
		return result;
	}

	/* ---------------- XML ---------------- */

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Id, name and type are written only when not null; the times, totals and weight always.
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);
		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		elem.setAttribute(STEPS_ATT, String.valueOf(steps));
		elem.setAttribute(TOTAL_ATT, String.valueOf(total));
		elem.setAttribute(TOTAL_FILTERED_ATT, String.valueOf(totalFiltered));
		elem.setAttribute(TOTAL_KNOWLEDGE_ATT, String.valueOf(totalKnowledgeEvents));
		elem.setAttribute(TOTAL_ANALYTICS_ATT, String.valueOf(totalAnalyticsEvents));
		elem.setAttribute(TOTAL_ANOMALY_ATT, String.valueOf(totalAnomalyEvents));
		elem.setAttribute(TOTAL_PROBLEMS_ATT, String.valueOf(totalProblems));
		elem.setAttribute(WEIGHT_ATT, String.valueOf(weight));
		String extra = getExtraDataAsStr();
		if (extra != null)
			elem.setAttribute(EXTRA_DATA_ATT, extra);
		ComputationResult[] arr = getResults();
		for (int i = 0; i < arr.length; i++) {
			Element e = arr[i].getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		// Slots nest as full elements of their own under one ResultsOverTime child, so the tree is
		// written recursively.
		if (!resultsOverTime.isEmpty()) {
			Element overTime = doc.createElement(OVER_TIME_TAG);
			for (int i = 0; i < resultsOverTime.size(); i++)
				overTime.appendChild(((ComputationResults) resultsOverTime.get(i)).getConfiguration(doc));
			elem.appendChild(overTime);
		}
		// Top results, logic definitions and the confidence level are not part of the element.
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Absent attributes give the defaults of a new object: empty id and name, null type, zeros
		// and weight -1.
		id = XMLUtil.getAttribute(elem, ID_ATT, "");
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		type = XMLUtil.getAttribute(elem, TYPE_ATT, (String) null);
		startTime = XMLUtil.getAttribute(elem, START_TIME_ATT, 0L);
		endTime = XMLUtil.getAttribute(elem, END_TIME_ATT, 0L);
		steps = XMLUtil.getAttribute(elem, STEPS_ATT, 0L);
		total = XMLUtil.getAttribute(elem, TOTAL_ATT, 0L);
		totalFiltered = XMLUtil.getAttribute(elem, TOTAL_FILTERED_ATT, 0L);
		totalKnowledgeEvents = XMLUtil.getAttribute(elem, TOTAL_KNOWLEDGE_ATT, 0L);
		totalAnalyticsEvents = XMLUtil.getAttribute(elem, TOTAL_ANALYTICS_ATT, 0L);
		totalAnomalyEvents = XMLUtil.getAttribute(elem, TOTAL_ANOMALY_ATT, 0L);
		totalProblems = XMLUtil.getAttribute(elem, TOTAL_PROBLEMS_ATT, 0L);
		weight = XMLUtil.getAttribute(elem, WEIGHT_ATT, -1d);
		String extra = XMLUtil.getAttribute(elem, EXTRA_DATA_ATT, (String) null);
		if (extra != null)
			setExtraData(extra);
		// Results are added to those already held, and one of the same type replaces the older.
		List list = XMLUtil.getChildsElementsByTagName(elem, ComputationResult.COMPUTATION_RESULT_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ComputationResult r = (ComputationResult) createInstance(e);
			if (r != null) {
				r.setConfiguration(e);
				addComputationResult(r);
			}
		}
		Element overTime = XMLUtil.getFirstElementByTagName(elem, OVER_TIME_TAG);
		if (overTime != null) {
			// Slot elements must carry this object's tag to be read.
			List slots = XMLUtil.getChildsElementsByTagName(overTime, getTagName());
			for (int i = 0; i < slots.size(); i++) {
				Element e = (Element) slots.get(i);
				ComputationResults r = (ComputationResults) createInstance(e);
				if (r != null) {
					r.setConfiguration(e);
					addComutationResultsOverTime(r);
				}
			}
		}
	}

	/* ---------------- plain properties ---------------- */

	public String getUniqueId() {
		// Type and id are joined by a dash; a null type gives "null-" through string
		// concatenation.
		return type + "-" + id;
	}

	public boolean isEmpty() {
		// Top results are not checked: an object with only top results still counts as empty.
		return total == 0 && results.isEmpty() && resultsOverTime.isEmpty();
	}

	/**
	 * @return the highest weight of these results and of their time slots
	 */
	public double getMaxWeight() {
		// Recursive over slots: an own weight of 30, a result of 45 and a slot of 60 give 60.
		double max = weight;
		ComputationResult[] arr = getResults();
		for (int i = 0; i < arr.length; i++)
			max = Math.max(max, arr[i].getWeight());
		for (int i = 0; i < resultsOverTime.size(); i++)
			max = Math.max(max, ((ComputationResults) resultsOverTime.get(i)).getMaxWeight());
		return max;
	}

	/**
	 * There is no alternative parent in this class; both methods give null.
	 */
	public String getAltParentId() {
		return null;
	}

	public String getAltParentType() {
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	/**
	 * Sets the steps under this object's lock (members are added from several threads).
	 */
	public synchronized void setSynchronizedSteps(long steps) {
		this.steps = steps;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotalFiltered() {
		return totalFiltered;
	}

	public void setTotalFiltered(long totalFiltered) {
		this.totalFiltered = totalFiltered;
	}

	public long getTotalKnowledgeEvents() {
		return totalKnowledgeEvents;
	}

	public void setTotalKnowledgeEvents(long totalKnowledgeEvents) {
		this.totalKnowledgeEvents = totalKnowledgeEvents;
	}

	public long getTotalAnalyticsEvents() {
		return totalAnalyticsEvents;
	}

	public void setTotalAnalyticsEvents(long totalAnalyticsEvents) {
		this.totalAnalyticsEvents = totalAnalyticsEvents;
	}

	public long getTotalAnomalyEvents() {
		return totalAnomalyEvents;
	}

	public void setTotalAnomalyEvents(long totalAnomalyEvents) {
		this.totalAnomalyEvents = totalAnomalyEvents;
	}

	public long getTotalProblems() {
		return totalProblems;
	}

	public void setTotalProblems(long totalProblems) {
		this.totalProblems = totalProblems;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setWeight(short weight) {
		this.weight = weight;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public ExecutionInfo getExecutionInfo() {
		return executionInfo;
	}

	public void setExecutionInfo(ExecutionInfo executionInfo) {
		this.executionInfo = executionInfo;
	}

	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}

	public boolean isFixedData() {
		return isFixedData;
	}

	public void setFixedData(boolean isFixedData) {
		this.isFixedData = isFixedData;
	}

	public boolean isSavedData() {
		return savedData;
	}

	public void setSavedData(boolean savedData) {
		this.savedData = savedData;
	}

	public boolean isSaveSerializedOriginal() {
		return saveSerializedOriginal;
	}

	public void setSaveSerializedOriginal(boolean saveSerializedOriginal) {
		this.saveSerializedOriginal = saveSerializedOriginal;
	}

	public void setClearTopResultParentOnSeralization(boolean clearTopResultParentOnSeralization) {
		this.clearTopResultParentOnSeralization = clearTopResultParentOnSeralization;
	}

	public void setWriteExtraDataForOverTime(boolean writeExtraDataForOverTime) {
		this.writeExtraDataForOverTime = writeExtraDataForOverTime;
	}

	public String toString() {
		// Shows the class, the unique id, the total and the weight only.
		return getClass().getName() + "[" + type + "-" + id + ", total=" + total + ", weight=" + weight + "]";
	}

	/**
	 * Compares with < instead of subtracting, so the difference of two long times never needs to
	 * fit an int; equal start and end give 0.
	 */
	static class ResultsTimeComparator implements Comparator, Serializable {

		private static final long serialVersionUID = 1L;

		public int compare(Object o1, Object o2) {
			ComputationResults r1 = (ComputationResults) o1;
			ComputationResults r2 = (ComputationResults) o2;
			if (r1.getStartTime() != r2.getStartTime())
				return r1.getStartTime() < r2.getStartTime() ? -1 : 1;
			if (r1.getEndTime() != r2.getEndTime())
				return r1.getEndTime() < r2.getEndTime() ? -1 : 1;
			return 0;
		}
	}
}

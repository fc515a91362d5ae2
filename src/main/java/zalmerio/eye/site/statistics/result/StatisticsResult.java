package zalmerio.eye.site.statistics.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.StatisticsQuery;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Results of one statistics query: time unit results keyed by result key, plus the list of
 * calculation runs.
 */
public class StatisticsResult implements Cloneable {
	protected static final Logger log = Logger.getLogger(StatisticsResult.class);

	public static final String STATISTICS_RESULT_TAG = "StatisticsResult";

	public static final String TIME_UNIT_RESULTS_TAG = "TimeUnitResults";

	public static final String EXECUTION_INFOS_TAG = "ExecutionInfos";

	public static final String ID_ATT = "id";

	public static final String NAME_ATT = "name";

	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";

	public static final String FIRST_DATA_ATT = "firstData";

	public static final String LAST_DATA_ATT = "lastData";
	// ////////////////////////////////////////
	// Members Declaration and Initialization
	// ////////////////////////////////////////

	/** StatisticQuery id */
	protected String id;

	/** StatisticQuery name */
	protected String name;

	/** Type of the time frames in statistic */
	protected String timeFrameType;

	/** StatisticsTimeUnitResults */
	protected HashMap timeUnitResults = new HashMap();

	/** ExecutionInfos refers to the statistic calculation runs */
	protected List executionInfos = new LinkedList();

	/** First data time in statistic */
	protected long firstData;

	/** Last data time in statistic */
	protected long lastData;

	/** A reference to it's parent StatisticResults */
	protected StatisticsResults parent;

	// ////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////
	// none

	// ////////////////////////////////////////
	// Public Methods
	// ////////////////////////////////////////
	/**
	 * Add new StatisticTimeUnitResult.
	 * 
	 * @param result
	 *            New StatisticTimeUnitResult
	 */
	public void addStatisticsTimeUnitResult(StatisticsTimeUnitResult result) {
		// A result whose key already exists replaces the earlier one.
		timeUnitResults.put(result.getResultKey(), result);
	}

	/**
	 * Return StatisticTimeUnitResult by key.
	 * 
	 * @param key  The time frame key
	 * @return The StatisticTimeUnitResult for this key
	 */
	public StatisticsTimeUnitResult getResultByKey(String key) {
		return (StatisticsTimeUnitResult) timeUnitResults.get(key);
	}

	public StatisticsTimeUnitResult getResultByResult(StatisticsTimeUnitResult result) {
		if (result == null)
			return null;
		// The lookup rule belongs to the passed result, not to this map.
		return result.getBaseResult(timeUnitResults);
	}
	
	public boolean hasTimeUnitResults(){
		if(timeUnitResults.size() > 0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Set the StatisticResult parameters form configuration
	 * 
	 * @param elem The element that represent this StatisticsResult
	 */
	public void setConfiguration(Element elem) {
		// Existing entries are not cleared. Time unit results replace those with the same key, and
		// execution infos are appended.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setTimeFrameType(XMLUtil.getAttribute(elem, TIME_FRAME_TYPE_ATT, null));
		setFirstData(XMLUtil.getAttribute(elem, FIRST_DATA_ATT, -1L));
		setLastData(XMLUtil.getAttribute(elem, LAST_DATA_ATT, -1L));

		// Get time unit results
		Element timeUnitsElement = XMLUtil.getFirstElementByTagName(elem, TIME_UNIT_RESULTS_TAG);

		List list = XMLUtil.getChildsElementsByTagName(timeUnitsElement, "TimeUnitResult");

		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);

			StatisticsTimeUnitResult tur = null;
			// Elements with classKey are built through Configurator, and anything that is not a
			// StatisticsTimeUnitResult is dropped. Elements without classKey become a plain
			// StatisticsTimeUnitResult.
			if (e.hasAttribute("classKey")) {
				Object obj = Configurator.createInstance(e);
				if (obj instanceof StatisticsTimeUnitResult) {
					tur = (StatisticsTimeUnitResult) obj;
				}
			} else {
				tur = new StatisticsTimeUnitResult();
			}

			if (tur != null) {
				tur.setConfiguration(e);
				addStatisticsTimeUnitResult(tur);
			}
		}

		// Get executions information
		Element executionsElement = XMLUtil.getFirstElementByTagName(elem, EXECUTION_INFOS_TAG);
		if (executionsElement != null) {
			list = XMLUtil.getChildsElementsByTagName(executionsElement, StatisticsExecutionInfo.STATISTICS_EXECUTION_INFO_TAG);

			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				StatisticsExecutionInfo executionInfo = new StatisticsExecutionInfo();
				executionInfo.setConfiguration(e);
				addStatisticsExecutionInfo(executionInfo);
			}

		}
	}

	/**
	 * A null id, name or type is left out. firstData and lastData are always written, and they
	 * read back as -1 when absent.
	 */
	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);

		if (id != null)
			elem.setAttribute(ID_ATT, id);

		if (name != null)
			elem.setAttribute(NAME_ATT, name);

		if (timeFrameType != null)
			elem.setAttribute(TIME_FRAME_TYPE_ATT, timeFrameType);

		elem.setAttribute(FIRST_DATA_ATT, String.valueOf(firstData));
		elem.setAttribute(LAST_DATA_ATT, String.valueOf(lastData));
		
		
		return elem;
	}

	/**
	 * Get the StatisticResult configuration.
	 * 
	 * @param doc The Document that our element will be attached to
	 * 
	 * @return The StatisticResult configuration Element
	 */
	public Element getConfiguration(Document doc) {
		Element elem = getBasicConfiguration(doc);

		Element timeUnitsElement = doc.createElement(TIME_UNIT_RESULTS_TAG);
		List list = new LinkedList(timeUnitResults.values());
		// Sorted by key so that the output order does not depend on HashMap order.
		Collections.sort(list, StatisticsTimeUnitResult.keyComp);

		for (int i = 0; i < list.size(); i++) {
			StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult) list.get(i);
			if (tur != null) {
				Element e = tur.getConfiguration(doc);
				if (e != null)
					timeUnitsElement.appendChild(e);
			}
		}
		elem.appendChild(timeUnitsElement);

		// Get executions information
		updateExecutionInfos();

		// The updateExecutionInfos call just before this coalesces this object's runs in place, so
		// writing the configuration changes the list.
		if (executionInfos != null && executionInfos.size() > 0) {
			Element executionInfosElement = doc.createElement(EXECUTION_INFOS_TAG);
			for (int i = 0; i < executionInfos.size(); i++) {
				StatisticsExecutionInfo executionInfo = (StatisticsExecutionInfo) executionInfos.get(i);
				Element e = executionInfo.getConfiguration(doc);
				if (e != null)
					executionInfosElement.appendChild(e);
			}
			elem.appendChild(executionInfosElement);
		}

		return elem;
	}

	protected String getTagName() {
		return STATISTICS_RESULT_TAG;
	}

	/**
	 * Write the statistic results to file.
	 * 
	 * @param file The file to write to
	 */
	public void writeToFile(File file) {
		// Every failure, including opening the file, is ignored, and the method returns normally.
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));

			List list = new LinkedList(timeUnitResults.values());
			Collections.sort(list, StatisticsTimeUnitResult.keyComp);

			for (int i = 0; i < list.size(); i++) {
				StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult) list.get(i);
				if (tur != null) {
					tur.writeToFile(pw);
				}
			}
		} catch (Exception e) {
		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Helper method that add the classKey attribute to the element configuration so it will be
	 * possible later to create the class and set it's configuration from it.
	 * 
	 * @param elem The elem to add attributes to
	 */
	protected void updateElementWithClassKey(Element elem) {
		// A subclass that does not override this is rebuilt as a plain StatisticsResult.
		elem.setAttribute("classKey", "zalmerio.eye.site.statistics.result.StatisticsResult");
	}

	/**
	 * Merge resultToMerge into a copy of this StatisticsResult. Each TimeUnitResult of
	 * resultToMerge is added to the matching TimeUnitResult of the copy.
	 * 
	 * @param resultToMerge The StatisticsResult whose results are merged in
	 * 
	 * @return new StatisticsResult form the two StatisticsResults objects
	 */
	public StatisticsResult merge(StatisticsResult resultToMerge) {
		// Object.clone is shallow, so the copy is given its own time unit result map and execution
		// info list before the addAll and the puts below.
		StatisticsResult statResult = (StatisticsResult) this.clone();
		statResult.setTimeUnitResults(new HashMap(timeUnitResults));
		statResult.setExecutionInfos(new LinkedList(executionInfos));

		statResult.getExecutionInfos().addAll(resultToMerge.getExecutionInfos());
		statResult.updateExecutionInfos();
		// Go over all time units in resultToMerge and their StatisticsTimeUnitResult
		List keysList = new LinkedList((Collection) resultToMerge.getTimeUnitResults().keySet());
		// Keys are merged in time frame order.
		Collections.sort(keysList, new TimeFrameKeyCompartor());

		for (int i = 0; i < keysList.size(); i++) {
			String key = (String) keysList.get(i);
			StatisticsTimeUnitResult turToMerge = resultToMerge.getResultByKey(key);
			StatisticsTimeUnitResult tur = statResult.getResultByResult(turToMerge);
			if (tur != null) {
				// A matching result is combined without a weight function. An unmatched one is
				// taken over, and a MultiStatisticsTimeUnitResult is first turned into its updated
				// result.
				tur = tur.addTimeUnitResult(turToMerge, null);
			} else {
				tur = turToMerge;
				if (tur instanceof MultiStatisticsTimeUnitResult) {
					tur = tur.getUpdatedResult();
				}
			}
			statResult.addStatisticsTimeUnitResult(tur);
		}

		// The range widens to cover both results. A missing firstData of -1 wins the minimum: 100
		// and -1 give -1.
		if (resultToMerge.getFirstData() < statResult.getFirstData())
			statResult.setFirstData(resultToMerge.getFirstData());

		if (resultToMerge.getLastData() > statResult.getLastData())
			statResult.setLastData(resultToMerge.getLastData());

		return statResult;
	}

	/** {@inheritDoc} */
	public Object clone() {
		// Returns null when super.clone fails; the failure is only logged.
		StatisticsResult result = null;
		try {
			result = (StatisticsResult) super.clone();
		} catch (Exception e) {
			log.error("Failed to clone StatisticsResult", e);
		}
		return result;
	}

	public StatisticsTimeUnitResult[] getTimeUnitResults(StatisticsQuery query) {
		if(query == null)
			return null;
		
		return null;
	}
	
	/**
	 * Sorts runs by start and end, then folds each run into the previously kept one. A run stays
	 * separate only if it starts at a different time and strictly after the kept run ends. Runs
	 * 0-10 and 10-20 become 0-20, while 0-10 and 11-20 stay apart. Kept info objects are changed
	 * in place, and the list is replaced.
	 */
	protected void updateExecutionInfos() {
		Collections.sort(executionInfos, StatisticsExecutionInfo.execInfoComp);

		StatisticsExecutionInfo prev = null;
		List list = new LinkedList();

		for (int i = 0; i < executionInfos.size(); i++) {
			StatisticsExecutionInfo info = (StatisticsExecutionInfo) executionInfos.get(i);
			long start = info.getStartTime();
			long end = info.getEndTime();

			long executionTime = info.getExecutionTime();
			boolean statisticsRan = info.isStatisticsRan();
			boolean anomaliesRan = info.isAnomaliesRan();

			if (prev == null) {
				list.add(info);
				prev = info;
			} else if (prev.getStartTime() != start && prev.getEndTime() < start) {
				list.add(info);
				prev = info;
			} else {
				prev.setEndTime(Math.max(prev.getEndTime(), end));

				// The flags of the later-sorted run win when its execution time is not smaller.
				if (executionTime >= prev.getExecutionTime()) {
					prev.setStatisticsRan(statisticsRan);
					prev.setAnomaliesRan(anomaliesRan);
				}

				// prev's end was just widened to cover end, so this holds exactly when both runs
				// started together. Their flags are then ORed.
				if (prev.getStartTime() == start && prev.getEndTime() == end) {
					prev.setStatisticsRan(prev.isStatisticsRan() || statisticsRan);
					prev.setAnomaliesRan(prev.isAnomaliesRan() || anomaliesRan);
				}

				prev.setExecutionTime(executionTime);
			}

		}

		executionInfos = list;
	}

	/**
	 * Keeps runs starting in [startTime, endTime) and runs starting earlier that end after
	 * startTime. An endTime of 0 or less means no upper bound. For 100-200, the runs 50-120 and
	 * 150-400 are kept, while 50-100 and 200-300 are not.
	 */
	public StatisticsExecutionInfo[] getExecutionInfosByTime(long startTime, long endTime) {
		ArrayList list = new ArrayList();

		// Find all the time intervals that intersect with the requested time interval
		if (executionInfos != null && executionInfos.size() > 0) {
			StatisticsExecutionInfo info = null;
			for (int i = 0; i < executionInfos.size(); i++) {
				info = (StatisticsExecutionInfo) executionInfos.get(i);
				if (info.getStartTime() >= startTime) {
					// After start time
					if (endTime <= 0 || info.getStartTime() < endTime) {
						// before end time or there is no end time check
						list.add(info);
					}
				} else if (info.getEndTime() > startTime) {
					list.add(info);
				}
			}
		}

		// Order the list
		Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
		return (StatisticsExecutionInfo[]) list.toArray(new StatisticsExecutionInfo[list.size()]);
	}

	/**
	 * Runs the update command on all StatisticsTimeUnitResults.
	 */
	public void update(){
		// Results go into a new map under the same keys. A map taken earlier from
		// getTimeUnitResults keeps the old results.
		HashMap turs = new HashMap();
		Iterator it = timeUnitResults.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)entry.getValue();
			tur = tur.getUpdatedResult();
			turs.put(key, tur);
		}
		
		this.setTimeUnitResults(turs);
	}
	
	// ////////////////////////////////////////
	// Getters and Setters
	// ////////////////////////////////////////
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

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getTimeUnitResults() {
		return timeUnitResults;
	}

	public void setTimeUnitResults(HashMap timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}

	public StatisticsResults getParent() {
		return parent;
	}

	public void setParent(StatisticsResults parent) {
		this.parent = parent;
	}

	public void addStatisticsExecutionInfos(List list) {
		this.executionInfos.addAll(list);
	}

	public void addStatisticsExecutionInfo(StatisticsExecutionInfo info) {
		this.executionInfos.add(info);
	}

	/**
	 * Returns the live list. updateExecutionInfos replaces it, so a list taken earlier stops being
	 * this object's list.
	 */
	public List getExecutionInfos() {
		return this.executionInfos;
	}

	public StatisticsExecutionInfo[] getExecutionInfosArr() {
		return (StatisticsExecutionInfo[]) this.executionInfos.toArray(new StatisticsExecutionInfo[this.executionInfos.size()]);
	}

	public void setExecutionInfos(List executionInfos) {
		this.executionInfos = executionInfos;
	}

	public long getFirstData() {
		return firstData;
	}

	public void setFirstData(long firstData) {
		this.firstData = firstData;
	}

	public long getLastData() {
		return lastData;
	}

	public void setLastData(long lastData) {
		this.lastData = lastData;
	}

}

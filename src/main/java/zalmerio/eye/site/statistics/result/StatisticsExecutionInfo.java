/*
 * Records one run of the statistics calculation: the time span it covered, how long it took, and
 * whether statistics and anomalies were computed, mapped to XML attributes through
 * setConfiguration and getConfiguration. Two nested comparators order runs by start time, and one
 * of them breaks ties by end time. The static timeFrameExists checks whether a list of runs covers
 * a requested span with the required flags. hashCode is built from start and end only, so runs
 * with equal spans hash alike whatever their flags.
 */
package zalmerio.eye.site.statistics.result;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.util.XMLUtil;

public class StatisticsExecutionInfo extends ExecutionInfo {
	private static final long serialVersionUID = -9113675823004129853L;

	public static final String STATISTICS_EXECUTION_INFO_TAG = "ExecutionInfo";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String EXECUTION_TIME_ATT = "executionTime";
	public static final String STATISTICS_RAN_ATT = "statisticsRan";
	public static final String ANOMALIES_RAN_ATT = "anomaliesRan";

	/**
	 * Both comparators are stateless, so one shared instance of each serves all callers.
	 */
	public static final ExecutionInfosComparator execInfoComp = new ExecutionInfosComparator();
	public static final ExecutionInfosStartComparator execInfoStartComp = new ExecutionInfosStartComparator();

	public static class ExecutionInfosComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 6251073122000727637L;

		public int compare(Object o1, Object o2) {
			// Nulls sort before any non-null info; non-null arguments must be
			// StatisticsExecutionInfo or the casts throw ClassCastException.
			if (o1 == null && o2 == null)
				return 0;

			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			StatisticsExecutionInfo ei1 = (StatisticsExecutionInfo) o1;
			StatisticsExecutionInfo ei2 = (StatisticsExecutionInfo) o2;

			if (ei1.getStartTime() > ei2.getStartTime())
				return 1;

			if (ei1.getStartTime() < ei2.getStartTime())
				return -1;

			// Equal starts are ordered by end, so runs (10,50) and (10,30) sort as (10,30) then
			// (10,50).
			if (ei1.getEndTime() > ei2.getEndTime())
				return 1;

			if (ei1.getEndTime() < ei2.getEndTime())
				return -1;

			return 0;
		}
	}

	public static class ExecutionInfosStartComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 8191990385447268184L;

		public int compare(Object o1, Object o2) {
			if (o1 == null && o2 == null)
				return 0;

			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			StatisticsExecutionInfo ei1 = (StatisticsExecutionInfo) o1;
			StatisticsExecutionInfo ei2 = (StatisticsExecutionInfo) o2;

			// Only start times count here, so (10,50) and (10,30) compare as equal.
			if (ei1.getStartTime() > ei2.getStartTime())
				return 1;

			if (ei1.getStartTime() < ei2.getStartTime())
				return -1;

			return 0;
		}
	}

	/** The time frame key this execution covers */
	protected String timeFrameKey;

	/** The time the execution started */
	protected long startTime;

	/** The last data that exists in this execution */
	protected long endTime;

	/** How much time the execution take */
	protected long executionTime;

	/** Flag to see if the statistics calculation was ran at this execution */
	protected boolean statisticsRan;

	/** Flag to see if the anomalies calculation was ran at this execution */
	protected boolean anomaliesRan;

	public StatisticsExecutionInfo() {

	}

	/**
	 * executionTime stays 0 and both flags stay false until set.
	 */
	public StatisticsExecutionInfo(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public StatisticsExecutionInfo(long startTime, long endTime, long executionTime, boolean statisticsRan, boolean anomaliesRan) {
		this(startTime, endTime);
		this.executionTime = executionTime;
		this.statisticsRan = statisticsRan;
		this.anomaliesRan = anomaliesRan;
	}

	public int hashCode() {
		return new StringBuilder().append(startTime).append("-").append(endTime).toString().hashCode();
	}

	public void setConfiguration(Element elem) {
		// Missing time attributes read as -1; a missing statisticsRan reads as true and a missing
		// anomaliesRan as false. timeFrameKey is neither read nor written here.
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, -1L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, -1L));
		setExecutionTime(XMLUtil.getAttribute(elem, EXECUTION_TIME_ATT, -1L));
		setStatisticsRan(XMLUtil.getAttribute(elem, STATISTICS_RAN_ATT, true));
		setAnomaliesRan(XMLUtil.getAttribute(elem, ANOMALIES_RAN_ATT, false));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STATISTICS_EXECUTION_INFO_TAG);
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		elem.setAttribute(EXECUTION_TIME_ATT, String.valueOf(getExecutionTime()));
		elem.setAttribute(STATISTICS_RAN_ATT, String.valueOf(isStatisticsRan()));
		elem.setAttribute(ANOMALIES_RAN_ATT, String.valueOf(isAnomaliesRan()));

		return elem;
	}

	public static boolean timeFrameExists(StatisticsExecutionInfo[] executionInfos, long startTime, long endTime){
		// Default check: statistics must have run, and anomalies are not required.
		return timeFrameExists(executionInfos, startTime, endTime, true, false);
	}

	public static boolean timeFrameExists(StatisticsExecutionInfo[] executionInfos, long startTime, long endTime, boolean statisticsRan,
			boolean anomaliesRan) {
		// executionInfos must be non-null. The first entry whose end is not before startTime
		// decides the answer, so the array is scanned in its given order and later entries are
		// never consulted.
		for (int i = 0; i < executionInfos.length; i++) {
			StatisticsExecutionInfo info = executionInfos[i];
			long start = info.getStartTime();
			long end = info.getEndTime();

			if (end < startTime)
				continue;

			// The requested span must lie inside that entry. With entries (0,100) and (100,200), a
			// request for (150,180) skips the first and is checked against the second's flags. A
			// request for (50,150) meets the first, overruns its end of 100 and gives false.
			if (startTime < start || endTime > end)
				return false;

			boolean result = true;
			// With both flags required, the result is true only if the entry ran both; with
			// neither required, any containing entry gives true.
			if (statisticsRan) {
				result = info.isStatisticsRan();
			}

			if (anomaliesRan) {
				result = result && info.isAnomaliesRan();
			}

			return result;
		}

		// Reached when no entry reaches startTime, including when the array is empty.
		return false;
	}

	// ////////////////////////////////////////////////////////////
	// Getters and Setters
	// ////////////////////////////////////////////////////////////
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isAnomaliesRan() {
		return anomaliesRan;
	}

	public void setAnomaliesRan(boolean anomaliesRan) {
		this.anomaliesRan = anomaliesRan;
	}

	public boolean isStatisticsRan() {
		return statisticsRan;
	}

	public void setStatisticsRan(boolean statisticsRan) {
		this.statisticsRan = statisticsRan;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String getTimeFrameKey() {
		return timeFrameKey;
	}

	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}
}

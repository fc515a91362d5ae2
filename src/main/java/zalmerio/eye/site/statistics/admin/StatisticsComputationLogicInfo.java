/*
 * Holds the settings of a statistics computation and converts them to and from one XML element.
 * The field defaults and the defaults passed to XMLUtil.getAttribute are the same values, so an
 * element with none of the attributes gives the same settings as a new object. Writing always
 * emits all six attributes, defaults included.
 */
package zalmerio.eye.site.statistics.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The configuration of a statistics computation logic, read from and written to a
 * "StatisticsComputationLogicInfo" element: the bucket (step) size in ms (-1 for the whole
 * period), whether the day of week is part of the time unit keys, whether weekends are computed,
 * and the last value rules.
 */
public class StatisticsComputationLogicInfo {

	public static final String STATISTICS_COMPUTATION_LOGIC_INFO_TAG = "StatisticsComputationLogicInfo";
	public static final String STATISTICS_BUCKETS_SIZE_ATT = "statisticsBucketsSize";
	public static final String USE_DOW_ATT = "useDow";
	public static final String COMPUTE_WEEKENDS_ATT = "computeWeekends";
	public static final String USE_LAST_VALUE_AS_MEAN_ATT = "useLastValueAsMean";
	public static final String MIN_LAST_VALUE_WEIGHT_ATT = "minLastValueWeight";
	public static final String MIN_DATA_FOR_INITIAL_STATISTICS_ATT = "minDataForInitialStatistics";

	/**
	 * One hour, since 3600000 ms = 60 × 60 × 1000; with this default a day splits into 24 buckets.
	 */
	protected long statisticsBucketsSize = 3600000L;
	protected boolean useDow = true;
	protected boolean computeWeekends = true;
	protected boolean useLastValueAsMean = false;
	protected int minLastValueWeight = -1;
	protected long minDataForInitialStatistics = 0;

	public void setConfiguration(Element elem) {
		// Each default is typed to match its field, so 3600000L and 0L give long reads and -1 an
		// int read. The element's tag name is not checked; only its attributes are read.
		statisticsBucketsSize = XMLUtil.getAttribute(elem, STATISTICS_BUCKETS_SIZE_ATT, 3600000L);
		useDow = XMLUtil.getAttribute(elem, USE_DOW_ATT, true);
		computeWeekends = XMLUtil.getAttribute(elem, COMPUTE_WEEKENDS_ATT, true);
		useLastValueAsMean = XMLUtil.getAttribute(elem, USE_LAST_VALUE_AS_MEAN_ATT, false);
		minLastValueWeight = XMLUtil.getAttribute(elem, MIN_LAST_VALUE_WEIGHT_ATT, -1);
		minDataForInitialStatistics = XMLUtil.getAttribute(elem, MIN_DATA_FOR_INITIAL_STATISTICS_ATT, 0L);
	}

	public Element getConfiguration(Document doc) {
		// Created on the given document but not appended to it; the caller places it.
		Element elem = doc.createElement(STATISTICS_COMPUTATION_LOGIC_INFO_TAG);
		// String.valueOf writes numbers in decimal and booleans as "true" or "false".
		elem.setAttribute(STATISTICS_BUCKETS_SIZE_ATT, String.valueOf(statisticsBucketsSize));
		elem.setAttribute(USE_DOW_ATT, String.valueOf(useDow));
		elem.setAttribute(COMPUTE_WEEKENDS_ATT, String.valueOf(computeWeekends));
		elem.setAttribute(USE_LAST_VALUE_AS_MEAN_ATT, String.valueOf(useLastValueAsMean));
		elem.setAttribute(MIN_LAST_VALUE_WEIGHT_ATT, String.valueOf(minLastValueWeight));
		elem.setAttribute(MIN_DATA_FOR_INITIAL_STATISTICS_ATT, String.valueOf(minDataForInitialStatistics));
		return elem;
	}

	public long getStatisticsBucketsSize() {
		return statisticsBucketsSize;
	}

	public void setStatisticsBucketsSize(long statisticsBucketsSize) {
		this.statisticsBucketsSize = statisticsBucketsSize;
	}

	public boolean isUseDow() {
		return useDow;
	}

	public void setUseDow(boolean useDow) {
		this.useDow = useDow;
	}

	public boolean isComputeWeekends() {
		return computeWeekends;
	}

	public void setComputeWeekends(boolean computeWeekends) {
		this.computeWeekends = computeWeekends;
	}

	public boolean isUseLastValueAsMean() {
		return useLastValueAsMean;
	}

	public void setUseLastValueAsMean(boolean useLastValueAsMean) {
		this.useLastValueAsMean = useLastValueAsMean;
	}

	public int getMinLastValueWeight() {
		return minLastValueWeight;
	}

	public void setMinLastValueWeight(int minLastValueWeight) {
		this.minLastValueWeight = minLastValueWeight;
	}

	public long getMinDataForInitialStatistics() {
		return minDataForInitialStatistics;
	}

	public void setMinDataForInitialStatistics(long minDataForInitialStatistics) {
		this.minDataForInitialStatistics = minDataForInitialStatistics;
	}
}

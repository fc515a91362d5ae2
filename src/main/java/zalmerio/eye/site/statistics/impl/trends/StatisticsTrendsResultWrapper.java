/*
 * Narrows the results held by the parent wrapper to trends results with instanceof checks, so a
 * caller gets null instead of a ClassCastException when another result type is held.
 */
package zalmerio.eye.site.statistics.impl.trends;

import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

/**
 * A time unit result wrapper holding a trends result
 */
public class StatisticsTrendsResultWrapper extends StatisticsTimeUnitResultWrapper {

	/**
	 * Returns the wrapped trends result, null when the result is not a trends result
	 */
	public StatisticsTrendsResult getTrendsResult() {
		return (getResult() instanceof StatisticsTrendsResult) ? (StatisticsTrendsResult)getResult() : null;
	}

	/**
	 * Returns the last result as a trends result, null when it is not one
	 */
	public StatisticsTrendsResult getLastTrendsResult() {
		return (getLastResult() instanceof StatisticsTrendsResult) ? (StatisticsTrendsResult)getLastResult() : null;
	}
}

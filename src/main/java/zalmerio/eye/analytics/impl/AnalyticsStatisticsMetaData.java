/*
 * Carries the earlier statistics results alongside the base meta data, outside serialization.
 */
package zalmerio.eye.analytics.impl;

import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.site.statistics.result.StatisticsResults;

/**
 * Meta data carrying the base statistics (earlier results) the analyzed records are compared with.
 */
public class AnalyticsStatisticsMetaData extends AnalyticsMetaData
{
	private static final long serialVersionUID = 1L;

	/**
	 * transient, so the base results are not serialized and a deserialized instance holds null
	 * until they are set again.
	 */
	protected transient StatisticsResults baseResults;

	public StatisticsResults getBaseResults()
	{
		return baseResults;
	}

	public void setBaseResults(StatisticsResults baseResults)
	{
		this.baseResults = baseResults;
	}
}

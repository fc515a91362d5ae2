/*
 * Folds one AnalyzerInfo into another for the "TOTAL" statistic.
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

/**
 * The sum of the values; counts add up.
 */
public class TotalStatistics extends AnalyzerFieldStatistics
{
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		// For example, 7 plus 5 gives 12; the value is a long.
		info.setValue(info.getValue() + infoToAdd.getValue());
		updateAnalyzerInfoCount(info, infoToAdd);
	}

	public String getKey()
	{
		return "TOTAL";
	}
}

/*
 * Folds one AnalyzerInfo into another for the "MIN" statistic.
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

/**
 * The smallest value; counts add up.
 */
public class MinStatistics extends AnalyzerFieldStatistics
{
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		// On a tie the value already held is kept.
		if (infoToAdd.getValue() < info.getValue())
			info.setValue(infoToAdd.getValue());
		updateAnalyzerInfoCount(info, infoToAdd);
	}

	public String getKey()
	{
		return "MIN";
	}
}

/*
 * Folds one AnalyzerInfo into another for the "AVG" statistic. The stored value is a rounded mean
 * weighted by the counts.
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

/**
 * The mean of the values: counts add up and the value becomes the mean weighted by the counts.
 */
public class AvgStatistics extends AnalyzerFieldStatistics
{
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		int count = info.getCount() + infoToAdd.getCount();
		// With both counts 0 the division is skipped and the value left as is. For example, value
		// 10 with count 2 plus value 4 with count 1 gives round(24 / 3) = 8, and 10 with count 1
		// plus 5 with count 1 gives round(7.5) = 8.
		if (count > 0)
			info.setValue(Math.round((double) (info.getValue() * info.getCount() + infoToAdd.getValue() * infoToAdd.getCount()) / count));
		info.setCount(count);
	}

	public String getKey()
	{
		return "AVG";
	}
}

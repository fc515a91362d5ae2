/*
 * Computation logic whose time unit results are continuous results; when a wrapper is updated, the
 * last result of that wrapper's last wrapper is stamped with the wrapper's start and end time,
 * recorded as either available or missing data.
 */
package zalmerio.eye.site.statistics.impl.continuous;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

public class ContinuousComputationLogic extends StatisticsComputationLogic {

	@Override
	protected StatisticsTimeUnitResult createStatisticsTimeUnitResult() {
		return new StatisticsContinuousResult();
	}

	@Override
	protected void updateStatisticsTimeUnitResultWrapper(
			StatisticsTimeUnitResultWrapper w) {
		if (w != null) {
			StatisticsTimeUnitResultWrapper wrapper = w.getLastWrapper();
			if (wrapper != null) {
				StatisticsTimeUnitResult lastResult = wrapper.getLastResult();
				if (lastResult != null) {
					if (lastResult instanceof StatisticsContinuousResult) {
						StatisticsContinuousResult continuousResult = (StatisticsContinuousResult)lastResult;
						long startTime = wrapper.getStartTime();
						long endTime = wrapper.getEndTime();
						// A positive mean counts the span as available; a mean of zero, below zero
						// or NaN records it as missing. Start 1000 and end 4000 give a length of
						// 3000.
						if (continuousResult.getMean() > 0) {
							continuousResult.setDataAvailableFrom(startTime);
							continuousResult.setDataAvailableTo(endTime);
							continuousResult.setAvailableData(endTime - startTime);
						}
						else {
							continuousResult.setDataMissingFrom(startTime);
							continuousResult.setDataMissingTo(endTime);
							continuousResult.setMissingData(endTime - startTime);
						}
					}
				}
			}
		}
	}

}

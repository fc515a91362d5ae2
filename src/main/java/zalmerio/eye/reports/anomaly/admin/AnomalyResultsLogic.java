/*
 * Defines how two results of the same time unit are merged, at three levels: whole time units,
 * time units with dimensions, and single contexts.
 */
package zalmerio.eye.reports.anomaly.admin;

import zalmerio.eye.reports.anomaly.result.AnomalyContextResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;

/**
 * How two anomaly results of the same time unit (from different runs or merged keys) are combined
 * into one.
 */
public interface AnomalyResultsLogic
{
	public AnomalyTimeUnitResult mergeResults(AnomalyTimeUnitResult result, AnomalyTimeUnitResult baseResult);

	/**
	 * Takes dimension results but is declared to return the plain time-unit type.
	 */
	public AnomalyTimeUnitResult mergeResults(AnomalyDimTimeUnitResult result, AnomalyDimTimeUnitResult baseResult);

	public AnomalyContextResult mergeResults(AnomalyContextResult result, AnomalyContextResult baseResult);
}

/*
 * Static factories that turn one computed alert into result objects: a host-level result and a
 * per-measurement result. Both cover the alert's start and end time and carry totals built by
 * createHostMeasurementTotals from the same alert.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.HostMeasurementComputationResults;

/**
 * Builds the computation results of a host's measurements from computed alerts.
 */
public class HostComputationHelper
{
	public static final String HOST_TYPE = "Host";

	/**
	 * @return the totals of the alert, for the given measurement (device) id
	 */
	public static HostMeasurementTotals createHostMeasurementTotals(HostMeasurementInfo alert, String measurementId, boolean useValues)
	{
		// Uses the totals object registered for the alert's measurement type when there is one,
		// and a generic HostMeasurementTotals otherwise. Either way it is filled from the alert
		// for the given id.
		HostMeasurementTotals totals = HostMeasurementTotals.getHostMeasurementTotals(alert.getMeasurementType());
		if (totals == null)
			totals = new HostMeasurementTotals();
		totals.updateFromComputationInfo(alert, measurementId, useValues);
		return totals;
	}

	/**
	 * @return the results of a host over the alert's time span, holding the alert's totals
	 */
	public static HostComputationResults createHostComputationResults(int steps, int totalProblems, String id, String host,
			String measurementId, HostMeasurementInfo alert, boolean useValues)
	{
		HostComputationResults result = new HostComputationResults();
		result.setId(id);
		// The host serves as the display name, while the id passed in identifies the result.
		result.setName(host);
		result.setType(HOST_TYPE);
		result.setStartTime(alert.getStartTime());
		result.setEndTime(alert.getEndTime());
		result.setSteps(steps);
		result.setTotalProblems(totalProblems);
		// Adds a single totals entry, built for the measurementId given here rather than for the
		// alert's own id.
		result.addHostMeasurementTotals(createHostMeasurementTotals(alert, measurementId, useValues));
		return result;
	}

	/**
	 * @return the results of one measurement (device) over the alert's time span
	 */
	public static ComputationResults createHostMeasurementsResults(long steps, int totalProblems, HostMeasurementInfo alert, boolean useValues)
	{
		HostMeasurementComputationResults result = new HostMeasurementComputationResults();
		// The alert id serves as the id, the name and the totals' measurement id, so this result
		// is keyed by the measurement (device) itself.
		result.setId(alert.getId());
		result.setName(alert.getId());
		result.setType(HOST_TYPE);
		result.setMeasurementType(alert.getMeasurementType());
		result.setStartTime(alert.getStartTime());
		result.setEndTime(alert.getEndTime());
		result.setSteps(steps);
		result.setTotalProblems(totalProblems);
		result.setHostMeasurementTotals(createHostMeasurementTotals(alert, alert.getId(), useValues));
		return result;
	}
}

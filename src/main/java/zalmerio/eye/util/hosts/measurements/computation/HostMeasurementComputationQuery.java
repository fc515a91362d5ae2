package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.computation.ComputationQuery;

/**
 * A computation of a host's measurements: the computation query (time range, steps...) and the
 * logic (alert definitions) to compute them with.
 */
public class HostMeasurementComputationQuery extends ComputationQuery
{
	private static final long serialVersionUID = 1L;

	protected HostMeasurementComputationLogic hostMeasurementComputationLogic;

	public HostMeasurementComputationLogic getHostMeasurementComputationLogic()
	{
		return hostMeasurementComputationLogic;
	}

	public void setHostMeasurementComputationLogic(HostMeasurementComputationLogic hostMeasurementComputationLogic)
	{
		this.hostMeasurementComputationLogic = hostMeasurementComputationLogic;
	}
}

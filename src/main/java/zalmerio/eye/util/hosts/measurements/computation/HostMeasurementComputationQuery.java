/*
 * Pairs a ComputationQuery's settings with the alert logic used to compute a host's measurements.
 * updateFromComputationQuery copies the general settings field by field from another query and
 * leaves the logic alone, so the logic has to be set separately through its setter.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.computation.ComputationQuery;

/**
 * A computation of a host's measurements: the computation query (time range, steps...) and the
 * logic (alert definitions) to compute them with.
 */
public class HostMeasurementComputationQuery extends ComputationQuery
{
	/**
	 * A fixed serial version, which keeps serialized queries compatible as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	protected HostMeasurementComputationLogic hostMeasurementComputationLogic;

	/**
	 * Takes the time range, steps and the other settings of the given computation query.
	 */
	public void updateFromComputationQuery(ComputationQuery query)
	{
		// A null query leaves every setting as it was.
		if (query == null)
			return;
		// Each setting is copied one by one, so a setting added to ComputationQuery is not carried
		// over unless a matching line is added here.
		setStartTime(query.getStartTime());
		setEndTime(query.getEndTime());
		setSteps(query.getSteps());
		setComputationExecutionId(query.getComputationExecutionId());
		setCpuLimit(query.getCpuLimit());
		setMembersOnly(query.getMembersOnly());
		setHostsOnly(query.getHostsOnly());
		setHostsIds(query.getHostsIds());
		setNumMembers(query.getNumMembers());
		setBaseFile(query.getBaseFile());
		setGroup(query.getGroup());
		setRunComputation(query.isRunComputation());
		setRunStatistics(query.isRunStatistics());
		setRunKnowledge(query.isRunKnowledge());
		setRunAnalytics(query.isRunAnalytics());
	}

	public HostMeasurementComputationLogic getHostMeasurementComputationLogic()
	{
		return hostMeasurementComputationLogic;
	}

	public void setHostMeasurementComputationLogic(HostMeasurementComputationLogic hostMeasurementComputationLogic)
	{
		this.hostMeasurementComputationLogic = hostMeasurementComputationLogic;
	}
}

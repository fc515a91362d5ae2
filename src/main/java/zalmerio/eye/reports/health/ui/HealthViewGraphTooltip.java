/*
 * Carries what a graph point's tooltip shows: the computation results of that point and the root's
 * total event count, each stored as given. The total is 0 until set.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;

/**
 * The tooltip of a point of a health view graph: the computation results of the point and the total number of events of the root.
 */
public class HealthViewGraphTooltip
{
	protected ComputationResults computationResults;
	protected long rootTotalEvents;

	public ComputationResults getComputationResults()
	{
		return computationResults;
	}

	public void setComputationResults(ComputationResults computationResults)
	{
		this.computationResults = computationResults;
	}

	public long getRootTotalEvents()
	{
		return rootTotalEvents;
	}

	public void setRootTotalEvents(long rootTotalEvents)
	{
		this.rootTotalEvents = rootTotalEvents;
	}
}

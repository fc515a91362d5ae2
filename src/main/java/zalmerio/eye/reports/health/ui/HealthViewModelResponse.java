/*
 * Pairs the computation results produced for a health view request with the set of log ids they
 * were gathered from. Both are stored by reference and start null.
 */
package zalmerio.eye.reports.health.ui;

import java.util.Set;
import zalmerio.eye.computation.ComputationResults;

/**
 * What the health view model helper answers: the computation results of the current node and the ids of the logs they come from.
 */
public class HealthViewModelResponse
{
	protected ComputationResults computationResults;
	protected Set logIds;

	public ComputationResults getComputationResults()
	{
		return computationResults;
	}

	public void setComputationResults(ComputationResults computationResults)
	{
		this.computationResults = computationResults;
	}

	public Set getLogIds()
	{
		return logIds;
	}

	public void setLogIds(Set logIds)
	{
		this.logIds = logIds;
	}
}

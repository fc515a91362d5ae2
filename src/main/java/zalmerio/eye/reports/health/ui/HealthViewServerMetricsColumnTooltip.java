/*
 * Holds a single ComputationResults reference that a caller stores with the setter and reads back
 * with the getter; nothing here computes or checks it.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;

/**
 * The tooltip of a server metrics column: the host metrics results of the element.
 */
public class HealthViewServerMetricsColumnTooltip
{
	/**
	 * Null until the setter is called; the field keeps the reference it is given, so later changes
	 * to that object show through here.
	 */
	protected ComputationResults multiHostComputationResults;

	public ComputationResults getMultiHostComputationResults()
	{
		return multiHostComputationResults;
	}

	public void setMultiHostComputationResults(ComputationResults multiHostComputationResults)
	{
		this.multiHostComputationResults = multiHostComputationResults;
	}
}

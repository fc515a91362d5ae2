/*
 * Describes the point whose tooltip is wanted: the health view result it belongs to, the graph
 * type code, the ids of the elements drawn and the point's start and end timestamps. Fields are
 * stored as given, so the element id set is shared with the caller.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

/**
 * Asks for the tooltip of a health view graph point: the view result, the graph type (0 -
 * problems, 1 - cpu metrics, 2 - memory metrics), the elements shown and the time span of the
 * point.
 */
public class HealthViewGraphTooltipQuery
{
	protected HealthViewResult healthViewResult;
	/**
	 * Other values than the codes in the class comment are not rejected here.
	 */
	protected int graphType;
	protected HashSet elementIds;
	protected long startTimestamp;
	protected long endTimestamp;

	public HealthViewResult getHealthViewResult()
	{
		return healthViewResult;
	}

	public void setHealthViewResult(HealthViewResult healthViewResult)
	{
		this.healthViewResult = healthViewResult;
	}

	public int getGraphType()
	{
		return graphType;
	}

	public void setGraphType(int graphType)
	{
		this.graphType = graphType;
	}

	public HashSet getElementIds()
	{
		return elementIds;
	}

	public void setElementIds(HashSet elementIds)
	{
		this.elementIds = elementIds;
	}

	public long getStartTimestamp()
	{
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp)
	{
		this.startTimestamp = startTimestamp;
	}

	public long getEndTimestamp()
	{
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp)
	{
		this.endTimestamp = endTimestamp;
	}
}

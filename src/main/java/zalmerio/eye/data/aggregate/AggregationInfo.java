/*
 * Holds two flags that mark whether aggregation to the filter stage and to the knowledge stage has
 * happened; clear sets both back to false so one instance can be reused.
 */
package zalmerio.eye.data.aggregate;

public class AggregationInfo
{
	protected boolean aggregatedToFilter;
	protected boolean aggregatedToKnowledge;
	
	public void clear()
	{
		setAggregatedToFilter(false);
		setAggregatedToKnowledge(false);
	}
	
	public boolean isAggregatedToKnowledge()
	{
		return aggregatedToKnowledge;
	}
	
	public void setAggregatedToKnowledge(boolean aggregatedToKnowledge)
	{
		this.aggregatedToKnowledge = aggregatedToKnowledge;
	}
	
	public boolean isAggregatedToFilter()
	{
		return aggregatedToFilter;
	}
	
	public void setAggregatedToFilter(boolean aggregatedToFilter)
	{
		this.aggregatedToFilter = aggregatedToFilter;
	}
}

/*
 * A plain mutable request. All three fields start null, and the lists are untyped.
 */
package zalmerio.eye.analytics.common;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;

/**
 * What to analyze, as asked of the AnalyticsManager: the logs (ids and names) and the time range.
 */
public class AnalyticsManagerRequest
{
	/**
	 * The ids and names are kept in two separate lists; nothing here ties the entries of one to
	 * the other.
	 */
	protected List logIds;
	protected List logNames;
	protected DateFilter timeFilter;

	public List getLogIds()
	{
		return logIds;
	}

	public void setLogIds(List logIds)
	{
		this.logIds = logIds;
	}

	public List getLogNames()
	{
		return logNames;
	}

	public void setLogNames(List logNames)
	{
		this.logNames = logNames;
	}

	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}
}

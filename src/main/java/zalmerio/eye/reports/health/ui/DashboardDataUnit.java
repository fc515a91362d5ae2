/*
 * Holds one cached span of dashboard data: its time range and step, log and host results kept in
 * maps, and the computation execution id or search term it was built for. Fields are set one by
 * one with no checks; only clone does more than store or return a value.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;

/**
 * A cached span of dashboard data: its time range and step, the computation results of the logs
 * and hosts by id, and the computation execution or search term it was computed for.
 */
public class DashboardDataUnit implements Cloneable
{
	protected long startTime;
	protected long endTime;
	protected long step;
	protected HashMap logsMap = new HashMap();
	protected HashMap hostsMap = new HashMap();
	protected String computationExecutionId;
	protected String searchTerm;

	/**
	 * The copy has its own logs and hosts maps; the results in them are shared.
	 */
	public Object clone()
	{
		try
		{
			DashboardDataUnit result = (DashboardDataUnit)super.clone();
			// A null map stays null in the copy instead of becoming an empty one.
			result.logsMap = (logsMap == null) ? null : new HashMap(logsMap);
			result.hostsMap = (hostsMap == null) ? null : new HashMap(hostsMap);
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this catch is not expected to run; wrapping the
			// checked exception lets clone do without a throws clause.
			throw new RuntimeException(e);
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public HashMap getLogsMap()
	{
		return logsMap;
	}

	public void setLogsMap(HashMap logsMap)
	{
		this.logsMap = logsMap;
	}

	public HashMap getHostsMap()
	{
		return hostsMap;
	}

	public void setHostsMap(HashMap hostsMap)
	{
		this.hostsMap = hostsMap;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm)
	{
		this.searchTerm = searchTerm;
	}
}

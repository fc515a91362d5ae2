/*
 * Carries the health-specific options of a runtime query as plain fields with getters and setters.
 * This class does not read any of them itself.
 */
package zalmerio.eye.reports.health.admin;

import java.util.HashSet;

import zalmerio.eye.reports.ReportRuntimeQuery;

/**
 * A runtime query for health results: which members (logs, modules) and hosts to load, from which
 * computation execution, and how the results are trimmed.
 */
public class HealthReportRuntimeQuery extends ReportRuntimeQuery
{
	/* ids of the members to load; null for all */
	protected HashSet members = null;
	/* ids of the hosts to load; null for all */
	protected HashSet hosts = null;
	/**
	 * A new query starts with no execution id, truncate and createEmptyResult false, and
	 * loadOverTimeData true.
	 */
	protected String computationExecutionId = null;
	protected boolean truncate = false;
	protected boolean createEmptyResult = false;
	protected boolean loadOverTimeData = true;

	public HashSet getMembers()
	{
		return members;
	}

	public void setMembers(HashSet members)
	{
		// The set is stored by reference, so later changes the caller makes to it are seen by this
		// query. The same holds for setHosts.
		this.members = members;
	}

	public HashSet getHosts()
	{
		return hosts;
	}

	public void setHosts(HashSet hosts)
	{
		this.hosts = hosts;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}

	public boolean isTruncate()
	{
		return truncate;
	}

	public void setTruncate(boolean truncate)
	{
		this.truncate = truncate;
	}

	public boolean isCreateEmptyResult()
	{
		return createEmptyResult;
	}

	public void setCreateEmptyResult(boolean createEmptyResult)
	{
		this.createEmptyResult = createEmptyResult;
	}

	public boolean isLoadOverTimeData()
	{
		return loadOverTimeData;
	}

	public void setLoadOverTimeData(boolean loadOverTimeData)
	{
		this.loadOverTimeData = loadOverTimeData;
	}
}

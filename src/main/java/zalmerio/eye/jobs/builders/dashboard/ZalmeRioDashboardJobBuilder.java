/*
 * Abstract job builder that holds one ComputationQuery, null until setQuery is called. Only the
 * reference is stored, so builders given the same query share one object.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;

/**
 * Builds a dashboard job of one object (a log or a host) for the dashboard query shared by the
 * jobs of a dashboard run.
 */
public abstract class ZalmeRioDashboardJobBuilder extends ZalmeRioJobBuilder
{
	protected ComputationQuery query = null;

	public ComputationQuery getQuery()
	{
		return query;
	}

	public void setQuery(ComputationQuery query)
	{
		this.query = query;
	}
}

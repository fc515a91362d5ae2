/*
 * Extends the manager request with a list of analyzer configuration queries.
 */
package zalmerio.eye.analytics.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An analytics request: the logs and time range, and the configuration queries (one per analyzer
 * that applies to the logs).
 */
public class AnalyticsRequest extends AnalyticsManagerRequest
{
	/**
	 * Starts empty rather than null, but the setter may replace it with anything, null included.
	 */
	protected List analyzerConfigurationQueries = new ArrayList();

	public List getAnalyzerConfigurationQueries()
	{
		// Returns the live list, so queries can be added to it directly.
		return analyzerConfigurationQueries;
	}

	public void setAnalyzerConfigurationQueries(List analyzerConfigurationQueries)
	{
		this.analyzerConfigurationQueries = analyzerConfigurationQueries;
	}
}

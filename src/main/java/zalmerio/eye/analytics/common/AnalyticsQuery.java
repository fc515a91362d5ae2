/*
 * Wraps the request it was built with.
 */
package zalmerio.eye.analytics.common;

/**
 * The query an analytics unit and its analyzers run with.
 */
public class AnalyticsQuery
{
	protected AnalyticsRequest request;

	/**
	 * The request is fixed here and has no setter.
	 */
	public AnalyticsQuery(AnalyticsRequest request)
	{
		this.request = request;
	}

	public AnalyticsRequest getRequest()
	{
		return request;
	}
}

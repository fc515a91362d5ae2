/*
 * Adds no state to FilterAggregationResult; the class only marks the result as analytics output,
 * with the same two constructors.
 */
package zalmerio.eye.data.aggregate;

/**
 * The analytics result of an analytics aggregator, kept under the key analyticsAggregationResult.
 */
public class AnalyticsAggregationResult extends FilterAggregationResult {
	private static final long serialVersionUID = 3875398052390616264L;

	public AnalyticsAggregationResult() {
		super();
	}

	public AnalyticsAggregationResult(String type) {
		super(type);
	}
}

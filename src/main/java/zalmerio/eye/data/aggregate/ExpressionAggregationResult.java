/*
 * Adds no state to FilterAggregationResult; the class only marks results as expression output,
 * with the same two constructors.
 */
package zalmerio.eye.data.aggregate;

/**
 * The results of the expressions of an expression aggregator: one AggregationResultData per expression key.
 */
public class ExpressionAggregationResult extends FilterAggregationResult {
	private static final long serialVersionUID = -6519826409211938733L;

	public ExpressionAggregationResult() {
		super();
	}

	public ExpressionAggregationResult(String type) {
		super(type);
	}
}

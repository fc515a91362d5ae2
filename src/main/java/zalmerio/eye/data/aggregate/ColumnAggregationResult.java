/*
 * Adds no state to FilterAggregationResult; the class only marks results as column-value counts,
 * with the same two constructors as its parent.
 */
package zalmerio.eye.data.aggregate;

/**
 * The counts of the values of the aggregated columns (content and numeric aggregators): one AggregationResultData per column (group) index, holding a count per value.
 */
public class ColumnAggregationResult extends FilterAggregationResult {
	private static final long serialVersionUID = 4713921736102718452L;

	public ColumnAggregationResult() {
		super();
	}

	public ColumnAggregationResult(String type) {
		super(type);
	}
}

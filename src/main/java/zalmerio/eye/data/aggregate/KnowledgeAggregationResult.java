/*
 * Adds no state to FilterAggregationResult; the class only marks results as knowledge match
 * counts, with the same two constructors.
 */
package zalmerio.eye.data.aggregate;

/**
 * The counts of the knowledge (pattern) matches of a knowledge aggregator: one AggregationResultData per knowledge key.
 */
public class KnowledgeAggregationResult extends FilterAggregationResult {
	private static final long serialVersionUID = 2302650870322087140L;

	public KnowledgeAggregationResult() {
		super();
	}

	public KnowledgeAggregationResult(String type) {
		super(type);
	}
}

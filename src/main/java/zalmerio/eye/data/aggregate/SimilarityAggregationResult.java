/*
 * Extends a filter aggregation result with one extra field, the SimilarityResultInfo describing
 * the similarity computation, which is set and read through plain accessors.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

/**
 * The similar messages groups found by a similarity aggregator, with the information of the
 * similarity computation.
 */
public class SimilarityAggregationResult extends FilterAggregationResult {
	private static final long serialVersionUID = -7442436802658209262L;

	/**
	 * Stays null until it is set; the constructors do not fill it.
	 */
	protected SimilarityResultInfo similarityResultInfo;

	public SimilarityAggregationResult() {
		super();
	}

	public SimilarityAggregationResult(String type) {
		super(type);
	}

	public SimilarityResultInfo getSimilarityResultInfo() {
		return similarityResultInfo;
	}

	public void setSimilarityResultInfo(SimilarityResultInfo similarityResultInfo) {
		this.similarityResultInfo = similarityResultInfo;
	}
}

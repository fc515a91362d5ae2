package zalmerio.eye.data.util.similarity.admin;

import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

/**
 * Computes the similarity of the objects of one similarity type.
 */
public abstract class SimilarityComputation {

	/**
	 * @return the similarity of the two objects of the query
	 */
	public abstract SimilarityResult computeSimilarity(SimilarityQuery query);

	/**
	 * @return the objects of the query grouped by similarity
	 */
	public abstract SimilarityResults computeSimilarities(SimilarityQuery query);

	/**
	 * Adds one object to a results set: it joins the bucket of the most similar object when it is
	 * similar enough, else starts a bucket of its own.
	 * 
	 * @return the buckets the object and the object compared with were put in, or null
	 */
	public abstract SimilarityResultsBucket[] addToSimilarityResults(Object obj, SimilarityResults results,
			SimilarityQueryInfo queryInfo);

	/**
	 * @return the similarity type (the factory key)
	 */
	public abstract String getType();

	/**
	 * clears the state of the last comparison
	 */
	public abstract void reset();
}

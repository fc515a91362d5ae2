/*
 * Returns the computation of one similarity type; the shown factories create a new one on each
 * call.
 */
package zalmerio.eye.data.util.similarity.admin;

/**
 * Gives the computation of one similarity type (registered by type in SimilarityManager).
 */
public interface SimilarityFactory {
	public SimilarityComputation getSimilarityComputation();
}

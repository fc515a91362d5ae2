package zalmerio.eye.data.util.similarity.admin;

/**
 * What a computation needs to add objects to a similarity results set one at a time (see
 * SimilarityComputation.addToSimilarityResults).
 */
public class SimilarityQueryInfo {
}

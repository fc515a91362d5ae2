/*
 * Each call gives a computation with its own new dictionary, unlike the log records computations,
 * which share one.
 */
package zalmerio.eye.data.util.similarity.strings;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityFactory;

/**
 * The factory of the "StringsSimilarity" type.
 */
public class StringsSimilarityFactory implements SimilarityFactory {
	public SimilarityComputation getSimilarityComputation() {
		return new StringsSimilarityComputation(new LanguageDictionary());
	}
}

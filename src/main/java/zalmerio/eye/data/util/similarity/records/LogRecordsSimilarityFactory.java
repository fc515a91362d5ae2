/*
 * Each call returns a new computation; all of them share the one dictionary made by
 * getSharedDictionary.
 */
package zalmerio.eye.data.util.similarity.records;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityFactory;

/**
 * The factory of the "LogRecords" similarity type.
 */
public class LogRecordsSimilarityFactory implements SimilarityFactory {
	public SimilarityComputation getSimilarityComputation() {
		return new LogRecordsSimilarityComputation();
	}
}

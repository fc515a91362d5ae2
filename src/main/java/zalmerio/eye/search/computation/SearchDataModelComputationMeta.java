/*
 * Column metadata for a computation's result; it adds nothing to SearchDataModelMeta.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * The columns of the result of a computation over a search result.
 */
public class SearchDataModelComputationMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = 1L;
}

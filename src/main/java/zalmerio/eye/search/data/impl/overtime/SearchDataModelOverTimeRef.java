/*
 * Time-slot position in an over-time result; it adds nothing to SearchDataModelRef.
 */
package zalmerio.eye.search.data.impl.overtime;

import zalmerio.eye.search.data.SearchDataModelRef;

/**
 * A time-slot position in an over-time search result.
 */
public class SearchDataModelOverTimeRef extends SearchDataModelRef {

	private static final long serialVersionUID = 1L;
}

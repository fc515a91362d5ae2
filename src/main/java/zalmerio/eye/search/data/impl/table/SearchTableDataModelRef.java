/*
 * Row position in a table result; it adds nothing to SearchDataModelRef.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataModelRef;

/**
 * A row position in a table search result.
 */
public class SearchTableDataModelRef extends SearchDataModelRef {

	private static final long serialVersionUID = 1L;
}

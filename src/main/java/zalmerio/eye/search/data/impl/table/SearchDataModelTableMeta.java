/*
 * Column metadata for a table (group by) result; it adds nothing to its parent.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * The columns of a table (group by) search result.
 */
public class SearchDataModelTableMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = 1L;
}

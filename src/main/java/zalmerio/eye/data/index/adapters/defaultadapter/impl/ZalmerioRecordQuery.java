/*
 * Contract shared by record queries: access to the date search results that narrow the query, and
 * a deep copy.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

/**
 * A query over records (not whole index documents): it narrows its matches to the time slots of
 * the date search results, and can be copied with its clauses.
 */
public interface ZalmerioRecordQuery {

	public DateSearchResults getDateSearchResults();

	public void setDateSearchResults(DateSearchResults dateSearchResults);

	/**
	 * Returns Object, so callers cast the copy back to the query type.
	 */
	public Object deepClone();
}

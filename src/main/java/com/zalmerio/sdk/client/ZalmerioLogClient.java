/*
 * Declares the operations on one server log, named by the id given at construction. They cover
 * adding, activating and listing filter collections, and fetching pages of records. A page can be
 * the first, next, previous or last result set for a query.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;

/**
 * A client's view of one log of the server: its filters and pages of its records.
 */
public abstract class ZalmerioLogClient {

	protected String id;

	public ZalmerioLogClient(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Adds the filter collection to the log and returns its id on the server.
	 */
	public abstract String addFilter(FilterCollectionClient filter) throws Exception;

	/**
	 * Makes the filter collection the one the log's records are read through; null activates none.
	 */
	public abstract void activateFilter(String filterId) throws Exception;

	public abstract FilterCollectionClient[] getFilters() throws Exception;

	/**
	 * Each paging method takes a LogClientQuery that gives the page size and optional search text;
	 * the method called picks the direction.
	 */
	public abstract LogClientResultSet getFirstResultSet(LogClientQuery query) throws Exception;

	public abstract LogClientResultSet getNextResultSet(LogClientQuery query) throws Exception;

	public abstract LogClientResultSet getPrevResultSet(LogClientQuery query) throws Exception;

	public abstract LogClientResultSet getLastResultSet(LogClientQuery query) throws Exception;

	public abstract void close();
}

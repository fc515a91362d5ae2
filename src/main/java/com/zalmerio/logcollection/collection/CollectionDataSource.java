/*
 * Abstract holder of a back reference to the request that carries it; subclasses supply update.
 */
package com.zalmerio.logcollection.collection;

/**
 * Base of the data sources a reader collects from. The request that carries the data source is
 * linked back to it through setRequest.
 */
public abstract class CollectionDataSource {

	/**
	 * Null until setRequest is called; nothing here sets it at construction.
	 */
	protected AdapterCollectionRequest request;

	/**
	 * Updates the underlying data; with checkIfUpdated, only when it still needs an update.
	 */
	public abstract void update(boolean checkIfUpdated);

	public AdapterCollectionRequest getRequest() {
		return request;
	}

	public void setRequest(AdapterCollectionRequest request) {
		this.request = request;
	}
}

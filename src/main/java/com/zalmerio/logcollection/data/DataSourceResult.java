/*
 * Pairs a value read from a source with its position counted over the whole source.
 */
package com.zalmerio.logcollection.data;

/**
 * One value read from a data source and its position in the whole source.
 */
public interface DataSourceResult {

	public Object getValue();

	public long getTotalPosition();
}

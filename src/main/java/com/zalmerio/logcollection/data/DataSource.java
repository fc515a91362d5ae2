/*
 * Declares update, goStart and getSize for a readable source; each implementation defines what
 * they do.
 */
package com.zalmerio.logcollection.data;

/**
 * Data source read by a reader collection data source.
 */
public interface DataSource {

	public void update() throws Exception;

	public void goStart() throws Exception;

	public long getSize();
}

package com.zalmerio.logcollection.data;

/**
 * Metadata of a collected data source, used to find the same source again.
 */
public interface DataSourceMetaData {
}

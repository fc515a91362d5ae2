package com.zalmerio.logcollection.collection.meta;

/**
 * Base of the metadata an adapter keeps about what it has collected.
 */
public abstract class AdapterMetaData {
}

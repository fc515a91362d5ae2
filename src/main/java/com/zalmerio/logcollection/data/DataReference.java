/*
 * Subclasses turn a position into a string with getKey and rebuild that position from the string
 * with initFromKey.
 */
package com.zalmerio.logcollection.data;

/**
 * Reference to a position in collected data, kept as a string key so the collection can resume
 * from it.
 */
public abstract class DataReference {

	public abstract String getKey();

	public abstract void initFromKey(String key);
}

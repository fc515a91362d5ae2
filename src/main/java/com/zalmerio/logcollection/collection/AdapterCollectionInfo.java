package com.zalmerio.logcollection.collection;

/**
 * Information an adapter gives about its collection.
 */
public class AdapterCollectionInfo {
}

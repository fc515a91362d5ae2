package com.zalmerio.logcollection.data;

/**
 * Information kept about a collection unit's collected data.
 */
public class CollectionInfo {
}

package com.zalmerio.logcollection.collection;

/**
 * Query restricting what a collection handler or adapter collects.
 */
public class CollectionQuery {
}

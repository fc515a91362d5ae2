/*
 * Callback interface with one method, which receives each adapter event.
 */
package com.zalmerio.logcollection.collection;

/**
 * Receives the events of collection adapters.
 */
public interface CollectionAdapterListener {

	public void handleCollectionAdapterEvent(CollectionAdapterEvent event);
}

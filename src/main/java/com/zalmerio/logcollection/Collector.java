/*
 * Keeps a synchronized map from collection handler id to handler, which CollectionUnit.start
 * checks to avoid starting a handler twice. runCollectionHandler starts a handler found in the
 * handlers manager without adding it to the map itself, while stopCollectionHandler removes the
 * handler from the map and then stops it.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.collection.CollectionHandler;

import java.util.HashMap;

public class Collector {

	protected HashMap  registeredCollectionHandlers = new HashMap();
	
	public Collector() {
			
	}
	
	/**
	 * A null handler is ignored; a second handler with the same id replaces the first.
	 */
	public synchronized void  registerCollectionHandler(CollectionHandler ch) {
		if (ch == null) {
			return;
		}
		registeredCollectionHandlers.put(ch.getId(), ch);
	}
	
	public synchronized CollectionHandler unRegisterCollectionHandler(String chId) {
		return (CollectionHandler)registeredCollectionHandlers.remove(chId);
	}
	
	public synchronized boolean isRegistered(String chId) {
		return registeredCollectionHandlers.containsKey(chId);
	}
	
	public synchronized CollectionHandler getCollectionHandler(String chId) {
		return (CollectionHandler)registeredCollectionHandlers.get(chId);
	}
	
	public void start() {
		
	}
	

	public void runCollectionHandler(String chId) {
	    if (chId == null) {
	    	 return;
	    }
	    CollectionHandler ch = LogCollectionManager.getInstance().getCollectionHandlersMgr().getCollectionHandler(chId);
	    if (ch != null) {
	      	ch.start();
	    }

	}
	
	public void stopCollectionHandler(String chId) {
		if (chId == null) {
			return;
		}
		CollectionHandler ch = unRegisterCollectionHandler(chId);
		if (ch != null) {
			ch.stop();
		}		
	}
	
	
	public void stop() {
		
	}
	
	public void dispose() {

	}

}

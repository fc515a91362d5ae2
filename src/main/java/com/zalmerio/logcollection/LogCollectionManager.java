/*
 * Process-wide singleton, created when the class loads, that owns the storage manager, the
 * collection handlers manager and the collector, and builds the collection units manager lazily.
 * The units manager is created by the first init call, or by getCollectionUnitsManager or reInit
 * when they find it missing; reInit on an existing one reloads all units instead.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.collection.CollectionHandlersManager;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.config.Configuration;

public class LogCollectionManager {

	private static LogCollectionManager current = new LogCollectionManager();
	private StorageManager storageMgr;
	private CollectionHandlersManager collectionHandlersMgr;

	private CollectionUnitsManager collectionUnitsManager;
	private Collector collector;	

	public static final String CONF_DIR = Configuration.LOG_COLLECTION_ROOT_PATH+"conf/";

	public static synchronized LogCollectionManager getInstance() {
		return current;
	}

	private LogCollectionManager() {
		storageMgr = new StorageManager();
		collectionHandlersMgr = new CollectionHandlersManager();
		collectionUnitsManager = null;
		collector = new Collector();
	}

	/**
	 * Synchronized, so concurrent first calls create only one units manager; once it exists,
	 * further calls do nothing.
	 */
	public synchronized void init() {
		if (collectionUnitsManager == null) {
			collectionUnitsManager = new CollectionUnitsManager(this);
		}
	}

	/**
	 * Unlike init, this reloads every unit through loadAll when the units manager already exists.
	 */
	public void reInit() {
		if (collectionUnitsManager == null) {
			init();
		}
		else {
			collectionUnitsManager.loadAll(this);
		}
	}

	public CollectionUnitsManager getCollectionUnitsManager() {
		if (collectionUnitsManager == null) {
			init();
		}
		return collectionUnitsManager;
	}

	public CollectionHandlersManager getCollectionHandlersMgr() {
		return collectionHandlersMgr;
	}

	public Collector getCollector() {
		return collector;
	}

	public StorageManager getStorageMgr() {
		return storageMgr;
	}

	public LogCollectionSystemManager getSystemMgr() {
		return LogCollectionSystemManager.getInstance();
	}


	/**
	 * Only forces the singleton to be created.
	 */
	public static void main(String[] args) {
		LogCollectionManager.getInstance();		
	}	
}

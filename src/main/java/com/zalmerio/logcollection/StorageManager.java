/*
 * Looks handler ids up in the system manager of the LogCollectionManager singleton; a null id
 * returns null without reaching that manager.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.storage.StorageHandler;

/**
 * Finds storage handlers by id among those the log collection system configuration declares.
 */
public class StorageManager {

	public StorageHandler getStorageHandlerById(String id) {
		if (id == null) {
			return null;
		}
		return LogCollectionManager.getInstance().getSystemMgr().getStorageHandler(id);
	}
}

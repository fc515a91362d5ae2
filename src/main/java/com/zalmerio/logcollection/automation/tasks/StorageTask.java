/*
 * A scheduled task that runs one storage handler, chosen when the task's XML configuration is
 * read. setConfiguration must run before execute: it takes the handler the storage manager already
 * has under the configured id, or builds a new one from the nested element. execute skips the run
 * when the task is disabled or not allowed by the license, and getConfiguration writes the handler
 * back only as an id reference.
 */
package com.zalmerio.logcollection.automation.tasks;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.storage.StorageHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;

public class StorageTask extends XpoTask {

	public static final String STORAGE_TYPE = "Storage";

	protected StorageHandler storageHandler;
	
	public StorageTask() {}

	public String getType() {
		return STORAGE_TYPE;
	}
	
    public void execute() {
    	if (isDisabled() || !shouldBeExecutedByLicense()) {
    		return;
    	}
    	// init is always called right before run, so every execution starts the handler from its
    	// initialized state.
    	if (storageHandler != null) {
    		storageHandler.init();
    		storageHandler.run();
    	}
    	else {
    		log.error("storage handler is null in storage task, cannot run task");
    	}
    }

    public void setConfiguration(Element elem) {
    	super.setConfiguration(elem);
    	Element shElem = XMLUtil.getFirstElementByTagName(elem, "StorageHandler");
    	// Without a StorageHandler element the handler already set is kept.
    	if (shElem != null) {
    		StorageHandler sh = null;
    		String shId = XMLUtil.getAttribute(shElem, "id", null);
    		if (shId != null) {
    			sh = LogCollectionManager.getInstance().getStorageMgr().getStorageHandlerById(shId);
    		}
    		// Also reached when the id is present but unknown to the storage manager, so the
    		// inline element then defines the handler.
    		if (sh == null) {
    			sh = new StorageHandler();
    			sh.setConfiguration(shElem);
    		}
    		storageHandler = sh;
    	}
    }

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey", getClass().getName());
        if (storageHandler != null) {
	        // Only the handler's id is written, so reading this configuration back depends on the
	        // storage manager finding that id.
	        Element shElem = doc.createElement("StorageHandler");
	        shElem.setAttribute("id", storageHandler.getId());
	        elem.appendChild(shElem);
        }
        return elem;
    }

}

/*
 * Wraps one StorageAdapter, built from the StorageAdapter child of its XML element, and drives it
 * through init, connect, run and close, with an audit record before and after the run. The
 * synchronic flag decides whether that sequence runs on the caller's thread or on a new thread.
 * StorageFlow reads the listen flag to decide whether collection events are forwarded to the
 * adapter.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StorageAdapterTask {
	public static final String STORAGE_ADAPTER_TASK_TAG =
		"StorageAdapterTask";
	
	public static final String IS_SYNCHRONIC_ATT = "synchronic";
	
	
	protected static final Logger log =
		Logger.getLogger(StorageAdapterTask.class);
	
	protected StorageAdapter adapter;
	/**
	 * Defaults to true, and setConfiguration also falls back to true when the attribute is
	 * missing.
	 */
	protected boolean isSynchronic = true;
	/**
	 * Holds only the most recently started thread; each asynchronous run replaces it.
	 */
	protected Thread thread;

	protected boolean listen = true;
	protected boolean cancel = false;
	
	/**
	 * Init adapter
	 */
	public boolean init(){
		if (adapter != null){
			return adapter.init();
		}
		return true;
	}
	
	/**
	 * Run the adapter with the given request, in a new thread unless synchronic
	 */
	public void run(final StorageRequest request){
		if (adapter == null){
			log.warn("StorageAdapterTask has no adapter configured, nothing to run");
			return;
		}
		if (log.isDebugEnabled()){
			log.debug("running StorageAdapterTask, isSynchronic=" + isSynchronic());
		}
		// When not synchronic, run returns as soon as the thread starts, so callers such as
		// StorageFlow.run move on before the adapter finishes.
		if (!isSynchronic()){
			thread = new Thread(){
				public void run(){
					// The thread reads the adapter field when it executes, so a setAdapter call
					// made before then changes which adapter runs.
					adapter.init();
					try{
						adapter.connect();
					}catch(Exception e){
						log.error("Adapter " + adapter + " failed to connect", e);
						return;
					}
					
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"storage task", "LOG_COLLECTION", "start running storage task");
					// The request may be null, because StorageFlow.run passes none.
					adapter.run(request);
					adapter.close();
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"storage task", "LOG_COLLECTION", "storage task completed running");
				}
			};
			thread.start();
		}else{
			adapter.init();
			try{
				adapter.connect();
			}catch(Exception e){
				log.error("Adapter " + adapter + " failed to connect", e);
				return;
			}
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(),
					"CHANGE",
					"storage task", "LOG_COLLECTION", "start running storage task");
			adapter.run(request);
			adapter.close();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(),
					"CHANGE",
					"storage task", "LOG_COLLECTION", "storage task completed running");
		}
	}
	
	public void setConfiguration(Element elem){
		setSynchronic(XMLUtil.getAttribute(elem, IS_SYNCHRONIC_ATT, true));
		
		Element e = XMLUtil.getFirstElementByTagName(elem, StorageAdapter.STORAGE_ADAPTER_TAG);
		if (e != null){
			Object instance = Configurator.createInstance(e);
			// The adapter is replaced only when the child exists and yields a StorageAdapter;
			// otherwise any earlier adapter stays.
			if (instance != null && instance instanceof StorageAdapter){
				adapter = (StorageAdapter)instance;
				adapter.setConfiguration(e);
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_ADAPTER_TASK_TAG);
		elem.setAttribute(IS_SYNCHRONIC_ATT, String.valueOf(isSynchronic()));
		
		if (adapter != null){
			Element e = adapter.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		this.cancel = true;
	}

	public boolean isSynchronic() {
		return isSynchronic;
	}

	public void setSynchronic(boolean isSynchronic) {
		this.isSynchronic = isSynchronic;
	}

	public void setAdapter(StorageAdapter adapter) {
		this.adapter = adapter;
	}

	public StorageAdapter getAdapter() {
		return adapter;
	}
	
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		if (adapter != null){
			adapter.handleCollectionAdapterEvent(event);
		}
	}

	public boolean isListen() {
		return listen;
	}

	public void setListen(boolean listen) {
		this.listen = listen;
	}
}

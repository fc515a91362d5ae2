/*
 * Top-level storage unit: it reads an id, a name and one StorageFlow from XML, writes them back,
 * and forwards init, run and collection events to that flow. getStorageAdapter returns the adapter
 * of the flow's first task, and getStorageAdapterById searches the flow's listening tasks.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.common.StatusInfo;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StorageHandler implements CollectionAdapterListener{
	protected static final Logger log =
		Logger.getLogger(StorageHandler.class);
	
	public static final String STORAGE_HANDLER_TAG = "StorageHandler";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	protected String id;
	protected String name;
	
	protected StorageFlow flow;
	
	// indicates that this handler belongs to the system
	protected boolean isSystem = false;
	
	/**
	 * With no flow this logs an error but still returns true.
	 */
	public boolean init(){
		if (flow != null){
			return flow.init();
		}else{
			log.error("flow is null in StorageHandler");
			return true;
		}
	}
	
	/**
	 * Unlike init, run and handleCollectionAdapterEvent assume a flow is set, either by
	 * setConfiguration with a StorageFlow child or by setFlow.
	 */
	public void run(){
		flow.run();
	}
	
	public void stop(){
		
	}
	
	public void dispose(){
		
	}
	
	public StatusInfo getStatusInfo(){
		return null;
	}
	
	public void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		
		Element e = XMLUtil.getFirstElementByTagName(elem, StorageFlow.STORAGE_FLOW_TAG);
		if (e != null){
			// The flow is built with the no-argument constructor, so its storageHandler field
			// stays null. Without a StorageFlow child, any earlier flow is kept.
			flow = new StorageFlow();
			flow.setConfiguration(e);
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_HANDLER_TAG);
		if (id != null){
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null){
			elem.setAttribute(NAME_ATT, name);
		}
		if (flow != null){
			Element e = flow.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * handle collection event
	 * @param event
	 */
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		flow.handleCollectionAdapterEvent(event);
	}
	
	public StorageAdapter getStorageAdapter(){
		if (flow == null){
			return null;
		}
		StorageAdapterTask task = flow.getFirstStorageTask();
		if (task != null){
			return task.getAdapter();
		}else{
			return null;
		}
	}
	
	public StorageAdapter getStorageAdapterById(String id){
		if (flow == null){
			return null;
		}
		return flow.getStorageAdpaterById(id);
	}

	public StorageFlow getFlow() {
		return flow;
	}

	public void setFlow(StorageFlow flow) {
		this.flow = flow;
	}
	
	/**
	 * The XML configuration neither reads nor writes this flag, so only setSystem changes it.
	 */
	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
}

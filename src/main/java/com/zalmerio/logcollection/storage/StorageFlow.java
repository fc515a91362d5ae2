/*
 * Holds an ordered array of StorageAdapterTask built from StorageAdapterTask children and runs
 * them one after another. It walks the array with the currentTask cursor until the end or until
 * cancelled. stop sets the flow's cancel flag and cancels each task the cursor has reached.
 * Collection events go to every task whose listen flag is set, and adapter lookups by id search
 * those same tasks.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StorageFlow {
	protected static final Logger log =
		Logger.getLogger(StorageFlow.class);
	
	public static final String STORAGE_FLOW_TAG = "StorageFlow";
	
	protected StorageHandler storageHandler;
	protected StorageAdapterTask[] tasks;
	/**
	 * Index of the last task handed out, or -1 before the first.
	 */
	protected int currentTask = -1;
	
	protected boolean cancel = false;
	
	public StorageFlow(){
		
	}
	
	public StorageFlow(StorageHandler storageHandler){
		this();
		this.storageHandler = storageHandler;
	}
	
	/**
	 * Advances the cursor before returning; for three tasks, cursor -1 gives tasks[0] and leaves
	 * the cursor at 0, while cursor 2 gives null because 2 >= 3-1.
	 */
	protected StorageAdapterTask getNextTask(){
		if (tasks==null || currentTask >= tasks.length-1){
			return null;
		}else{
			return tasks[++currentTask];
		}
	}
	
	public boolean init(){
		if (tasks != null){
			for(int i = 0; i < tasks.length; i++){
				tasks[i].init();
			}
		}else{
			return true;
		}
		return true;
	}
	
	public void run(){
		// Resets the cursor but not the cancel flag, so after stop or cancel a later run starts no
		// tasks.
		currentTask = -1;
		StorageAdapterTask task = null;
		if (log.isDebugEnabled()){
			log.debug("running StorageFlow, isCancel=" + isCancel() + ", tasks counts is " + 
					(tasks == null ? "N/A" : String.valueOf(tasks.length)) +
					", currentTask=" + currentTask);
		}
		while(( !isCancel()) && (task = getNextTask()) != null){
			
			// Tasks get a null request; asynchronous tasks return at once, so this loop does not
			// wait for them.
			task.run(null);
		}
	}
	
	/**
	 * stop all tasks
	 *
	 */
	public void stop(){
		cancel();
		if (tasks != null && currentTask != -1){
			for(int i = 0; i <= currentTask; i++){
				tasks[i].cancel();
			}
		}
	}
	
	public void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem, StorageAdapterTask.STORAGE_ADAPTER_TASK_TAG);
		List tasksList = new LinkedList();
		
		Element catElem = null;
		StorageAdapterTask t = null;
		for(int i = 0; list != null && i < list.size(); i++){
			catElem = (Element)list.get(i);
			t = new StorageAdapterTask();
			t.setConfiguration(catElem);
			tasksList.add(t);
		}
		
		// Always replaces the array, with an empty one when no children exist.
		tasks = (StorageAdapterTask[])tasksList.toArray(new StorageAdapterTask[tasksList.size()]);
		
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_FLOW_TAG);
		if (tasks != null){
			Element catElem = null;
			for(int i = 0; i < tasks.length; i++){
				catElem = tasks[i].getConfiguration(doc);
				if (catElem != null){
					elem.appendChild(catElem);
				}
			}
		}else{
			return elem;
		}
		return elem;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		this.cancel = true;
	}
	
	/**
	 * handle collection event
	 * @param event
	 */
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		if (tasks != null){
			for(int i = 0; i < tasks.length; i++){
				if (tasks[i].isListen()){
					tasks[i].handleCollectionAdapterEvent(event);
				}
			}
		}
	}
	
	public StorageAdapterTask getFirstStorageTask(){
		if (tasks != null && tasks.length > 0){
			return tasks[0];
		}else{
			return null;
		}
	}
	
	public StorageAdapter getStorageAdpaterById(String id){
		StorageAdapter sa = null;
		if (tasks == null || id == null){
			return null;
		}
		for(int i = 0; i < tasks.length; i++){
			// Only listening tasks are searched, and the first adapter in array order whose id
			// matches is returned.
			if (tasks[i].isListen()){
				sa = tasks[i].getAdapter();
				if (sa != null && sa.getId() != null && sa.getId().equals(id)){
					return sa;
				}
			}
		}
		return null;
	}
	
	public void setTasks(StorageAdapterTask[] tasks){
		this.tasks = tasks;
	}
}

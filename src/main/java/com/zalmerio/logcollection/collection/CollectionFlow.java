package com.zalmerio.logcollection.collection;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 *         The CollectionFlow is a chain of {@link CollectionAdapterTask}
 *         that are run one after the other.
 */
public class CollectionFlow {
	/**
	 * Tag name written by getConfiguration; CollectionHandler looks up the child element by this
	 * same name, so both must stay in step.
	 */
	public static final String COLLECTION_FLOW_TAG = "CollectionFlow";
	
	protected CollectionHandler collectionHandler;
	protected CollectionAdapterTask[] tasks;
	/**
	 * Index of the last task handed out by getNextTask; -1 means none has started. stop() and
	 * dispose() use it to reach only tasks 0..currentTask.
	 */
	protected int currentTask = -1;
	
	protected boolean cancel = false;
		
	
	public CollectionFlow () {
		
	}
	
	public CollectionFlow  (CollectionHandler collectionHandler) {
		this();
		this.collectionHandler = collectionHandler;
	}
	
	/**
	 * The cursor is never moved back, so each task is handed out at most once; a second run()
	 * after the last task returns at once with an OK status.
	 */
	protected CollectionAdapterTask getNextTask () {
		if (tasks != null && currentTask < tasks.length-1) {
			// Pre-increment: from -1 the first call yields tasks[0].
			return tasks[++currentTask];
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the CollectionFlow by running the different {@link CollectionAdapterTask} present in this CollectionFlow.
	 * If a CollectionAdapterTask returns an error, we stop running the other tasks. 
	 * @return The CollectionFlow result
	 */
	public CollectionFlowStatus run () {
		CollectionFlowStatus status = new CollectionFlowStatus();
		CollectionAdapterTask task = null;
		CollectionAdapterStatus caStatus = null;
		// Cancel is checked only between tasks, so a cancel takes effect before the next task
		// starts; the running task is only interrupted through stop().
		while (!isCancel() && (task=getNextTask()) != null) {
			caStatus = task.run();
			// The first failing task ends the run. Results from earlier tasks stay with the
			// handler, and the returned status carries only the failing task's non-empty messages
			// and error keys.
			if (caStatus.isError()) {
				// Manage Error - Stop Running (status 2 = error)
				status.setStatus(2);
				String[] msgs = caStatus.getMessages();
				if (msgs != null) {
					for (int i=0; i<msgs.length; i++) {
						if (msgs[i]!= null && msgs[i].length()>0) {
							status.addMessage(msgs[i]);
						}
					}
				}
				String[] errors = caStatus.getErrorKeys();
				if (errors != null) {
					for (int i=0; i<errors.length; i++) {
						if (errors[i]!= null && errors[i].length()>0) {
							status.addErrorKey(errors[i]);
						}
					}
				}
				status.setAlertSent(caStatus.isAlertSent());
				return status;
			} else {
				// Keep Result
				collectionHandler.addCollectionAdapterResult(task.getAdapter().getResult());
			}
		}
		// Reached when every task succeeded, when there were no tasks, or after a cancel; in all
		// three cases the status stays 1 (OK).
		return status;
	}
	
	
	/**
	 * Stops the CollectionFlow by interrupting the current and all the preceding
	 * CollectionAdapterTask in the CollectionFlow.
	 * To stop a batch of CollectionAdapterTask : 
	 * - cancel the CollectionFlow execution by calling {@link CollectionFlow#cancel()}
	 * - call {@link CollectionAdapterTask#stop()} on all the running tasks.
	 */
	public void stop () {
		this.cancel();
		// Tasks after currentTask were never started and are left alone; -1 means nothing started.
		if (tasks != null && currentTask != -1) {
			for (int i=0; i<=currentTask; i++) {
				tasks[i].stop();
			}
		}
	}	
	
	/**
	 * Stops the CollectionFlow by interrupting all the CollectionAdapterTask
	 * in the CollectionFlow.
	 * To stop a batch of CollectionAdapterTask : 
	 * - cancel the CollectionFlow execution by calling {@link CollectionFlow#cancel()}
	 * - call {@link CollectionAdapterTask#stop()} on all the tasks.
	 */
	public void stopAll () {
		// Unlike stop(), this also stops tasks that were never reached.
		this.cancel();
		if (tasks != null) {
			for (int i=0; i<tasks.length; i++) {
				tasks[i].stop();
			}
		}
	}	
	
	/**
	 * Closes all the CollectionAdapterTask in the CollectionFlow that have been reached so far
	 */
	public void dispose () {
		// Tasks that were never reached are not closed.
		if (tasks != null && currentTask != -1) {
			for (int i=0; i<=currentTask; i++) {
				tasks[i].close();
			}
		}
	}
	
	/**
	 * Set the configuration of the CollectionFlow.
	 * @param elem <CollectionFlow>
  			<CollectionAdapterTask chId="${chId}" id="${id}">
		         <!-- here we put the CollectionAdapter, Composer
		                and DataDispatcher configuration --> 
		     </CollectionAdapterTask>
  		   </CollectionFlow>
	 */
	public void setConfiguration(Element elem) {
		// Tasks run in document order of the CollectionAdapterTask children.
		List list = XMLUtil.getChildsElementsByTagName(elem,"CollectionAdapterTask");
		List tasksList = new LinkedList();
		Element catElem = null;
		CollectionAdapterTask t = null;
		for (int i=0; list != null && i<list.size(); i++) {
			catElem = (Element)list.get(i);
			t = new CollectionAdapterTask();
			t.setConfiguration(catElem);
			tasksList.add(t);
		}
		// Always non-null afterwards, possibly empty when there are no children.
		this.tasks=(CollectionAdapterTask[])tasksList.toArray(new CollectionAdapterTask[tasksList.size()]);
	}
	
	
	

	/**
	 * Get the configuration from the CollectionFlow
	 * @param doc The XML Document on which the configuration is created
	 * @return The CollectionFlow configuration element
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_FLOW_TAG);
		
		if (tasks != null) {
			Element catElem = null;
			for (int i=0; i<tasks.length; i++) {
				catElem = tasks[i].getConfiguration(doc);
				if (catElem != null) {
					elem.appendChild(catElem);
				}
			}
		} 
		
		return elem;
	}
	
	
	
	
////////////////////////////////////////////////////////////////////	
//////////////  GET / SET /ADD  - Methods /////////////////////////
//////////////////////////////////////////////////////////////////// 	
	
	
	
	/**
	 * Notifies if the CollectionFlow must be Canceled or not
	 * @return True if the CollectionFlow must be Canceled, false else
	 */
	public boolean isCancel() {
		return cancel;
	}
	
	/**
	 * Indicates that the CollectionFlow must be Canceled
	 */
	public void cancel() {
		this.cancel = true;
	}
	
	/**
	 * Adds a new {@link CollectionAdapterListener} to all the different {@link CollectionAdapter} in the CollectionFlow
	 * @param listener A CollectionAdapterListener - cannot be null
	 */
	public void addListener (CollectionAdapterListener listener) {
		// Only tasks present now get the listener; tasks set later do not.
		if (tasks != null) {
			CollectionAdapter adapter = null; 
			for (int i=0; i<tasks.length; i++) {
				adapter = tasks[i].getAdapter();
				if (adapter != null) {
					adapter.addListener(listener);
				}
			}
		}
	}
	
	/**
	 * @return The CollectionHandler of this  CollectionFlow 
	 */
	public CollectionHandler getCollectionHandler() {
		return collectionHandler;
	}
	
	/**
	 * @param collectionHandler The CollectionHandler of this  CollectionFlow 
	 */
	public void setCollectionHandler(CollectionHandler collectionHandler) {
		this.collectionHandler = collectionHandler;
		// Every task's chId is overwritten with the handler id, so tasks must already be set. A
		// null handler leaves chIds unchanged.
		if (collectionHandler != null && tasks != null) {
			for (int i=0; i<tasks.length; i++) {
				tasks[i].setChId(collectionHandler.getId());
			}
		}
	}
	
	/**
	 * @return The tasks of this CollectionFlow
	 */
	public CollectionAdapterTask[] getTasks () {
		return tasks;
	}
	
	/**
	 * @param tasks The tasks of this CollectionFlow
	 */
	public void setTasks (CollectionAdapterTask[] tasks) {
		this.tasks = tasks;
	}
	
	/**
	 * @param id The id of the CollectionAdapter
	 * @return The CollectionAdapter corresponding to the specified id, null if not found.
	 */
	public CollectionAdapter getCollectionAdapterById (String id) {
		if (tasks != null) {
			for (int i=0; i<tasks.length; i++) {
				// Compared with equals on the adapter id, so a null id argument matches nothing.
				if ( tasks[i].getAdapter().getId().equals(id) ) {
					return tasks[i].getAdapter();
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * @return The CollectionAdapters that compose this CollectionFlow
	 */
	public CollectionAdapter[] getAdapters () {
		List list = new LinkedList();
		if (tasks != null) {
			for (int i=0; i<tasks.length; i++) {
				list.add(tasks[i].getAdapter());
			}
		}
		return (CollectionAdapter[])list.toArray(new CollectionAdapter[list.size()]);
	}
	
}

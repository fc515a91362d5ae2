package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.admin.helpers.ReaderAdapterHelper;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 *  The CollectionHandler is the main structure responsible for collection of data. <br>
 *
 *	The CollectionHandler has a {@link CollectionFlow}.  <br>
 * 	When asked to collect, the CollectionHandler registers itself with the collector,
 * 	runs the CollectionFlow and waits for the result, which is then saved.
 *  Listeners on the collection process are added as {@link CollectionAdapterListener}.  
 */
public class CollectionHandler { 
	public static final String COLLECTION_HANDLER_TAG = "CollectionHandler";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	protected static final Logger log = Logger.getLogger(CollectionHandler.class);
	
	protected String id;
	protected String name;
	protected CollectionFlow flow;
	protected CollectionResult result;
	protected CollectionQuery query;
	protected List listeners = new LinkedList();
	protected StatusInfo statusInfo;
	
	/**
	 * Initializes the CollectionHandler by creating a new {@link CollectionResult}
	 */
	public void init () {
		// Looks up the previous result by id, so the id must be set before init().
		CollectionResult lastResult = LogCollectionManager.getInstance().getCollectionHandlersMgr().getResult(getId());
		// The new result starts timed now; it replaces any result of this handler object.
		this.result = new CollectionResult(id, System.currentTimeMillis(), 2);
		// Here we conserve time info of the last run result 
		// in order to not lose it
		if (lastResult != null) {
			this.result.setLastSuccessfulRun(lastResult.getLastSuccessfulRun());
			this.result.setLastAlertTime(lastResult.getLastAlertTime());
		}
	}
	
	/**
	 * Do the collection by running the different CollectionFlow tasks.
	 */
	public void start () {
		// init() must have run first; otherwise result is null here.
		if (statusInfo != null) {
			statusInfo.setStatus("start collecting "+name);
		}
		CollectionFlowStatus status = null;
		result.setRunning();
		// The start time of the run is also recorded as last successful run and alert
		// time.
		long curr = System.currentTimeMillis();
		// Registration sits inside the try so the finally always unregisters, even when run()
		// throws.
		try {
			// We register the CollectionHandler on the collector
			LogCollectionManager.getInstance().getCollector().registerCollectionHandler(this);
			if (flow != null) {
				// Here we run the CollectionFlow
				status = flow.run();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Cannot start collector "+this.getId()+" - no collection flow available");
				}
			}
			// Skipped if run() throws; the exception propagates after unregistering and no result
			// is saved.
			result.setCollectionEndTime(System.currentTimeMillis());
		} finally {
			// We unregister the CollectionHandler on the collector
			LogCollectionManager.getInstance().getCollector().unRegisterCollectionHandler(getId());
		}
		// A null status (no flow) counts as success.
		if (status != null && status.isError()) {
			// error key 2 marks a file integrity problem
			if (status.hasErrorKey(2)) {
				result.setFileIntegrityProblem();
			} else {
				result.setInterrupted();
			}
			// The alert time is only updated on failed runs.
			if (status.isAlertSent()) {
				result.setLastAlertTime(curr);
			}
		} else {
			result.setIdle();
			result.setLastSuccessfulRun(curr);
		}
		// May store null when there was no flow.
		result.setCfStatus(status);
		LogCollectionManager.getInstance().getCollectionHandlersMgr().saveResult(result);
		if (statusInfo != null) {
			statusInfo.setStatus("finished collecting "+name);
		}
	}
	
	
	/**
	 * Stops the CollectionFlow
	 */
	public void stop () {
		if (flow != null) {
			flow.stop();
		}
	}	
	
	/**
	 * Stops all the tasks of the CollectionFlow
	 */
	public void stopAll () {
		if (flow != null) {
			flow.stopAll();
		}
	}	
	
	/**
	 * Disposes the CollectionFlow tasks
	 */
	public void dispose () {
		if (flow != null) {
			flow.dispose();
		}
	}	
	
	/**
	 * Adds a {@link CollectionAdapterListener} to this CollectionHandler
	 * @param listener : a CollectionAdapterListener - must not be null
	 */
	public void addListener (CollectionAdapterListener listener) {
		// Kept here as well; a flow set later does not receive the stored listeners.
		listeners.add(listener);	
		if (flow != null) {
			flow.addListener(listener);
		}
	}
	
	/**
	 * Adds a {@link CollectionAdapterResult} to the {@link CollectionResult} 
	 */
	protected void addCollectionAdapterResult(CollectionAdapterResult adapterResult) {
		this.result.addCollectionAdapterResult(adapterResult);
	}
	
	/**
	 * @return The CollectionAdapters
	 */
	public CollectionAdapter[] getAdapters () {
		List list = new LinkedList();
		if (flow != null) {
			CollectionAdapterTask[] tasks = flow.getTasks();
			if (tasks != null) {
				for (int i=0; i<tasks.length; i++) {
					CollectionAdapter ca = tasks[i].getAdapter();
					if (ca != null) {
						list.add(ca);
					}
				}
			}
		}
		return (CollectionAdapter[])list.toArray(new CollectionAdapter[list.size()]);
	}
		
	
	/**
	 * Set CollectionHandler configuration
	 * @param elem <CollectionHandler id="${collection handler id}" name="${collection handler name}">
					  <CollectionFlow>
					     <CollectionAdapterTask chId="${collection handler id}" id="${collection adapter id}">
					         <!-- here we put the CollectionAdapter, Composer
					                and DataDispatcher configuration --> 
					     </CollectionAdapterTask>
					  </CollectionFlow>
					</CollectionHandler>
					
				PARAM:<br> 
   				  - id : the id of the CollectionHandler<br>
   			   	  - name : the name of the CollectionHandler<br>
 	 */
	public void setConfiguration(Element elem) {
		// Missing attributes give null. Without a CollectionFlow element an existing flow is kept.
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		Element cfElem = XMLUtil.getElementByTagName(elem, CollectionFlow.COLLECTION_FLOW_TAG);
		if (cfElem != null) {
			flow = new CollectionFlow();
			flow.setConfiguration(cfElem);
			// Must follow flow.setConfiguration, so that the tasks exist and get this handler's id
			// as chId.
			flow.setCollectionHandler(this);
		}
		
	}
	
		

	
	/**
	 * Get CollectionHandler configuration
	 * @return <CollectionHandler id="${collection handler id}" name="${collection handler name}">
					  <CollectionFlow>
					     <CollectionAdapterTask chId="${collection handler id}" id="${collection adapter id}">
					         <!-- here we put the CollectionAdapter, Composer
					                and DataDispatcher configuration --> 
					     </CollectionAdapterTask>
					  </CollectionFlow>
					</CollectionHandler>
					
				PARAM:<br> 
   				  - id : the id of the CollectionHandler<br>
   			   	  - name : the name of the CollectionHandler<br>
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_HANDLER_TAG);
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		if (flow != null) {
			Element flowElem = flow.getConfiguration(doc);
			if (flowElem != null) {
				elem.appendChild(flowElem);
			}
		}
		
		return elem;
	} 
		
	
	/**
	 * @return The CollectionAdapter that corresponds to the specified id.
	 * Null if not found.
	 */
	public CollectionAdapter getCollectionAdapterById (String caId) {
		if (flow != null) {
			return flow.getCollectionAdapterById(caId);
		} else {
			return null;
		}
	}
	
	/**
	 * Updates Collection from the provided Collection Request
	 * @param cu The new collection unit
	 * @param request The Collection unit request describing the update
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest request) {
		if (flow != null) {
			// Every adapter sees the request before any deletion below.
			CollectionAdapter[] adapters = flow.getAdapters();
			for (int i=0; i<adapters.length; i++) {
				adapters[i].update(cu, request);
			}
		}
		
		// Action 2 deletes this handler and action 1 updates it.
		if (request != null && request.getAction() == 2) {
			/////// Deleting Collection Handler
			
			// Delete Collection Info Folder
			String dir = LogCollectionHelper.getCollectionInfosDirectory(getId(), null);
			if (dir != null) {
				File infoDir = new File(dir);
				try {
					FileUtil.deleteFile(infoDir);
				} catch( IOException e) {
					log.error("Failed to remove log collection directory "+dir,e);
				}
			}
			// Delete Collection Unit Results File 
			File file = new File(Configuration.LOG_COLLECTION_INFOS_DIR+"results",id+".xml");
			if (file.exists()) {
				try {
					FileUtil.deleteFile(file);
				} catch (IOException e) {
					log.error("Failed to delete collection result "+this.id,e);
				}
			}
			
			// Collected data is removed only on delete, and only when the request asks for it.
			if (request != null && request.isRemoveCollectedData()) {
				this.removeStorageData();
			}
		} else if (request != null && request.getAction() == 1) {
			/////// Updating Collection Handler
			request.isMoveCollectedData();
		}
	}

	/**
	 * Removes the Data from storage for all the collection adapters that
	 * have been collecting data into the underlying storage externally. For
	 * example, we remove all the data which were collected from log files.
	 */
	protected void removeStorageData() {
		// Only ReaderAdapters are handled. Their data lives in <location path>/<handler id>; for
		// path "/data" and id "h1" that is /data/h1.
		if (this.getFlow() !=null) {
			CollectionAdapter[] adapters = this.getFlow().getAdapters();
			if (adapters != null) {
				for (int i=0; i<adapters.length; i++) {
					if (adapters[i] instanceof ReaderAdapter) {
						ReaderAdapter ra = (ReaderAdapter)adapters[i];
						FileLocationInfo info = ReaderAdapterHelper.getFileLocationInfo(ra);
						if (info != null) {
							info.init();
							String path = info.getPath();
							File dir = new File(new File(path),getId());
							if (dir.isDirectory()) {
								try {
									FileUtil.deleteFile(dir);
								} catch (IOException e) {
									log.error("Failed to delete storage data from "+path,e);
								}
							}
							
						}
						// Runs even when there is no location info or the directory delete failed.
						ra.removeExternalWritersMetaDataDirs(this.getId());
					}
				}
			}
		}
	}
////////////////////////////////////////////////////////////////////	
//////////////  GET / SET / ADD/ REMOVE  - Methods /////////////////////////
//////////////////////////////////////////////////////////////////// 	
	
	/**
	 * @return The id of the CollectionHandler
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @param id The id of the CollectionHandler
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return The name of the CollectionHandler
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name The name of the CollectionHandler
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	/**
	 * @return The CollectionResult of the CollectionHandler
	 */
	public CollectionResult getResult() {
		return result;
	}
	
	
	/**
	 * @return The CollectionFlow of the CollectionHandler
	 */
	public CollectionFlow getFlow() {
		return flow;
	}
	
	/**
	 * @param flow The CollectionFlow of the CollectionHandler
	 */
	public void setFlow(CollectionFlow flow) {
		this.flow = flow;
	}
}

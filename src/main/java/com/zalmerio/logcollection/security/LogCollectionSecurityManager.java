/*
 * Keeps the collection security settings: a list of tasks, the last file update time and a set of
 * ids whose checksums are to be ignored. setConfiguration and getConfiguration round-trip the time
 * and the tasks through a SecurityManager XML element, with each task stored as a child element.
 * moveWritersMetaDatas reacts to a change of the shared checksum location by moving the stored
 * metadata of writers that depend on it.
 */
package com.zalmerio.logcollection.security;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class LogCollectionSecurityManager {
	public static final String SECURITY_MANAGER_TAG = "SecurityManager";
	public static final String COLLECTION_SECURITY_JOB_ID = "collectionSecurity";
	protected static final String LAST_FILE_UPDATE_TIME_ATT = "lastFileUpdateTime";

	// security statuses
	public static final int SECURITY_STATUS_NA = 0;
	public static final int SECURITY_STATUS_ALERT_SENT = 1;
	
	protected final static Logger log = Logger.getLogger(LogCollectionSecurityManager.class);

	protected String collectionSecurityJobId = COLLECTION_SECURITY_JOB_ID;
	protected List<XpoTask> tasks = new ArrayList<XpoTask>();
	/**
	 * -1 stands for no update time recorded or configured.
	 */
	protected long lastFileUpdateTime = -1;
	/**
	 * Used as a set: each id is stored as both key and value.
	 */
	protected HashMap checksumStatuses  = new HashMap();

	public void setConfiguration(Element elem){
		setLastFileUpdateTime(XMLUtil.getAttribute(elem, LAST_FILE_UPDATE_TIME_ATT, -1l));
		setTasksConfiguration(elem);
	}

	/**
	 * Replaces the whole task list. For each xpoTask child, a task already registered under the
	 * same non-empty id is reused; otherwise a new task is created from the element and configured
	 * from it. A failure on one child is logged, and the remaining children still load.
	 */
	protected void setTasksConfiguration(Element elem){
		tasks = new ArrayList<XpoTask> ();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		
		if (list != null){
			for (int i = 0; i < list.size(); i++){
				Element e = (Element)list.get(i);
				
				try{
					String id = XMLUtil.getAttribute(e, "id", null);
					XpoTask task = null;
					
					if (id != null && id.length() > 0){
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					}
					
					if (task == null){
						task = (XpoTask)Configurator.createInstance(e);
						
						if (task != null){
							task.setConfiguration(e);
						}	
					}					
					
					if (task != null){
						this.tasks.add(task);
					}
				}catch(Exception ex){
					log.error("Failed to load task of security manager", ex);
				}
			}
		}	
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SECURITY_MANAGER_TAG);

		elem.setAttribute(LAST_FILE_UPDATE_TIME_ATT, String.valueOf(lastFileUpdateTime));
		updateTasksConfiguration(doc, elem);
		
		return elem;
	} 
	
	/**
	 * Each task contributes its own element, appended in list order, so a reload rebuilds the list
	 * in the same order.
	 */
	public void updateTasksConfiguration(Document doc, Element elem){
		if (tasks != null){
			for (int i = 0; i < tasks.size(); i++){
				XpoTask task = tasks.get(i);
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);
			}
		}
	}
	
	public void moveWritersMetaDatas(FileLocationInfo previousChecksumLocationInfo, FileLocationInfo newChecksumLocationInfo){
		// Nothing moves when both sides are the same object, or when both carry equal non-null
		// paths. A null on either side still goes ahead.
		if (previousChecksumLocationInfo == newChecksumLocationInfo){
			return;
		}
		
		if (previousChecksumLocationInfo != null && newChecksumLocationInfo != null){
			String prevPath = previousChecksumLocationInfo.getPath();
			String newPath = newChecksumLocationInfo.getPath();
			
			if (prevPath != null && newPath != null){
				if (prevPath.equals(newPath)){
					return;
				}
			}
		}
		
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		CollectionUnit[] cus = cuMgr.getAllCollectionUnits(); 
		
		if (cus != null){
			for (int i = 0; i < cus.length; i++){
				// Every adapter is treated as a ReaderAdapter to reach its writers.
				CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cus[i]);
				ReaderAdapter ra = (ReaderAdapter)ca;
				
				List writers = ra.getWriters();
				
				if (writers != null && writers.size() > 0){
					for (int j = 0; j < writers.size(); j++){
						PacketWriter pw = (PacketWriter)writers.get(j);
						
						if (pw instanceof FilePacketWriter){
							FileLocationInfo csLocationInfo = pw.getChecksumLocationInfo();
							
							// Only file writers that have a checksum algorithm but no checksum
							// location of their own rely on the shared location, so only their
							// metadata is moved, keyed by unit id and adapter id.
							if (csLocationInfo == null && pw.getCheckSumAlgorithm() != null){
								LogCollectionHelper.moveWritersMetaData(previousChecksumLocationInfo, newChecksumLocationInfo, 
										cus[i].getId(), ca.getId());
							}
						}
					}
				}
			}
		}
	}
	
	public void addChecksumToIgnore(String id){
		checksumStatuses.put(id, id);
	}
	
	/**
	 * Returns the id if it was registered, or null when it was not.
	 */
	public String removeCuChecksumToIgnore(String id){
		return (String)checksumStatuses.remove(id);
	}
	
	public List<XpoTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<XpoTask> tasks) {
		this.tasks = tasks;
	}
	
	public String getCollectionSecurityJobId(){
		return collectionSecurityJobId;
	}

	public long getLastFileUpdateTime() {
		return lastFileUpdateTime;
	}

	public void setLastFileUpdateTime(long lastFileUpdateTime) {
		this.lastFileUpdateTime = lastFileUpdateTime;
	}

}

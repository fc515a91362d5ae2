/*
 * Holds user tasks and system tasks in two id-keyed tables, each loaded from and saved to its own
 * XML file under the configured root path. Creating a manager loads both files. Adding or removing
 * a user task rewrites the user file, resets its scheduler entry and records metadata. In cluster
 * mode it also logs an activity that the master replays in checkForChanged. Lookups by id or name
 * search the user table before the system table, and a separate map tracks tasks claimed through
 * registerTask.
 */
package zalmerio.eye.automation.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

public class XpoTaskManager implements XmlCofingFile  {
	
	static Logger log = Logger.getLogger(XpoTaskManager.class);
	/**
	 * Cached only by getSingletonInstance; getInstance never reads or sets it.
	 */
	private static XpoTaskManager current = null;
	
	Hashtable idToXpoTask = null;
	Hashtable systemIdToXpoTask = null;
	public final String XPO_TASK_MANAGER_TAG = "XpoTaskManager";
	
	public final String XPO_TASK_FILE = Configuration.ZALMERIO_ROOT_PATH +"conf/automation/xpotasks.xml";
	public final String XPO_SYSTEM_TASK_FILE = Configuration.ZALMERIO_ROOT_PATH +"conf/automation/xposystemtasks.xml";
	
	/**
	 * Static, so Configurator.createInstance calls are serialized across every manager instance,
	 * not just this one.
	 */
	private static Object lock = new Object();
	
	/**
	 * Task id to the task object claimed via registerTask, kept apart from the loaded tables and
	 * guarded by the instance monitor.
	 */
	protected HashMap registeredTasks = new HashMap();
	
	/**
	 * When true, setConfiguration drops task elements whose component attribute names no valid
	 * component.
	 */
	protected boolean checkComponentValid = true;
	
	private XpoTaskManager(boolean checkComponentValid) {
		idToXpoTask = new Hashtable();
		systemIdToXpoTask = new Hashtable();
		this.checkComponentValid = checkComponentValid;
		loadXpoTaskManager();
	}
	
	public static  XpoTaskManager getInstance() {
		return getInstance(true);
	}
	
	/**
	 * Builds a new manager on each call, so both XML files are parsed again every time.
	 */
	public static XpoTaskManager getInstance(boolean checkComponentValid) {
		return new XpoTaskManager(checkComponentValid);
	}
	
	public static  synchronized XpoTaskManager getSingletonInstance() {
		if (current == null) {
			current = new XpoTaskManager(true);
		}
		return current;
	}
	
	public void addXpoTask(XpoTask task) {
		addXpoTask(task, null);
	}
	
	/**
	 * A null or empty id is replaced by the current time in milliseconds, and the task then counts
	 * as new. Only new tasks with a user context get metadata. The file is saved before metadata
	 * and scheduling are touched.
	 */
	public void addXpoTask(XpoTask task, UserContext userContext) {
		if (task == null) {
			return;
		}
		
		boolean isNew = false; 
		String id = task.getId();
		if (id == null || id.equals("")) {
			id = String.valueOf(System.currentTimeMillis()); 
			task.setId(id);
			isNew = true;
		}
		
		// An existing task with the same id is replaced.
		this.idToXpoTask.put(id, task);
		saveXpoTasks();
		
		if (isNew && userContext != null) {
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr(); 
			mdMgr.addXplgObjMetaData("Task", id, userContext, true, true);
		}
		
		// Runs even without a scheduled op, in which case any earlier schedule for this id is
		// cleared.
		updateTaskScheduler(task);
		
		// For Cluster 
		if (Configuration.getInstance().isCluster()) {
			ClusterUtil.saveClsuterActivity("Task", id);
		}
	}
	
	/**
	 * Covers only the user table, because getAllXpoTasks reads nothing else, and skips tasks
	 * without a scheduled op. Any exception is logged and ends the loop.
	 */
	public void initTasksScheduler() {
		try {
			List tasks = getAllXpoTasks();
			XpoTask task = null;
			
			for (int i=0; i < tasks.size(); i++) {
				task = (XpoTask)tasks.get(i);
				if (task.getSchedOp() != null) {
					updateTaskScheduler(task);
				}
			}
			
			
		} catch (Exception e) {
			log.error("Failed to init tasks schedulers", e);
		}
	}
	
	/**
	 * Wraps the task's single scheduled op in a list; an empty list clears the schedule.
	 */
	protected void updateTaskScheduler(XpoTask task) {
		if (task == null) {
			return;
		}
		
		List scheduledOpsList = new ArrayList();
		
		if (task.getSchedOp() != null) {
			scheduledOpsList.add(task.getSchedOp());
		} 
		
		updateTaskScheduler(task.getId(), scheduledOpsList);
		
	}
	
	protected void removeTaskScheduler(String taskId) {
		updateTaskScheduler(taskId, new ArrayList());
	}
	
	/**
	 * Scheduler key is "Task-" plus the id, so task 42 maps to "Task-42"; remove uses the same
	 * key, leaving one entry per task.
	 */
	protected void updateTaskScheduler(String taskId, List scheduledOpsList) {
		String id = "Task-"+taskId;
		
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	
	public boolean exsit(String id) {
		if (id == null) {
			return false;
		}
		if (this.idToXpoTask.containsKey(id) || this.systemIdToXpoTask.containsKey(id)) {
			return true;
		}
		
		return false;
	}
	public XpoTask getXpoTaskById(String id) {
		
		if (id == null) {
			return null;
		}
		XpoTask task = (XpoTask)this.idToXpoTask.get(id);	
		if (task == null) {
			task = (XpoTask)this.systemIdToXpoTask.get(id);
		}
		return task;
	}	
	
	/**
	 * Returns the first name match, user table first; within a table, the order follows Hashtable
	 * enumeration.
	 */
	public XpoTask getXpoTaskByName(String name) {
		if (name == null) {
			return null;
		}
		
		Iterator it = this.idToXpoTask.values().iterator();
		XpoTask task = null;
		
		while (it.hasNext()) {
			task = (XpoTask)it.next();
			if (task.getName().equals(name)) {
				return task; 
			}
		}
		
		it = this.systemIdToXpoTask.values().iterator();
		
		while (it.hasNext()) {
			task = (XpoTask)it.next();
			if (task.getName().equals(name)) {
				return task; 
			}
		}
		
		return null;
		
	}
	
	public List getAllXpoTasks() {
		return getXpoTasksByFilter(null, null);
	}
	
	public List getAllXpoTasks(UserContext userContext) {
		return getXpoTasksByFilter(null, userContext);
	}
	
	/**
	 * Reads only the user table. A non-null context drops tasks it does not mark visible, and the
	 * result is sorted by lower-cased name, so "beta" and "Alpha" come out as Alpha, beta.
	 */
	public List getXpoTasksByFilter(TaskFilter filter, UserContext userContext) {
		XpoTask task = null;
		LinkedList tasktogo = new LinkedList();
		Enumeration enumeration=this.idToXpoTask.keys();
		Object obj=null;
		while(enumeration.hasMoreElements()) {
    		obj=enumeration.nextElement();
    		task = (XpoTask)this.idToXpoTask.get(obj);
    		if (userContext != null && task != null && !userContext.isTaskVisible(task.getId())) {
				continue;
			}
    		if (filter == null) {
    			tasktogo.add(task);
    			continue;
    		}
    		
    		if (filter.isAccepted(task)) {
    			tasktogo.add(task);
    		}
    		
    	}
		
		Collections.sort(tasktogo, new Comparator() {
    		public int compare(Object o1, Object o2) {
    				XpoTask t1 = (XpoTask)o1;
    				XpoTask t2 = (XpoTask)o2;
    				return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
    			}		
    	});
		
		return tasktogo;
	}
	
	public void removeTask(String id) {
		removeTask(id, null);
	}
	
	/**
	 * Acts only on user tasks; an unknown id returns before metadata or cluster state is touched.
	 * Order: drop from map, clear schedule, rewrite file, remove metadata, log cluster activity.
	 */
	public void removeTask(String id, UserContext userContext) {
		if (id == null) {
			return;
		}
		Object obj = this.idToXpoTask.get(id);
		if (obj == null) {
			return;
		}
		
		this.idToXpoTask.remove(id);
		
		XpoTask task = (XpoTask)obj;
		
		if (task != null) {
			removeTaskScheduler(task.getId());
		}
		
		saveXpoTasks();
		// remove the task from meta data
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr(); 
		mdMgr.removeXplgObjectMetaData("Task", id, userContext, true);
		
		// For Cluster 
		if (Configuration.getInstance().isCluster()) {
			ClusterUtil.saveClsuterActivity("Task", id);
		}
	}
	
	public void saveXpoTasks() {
		saveXpoTasks(new File(this.XPO_TASK_FILE),this.idToXpoTask);
	}
	public void saveXpoSystemTasks() {
		saveXpoTasks(new File(this.XPO_SYSTEM_TASK_FILE),this.systemIdToXpoTask);
	}
	/**
	 * Write failures are logged, not thrown, so the in-memory table can then differ from the file.
	 */
	public void saveXpoTasks(File sorce, Hashtable table) {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc, table);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, sorce);
		} catch (Exception e) {
			log.error("Failed to save xpo tasks to " + sorce, e);
		}
	}
	
	public void loadXpoTaskManager() {
		loadXpoTaskManager(new File(XPO_TASK_FILE),idToXpoTask);
		loadXpoTaskManager(new File(XPO_SYSTEM_TASK_FILE),systemIdToXpoTask);
	}
	
	/**
	 * Uses the first XpoTaskManager element; if none exists, item(0) is null and setConfiguration
	 * returns without change. Parse errors are logged and leave the table as it was.
	 */
	public void loadXpoTaskManager(File source,  Hashtable table) {
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(XPO_TASK_MANAGER_TAG);
			setConfiguration((Element)nl.item(0),table);
		} catch (Exception e) {
			log.error("Failed to load xpo tasks from " + source, e);
		}
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem,this.idToXpoTask);
	}
	/**
	 * Merges into the given table: ids already present are replaced and nothing is removed.
	 */
	public void setConfiguration(Element elem,  Hashtable table) {
		if (elem == null) {
			return;
		}
		
		NodeList nodes = elem.getElementsByTagName("xpoTask");
		Element el = null;
		Object obj = null;
		
		XpoTask task = null;
		String compIdsList = null;
		String compId = null;
		SiteManagment mgmt = null;
		
		if (checkComponentValid) {
			mgmt = SiteManagment.getInstance();
		}
		
		for (int i=0; i < nodes.getLength(); i++) {
			el = (Element)nodes.item(i);
			
			if (checkComponentValid) {
				compIdsList = el.getAttribute("component");
				
				// An empty attribute skips the check; a list such as "a,b" keeps the element if
				// any one id is valid.
				if (compIdsList != null) {
					String[] compIdsArr = compIdsList.split(",");
					
					if (compIdsList.length() > 0 && compIdsArr != null  && compIdsArr.length > 0) {
						boolean componentOk = false;
						
						for (int k=0; k<compIdsArr.length; k++) {
							compId = compIdsArr[k];
							
							componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
							
							if (componentOk) {
								break;
							}
						}
						
						if (!componentOk) {
							continue;
						}
					}
				}
			}
			
			synchronized (lock) {
				obj = Configurator.createInstance(el);
			}
			
			// A null instance skips the element; the table key is read after setConfiguration, so
			// it is the id configured from the element.
			if (obj != null) {
				task = (XpoTask)obj;
				task.setConfiguration(el);
				table.put(task.getId(), task);
			}
			
		}
		
	}
	
	public Element getConfiguration(Document doc) {
		return getConfiguration(doc,this.idToXpoTask);
	}
	
	
	/**
	 * One child element per task, in Hashtable enumeration order.
	 */
	public Element getConfiguration(Document doc,Hashtable tasksTable) {
		Element elem = doc.createElement(XPO_TASK_MANAGER_TAG);
		XpoTask task = null;
		Element te = null;
		
		Enumeration enumeration=tasksTable.keys();
		Object obj=null;
		while(enumeration.hasMoreElements()) {
    		obj=enumeration.nextElement();
    		task = (XpoTask)tasksTable.get(obj);
    		te = task.getConfiguration(doc);
    		elem.appendChild(te);
    	}
		return elem;
	}
	
	
	/**
	 * Null counts as success. An id already held by the same object returns true, one held by a
	 * different object returns false, and an unused id is claimed.
	 */
	public synchronized boolean registerTask(XpoTask task) {
		if (task == null) {
			return true;
		}
		if (this.isRegistered(task.getId())) {
			XpoTask regTask = (XpoTask) this.registeredTasks.get(task.getId());
			if (regTask == task) {
				return true;
			} else {
				return false;
			}
		} else {
			this.registeredTasks.put(task.getId(), task);
			return true;
		}
	}
	
	public synchronized XpoTask unRegisterTask(String taskId) {
		return (XpoTask)this.registeredTasks.remove(taskId);
	}
	
	public synchronized boolean isRegistered( String taskId) {
		return this.registeredTasks.containsKey(taskId);
	}
	
	/**
	 * Runs only on the cluster master. Each logged id is rescheduled if found in either table,
	 * otherwise its schedule is cleared, and then the activity is deleted.
	 */
	public void checkForChanged() {
		if (Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster()) {
			String[] clusterActivities = ClusterUtil.getClusterActivities("Task");

			if (clusterActivities != null && clusterActivities.length > 0) {
				String taskId = null;
				
				for (int i =0; i < clusterActivities.length; i++) {
					taskId = clusterActivities[i];
					
					XpoTask task = getXpoTaskById(taskId);
					
					if (task != null) {
						updateTaskScheduler(task);
					} else {
						removeTaskScheduler(taskId);
					}
					
	
					ClusterUtil.removeClusterActivity("Task", taskId);
				}
			}
		}
	
	}
}

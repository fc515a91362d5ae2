/*
 * Gathers TaskInfo entries into a main map and an optional map keyed by task id, plus flags for
 * whether a task file and a system task file exist. getAsXml places each entry's own element under
 * a Tasks element, with optional entries under an OptTasks child, or as the root when the main map
 * is null. toString and toHtml list the same entries as text. The two flags are only stored and
 * exposed through accessors; none of the renderings writes them.
 */
package zalmerio.support.automation;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class TasksInfoResultData implements SupportResultData {
	public static final String TASKS_DATA_TAG = "Tasks";
	public static final String OPT_TASKS_DATA_TAG = "OptTasks";
	public static final String TASK_FILE_EXISTS_TAG = "taskFileExists";
	public static final String SYSTEM_TASK_FILE_EXISTS_TAG = "systemTaskFileExists";
	private static final long serialVersionUID = -1868397938095640336L;

	/**
	 * Keyed by task id, whereas the scheduler data is keyed by name.
	 */
	protected HashMap tasksData = new HashMap();
	protected HashMap optTasksData = new HashMap();
	protected boolean taskFileExists;
	protected boolean systemTaskFileExists;
	
	public TasksInfoResultData() {
		super();
	}
	/**
	 * @param tasksData
	 * @param optTasksData
	 */
	public TasksInfoResultData(HashMap tasksData, HashMap optTasksData) {
		this.tasksData = tasksData;
		this.optTasksData = optTasksData;
	}
	
	/**
	 * Only a null entry is rejected, so a null id is stored under a null key. An entry with the
	 * same id replaces the earlier one.
	 */
	public void addTaskInfo(TaskInfo info) {
		if (info == null) {
			return;
		}
		this.tasksData.put(info.getId(), info);
	}

	public void addOptTaskInfo(TaskInfo info) {
		if (info == null) {
			return;
		}
		this.optTasksData.put(info.getId(), info);
	}
	
	/**
	 * @return the systemTaskFileExists
	 */
	public boolean isSystemTaskFileExists() {
		return systemTaskFileExists;
	}
	/**
	 * @param systemTaskFileExists the systemTaskFileExists to set
	 */
	public void setSystemTaskFileExists(boolean systemTaskFileExists) {
		this.systemTaskFileExists = systemTaskFileExists;
	}
	/**
	 * @return the taskFileExists
	 */
	public boolean isTaskFileExists() {
		return taskFileExists;
	}
	/**
	 * @param taskFileExists the taskFileExists to set
	 */
	public void setTaskFileExists(boolean taskFileExists) {
		this.taskFileExists = taskFileExists;
	}
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	public Element getAsXml(Document doc) {
		if (tasksData == null && optTasksData == null) {
			return null;
		}
		Element elem = null;
		if (tasksData != null) {
			elem = doc.createElement(TASKS_DATA_TAG);
			Iterator it = tasksData.keySet().iterator();
			while(it.hasNext()) {
				String id = (String)it.next();
				TaskInfo info = (TaskInfo)tasksData.get(id);
				Element e = info.getAsXml(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		// An empty optional map adds no OptTasks child.
		if (optTasksData != null && !optTasksData.isEmpty()) {
			Element optTasksElem = doc.createElement(OPT_TASKS_DATA_TAG);
			Iterator it = optTasksData.keySet().iterator();
			while(it.hasNext()) {
				String id = (String)it.next();
				TaskInfo info = (TaskInfo)optTasksData.get(id);
				Element e = info.getAsXml(doc);
				if (e != null) {
					optTasksElem.appendChild(e);
				}
			}
			if (elem != null) {
				elem.appendChild(optTasksElem);
			}
			else {
				elem = optTasksElem;
			}
		}
		return elem;
	}
	/**
	 * Returns null when the main map is null. The two maps' strings are joined with no separator,
	 * e.g. "{t1=id: t1, ...}{t2=id: t2, ...}".
	 */
	public String toString() {
		if (tasksData == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(this.tasksData.toString());
		if (optTasksData != null && !optTasksData.isEmpty()) {
			sb.append(optTasksData.toString());
		}
		return sb.toString();
	}
	/**
	 * The leading "Tasks:" makes the length check always true, so each entry starts with <br>. Two
	 * tasks, for example, give "Tasks:<br>id: ...<br>id: ...".
	 */
	public String toHtml() {
		if (tasksData == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Tasks:");
		Iterator it = tasksData.values().iterator();
		while(it.hasNext()) {
			TaskInfo info = (TaskInfo)it.next();
			if (sb.length() > 0) {
				sb.append("<br>");
			}
			sb.append(info.toString());
		}
		if (optTasksData != null && !optTasksData.isEmpty()) {
			sb.append("<br>Optional Tasks:");
			it = optTasksData.values().iterator();
			while(it.hasNext()) {
				TaskInfo info = (TaskInfo)it.next();
				if (sb.length() > 0) {
					sb.append("<br>");
				}
				sb.append(info.toString());
			}
		}
		return sb.toString();
	}
	
}

/*
 * Alert action that runs a list of automation tasks, looked up by id in XpoTaskManager, each given
 * the alert's data properties as its task data.
 */
package zalmerio.logic.alert.engine.actions;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;

public class TaskAlertAction extends AlertAction {
	protected static Logger log  = Logger.getLogger(TaskAlertAction.class);
	 		 
	public static final String XPO_TASK_TYPE = "xpotask";


	protected String[] tasksId = null;
	public TaskAlertAction() {
		setType(XPO_TASK_TYPE);
	}

	public boolean processAlert(LogicAlert alert) {
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		
		// No tasks configured, nothing to execute
		if (tasksId==null)
			return true;
		
		// Each task gets a fresh TaskData holding the alert properties and runs in turn; a
		// RuntimeException from one task is logged and the loop moves to the next, and the action
		// still returns true.
		for (int i=0;i<tasksId.length;i++){
			try {
				XpoTask task = mgr.getXpoTaskById(tasksId[i]);
				
				TaskData data = new TaskData();
				data.setTaskDataProperties(alert.getDataAsProperties());
				task.setTaskData(data);
				
				task.execute();
			} catch (RuntimeException e) {
				log.error("Failed to exe task with Id "+tasksId[i] ,e);
			}
		}
		return true;
	}
	public String[] getTasksId() {
		return tasksId;
	}
	public void setTasksId(String[] tasksId) {
		this.tasksId = tasksId;
	}
	
	/**
	 * The copy starts with a cloned array of task ids, with a null array turned into an empty one,
	 * so it never begins with a null tasksId.
	 */
	public Object clone(){
		TaskAlertAction taskAlert  = new TaskAlertAction();
		String[] mytasks = getTasksId();
		if (mytasks==null)mytasks = new  String[0];
		taskAlert.setTasksId(mytasks.clone());
		return taskAlert;
		
		
	}

}

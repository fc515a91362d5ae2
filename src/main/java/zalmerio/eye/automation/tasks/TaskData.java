/*
 * Holds the Properties whose keys XpoTask replaces in text with their values, one value per
 * placeholder key.
 */
package zalmerio.eye.automation.tasks;

import java.util.Properties;

public class TaskData {

	private Properties taskDataProperties; 
	
	public TaskData() {
		super();
	}

	public TaskData(Properties taskDataProperties) {
		this.taskDataProperties = taskDataProperties;
	}

	public Properties getTaskDataProperties() {
		return taskDataProperties;
	}

	public void setTaskDataProperties(Properties taskDataProperties) {
		this.taskDataProperties = taskDataProperties;
	}
	
}

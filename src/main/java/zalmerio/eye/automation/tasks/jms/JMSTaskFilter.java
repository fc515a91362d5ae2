/*
 * Accepts only tasks whose type string equals JMSTask's type string, and rejects a null task.
 */
package zalmerio.eye.automation.tasks.jms;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class JMSTaskFilter implements TaskFilter{

	@Override
	public boolean isAccepted(XpoTask task) {
		if(task == null){ return false;}
				
		return 	task.getType().equals(JMSTask.TYPE_JMS_TASK); 
	}

}

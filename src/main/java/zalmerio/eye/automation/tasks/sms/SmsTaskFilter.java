/*
 * Accepts a task only when its type equals the SMS task type "sms".
 */
package zalmerio.eye.automation.tasks.sms;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SmsTaskFilter implements TaskFilter{

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(SmsTask.TYPE_SMS);
	}
	
	
	
	

}

/*
 * Accepts only tasks whose type equals the mail task's type "email".
 */
package zalmerio.eye.automation.tasks.mail;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class MailTaskFilter implements TaskFilter {
	
	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(MailTask.TYPE_MAIL);
	}

}

/*
 * Accepts only tasks whose type string equals SessionResultTask's type string.
 */
package zalmerio.eye.automation.tasks.logic.session;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SessionResultTaskFilter implements TaskFilter {

	@Override
	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(SessionResultTask.TYPE_SESSION_TASK);
	}

}

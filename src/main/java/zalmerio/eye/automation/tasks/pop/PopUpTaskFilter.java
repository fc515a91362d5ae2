/*
 * Accepts exactly the tasks whose type string equals the pop task's type constant.
 */
package zalmerio.eye.automation.tasks.pop;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class PopUpTaskFilter implements TaskFilter {
	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(PopUpTask.TYPE_POP);
	}
}

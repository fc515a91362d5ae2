/*
 * Accepts a task only when its type string equals "scan", compared case-sensitively.
 */
package zalmerio.eye.automation.tasks.scan;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ScanTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals("scan");
	}

}

/*
 * Accepts a task only when its type string equals ExportModuleTask.TYPE_EXPORT_MODULE; a task
 * whose type is null throws here.
 */
package zalmerio.eye.automation.tasks.export;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ExportModuleTaskFilter implements TaskFilter {
	
	public boolean isAccepted(XpoTask task) {
		return (task.getType().equals(ExportModuleTask.TYPE_EXPORT_MODULE));
	}

}

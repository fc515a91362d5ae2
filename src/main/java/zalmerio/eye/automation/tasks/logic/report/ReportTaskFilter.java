/*
 * Accepts only tasks whose type string equals ReportTask's type string.
 */
package zalmerio.eye.automation.tasks.logic.report;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ReportTaskFilter implements TaskFilter{

	@Override
	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(ReportTask.TYPE_REPORT_TASK);
	}

}

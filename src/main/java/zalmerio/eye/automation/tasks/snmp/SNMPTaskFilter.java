/*
 * Accepts only non-null tasks whose type equals the type that SNMPTask's constructor sets.
 */
package zalmerio.eye.automation.tasks.snmp;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SNMPTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask task) {
		if (task == null) {
			return false;
		}
		return task.getType().equals(SNMPTask.SNMP_TASK_TYPE);
	}

}

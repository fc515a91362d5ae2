/*
 * Task filter that accepts only tasks whose type equals the URL task type "url".
 */
package zalmerio.eye.automation.tasks.url;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class URLTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(URLTask.TYPE_URL);
	}
}

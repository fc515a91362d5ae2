/*
 * Accepts a task only when its type string equals IndexingTask.TYPE_INDEXING; a null type throws
 * here.
 */
package zalmerio.eye.automation.tasks.indexing;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class IndexingTaskFilter implements TaskFilter {

	
	public boolean isAccepted(XpoTask task)
	{
		return (task.getType().equals(IndexingTask.TYPE_INDEXING));
	}

}

/*
 * Decides, one task at a time, whether a task is selected.
 */
package zalmerio.eye.automation.tasks;

/**
 * Selects tasks of the task manager, see XpoTaskManager.getXpoTasksByFilter
 */
public interface TaskFilter
{
	public boolean isAccepted(XpoTask task);
}

/*
 * Wraps a task with an override flag and keeps both in one XML element. The task reads and writes
 * its own element, and the flag travels on that element as the overrideTask attribute. The task
 * must be set before setConfiguration is called; otherwise only the flag is read.
 */
package zalmerio.config.image.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;

/**
 * A task carried by a configuration image, and whether it overrides the task of the same id on
 * the node it is imported into.
 */
public class ConfImageTask
{
	public static final String OVERRIDE_TASK_ATT = "overrideTask";

	protected XpoTask task;
	protected boolean override = false;

	/**
	 * Configures the task from its element in the image.
	 */
	public void setConfiguration(Element elem)
	{
		// Any value other than true (case ignored), including a missing attribute, gives false.
		override = Boolean.parseBoolean(elem.getAttribute(OVERRIDE_TASK_ATT));
		if (task != null)
			task.setConfiguration(elem);
	}

	/**
	 * @return the task's element, marked with the override flag
	 */
	public Element getConfiguration(Document doc)
	{
		if (task == null)
			return null;
		Element elem = task.getConfiguration(doc);
		if (elem != null)
			elem.setAttribute(OVERRIDE_TASK_ATT, String.valueOf(override));
		return elem;
	}

	public XpoTask getTask()
	{
		return task;
	}

	public void setTask(XpoTask task)
	{
		this.task = task;
	}

	public boolean isOverride()
	{
		return override;
	}

	public void setOverride(boolean override)
	{
		this.override = override;
	}
}

/*
 * Extends the default task data for mail tasks only: after the default layering, it marks the run
 * as a single-event execution when the event brings properties of its own.
 */
package zalmerio.eye.automation.tasks.adapters;

import java.util.Properties;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.verifiers.VerifierEvent;

/**
 * The adapter of mail tasks ("email", see TaskAdapterFactory). Besides the default task data, a
 * mail task run for a single event (an event with its own properties) does not attach the
 * exported records of the whole run: it gets [SINGLE_EVENT_EXECUTION]=true unless the event says
 * otherwise.
 */
public class MailTaskAdapter extends DefaultTaskAdapter
{
	protected TaskData createTaskData(XpoTask task, VerifierEvent event)
	{
		TaskData data = super.createTaskData(task, event);
		if (task instanceof MailTask && event.getEventProperties() != null && event.getEventProperties().size() > 0)
		{
			Properties prop = data.getTaskDataProperties();
			// A value already present, from the task or the event, wins: an event giving "false"
			// keeps "false".
			if (!prop.containsKey(XpoTask.SINGLE_EVENT_EXECUTION_PROPERTY))
				prop.setProperty(XpoTask.SINGLE_EVENT_EXECUTION_PROPERTY, "true");
		}
		return data;
	}
}

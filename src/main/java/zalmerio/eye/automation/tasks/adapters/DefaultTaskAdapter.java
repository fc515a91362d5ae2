/*
 * Prepares a task before a verifier event runs it. It stores the event's verifier and result on
 * the task, then rebuilds the task's data properties in three layers. The task's own properties
 * come first, verifier and status values fill only keys still missing, and the event's properties
 * override everything.
 */
package zalmerio.eye.automation.tasks.adapters;

import java.util.Properties;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * Hands the task the event's verifier and result. The task data is the verifier's task data
 * (Verifier.createTaskData) with the monitor placeholders and the event properties added.
 */
public class DefaultTaskAdapter implements TaskAdapter
{
	public void initalizeTask(XpoTask task, VerifierEvent event)
	{
		// A null task or event leaves the task untouched.
		if (task == null || event == null)
			return;

		VerifierResult result = event.getVerifierResult();
		Verifier ver = event.getVerifier();

		task.setVerifierResult(result);
		// The result is stored even when null; the verifier only when present.
		if (ver != null)
			task.setVerifier(ver, result);

		task.setTaskData(createTaskData(task, event));
	}

	protected TaskData createTaskData(XpoTask task, VerifierEvent event)
	{
		TaskData data = task.getTaskData();
		if (data == null)
			data = new TaskData();

		// A fresh Properties copy, so the Properties object the task data held before is not
		// changed. Example: a task status property "x" survives the result's status message, and
		// an event property for the same key then replaces it.
		Properties prop = new Properties();
		if (data.getTaskDataProperties() != null)
			prop.putAll(data.getTaskDataProperties());

		Verifier ver = event.getVerifier();
		VerifierResult result = event.getVerifierResult();
		if (ver != null)
		{
			// The verifier's id and name are offered under both the verifier and the monitor keys.
			putIfAbsent(prop, XpoTask.VERIFIER_ID_PROPERTY, ver.getId());
			putIfAbsent(prop, XpoTask.VERIFIER_NAME_PROPERTY, ver.getName());
			putIfAbsent(prop, XpoTask.MONITOR_ID_PROPERTY, ver.getId());
			putIfAbsent(prop, XpoTask.MONITOR_NAME_PROPERTY, ver.getName());
		}
		if (result != null)
		{
			putIfAbsent(prop, XpoTask.VERIFIER_STATUS_PROPERTY, String.valueOf(result.getStatus()));
			putIfAbsent(prop, XpoTask.MONITOR_STATUS_PROPERTY, String.valueOf(result.getStatus()));
			putIfAbsent(prop, XpoTask.STATUS_PROPERTY, result.getStatusMessage());
		}

		// the event's own values win over the defaults above
		if (event.getEventProperties() != null)
			prop.putAll(event.getEventProperties());

		data.setTaskDataProperties(prop);
		return data;
	}

	protected void putIfAbsent(Properties prop, String key, String value)
	{
		// Null values are skipped, since Properties rejects null values.
		if (value != null && !prop.containsKey(key))
			prop.setProperty(key, value);
	}
}

/*
 * One method implementations use to fill a task from a verifier event before it runs.
 */
package zalmerio.eye.automation.tasks.adapters;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.verifiers.VerifierEvent;

/**
 * Prepares a task that a verifier event is about to run: hands it the verifier, its result and
 * the task data the task's placeholders are replaced with.
 */
public interface TaskAdapter
{
	public void initalizeTask(XpoTask task, VerifierEvent event);
}

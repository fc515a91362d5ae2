/*
 * Abstract Quartz Job base with a public no-argument constructor, which Quartz's default job
 * factory needs to create jobs.
 */
package zalmerio.logic.brain.timer;

import org.quartz.Job;

/**
 * Base of the jobs that run the time rules of the entities queued in a LifeCycleData, oldest
 * first.
 */
public abstract class LifeCycleJob implements Job {

	public LifeCycleJob() {
	}
}

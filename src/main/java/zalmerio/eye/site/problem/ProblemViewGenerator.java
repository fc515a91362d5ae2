/*
 * Base for generators that turn a query into a ProblemViewResult, with a stop flag that other
 * threads can set while generate runs. Subclasses decide whether and where to check isStoped, and
 * dispose only sets the flag.
 */
package zalmerio.eye.site.problem;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/**
 * Generates the result of one problem diagnostics type (see ProblemViewModel, which loads the
 * generator of each type by name). A generator can be stopped from another thread while it runs.
 */
public abstract class ProblemViewGenerator {

	/**
	 * Named after the concrete subclass, because getClass() is resolved at runtime.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Volatile, so a stop() from another thread is seen by the generating thread without locking.
	 */
	protected volatile boolean stoped = false;

	/**
	 * Generates the result of the query for the user, reporting progress on the status
	 */
	public abstract ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status);

	public boolean isStoped() {
		return stoped;
	}

	/**
	 * Asks the running generation to end
	 */
	public void stop() {
		stoped = true;
	}

	/**
	 * Releases what the generator holds; it stops it first
	 */
	public void dispose() {
		stop();
	}
}

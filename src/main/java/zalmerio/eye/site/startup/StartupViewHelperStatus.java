/*
 * Extends a JobStatus with one extra Status object for the step running now, kept beside the
 * inherited list of steps already done.
 */
package zalmerio.eye.site.startup;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;

/**
 * The status of the first time actions: the list of the steps done so far (the JobStatus
 * statuses) and the status object of the step running now (for example the job status of the
 * health data generation), null when none.
 */
public class StartupViewHelperStatus extends JobStatus {

	/**
	 * Fixed so that serialized forms stay readable when the class changes.
	 */
	private static final long serialVersionUID = -3917725713823460385L;

	/**
	 * Null when no step is running; set and cleared through setCurrentStatusObject.
	 */
	protected Status currentStatusObject = null;

	public Status getCurrentStatusObject() {
		return currentStatusObject;
	}

	public void setCurrentStatusObject(Status currentStatusObject) {
		this.currentStatusObject = currentStatusObject;
	}
}

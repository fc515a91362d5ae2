/*
 * Carries an ActionJob's action id both ways: the constructor that takes an operation copies the
 * id out of that operation's job, and buildXpoSchedOp puts it into a fresh ActionJob on the
 * operation the base builder makes.
 */
package zalmerio.eye.scheduler.ui;

import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * Builds scheduled operations whose job is an ActionJob, which runs the automation task of the
 * action id.
 */
public class ActionJobBuilder extends JobBuilder {

	protected String actionId;

	public ActionJobBuilder() {
		super();
	}

	/**
	 * @param op
	 *            is used to initialize this builder's members
	 */
	public ActionJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The cast requires the operation's job to be an ActionJob; any other job throws
		// ClassCastException.
		ActionJob job = (ActionJob)op.getDetails().getXpoJob();
		actionId = job.getActionId();
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		ActionJob job = new ActionJob();
		job.setActionrId(getActionId());
		op.getDetails().setXpoJob(job);
		op.getDetails().setType(ActionJob.TYPE_SIMPLE);
		return op;
	}
}

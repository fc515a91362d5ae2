/*
 * Base for running a wizard without its pages, driven by the query it is given.
 */
package zalmerio.eye.admin.wizards.common.exec;

import zalmerio.eye.error.ErrorModel;

/**
 * Runs a wizard without its pages, as the query says; the errors of the run are kept in the
 * error model.
 */
public abstract class WizardRunner {

	protected WizardExecutionQuery query;
	/**
	 * Created along with the runner and never replaced here, so getErrorModel returns a model even
	 * before run is called.
	 */
	protected ErrorModel errorModel = new ErrorModel();

	/**
	 * Runs the wizard; false when it did not complete.
	 */
	public abstract boolean run();

	public WizardExecutionQuery getQuery() {
		return query;
	}

	public void setQuery(WizardExecutionQuery query) {
		this.query = query;
	}

	public ErrorModel getErrorModel() {
		return errorModel;
	}
}

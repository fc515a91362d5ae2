/*
 * Base of the alert actions, chosen by type string through createAction. Each subclass processes
 * an alert and reports failure through its return value. The failed flag and the type are kept as
 * plain state.
 */
package zalmerio.logic.alert.engine;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.common.ModelParadigm;

/**
 * What is done with an alert raised on a transaction or edge paradigm: mail it, run tasks, print
 * it. An action that could not process an alert reports it, and the alert is kept to be processed
 * again.
 */
public abstract class AlertAction extends ModelParadigm {

	private static final long serialVersionUID = -2093826493474000624L;

	protected String type;
	/**
	 * False until setFailed is called; nothing in this class changes it.
	 */
	protected boolean failed = false;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return false when the alert could not be processed
	 */
	public abstract boolean processAlert(LogicAlert alert);

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	/**
	 * @return a new action of the type ("Mail", "sysout", "xpotask"), or null for another type
	 */
	public static AlertAction createAction(String type) {
		// Types are matched with equals, so the match is exact and case-sensitive: a type that
		// differs only in case yields null, as any unknown type does. Each call builds a new
		// action.
		if (type == null) {
			return null;
		}
		if (type.equals(MailAlertAction.MAIL_TYPE)) {
			return new MailAlertAction();
		} else if (type.equals(SystemOutAlertAction.SYSTEM_OUT_TYPE)) {
			return new SystemOutAlertAction();
		} else if (type.equals(TaskAlertAction.XPO_TASK_TYPE)) {
			return new TaskAlertAction();
		}
		return null;
	}
}

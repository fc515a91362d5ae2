/*
 * Runs a stored task as a scheduled job. The base class first applies the saved job element, which
 * here holds only the action id. Then execute looks the task up by id in XpoTaskManager and runs
 * it, writing start, finish and failure audit entries when the task asks for them.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.SystemUserConext;

public class ActionJob extends XpoJob {
	Logger log = Logger.getLogger(ActionJob.class);

	public static final String ACTION_ID_ATT = "actionId";
	public final static String TYPE_SIMPLE = "op";

	protected String actionId="";

	public ActionJob() {
	}

	@Override
	public void execute(XpoJobExecutionContext context) {
		super.execute(context);
	}

	@Override
	public void execute() {
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		if (getActionId() == null)
			return;
		if (log.isDebugEnabled()) {
			log.debug("Running action with id - " + getActionId());
		}
		
		XpoTask task = null;
		try {
			task = mgr.getXpoTaskById(getActionId());
			// A task that is not found is skipped with no log entry. An existing task runs when
			// this job ignores the master-only check or when the task itself agrees to run.
			if (task != null && (isIgnoreMasterOnly() || task.shouldBeExecuted())) {
				if (task.isShowInAudit()) {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS",
						"start executing task " + task.getName());
				}
				// Hands the job's own JobStatus object to the task before it runs, so both share
				// one status.
				task.setStatus(getStatus());
				task.execute();
				if (task.isShowInAudit()) {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS",
						"finished executing task " + task.getName());
				}
			}
		}
		catch (Throwable e) {
			// Builds the log key from what is known: with task "Backup" and id "7" it reads
			// "Backup(7)", and when the lookup itself threw, just "7". The error is logged and
			// audited but not rethrown.
			String taskKey = (task == null)? getActionId() : task.getName() + "(" + getActionId() + ")"; 
			log.error("Failed to Execute task " + taskKey, e);
			if (task!=null && task.isShowInAudit()) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS",
					"failed to execute task " + task.getName());
			}
		}
	}

	public void setConfiguration(Element elem) {
		// Under DOM a missing actionId attribute reads as an empty string, so this never stores
		// null.
		setActionrId(elem.getAttribute(ACTION_ID_ATT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ACTION_ID_ATT, getActionId());
		return elem;
	}

	public String getActionId() {
		return actionId;
	}

    public void setActionrId(String aid){
        this.actionId= aid;
    }
}

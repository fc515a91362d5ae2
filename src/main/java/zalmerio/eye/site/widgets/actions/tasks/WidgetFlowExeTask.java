/*
 * Runs an external executable task as one step of a widget flow. The task is looked up first by id
 * and then by name through XpoTaskManager, or else built from the xpoTask XML element. Its path
 * and arguments then have request attributes substituted in. executeAction rebuilds the task on
 * every run, writes start and finish audit records, and reports a non-empty task error into the
 * shared flow result so the chain stops.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowExeTask extends WidgetFlowTask {
	
	/**
	 * Kept so that each run can rebuild the task and substitute fresh request attributes.
	 */
	protected Element exeElem = null; 
	/**
	 * Built once in setConfiguration with no request, so it keeps unsubstituted placeholders; used
	 * only for writing the configuration back.
	 */
	protected ExeTask exeTask = null;

	@Override
	public void executeAction(WidgetFlowRequest request, WidgetFlowResult result) throws WidgetFlowException {
		
		ExeTask task = createExeTask(request, result);
		// createExeTask sets an error when placeholders remain unfilled, so the program is not run
		// in that case.
		if( result.isFailure() || isCancel) {
			return;
		}
		if( task == null) {
			return;
		}
		// The status holder may be absent, so progress text is only set when one exists.
		if(request.getStatus() != null) 
		{
			request.getStatus().setCurrentStatus("Execute task " + task.getName());
		}
		
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", 
				"WIDGETS", "start execute widget exe task " + task.getName() + " (" + task.getId() + ")" + 
				", exePath=" + task.getExePath() + ", exeArgs=" + task.getExeArgs() +
				", accountId=" + task.getAccountId());
		
		task.execute();
		
		// Failure shows up as an error message on the task rather than as an exception; a
		// non-empty message marks the flow result as failed.
		String errorMessage = task.getErrorMessage();
		if( errorMessage != null && errorMessage.length() > 0) {
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", 
					"WIDGETS", "finish execute widget exe task " + task.getName() + " (" + task.getId() + ")" +
					", exePath=" + task.getExePath() + ", exeArgs=" + task.getExeArgs() +
					", accountId=" + task.getAccountId() + ", errorMessage=" + errorMessage);
			
			result.setError(errorMessage);
			return;
		}else {
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", 
					"WIDGETS", "finish execute widget exe task " + task.getName() + " (" + task.getId() + ")" +
					", exePath=" + task.getExePath() + ", exeArgs=" + task.getExeArgs() +
					", accountId=" + task.getAccountId());
		}
	}
		
	/**
	 * @return the exeTask
	 */
	public ExeTask getExeTask() {
		return exeTask;
	}

	/**
	 * @param exeTask the exeTask to set
	 */
	public void setExeTask(ExeTask exeTask) {
		this.exeTask = exeTask;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if( exeTask != null) {
			Element run = exeTask.getConfiguration(doc);
			if( run != null) {
				elem.appendChild(run);
			}
		}
		return elem;
	}

	
	/**
	 * Returns null only when there is no xpoTask element. Without a request, such as during
	 * configuration, placeholders are left as they are.
	 */
	protected ExeTask createExeTask(WidgetFlowRequest request, WidgetFlowResult result) throws WidgetFlowException {
		ExeTask task = null;
		if( exeElem != null) {
			String taskId = XMLUtil.getAttribute(exeElem, "id",  null);
			if( taskId != null) {
				ExeTask exeTaskTmp = (ExeTask)XpoTaskManager.getInstance().getXpoTaskById(taskId);
				if( exeTaskTmp != null) {
					task = exeTaskTmp;
				}
			}
			if( task == null) {
				String taskName = XMLUtil.getAttribute(exeElem, "name", null);
				if( taskName != null) {
					ExeTask exeTaskTmp = (ExeTask)XpoTaskManager.getInstance().getXpoTaskByName(taskName);
					if( exeTaskTmp != null) {
						task = exeTaskTmp;
					}
				}
			}
			if( task == null ) {
				task = new ExeTask();
				task.setConfiguration(exeElem);
			}
			if( task != null && request != null) {
				String exeArgs = task.getExeArgs();
				if( exeArgs != null) {
					exeArgs = request.replaceAttributes(exeArgs, false);
				}
				task.setExeArgs(exeArgs);
				
				
				String exePath = task.getExePath();
				if( exePath != null) {
					exePath = request.replaceAttributes(exePath, false);
				}
				task.setExePath(exePath);
				
				// Any "[INPUT_" text left after substitution means an input was not supplied. The
				// error is recorded, but the task is still returned, so the caller must check the
				// result.
				if(( exeArgs != null && exeArgs.indexOf("[INPUT_") >= 0) ||
					(exePath != null && exePath.indexOf("[INPUT_") >= 0))
				{
					result.setError("Problem with query, failed to extract quote id");
				}
			}
		}
		return task;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Only the first xpoTask child is used.
		exeElem = XMLUtil.getFirstElementByTagName(elem, "xpoTask");
		try {
			exeTask = createExeTask(null, null);
		}catch( Exception e) {
			// A failure here is only logged, so exeTask may stay null and getConfiguration then
			// writes no task element.
			log.error("Failed to create exe task", e);
		}
	}
}

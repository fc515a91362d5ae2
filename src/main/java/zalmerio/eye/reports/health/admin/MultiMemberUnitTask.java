/*
 * Runs every unit definition of a health sub-report in turn, creating for each a task whose class
 * is looked up from the unit type and handing it the generator, sub-report runtime and definition
 * id. The running task is kept under a lock so stop can forward to it.
 */
package zalmerio.eye.reports.health.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;

public class MultiMemberUnitTask extends HealthUnitTask {

	/**
	 * Maps unit types to task class names; "module" and "log" share one task class, and an
	 * unlisted type yields no task.
	 */
	protected static HashMap tasksMap = new HashMap();
	
	static{
		tasksMap.put("module", "zalmerio.eye.reports.health.admin.ModuleMemberUnitTask");
		tasksMap.put("log", "zalmerio.eye.reports.health.admin.ModuleMemberUnitTask");
		tasksMap.put("project", "zalmerio.logic.reports.health.admin.TransactionUnitTask");
	}
	
	protected HealthUnitTask currentTask;
	
	public void run(JobStatus jobStatus){
		synchronized (this) {
			currentTask = null;
		}

		HealthSubReport subReport = getHealthSubReport();
		HealthUnitDefinition[] defs = subReport.getUnitsDefArr();
		if (defs != null){			
			// Cancellation is checked between units, so a stop during one unit takes effect before
			// the next unit starts.
			for(int i = 0; (i < defs.length) && !isCanceled; i++){
				if (isCanceled){
					return;
				}
				runHealthTask(jobStatus, defs[i]);
			}
		}

	}
	
	protected void runHealthTask(JobStatus jobStatus, HealthUnitDefinition def){
		HealthUnitTask task = createTaskByType(def.getType());
		if (task == null) {
			return;
		}
		synchronized (this) {
			currentTask = task;
		}		
		task.setGenerator(getGenerator());
		task.setSubReportRuntime(getSubReportRuntime());

		task.setUnitDefId(def.getId());
		
		task.run(jobStatus);
	}

	protected HealthUnitTask createTaskByType(String type){		
		String className = (String)tasksMap.get(type);
		if ((className != null) && (className.length() > 0)){
			return (HealthUnitTask)ClassResourceManager.createObject(className);
		}
		return null;
	}
	
	/**
	 * Stops this task, then the unit task currently running, and clears it under the same lock
	 * that run uses.
	 */
	public void stop() {
		super.stop();
		synchronized (this) {
			if (currentTask != null){
				currentTask.stop();
				currentTask = null;
			}
		}
	}

}

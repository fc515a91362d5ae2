/*
 * Runs a queued report job. execute loads the Report by id from ReportsManager, optionally
 * replaces its time rule with the timeRule detail, and generates it with the job's status
 * attached. A non-null runtime is saved. Then either the report's verifier runs on it, or, when
 * there is no verifier, each of the report's tasks gets task data and is queued to
 * TasksExecutionManager. stop and dispose act on the report's generator, and dispose also clears
 * the report field.
 */
package zalmerio.eye.jobs.executers;

import java.util.List;

import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.SystemUserConext;

public class ZalmeRioReportJobExecuter extends ZalmeRioQueueJobExecuter {
	
	public static final String REPORT_ID_ATT = "reportId";
	public static final String TIME_RULE_ATT = "timeRule";
	
	protected Report report = null;
	
	
	@Override	
	public ZalmeRioJobTaskResponse execute() throws Exception{
		String reportId = (String)getDetailsData(REPORT_ID_ATT);
		
		if (reportId == null || reportId.length() == 0)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No report id was supplied");
		
		
		try {
			ReportsManager repManager = ReportsManager.getInstance();
			report = repManager.getReportById(reportId);
			if (report == null){
				log.error("Can not run job since report was deleted - " + reportId);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No report found " + reportId);
			}
			// Must be a FilterCollection if present. When it is absent, the report's time rule is
			// left unchanged.
			FilterCollection timeRule = (FilterCollection)getDetailsData(TIME_RULE_ATT);
			if (timeRule != null)
				report.setTimeRule(timeRule);
				status.addStatus("Executing report " + report.getReportName() + " with id " + report.getId());
				ReportGenerator gen = report.getGenerator();
				ReportRuntime runtime = null;
				// The inner finally removes the process info even when generation throws. The
				// exception then reaches the outer catch and becomes a FAIL response.
				try{
				  gen.addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Running report job");
				  runtime = gen.generateReport(null,status);
				}finally{
				  gen.removeProcessInfo();	
				}
				// A null runtime means nothing is saved and no verifier or tasks run, yet the job
				// still reports success.
				if (runtime != null){
					   runtime.saveData();
					
				      ReportVerifier rv = report.getReportVerifier(runtime);
				      if (rv != null)
				         rv.execute(null,true);
				      else if (report.getTasks().size() > 0){
				    	 List tasks = report.getTasks();
				    	 for (int i=0; i < tasks.size(); i++){
				    		 XpoTask task = (XpoTask)tasks.get(i);
				    		 // createTaskData is called once per task, so each task is given its
				    		 // own data object. A null result leaves that task's data untouched,
				    		 // and the task is still queued.
				    		 TaskData data = repManager.createTaskData(report, runtime);
				    		 if (data != null)
				    		     task.setTaskData(data);
				    		 TasksExecutionManager.getInstance().addTaskToExecution(task);
				    	 }
				      }
				}
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
				
		}catch (Throwable e){
			log.error("Failed to execute report job " + (report == null?"":report.getReportName()) + "(" + reportId + ")" ,e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"Failed to execute report job " + (report == null?"":report.getReportName()) + "(" + reportId + ")" );
		}finally{
			dispose();
		}
	}
	
	@Override
	public void stop() throws Exception{
		// Does nothing when no report is loaded or the report has no generator.
		if (report != null && report.getGenerator() != null){
			  report.getGenerator().stop();
		}
	}
	
	@Override
	public void dispose() throws Exception{
		if (report != null && report.getGenerator() != null){
			  report.getGenerator().dispose();
		}
		this.report = null;
	}

}

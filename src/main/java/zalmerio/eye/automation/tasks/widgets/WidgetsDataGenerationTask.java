/*
 * Scheduled task that queues one widget data generation job, marked "scheduled", with the jobs
 * manager. It runs only when the task is enabled, the license allows it and dashboards are valid,
 * and it does nothing when the widget data cache is turned off.
 */
package zalmerio.eye.automation.tasks.widgets;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.widgets.ZalmeRioWidgetDataMultiJobBuilder;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;

public class WidgetsDataGenerationTask extends XpoTask {
	static Logger log = Logger.getLogger(WidgetsDataGenerationTask.class);

	@Override
	public void execute() {
		boolean dashboardsValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardsValid(); 

		if(isDisabled() || !shouldBeExecutedByLicense() || !dashboardsValid)
			return;
		
		executeJobs();
	}

	protected void executeJobs() {
		if(!WidgetsDataCache.USE_CACHE)
			return;
		String type = "widgetDataGenerationType";
		try{
			ZalmeRioWidgetDataMultiJobBuilder builder = new ZalmeRioWidgetDataMultiJobBuilder();
			builder.setDataGenerationType("scheduled");
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
		}catch (Exception e) {
			// A failure to build or queue the job is logged without the exception and is not
			// rethrown.
			log.error("Failed to add widgets data generation job for group " + type);
		}
	}
}

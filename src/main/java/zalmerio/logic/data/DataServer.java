package zalmerio.logic.data;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;

/**
 * Base for one server per data service. The scheduler and log fields are not assigned here, so a
 * subclass must set both before registerRunners or unregisterRunners runs.
 */
public abstract class DataServer extends Thread {
	
	/**
	 * Used as the group of both the job details and the triggers.
	 */
	protected final String SQL_GROUP = "sqlScripts";

    protected Logger log;

    protected Class logClass = DataServer.class;

    private DataService dataService;

    protected Scheduler scheduler;

    protected boolean active;

    public DataServer(String serverName) {
        super(serverName);
    }

    public abstract void startServer();

    public abstract void stopServer();
    
    /**
     * Hook called once by DataServices.initServices, after the data service and active flag are
     * set.
     */
    protected void init() {
    }

    /**
     * Called to register the server's runners.
     */
    protected void registerRunners() {
        // Each runner becomes one Quartz job whose class is the runner's own class, with its job
        // info under the "JobInfo" key. The first failure ends the loop, so later runners stay
        // unscheduled. A runner whose jobInfoId matches no job info fails at info.getName().
        try {
            DataServiceRunner[] runners = this.getDataService().getRunners();
            JobDataMap dataMap = null;
            for (int i = 0; i < runners.length; i++) {
                DataServiceRunner runner = runners[i];
                DataServiceJobInfo info = this.getDataService().getJobInfo(runner.getJobInfoId());

                dataMap = new JobDataMap();
                dataMap.put("JobInfo", info);
                
                JobDetail detail = new JobDetail();
                detail.setJobClass(runner.getClass());
                detail.setGroup(this.SQL_GROUP);
                detail.setName(info.getName());
                detail.setJobDataMap(dataMap);

                // Trigger
                CronTrigger trigger = new CronTrigger(this.dataService.getType() + runner.getId(), SQL_GROUP);
                // The trigger name joins type and runner id, so type "agg" and id "7" give "agg7".
                // unregisterRunners must build it the same way. An invalid cron throws here and is
                // caught below.
                trigger.setCronExpression(runner.getCron());

                this.scheduler.scheduleJob(detail, trigger);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.log.error(e);
        }
    }

    /**
     * Called if the server is stopped to stop all running runners.
     */
    protected void unregisterRunners() {
        // This call is outside the try, so a missing data service throws to the caller.
        DataServiceRunner[] runners = this.getDataService().getRunners();
        try {
            for (int i = 0; i < runners.length; i++) {
                DataServiceRunner runner = runners[i];
                this.getDataService().getJobInfo(this.dataService.getType() + runner.getJobInfoId());
                // Triggers are registered under the service type followed by the runner id
                this.scheduler.unscheduleJob(this.dataService.getType() + runner.getId(), SQL_GROUP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.log.error(e);
        }
    }

    /**
     * Returns the data service, which this server manages.
     * 
     * @return The {@link DataService} data service, which this server manages.
     */
    public DataService getDataService() {
        return dataService;
    }

    /**
     * Sets the data service, which this server manages.
     * 
     * @param dataService - The {@link DataService} data service to set.
     */
    public void setDataService(final DataService dataService) {
        this.dataService = dataService;
    }

    /**
     * Returns TRUE is the server is active, FALSE otherwise.
     * 
     * @return TRUE is the server is active, FALSE otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether the server is active or not (TRUE or FALSE).
     * 
     * @param active - The active state to be set.
     */
    public void setActive(final boolean active) {
        this.active = active;
    }
}

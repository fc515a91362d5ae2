/*
 * Builds Quartz job and cron-trigger pairs for sweeper jobs and registers them with a scheduler
 * under one group. The pairs come from configured SweeperInfo entries or from fixed aggregation
 * and transaction sweepers. Each job carries its retention period in milliseconds under
 * Sweeper.PERIOD_TO_KEEP, which Sweeper.execute reads when the job fires. The pairs live in the
 * shared sweepers array, so it must be filled before registerSweepers or unRegisterSweepers walks
 * it. Most failures are printed and logged rather than thrown.
 */
package zalmerio.logic.data.cleaners;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;

public class DataCleanerServer extends DataServer
{

    protected Logger log =Logger.getLogger(DataCleanerServer.class);
    /**
     * Every job and trigger built here is put in this group, and unRegisterSweepers looks triggers
     * up in it.
     */
    public final String SWEEPER_GROUP="sweepers";
    private boolean running=true;
    /**
     * Each slot holds one job/trigger pair, so the register and unregister loops need the array
     * allocated first.
     */
    protected SweepersData[] sweepers = null;
    private DataCleanerConfiguration dataCleanConf;

    public DataCleanerServer()
    {
        super("DataCleanerServer");
        try
        {
            // If the default scheduler cannot be obtained or started, the error is only logged;
            // the server is still built and the start message still printed.
            this.scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
        } catch (Exception e)
        {
            log.error(e);
        }

        log.info("XpoLogic Data Cleaner Server Started");
    }

    public DataCleanerServer(Scheduler sch)
    {
        super("DataCleanerServer");
        // The given scheduler is used as it is and is not started here.
        this.scheduler=sch;
        log.info("XpoLogic Data Cleaner Server Started");
    }

    protected void init()
    {

    }

    private void createSweeper(SweeperInfo info,int ind)
    {
        SweepersData sw = new SweepersData();
        JobDetail detail =new JobDetail();
        try
        {
            // The job class is loaded by name; if it cannot be found or the cron expression cannot
            // be parsed, the catch below leaves sweepers[ind] null.
            detail.setJobClass(Class.forName(info.getSweeperClass()));
            detail.setName(info.getName());
            detail.setGroup(SWEEPER_GROUP);
            JobDataMap map = new JobDataMap();
            int i=info.getHoursToKeep();
            // Hours become milliseconds here: 24 hours gives 24*60*60*1000 = 86,400,000, stored as
            // a Long.
            Long l = new Long(i*60*60*1000);
            map.put(Sweeper.PERIOD_TO_KEEP,l);
            detail.setJobDataMap(map);
            // The trigger is named after the job, so unRegisterSweepers can unschedule it by the
            // job name.
            CronTrigger trigger = new CronTrigger(info.getName(),SWEEPER_GROUP);
            trigger.setCronExpression(info.getCron());
            sw.detail=detail;
            sw.trigger=trigger;
            sweepers[ind]=sw;
        } catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
    }


    private void createDailyAggSweeper()
    {
        SweepersData sw = new SweepersData();
        JobDetail detail =new JobDetail();
        detail.setJobClass(DailyAggregationSweeper.class);
        detail.setName(DailyAggregationSweeper.class.getSimpleName());
        detail.setGroup(SWEEPER_GROUP);
        JobDataMap map = new JobDataMap();
        // The configured count is converted with the same 3,600,000 factor used for hours.
        int i=((DataCleanerConfiguration) this.getDataService()).getAggDaysToKeep();
        Long l = new Long(i*60*60*1000);
        map.put(Sweeper.PERIOD_TO_KEEP,l);
        detail.setJobDataMap(map);
        CronTrigger trigger = new CronTrigger(DailyAggregationSweeper.class.getSimpleName(),SWEEPER_GROUP);
        try
        {
            // A cron parse failure is only logged; the pair is still stored below, so the failure
            // shows up when the job is scheduled.
            trigger.setCronExpression(((DataCleanerConfiguration) this.getDataService()).getAggDaysToKeepCron());
        } catch (Exception e)
        {

            e.printStackTrace();
            log.error(e);
        }
        sw.detail=detail;
        sw.trigger=trigger;
        // The fixed-slot creators write slots 0 to 3, so sweepers must already hold at least four
        // entries.
        sweepers[0]=sw;
    }

    private void createHouryAggSweeper()
    {
        SweepersData sw = new SweepersData();
        JobDetail detail =new JobDetail();
        detail.setJobClass(HourlyAggregationSweeper.class);
        detail.setName(HourlyAggregationSweeper.class.getSimpleName());
        detail.setGroup(SWEEPER_GROUP);
        JobDataMap map = new JobDataMap();
        int i=((DataCleanerConfiguration) this.getDataService()).getAggHoursToKeep();
        Long l = new Long(i*60*60*1000);
        map.put(Sweeper.PERIOD_TO_KEEP,l);
        detail.setJobDataMap(map);
        CronTrigger trigger = new CronTrigger(HourlyAggregationSweeper.class.getSimpleName(),SWEEPER_GROUP);
        try
        {
            trigger.setCronExpression(((DataCleanerConfiguration) this.getDataService()).getAggHoursToKeepCron());
        } catch (Exception e)
        {

            e.printStackTrace();
            log.error(e);
        }
        sw.detail=detail;
        sw.trigger=trigger;
        sweepers[1]=sw;
    }

    private void creatTransactionErrorSweeper()
    {
        SweepersData sw = new SweepersData();
        JobDetail detail =new JobDetail();
        detail.setJobClass(TransactionErrorSweeper.class);
        detail.setName(TransactionErrorSweeper.class.getSimpleName());
        detail.setGroup(SWEEPER_GROUP);
        JobDataMap map = new JobDataMap();
        int i=((DataCleanerConfiguration) this.getDataService()).getTranErrorToKeep();
        Long l = new Long(i*60*60*1000);
        map.put(Sweeper.PERIOD_TO_KEEP,l);
        detail.setJobDataMap(map);
        CronTrigger trigger = new CronTrigger(TransactionErrorSweeper.class.getSimpleName(),SWEEPER_GROUP);
        try
        {
            trigger.setCronExpression(((DataCleanerConfiguration) this.getDataService()).getTranErrorToKeepCron());
        } catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        sw.detail=detail;
        sw.trigger=trigger;
        sweepers[2]=sw;
    }

    private void createTransactionHistorySweeper()
    {
        SweepersData sw = new SweepersData();
        JobDetail detail =new JobDetail();
        detail.setJobClass(TransactionHistorySweeper.class);
        detail.setName(TransactionHistorySweeper.class.getSimpleName());
        detail.setGroup(SWEEPER_GROUP);
        JobDataMap map = new JobDataMap();
        int i=((DataCleanerConfiguration) this.getDataService()).getTranHistoryToKeep();
        Long l = new Long(i*60*60*1000);
        map.put(Sweeper.PERIOD_TO_KEEP,l);
        detail.setJobDataMap(map);
        CronTrigger trigger = new CronTrigger(TransactionHistorySweeper.class.getSimpleName(),SWEEPER_GROUP);
        try
        {
            trigger.setCronExpression(((DataCleanerConfiguration) this.getDataService()).getTranHistoryToKeepCron());
        } catch (Exception e)
        {

            e.printStackTrace();
            log.error(e);
        }
        sw.detail=detail;
        sw.trigger=trigger;
        sweepers[3]=sw;
    }

    private void createSweepers()
    {
        try
        {
            SweeperInfo[] infos= ((DataCleanerConfiguration)this.getDataService()).getSweeperInfos();
            // The array is sized from the configured infos and replaces any earlier array, so slot
            // i matches infos[i].
            this.sweepers = new SweepersData[infos.length];
            for (int i = 0; i < infos.length; i++) {
                 createSweeper(infos[i],i);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
    }

    private void registerSweepers()
    {
        for (int i = 0; i < sweepers.length; i++)
        {
            // Each pair is scheduled in its own try, so a failing entry, including a null slot, is
            // logged and the rest are still scheduled.
            try
            {
                scheduler.scheduleJob(sweepers[i].detail,sweepers[i].trigger);
            } catch (Exception e)
            {
                e.printStackTrace();
                log.error(e);
            }
        }
    }

    private void unRegisterSweepers()
    {
        for (int i = 0; i < sweepers.length; i++)
        {
            try
            {
                // unscheduleJob takes a trigger name; the job name works here because each trigger
                // built in this class shares its job's name.
                scheduler.unscheduleJob(sweepers[i].detail.getName(),SWEEPER_GROUP);
            } catch (Exception e)
            {
                e.printStackTrace();
                log.error(e);
            }
        }
    }


    /**
     * Holds one job detail and its cron trigger for one sweeper.
     */
    public class SweepersData
    {
        JobDetail detail;
        Trigger trigger;

    }

    public void startServer()
    {
        registerRunners();
    }

    public void stopServer()
    {
        unregisterRunners();
    }

    public static void main(String[] args)
    {

    }
}

/*
 * Holds one configured sweeper: its name, id, job class name, cron expression and hours to keep.
 * DataCleanerServer reads these fields to build a Quartz job and trigger.
 * createXpoScheduledOperation wraps the same name, id and cron in the scheduler's own operation
 * model, as a job with a single cron trigger.
 */
package zalmerio.logic.data.cleaners;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;

public class SweeperInfo
{
    String name;
    String id;
    String sweeperClass;
    String cron;
    /**
     * The retention period in hours; DataCleanerServer multiplies it by 3,600,000 to get
     * milliseconds.
     */
    int hoursToKeep;

    protected Logger log =Logger.getLogger(SweeperInfo.class);

    /**
     * Builds an operation whose details carry this sweeper's id and name and an ActionJob with
     * action id "dummy". Its single trigger is named after the sweeper and uses the stored cron. A
     * cron expression that cannot be parsed is only logged, and the trigger is still added.
     */
    public XpoScheduledOperation createXpoScheduledOperation()
    {
        XpoScheduledOperation xpo  = new XpoScheduledOperation();
        XpoCronTrigger trigger = new XpoCronTrigger();
        XpoJobDetails details = new XpoJobDetails();
        ActionJob job = new ActionJob();
        job.setActionrId("dummy");
        details.setId(this.id);
        details.setDescription("");
        details.setName(this.name);
        details.setType("op");
        details.setXpoJob(job);
        // Both times are set to new Date(-1), one millisecond before the epoch.
        trigger.setStartTime(new Date(-1));
        trigger.setEndTime(new Date(-1));
        trigger.setName(name);
        try
        {
            trigger.setCronExpression(cron);
        } catch (Exception e)
        {
            log.error("Failed to set cron expression",e);
        }
        LinkedList triggers = new LinkedList();
        triggers.add(trigger);

        xpo.setState(1);
        xpo.setTriggers(triggers);
        xpo.setDetails(details);

        return xpo;
    }

    public String getCron()
    {
        return cron;
    }


    public void setCron(String cron)
    {
        this.cron = cron;
    }


    public int getHoursToKeep()
    {
        return hoursToKeep;
    }


    public void setHoursToKeep(int hoursToKeep)
    {
        this.hoursToKeep = hoursToKeep;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    public String getId()
    {
        return id;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public String getSweeperClass()
    {
        return sweeperClass;
    }


    public void setSweeperClass(String sweeperClass)
    {
        this.sweeperClass = sweeperClass;
    }
}

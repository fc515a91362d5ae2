package zalmerio.logic.data;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.logic.util.LogicMediaManager;

/**
 * General functionality for DS runners.
 */
public abstract class DataServiceRunner implements Job {

    /**
     * Constants
     */
    public static final String RUNNER_ELE       = "Runner";
    public static final String JOB_INFO_ID_ATT  = "jobInfoId";
    public static final String CRON_ATT         = "cron";
    
    
    
    /**
     * Members 
     */
    private String id, name, jobInfoId;
    private String cron;
    
    
    /**
     * Written as classKey by getConfiguraton, so the value a subclass sets decides which class a
     * saved Runner element names.
     */
    protected String className = "zalmerio.logic.data.DataServiceRunner";
    
    protected Logger log = Logger.getLogger(DataServiceRunner.class);
    
    /**
     * Static, so all runner instances and subclasses share one array.
     */
    protected static String[] queries;
    
    /**
     * Quartz creates runners through this no-arg constructor when a trigger fires. Such an
     * instance has none of the fields from setConfiguration, and its data arrives in the job data
     * map.
     */
    public DataServiceRunner() {
    }
    
    /**
     * Sets the data of the runner based on the configuration {@link Element element},
     * provided as a parameter.  
     * 
     * @param elem The configuration {@link Element element}.
     */
    public void setConfiguration(Element elem) {
        // Absent attributes read as empty strings, per DOM.
        this.id         = elem.getAttribute("id");
        this.name       = elem.getAttribute("name");
        this.jobInfoId  = elem.getAttribute(JOB_INFO_ID_ATT);
        this.cron       = elem.getAttribute(CRON_ATT);
    }
    
    /**
     * Creates the runner's configuration element.
     * 
     * @return The {@link Element element} holding the runner's configuration.
     */
    public Element getConfiguraton(Document doc) {
        Element elem = doc.createElement(RUNNER_ELE);
        elem.setAttribute("id", this.id);
        elem.setAttribute("name", this.name);
        elem.setAttribute(JOB_INFO_ID_ATT, this.jobInfoId);
        elem.setAttribute("classKey", this.className);
        elem.setAttribute(CRON_ATT, this.cron);

        return elem;
    }
    
    /**
     * Builds a scheduler description with one cron trigger named after the runner. An invalid cron
     * is only logged, and the operation is still returned with that trigger.
     */
    public XpoScheduledOperation createXpoScheduledOperation() {
        XpoScheduledOperation xpo = new XpoScheduledOperation();
        XpoCronTrigger trigger = new XpoCronTrigger();
        XpoJobDetails details = new XpoJobDetails();
        ActionJob job = new ActionJob();
        job.setActionrId("dummy");
        details.setId(this.id);
        details.setDescription("");
        details.setName(name);
        details.setType("op");
        details.setXpoJob(job);
        
        // new Date(-1) is one millisecond before the epoch.
        trigger.setStartTime(new Date(-1));
        trigger.setEndTime(new Date(-1));
        trigger.setName(this.name);
        try {
            trigger.setCronExpression(cron);
        } catch(Exception e) {
            log.error("Failed to set cron expression", e);
        }
        
        LinkedList triggers = new LinkedList();
        triggers.add(trigger);

        xpo.setState(1);
        xpo.setTriggers(triggers);
        xpo.setDetails(details);

        return xpo;
    }
    
    /**
     * Creates a writable DB media.
     * 
     * @return The DB media, which will be used by the runner.
     * @see zalmerio.logic.data.DataServicesConfiguration#getDbDataAccount()
     */
    protected DBMedia getMedia() {
        // Uses the account from DataServicesConfiguration, not one on the runner's DataService.
        // Each call creates a new media.
        DBAccount account = DataServicesConfiguration.getInstance().getDbDataAccount();
        return LogicMediaManager.getInstance().createNewDBMedia(account);
    }

    /**
     * @return Returns the cron.
     */
    public String getCron() {
        return cron;
    }

    /**
     * @param cron The cron to set.
     */
    public void setCron(final String cron) {
        this.cron = cron;
    }

    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * @return Returns the jobInfoId.
     */
    public String getJobInfoId() {
        return jobInfoId;
    }

    /**
     * @param jobInfoId The jobInfoId to set.
     */
    public void setJobInfoId(final String jobInfoId) {
        this.jobInfoId = jobInfoId;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }
}

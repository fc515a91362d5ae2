/*
 * Scheduled job that, when fired, looks up a report by its stored id and hands a generation job to
 * the jobs manager's queue instead of generating the report itself. The report id is the job's
 * only own state and round-trips through the reportId attribute of its XML configuration.
 */
package zalmerio.eye.reports;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ReportJob extends zalmerio.eye.scheduler.XpoJob 
{
Logger log = Logger.getLogger(ReportJob.class);

public static final String REPORT_ID_ATT = "reportId";

protected String reportId="";

   
    public void execute(zalmerio.eye.scheduler.XpoJobExecutionContext context)
    {
     super.execute(context);
    }

  public void execute()
  {
      // Returns quietly, without logging, when the license check fails.
      if (shouldBeExecutedByLicense() == false)
      {
          return;
      }

    try
    {

        zalmerio.eye.reports.ReportsManager repManager = ReportsManager.getInstance();
        // A null result means the report no longer exists; the job logs an error and stops rather
        // than throwing.
        zalmerio.eye.reports.Report report = repManager.getReportById(getReportId(),true);

          if (report == null)
          {
             log.error("Can not run job since report was deleted - " + getReportId());
             return;
          }

          zalmerio.eye.jobs.builders.ZalmeRioReportJobBuilder builder = new zalmerio.eye.jobs.builders.ZalmeRioReportJobBuilder();
          builder.setReportId(report.getId());
          builder.setReport(report);

          zalmerio.eye.jobs.ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
          

      }catch (Exception e)      
      {
      // Any failure in lookup or queueing is logged and swallowed, so the scheduler sees a normal
      // return.
      log.error("Failed to execute report job for " + getReportId(),e);
      } 
    }
      
    /**
     * Reads only the report id and does not call the superclass, unlike getConfiguration below.
     */
    public void setConfiguration ( Element elem)
    {
       setReportId(elem.getAttribute(REPORT_ID_ATT));
    }
    
       
    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc)
    {
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(REPORT_ID_ATT,getReportId());
    return elem;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}

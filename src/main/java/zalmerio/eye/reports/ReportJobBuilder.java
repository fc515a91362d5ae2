/*
 * Builds and edits the scheduled operation behind a report job. A new operation is wrapped around
 * a ReportJob that carries the report id and is typed "report", while an existing operation gives
 * its id back for editing.
 */
package zalmerio.eye.reports;

import java.util.Date;

public class ReportJobBuilder extends zalmerio.eye.scheduler.ui.JobBuilder
{
protected String reportId="";

public ReportJobBuilder()
{

}

public ReportJobBuilder(zalmerio.eye.scheduler.XpoScheduledOperation op)
{
    super(op);
    // Assumes the operation's job is a ReportJob; any other job type fails this cast with a
    // ClassCastException.
    ReportJob reportJob = (ReportJob)op.getDetails().getXpoJob();
    this.reportId = reportJob.getReportId();
}

    
  public zalmerio.eye.scheduler.XpoScheduledOperation buildXpoSchedOp()
  {
      zalmerio.eye.scheduler.XpoScheduledOperation op = super.buildXpoSchedOp();

      ReportJob job = new ReportJob();
      job.setReportId(getReportId());
              
      //Set report job
      op.getDetails().setXpoJob(job);

      //Set report type
      op.getDetails().setType("report");
      
      return op;
  }    
  

/**
 * Only cron triggers are changed. Each one's start time moves to its next fire time after now, and
 * each gets the reports misfire rule; other triggers are left as they are.
 */
protected void updateSchedulerTriggers(java.util.List triggers)
    {
      if ( triggers != null)
      {
        org.quartz.Trigger trigger = null;
        zalmerio.eye.scheduler.XpoCronTrigger cronTrigger = null;

        for (int j=0;j<triggers.size();j++)
        {
          trigger = (org.quartz.Trigger)triggers.get(j);

          if ((Object)trigger instanceof zalmerio.eye.scheduler.XpoCronTrigger)
          {
            cronTrigger = (zalmerio.eye.scheduler.XpoCronTrigger)(Object)trigger;
          Date startTime = cronTrigger.getFireTimeAfter(new Date());
          cronTrigger.setStartTime(startTime);
          cronTrigger.setMisfireInstruction(zalmerio.eye.reports.ReportsManager.getInstance().REPORTS_MISFIRE_INSTRUCTION);
      }
        }
    }
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}

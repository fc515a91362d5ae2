package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.group.ReportGroupRuntime;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.util.resource.ResourceConsumer;

/** ReportGenerator is responsible for generating reports */
public class ReportGenerator implements ZalmeRioSystemProcess, ResourceConsumer
{

public static final String REPORT_GENERATOR_TAG = "ReportGenerator";	
public static final String ATT_CLASS_KEY = "classKey";
public static final String SAVE_RUNTIMES_ATT = "saveRuntimes";


protected Logger log = Logger.getLogger(getClass());
//Report object
protected Report report = null;
//True when the report generation is canceled
protected boolean isCanceled = false;
//Current generating subreport
protected SubReportGenerator subReportGenerator;
//The generate output id. Used as the name of saved folder
protected String id;
//Status object
protected JobStatus jobStatus;
//True do generate report runtime before sub reports generation. 
//Default value is false
protected boolean doReportRuntimeAtStart = false;

protected boolean saveRuntimeReports = true;

//ZalmeRio System process info
protected zalmerio.eye.system.ZalmeRioSystemProcessInfo processInfo = null;

//Custom generation start time
protected long customStartTime = -1;
//Custom generation end time
protected long customEndTime = -1;

protected ReportGenerationRequest reportGenerationRequest;


  
  /**
   * Leaves report null; setReport must be called before generating.
   */
  public ReportGenerator()
  {
  }
  
  /**
   * Constructor that gets the Report to generate
   * @param  report report object
   */ 
  public ReportGenerator(Report report)	
    {
        this.report = report;
    }
  
  public void setConfiguration(Element elem)
  {
	if (elem != null)
	{
          setSaveRuntimeReports(zalmerio.eye.util.XMLUtil.getAttribute(elem, SAVE_RUNTIMES_ATT, true));
	}
   }
  
    public org.w3c.dom.Element getConfiguration (org.w3c.dom.Document doc)
    {
	Element elem = doc.createElement(REPORT_GENERATOR_TAG);

	elem.setAttribute(ATT_CLASS_KEY,getClass().getName());
	elem.setAttribute(SAVE_RUNTIMES_ATT,String.valueOf(isSaveRuntimeReports()));

	return elem;
    }
  
  
  /**
   * Generate report output
   * @return  Created ReportRuntime data
   */ 
  public ReportRuntime generateReport ()
  {    
    return generateReport(null);
  }
  
  /**
   * Generate report output
   * @param parentReportRuntime Parent report runtime, or null for the head of the report tree
   * @return  Created ReportRuntime data
   */ 
  public ReportRuntime generateReport(ReportRuntime parentReportRuntime)
  {
    // Replaces any job status set earlier with a fresh one.
    createJobStatus();
    return generateReport(parentReportRuntime,jobStatus);
  }
  
  /**
   * Generate report output
   * @param parentReportRuntime Parent report runtime, or null for the head of the report tree
   * @param jobStatus Report status object
   * @return  Created ReportRuntime data
   */ 
  public ReportRuntime generateReport(ReportRuntime parentReportRuntime,JobStatus jobStatus)
  {
   zalmerio.eye.site.UserContext userContext = zalmerio.eye.site.SystemUserConext.getSystemUserContext();
   // Audit entries fall back to "n/a" when no report is set, but generation below still needs a
   // report.
   zalmerio.eye.audit.AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,userContext,"CHANGE","report","REPORTS","start generating report " + ((getReport() != null)?getReport().getReportName():"n/a"));
   
   // Reset so a generator that was stopped before can run again.
   isCanceled = false;

   //Create the report runtime
    ReportRuntime reportRuntime = createReportRuntime();
       
    //Start timing
    reportRuntime.setRunningTime(System.currentTimeMillis());
            
    //Create folder where results will be saved
    //if this is no parent object create the folder containing the report result (one folder for all reports tree)
    if (parentReportRuntime == null)
    {
   	 // Only the head of the tree gets a new id; the current time in milliseconds names the one
   	 // folder shared by the whole tree, under data/ in the report folder.
   	 this.id = String.valueOf(System.currentTimeMillis());
         reportRuntime.setId(id);
       	 java.io.File runtimeDir = new java.io.File(report.getBaseFile(),"data/" + id);

         // The base file is set even when nothing is saved, so children can still derive their
         // folders from it.
         if (isSaveRuntimeReports())
         {
             runtimeDir.mkdirs();
         }

         reportRuntime.setBaseFile(runtimeDir);
    }	
    else
    {
       //this report runtime has a parent, use its folder
	reportRuntime.setParentReportRuntime(parentReportRuntime);
		
	String id = getReport().getId();
	
	// A child report without an id writes into its parent's folder; with an id it gets a subfolder
	// named after that id.
	if (id == null || id.length() == 0)
	{
	  reportRuntime.setBaseFile(parentReportRuntime.getBaseFile());
	}
	else
	{
	  reportRuntime.setId(id);
	  java.io.File f = new File(parentReportRuntime.getBaseFile(),id);
	  
          if (isSaveRuntimeReports())
          {
              f.mkdirs();
          }
	  reportRuntime.setBaseFile(f);
	}
	
    }

    // fc keeps a copy of the filters as they were before custom times change them; it is put back
    // on the report once generation completes or is canceled.
    FilterCollection fc = null;

    //Update custom time
    if (report.getFiltersCollection() != null)
    {
        //Clone the report filters
        fc = (FilterCollection)report.getFiltersCollection().clone();
        // Custom start and end times go into the first date filter; without filters they go
        // through report.updateTime instead.
        updateReportDateFilter();
    }
    else
    {
        updateCustomTime();
    }
	

    //If to update report runtime before sub report generation do it now
    if (doReportRuntimeAtStart)
    {      
      updateReportRuntimeDates(reportRuntime);
    }
     
      // Stops early once stopGenerating sets isCanceled; on cancel this method restores the filters,
      // returns null and nothing else after this point runs.
      geneateSubReports(parentReportRuntime, jobStatus, reportRuntime);

      if (isCanceled)
      {
       //cancel report
         zalmerio.eye.site.UserContext uc = zalmerio.eye.site.SystemUserConext.getSystemUserContext();
         zalmerio.eye.audit.AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,uc,"CHANGE","report","REPORTS","report generation canceled for report " + ((getReport() != null)?getReport().getReportName():"n/a"));
         this.report.setFiltersCollection(fc);
	    return null;
      }

    

     
        
    if (!doReportRuntimeAtStart)
    {
      updateReportRuntimeDates(reportRuntime);
    }
    
    // Cleared under the lock so a later stopGenerating does not stop a subreport generator that
    // has already finished.
    synchronized (this)
    {
     subReportGenerator = null;
    }
  
    //if report is the head of the report tree update status
    if (parentReportRuntime == null && jobStatus != null)
    {
	jobStatus.setFinish(true);
	jobStatus.setCurrentStatus("Generation of report " + getReport().getReportName() + " completed");
        jobStatus.clearStatusHandler();
    }

        
    this.report.setFiltersCollection(fc);    

    String rn = (getReport() != null)?getReport().getReportName():"n/a";
    zalmerio.eye.audit.AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,zalmerio.eye.site.SystemUserConext.getSystemUserContext(),"CHANGE","report","REPORTS","finished generating report " + rn);
   
     //Result url of the generated report
     String resultUrl = "reports/reportsDefinitionView.jsp";

     if (getReport() != null)
     {
       resultUrl = getReport().getResultUrl();
       resultUrl = resultUrl.replaceAll("\\[REPORT_ID\\]",(getReport().getId() != null)?getReport().getId():"");
       resultUrl = resultUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]",(reportRuntime.getId() != null)?reportRuntime.getId():"");

     }
     
     return reportRuntime;
  }

protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime)
{
  int status = 0;
  // With rule type 0 the worst status wins: subreports 1 then 2 give 2, and 2 then 1 also give 2.
  // With type 1 a warning replaces an earlier error, but an error after a warning does not: 2 then
  // 1 give 1, and 1 then 2 give 1. Any other type leaves 0.
  int statusType = getReport().getStatusRuleType();

  SubReport[] subReports = report.getSubreports();
 
  SubReportRuntime subReportRuntime;

  ArrayList selectedSubReports = new ArrayList();

  //Generate subreports
  for (int i=0;!isCanceled && i<subReports.length;i++)
  {
      if (subReports[i].isSelected())
      {
          // The field is set under the same lock that stopGenerating uses, so a stop request
          // reaches the subreport that is currently running.
          synchronized (this)
          {                  
             this.subReportGenerator = subReports[i].getGenerator();
          }
          //Generate subreport
          subReportRuntime = subReportGenerator.generateSubReport(reportRuntime, jobStatus);
          // A result that arrives after cancelation is dropped and does not change the status.
          if (subReportRuntime != null && !isCanceled)
          {
              selectedSubReports.add(subReportRuntime);
              //Status values: 0 - success, 1 - warning, 2 - error
              switch (statusType)
              {
                  case 0:

                      if (subReportRuntime.getStatus() == 2)
                      {
                          status = 2;
                      }
                      else if (subReportRuntime.getStatus() == 1 && status == 0)
                      {
                          status = 1;
                      }

                      break;

                     case 1:

                         if (subReportRuntime.getStatus() == 2 && status == 0)
                          {
                              status = 2;
                          }
                          else if (subReportRuntime.getStatus() == 1)
                          {
                              status =  1;
                          }

                         break;

              }
          }
      }
      
  }
  
    reportRuntime.setStatus(status);
    //Set selected runtimes
    reportRuntime.setSubReports((SubReportRuntime[])selectedSubReports.toArray(new SubReportRuntime[selectedSubReports.size()]));
}
  
  
  protected ReportRuntime createReportRuntime()
  {
      return new ReportRuntime();
  }
  
    public void stopGenerating()
  {
    // The flag is set before taking the lock, so the subreport loop stops at its next check even
    // while the current subreport is still being stopped.
    this.isCanceled = true;
    
    //if there is current subreport generation call its stop method
    synchronized (this)
    {  
       if(subReportGenerator != null)  
        {
         subReportGenerator.stopGenerating();
       }

        if(jobStatus != null)  
        {
         jobStatus.setFailed(true);
       }
    }
  }
  
  protected void updateReportRuntimeDates (ReportRuntime reportRuntime)
  {
      updateReportRuntimeDates(reportRuntime,report.getFiltersCollection());
  }

  protected void updateReportRuntimeDates (ReportRuntime reportRuntime, FilterCollection filters)
  {
      if (filters != null)
      {
         java.util.List list = filters.getByName("DateFilter");

         if (list != null && list.size() > 0)
         {
             DateFilter filter = (DateFilter)list.get(0);
                                       
             Date date;

              // If either bound is missing, updateMinTime is asked to compute it before both are
              // copied; a bound that is still null is not copied.
              if (filter.getMinDate() == null || filter.getMaxDate() == null)
              {
                  filter.updateMinTime();
             }

             //Set report runtime start time
             date = filter.getMinDate();
             if ( date != null)
             {
               reportRuntime.setStartTime(date.getTime());
             }
            //Set report runtime end time
            date = filter.getMaxDate();
            if ( date != null)
            {
              reportRuntime.setEndTime(date.getTime());
            }
         }
     }
     
  }
  
  protected void updateReportDateFilter()
  {
      FilterCollection col = report.getFiltersCollection();
      boolean found = false;

      if (col != null)
      {
           java.util.List list = col.getByName("DateFilter");      

           if (list != null && list.size() > 0)
           {
             DateFilter filter = (DateFilter)list.get(0);
           
             // Only positive values count as set, because the custom times start at -1.
             if (customStartTime > 0)
             {
              filter.setMinDate(new Date(customStartTime));
             }
  
             if (customEndTime > 0)
             {
               filter.setMaxDate(new Date(customEndTime));
             }

              //Update that min time will be used as the start of the report generation time
             filter.updateMinTime();
             filter.setTimeType(-1);
            filter.setTimeGap(-1);
            found = true;
         }
      }

      // When there is no date filter, the custom times are applied through the report itself.
      if (!found)
      {
           found = updateCustomTime();
      }
      
  }

  protected boolean updateCustomTime()
  {
      // Does nothing and returns false when neither custom time has been set.
      if (customStartTime > 0 || customEndTime > 0)
      {
          return report.updateTime(customStartTime, customEndTime);
      }

      return false;
  }
  
  public ReportRuntime updateReportRuntime(ReportRuntime reportRuntime, JobStatus reportStatus)
  {
      return reportRuntime;
  }

    /**
     * @return  the report
     * @uml.property  name="report"
     */
    public Report getReport() {
        return report;
    }

    /**
     * @param report  the report to set
     * @uml.property  name="report"
     */
    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * @return  the id
     * @uml.property  name="id"
     */
    public String getId() {
        return id;
    }

    /**
     * @param id  the id to set
     * @uml.property  name="id"
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return  the reportStatus
     * @uml.property  name="jobStatus"
     */
    public JobStatus getJobStatus() {
        return jobStatus;
    }

    /**
     * @param reportStatus  the reportStatus to set
     * @uml.property  name="jobStatus"
     */
    public void setJobStatus(JobStatus reportStatus) {
        this.jobStatus = reportStatus;
    }

    public JobStatus createJobStatus()
    {
     jobStatus = new JobStatus();

     return jobStatus;
    }

    public boolean isDoReportRuntimeAtStart() {
        return doReportRuntimeAtStart;
    }

    public void setDoReportRuntimeAtStart(boolean doReportRuntimeAtStart) {
        this.doReportRuntimeAtStart = doReportRuntimeAtStart;
    }

    public boolean isSaveRuntimeReports() {
        return saveRuntimeReports;
    }

    public void setSaveRuntimeReports(boolean saveRuntimeReports) {
        this.saveRuntimeReports = saveRuntimeReports;
    }

    public void stop()
    {
        stopGenerating();
    }

    public void addProcessInfo(zalmerio.eye.site.UserContext userContext, JobStatus status, String desc)
    {
        if (report != null)
        {
            String id = zalmerio.eye.system.ZalmeRioSystemMnager.getInstance().getNextId();
            String sourceId = getReport().getSourceByElement();
            String host = null;

            if (sourceId != null)
            {
                host = zalmerio.eye.util.hosts.HostsManager.getInstance().getCachedHostForLog(sourceId);
            }

        processInfo = zalmerio.eye.system.ZalmeRioSystemProcessInfo.createProcessInfo("REPORTS",id, report.getReportName(),desc, this, userContext,status,report.getCpuLimitation(),"Report", getReport().getId(), getReport().getReportName(),host);
        if (processInfo != null)
        {
         zalmerio.eye.system.ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
        }
        }
    }

    public void removeProcessInfo()
    {
        if (processInfo != null)
        {
            zalmerio.eye.system.ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
        }
    }

   public void updateStartPoint()
   {
       // Sets the current time as the custom start, which the next generation applies to the date
       // filter.
       customStartTime = System.currentTimeMillis();
   }
  
    public void updateEndPoint()
    {
       customEndTime = System.currentTimeMillis();
    }

    public void dispose() {
    }

    public void run(zalmerio.eye.util.resource.ResourceConsumptionInfo info) throws Exception {
 // The request's parent runtime is used only to register the result with a report group.
 ReportRuntime parentReportRuntime =    (reportGenerationRequest != null)?reportGenerationRequest.getParentReportRuntime():null;

 if (reportGenerationRequest != null)
 {
     this.setJobStatus(reportGenerationRequest.getJobStatus());
 }

 // A job status from the request is used if one exists; otherwise a new one is created.
 if (getJobStatus() == null)
 {
     this.createJobStatus();
 }

 ReportRuntime runtime = this.generateReport(null, jobStatus);
 

 // A null result means generation was canceled, so nothing is saved or registered.
 if (runtime != null)
 {
     runtime.saveData();

    if (parentReportRuntime instanceof ReportGroupRuntime)
    {
        // The result is registered with the group only when the report has an id.
        String repId = ((getReport() != null)?getReport().getId():null);
        ReportGroupRuntime runtimeGroup = (ReportGroupRuntime)parentReportRuntime;


        if (repId != null)
        {
            runtimeGroup.addReportRuntime(repId, runtime.getId());
        }
    }

     if (info != null && info instanceof zalmerio.eye.util.resource.ReportResourceInfo)
     {
        zalmerio.eye.util.resource.ReportResourceInfo repResInfo = (zalmerio.eye.util.resource.ReportResourceInfo)info;
        // Expects two entries, start then end. A start of 0 or less counts as unset.
        long startEndTime[] = repResInfo.getStartEndTime();

        long startTime = startEndTime[0];
        long endTime = startEndTime[1];
        boolean updateTimes = false;

        // Widens the window to include this runtime: an info window of 1000 to 5000 and a runtime
        // of 800 to 6000 give 800 to 6000.
        if (startTime <= 0 || (runtime.getStartTime() > 0 && runtime.getStartTime() < startTime))
        {
            startTime = runtime.getStartTime();
            updateTimes = true;
        }

        if (runtime.getEndTime() > 0 && runtime.getEndTime() > endTime)
        {
            endTime = runtime.getEndTime();
            updateTimes = true;
        }

        if (updateTimes)
        {
            repResInfo.setStartEndTime(startTime, endTime);
        }
     }
 }
}


    /**
     * @return the reportGenerationRequest
     */
    public ReportGenerationRequest getReportGenerationRequest() {
        return reportGenerationRequest;
    }

    /**
     * @param reportGenerationRequest the reportGenerationRequest to set
     */
    public void setReportGenerationRequest(ReportGenerationRequest reportGenerationRequest) {
        this.reportGenerationRequest = reportGenerationRequest;
    }

    
}

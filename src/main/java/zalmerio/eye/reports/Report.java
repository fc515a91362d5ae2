/*
 * Holds the configuration of one report and gives access to the runtime results stored under its
 * folder. setConfiguration fills the fields from a Report element in a fixed order: attributes,
 * permissions and schedules, then generator, filters, sub-reports, verifier id and tasks.
 * getConfiguration writes the same fields back into a new element that setConfiguration can read.
 * Runtime results are found by scanning the "data" folder under baseFile for subfolders holding
 * runtime.xml, then filtered by time, sorted or merged. Verifiers and log source definitions are
 * loaded from XML files in the "conf" folder, so baseFile must be set before those lookups. Static
 * and property-driven helpers remap log and verifier ids for packed reports and build an ad hoc
 * time filter.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.managment.ZalmerioVersion;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;

/**
 * The Report Contains the configuration of a report.
 * The report contains the filters, and each there is a runtime report that represents the running of the report.
 * @see ReportRuntime
 */
public class Report implements XmlCofingFile
{
    
  /* The support version 1.0 */ 
  public static final ZalmerioVersion REPORT_VERSION_1_0 = new ZalmerioVersion(1,0); 
  /* The support format 2.0*/ 
  public static final ZalmerioVersion REPORT_VERSION_2_0 = new ZalmerioVersion(2,0); 
  
  /* The verifier id that should be default for all reports */
  public static final String DEFAULT_VERIFIER_ID = "verifier";
  /* The report id attribute name*/ 
  public static final String ATT_ID = "id"; 
  /* The name of the report name attribute*/
  public static final String ATT_NAME="name"; 
  /* The name of the report description attribute*/
  public static final String ATT_DESC = "description"; 
  /* the report url */ 
  public static final String ATT_URL = "reportUrl"; 
  /* the version string attribute */
  public static final String ATT_VERSION = "version";
  /* the report edit page url*/
  public static final String ATT_EDIT_URL = "reportEditUrl";
  /* the report view page url */ 
  public static final String ATT_VIEW_URL = "reportViewUrl";
  /* the report result page attribute */
  public static final String ATT_RESULT_URL = "reportResultUrl";
  /* the report generate page attribute */
  public static final String ATT_GENERATE_URL = "reportGenerateUrl";
  /* The status rule type attribute name in the configuration - int*/ 
  public static final String STATUS_RULE_TYPE = "statusRuleType";
  /* the report tag name */ 
  public static final String REPORT_TAG = "Report"; 
  /* the class key ATT_CLASS_KEY */ 
  public static final String ATT_CLASS_KEY = "classKey";
  /* The report verifier key configuration */ 
  public static final String REPORT_VERIFIER_TAG = "ReportVerifier";
  /* the time to keep results attribute name */
  public static final String ATT_TIME_TO_KEEP = "timeToKeep"; 
  /* The interval delation attribute name */
  public static final String ATT_RESULTS_DELETION_INTERVAL = "resultsDeletionInterval"; 
  /* The interval delation interval time unit attribute name */
  public static final String ATT_RESULTS_DELETION_INTERVAL_UNIT = "resultsDeletionIntervalUnit"; 
  /* The number of reports to keep attribute name */
  public static final String ATT_REPORTS_TO_KEEP="reportsToKeep";
  /* The report new or edit page template id */ 
  public static final String ATT_TEMPLATE_ID = "templateId"; 
  
  /* The report type attribute name */
  public static final String ATT_TYPE = "reportType";
  
  /* The report display type attribute name */
  public static final String ATT_DISPLAY_TYPE = "displayType";
  
  /* The report needs user input to configuration it attribute */ 
  public static final String ATT_NEEDS_USER_INPUT = "needsUserInput";
  
  /* The schedulers tag name */ 
  public static final String SCHEDULERS_TAG = "Schedulers";
  
  /* the start time attribute */
  public static final String ATT_START_TIME = "startTime";
  
  /* the end time attribute  */ 
  public static final String ATT_END_TIME = "endTime";
  
  /* The log report type */ 
  public static final String LOG_TYPE = "log";
  
  /* Transaction report type */
  public static final String TRANSACTION_TYPE = "transaction";
  
  /**
   * Report type value naming a log group; it is one of the values reportType can hold, next to
   * LOG_TYPE and TRANSACTION_TYPE.
   */
  public static final String LOG_GROUP_TYPE="logGroup"; 
  
  /**
   * Report type value for environment analysis log groups, another possible value of reportType.
   */
  public static final String ENVIRONMENT_ANALYSIS_LOG_GROUP_TYPE="environmentAnalysis";
  
  /* the attribute name */ 
  public static final String DATA_DIS="dataDis";
  
  /** the report will use the default time dis of the report generator most of the times */ 
  public static final int NONE_DIS=0;
  /** the report will use the most approperite time interval */
  public static final int AUTOMATIC_DIS=1;
  /** the period of the report is derived from days */ 
  public static final int DAYS_DIS = 2;
  /** the period of the report is derived from hours */
  public static final int HOURS_DIS = 3;
  /** the period of the report is derived from minutes */
  public static final int MINUTES_DIS = 4;
  
  
  /**
   * Name, id and description come from the attributes of the same names; id stays null until
   * configured, and each is written back by updateBasicConfiguration.
   */
  protected String name = ""; 
  protected String id = null; 
  protected String description  = ""; 
  /**
   * url is read with a plain getAttribute. The edit, view, result and generate URLs fall back to
   * an empty string when their attribute is missing, and each one that is non-null is written
   * back.
   */
  protected String url = null; 
  protected String editUrl = null; 
  protected String viewUrl = null; 
  protected String resultUrl = null; 
  protected String generateUrl = null;
  /**
   * Filters read from the first FilterCollection child; null when that element is absent, in which
   * case nothing is written back.
   */
  protected FilterCollection fc = null; 
  /**
   * One entry per SubReport child element; setSubReportConfiguration replaces the whole array on
   * each call, possibly with an empty one.
   */
  protected SubReport[] subReports = null; 
  /**
   * Instantiated from the classKey of the ReportGenerator element; stays as it was when the
   * element or class key is missing, and null if the object cannot be created.
   */
  protected ReportGenerator generator = null; 
  /**
   * Report folder: "data" below it holds one subfolder per runtime, and "conf" below it holds
   * verifier and source XML files.
   */
  protected File baseFile;
  protected int statusRuleType = 0;
  /**
   * Parsed document the report came from. updateFilterCollectionFromElement, getSourceByElement
   * and getSourceInfoByElement read its root element and return early when it is null.
   */
  protected Document doc; 
  /**
   * Names the file conf/<id>.xml used as the verifier; an empty value selects DEFAULT_VERIFIER_ID
   * and also suppresses the ReportVerifier element on write.
   */
  protected  String reportVerifierId = ""; 
  /**
   * Retention settings; -1, and an empty interval string, are what setBasicConfiguration stores
   * when the attributes are missing.
   */
  protected long timeToKeep=-1;
  protected String resultsDeletionInterval = ""; 
  protected int resultsDeletionIntervalUnit = -1; 
  protected int reportsToKeep = -1;
  protected String templateId = ""; 
  /**
   * The report's own permissions; when null, getPermissions falls back to metadata for this report
   * id.
   */
  protected ModuleMemberPermissions permissions;
  /**
   * Null when no schedule is configured, one XpoScheduledOperation for a single ScheduleOp, or a
   * MultiScheduledOperation wrapping several.
   */
  protected XpoScheduledOperation schedOp;
  /**
   * Raw list of XpoTask objects; each element is cast to XpoTask when written back, so it must
   * hold only tasks.
   */
  protected List tasks = new ArrayList(); 
  /**
   * Default for reports built in code; setVersion(String) turns a missing version attribute into
   * 1.0 instead.
   */
  protected ZalmerioVersion version = REPORT_VERSION_2_0;
  /**
   * getSourceByElement, getSourceInfoByElement and getSourceXML branch on this value.
   */
  protected String reportType = LOG_TYPE;
  protected String displayType = "";
  protected boolean needsUserInput = true;
  /**
   * Transient, and neither read nor written by the XML methods here.
   */
  protected transient CPULimitation cpuLimitation;
  /**
   * Time filter built by updateTime; it is not part of the XML read or written by this class.
   */
  protected FilterCollection timeRule;
  /**
   * One of NONE_DIS through MINUTES_DIS; AUTOMATIC_DIS unless the dataDis attribute says
   * otherwise.
   */
  protected int dataDis=Report.AUTOMATIC_DIS;

    private static Logger log = Logger.getLogger(Report.class);

    public String getReportName()
    {
	return name;
    }
    
    public String getId()
    {
	return id;
    }

    public void setReportName(String _name)
    {
	name = _name;
    }

    public void setId(String _id)
    {
	id = _id;
    }

    public void setDescription(String _desc)
    {
	description = _desc; 
    }

    public String getDescription()
    {
	return description;
    }
  
  public void setBasicConfiguration(Element elem)
  {
      if (elem == null)
          return;
      // DOM getAttribute returns an empty string for a missing attribute, so a missing version
      // becomes 1.0 in setVersion, and id, name, description and url become empty strings rather
      // than null.
      setVersion(elem.getAttribute(ATT_VERSION));
      setId(elem.getAttribute(ATT_ID));
      setReportName(elem.getAttribute(ATT_NAME));
      setDescription(elem.getAttribute(ATT_DESC));
      setUrl(elem.getAttribute(ATT_URL));
      
      // These reads take the XMLUtil default when the attribute is missing: empty strings for the
      // URLs and template, -1 for the retention values, 0 for the status rule type.
      setEditUrl(XMLUtil.getAttribute(elem, ATT_EDIT_URL, ""));
      setViewUrl(XMLUtil.getAttribute(elem, ATT_VIEW_URL, ""));
      setResultUrl(XMLUtil.getAttribute(elem, ATT_RESULT_URL, ""));
      setGenerateUrl(XMLUtil.getAttribute(elem, ATT_GENERATE_URL, ""));
      setTimeToKeep(XMLUtil.getAttribute(elem, ATT_TIME_TO_KEEP, -1L));
      setResultsDeletionInterval(XMLUtil.getAttribute(elem,ATT_RESULTS_DELETION_INTERVAL, "")); 
      setResultsDeletionIntervalUnit(XMLUtil.getAttribute(elem,ATT_RESULTS_DELETION_INTERVAL_UNIT,-1));
      setReportsToKeep(XMLUtil.getAttribute(elem,ATT_REPORTS_TO_KEEP,-1));
      statusRuleType = XMLUtil.getAttribute(elem,STATUS_RULE_TYPE,0);
      setTemplateId(XMLUtil.getAttribute(elem,ATT_TEMPLATE_ID, ""));
      // A missing or empty reportType becomes LOG_TYPE, both through the default here and through
      // setReportType.
      setReportType(XMLUtil.getAttribute(elem,ATT_TYPE,Report.LOG_TYPE));
      setDisplayType(XMLUtil.getAttribute(elem,ATT_DISPLAY_TYPE, ""));
      // Reports need user input unless the attribute says false.
      setNeedsUserInput(XMLUtil.getAttribute(elem,ATT_NEEDS_USER_INPUT, true));
      setDataDis(XMLUtil.getAttribute(elem,DATA_DIS, Report.AUTOMATIC_DIS));
      // Permissions and schedules come last; each schedule job is stamped with getId(), so the id
      // must already be set above.
      setPermissionsConfiguration(elem);
      setScheduleConfiguration(elem);
  }
  
  /**
   * Full load from a Report element. The basic step runs first so the id is known before the
   * generator and sub-reports are handed this report through setReport. Sub-reports take
   * getBaseFile() at this point; a later setBaseFile still reaches them.
   */
  public void setConfiguration(Element elem)
  {
      if (elem == null)
          return; 
      setBasicConfiguration(elem);
      setGeneratorConfiguration(elem);
      setFilterCollectionConfiguration(elem);
      setSubReportConfiguration(elem);
      setReportVerifierConfiguration(elem);
      setTasksConfiguration(elem);
  }
  
  protected void setPermissionsConfiguration(Element elem)
  {
      // Only replaces permissions when a ModuleMemberPermissions child exists; otherwise the
      // previous value is kept.
      Element permElem = XMLUtil.getFirstElementByTagName(elem,"ModuleMemberPermissions");
      if (permElem != null)
      {
          ModuleMemberPermissions permissions = new ModuleMemberPermissions();
          permissions.setConfiguration(permElem);
          setPermissions(permissions);
      }
  }
  
  protected void setScheduleConfiguration(Element elem)
  {
      // ScheduleOp elements are taken from a Schedulers wrapper when present, otherwise directly
      // under the report element, matching updateSchedulerConfiguration, which writes the wrapper
      // only for a MultiScheduledOperation.
      Element schedulersElem = XMLUtil.getFirstElementByTagName(elem,Report.SCHEDULERS_TAG); 
      List list = null; 
      if (schedulersElem != null)
            list = XMLUtil.getChildsElementsByTagName(schedulersElem,"ScheduleOp");
      else
            list = XMLUtil.getChildsElementsByTagName(elem,"ScheduleOp");
      Element schedElem = null; 
      List schedOps = new LinkedList();
      if (list != null)
      {
	    for (int i=0;i<list.size();i++)
            {
                schedElem = (Element)list.get(i);
                if (schedElem != null)
                {
                    XpoScheduledOperation xpo = new XpoScheduledOperation();
                    xpo.setConfiguration(schedElem);
                    // Each operation's job must be a ReportJob; it is given this report's id so
                    // the job knows which report to run.
                    ReportJob repJob = (ReportJob)xpo.getDetails().getXpoJob();
                    repJob.setReportId(getId());
                    schedOps.add(xpo);
                }
            }
      }
      // Zero operations clear the schedule, one is used as is, and several are wrapped; for
      // example three ScheduleOp elements give one MultiScheduledOperation holding three
      // operations.
      if (schedOps.size() == 0)
          setSchedOp(null);
      else if (schedOps.size() == 1)
            setSchedOp((XpoScheduledOperation)schedOps.get(0));
      else if (schedOps.size() > 1)
      {
           MultiScheduledOperation multi = new MultiScheduledOperation();
           // schedElem at this point is the last ScheduleOp element read by the loop.
           multi.setConfiguration(schedElem);
           multi.setSchedOps(schedOps);
           setSchedOp(multi);
      }
      
  }
  
    /**
     * Rebuilds the task list from xpoTask children. A task whose id matches a globally registered
     * task reuses that shared instance without configuring it from this element; otherwise a new
     * instance is created from the element and configured from it. A failure on one task is logged
     * and skipped, so the remaining tasks still load.
     */
    protected void setTasksConfiguration(Element elem)
    {
        // A new list is assigned, so a list obtained earlier from getTasks is not modified.
        tasks = new ArrayList();
        List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Element e = (Element) list.get(i);
                try
                {
                    String id = XMLUtil.getAttribute(e, "id", null);
                    XpoTask task = null;
                    // first, get the global xpo task
                    if (id != null && id.length() > 0)
                    {
                        task = XpoTaskManager.getInstance().getXpoTaskById(id);
                    }
                    if (task == null)
                    {
                        task = (XpoTask) Configurator.createInstance(e);
                        if (task != null)
                            task.setConfiguration(e);
                    }
                    if (task != null)
                        tasks.add(task);
                } catch (Exception e1)
                {
                    log.error(
                            "Failed to load task in report "
                                    + getReportName() + " ,id = " + getId(), e1);
                }
            }
        }
    }
  
  protected void setGeneratorConfiguration(Element elem)
  {
      // The generator is created only when the ReportGenerator element carries a non-empty
      // classKey. setReport runs before setConfiguration, so the generator already holds this
      // report when its configuration is read.
      Element genElem = XMLUtil.getFirstElementByTagName(elem,"ReportGenerator");
      if (genElem != null)
      {
          String genratorClass = genElem.getAttribute(Report.ATT_CLASS_KEY);
          if (genratorClass != null && genratorClass.length() > 0)
          {
              generator = (ReportGenerator)ClassResourceManager.createObject(genratorClass);
              if (generator != null)
              {
                  generator.setReport(this);
                  generator.setConfiguration(genElem);
              }
          }
      }
  }
  
  protected void setFilterCollectionConfiguration(Element elem)
  {
      Element filterElem = XMLUtil.getFirstElementByTagName(elem,"FilterCollection");
      if (filterElem != null)
      {
          // Replaces fc with a new collection built from the first FilterCollection element.
          fc = new FilterCollection();
          Indexing indexing = new Indexing() {
              // Returns the virtual index unchanged whatever the record, so filters use the index
              // they are configured with.
              public int getRecordIndex(Record rec, int virtualIndex) {
                  return virtualIndex;
              }
              
          };
          FilterManager fman = new FilterManager();
          fc.setConfiguration(filterElem, indexing, fman);
      }
  }
  
  /**
   * Re-reads the filters from the stored document's root element, discarding in-memory changes to
   * fc; does nothing without a document or root element.
   */
  public void updateFilterCollectionFromElement()
  {
      if (doc == null)
          return;
      Element elem = doc.getDocumentElement();
      if (elem == null)
          return;
      setFilterCollectionConfiguration(elem);
  }
  
  protected void setSubReportConfiguration(Element elem)
  {
       // Each SubReport child gets an instance of its classKey class, or a plain SubReport when
       // the key is missing or creation yields null. Each one is given this report, the current
       // base file and then its element, in that order.
       List list = XMLUtil.getChildsElementsByTagName(elem,"SubReport");
       subReports = new SubReport[list.size()]; 
       for (int i=0;i<subReports.length;i++)
       {
           Element e = (Element)list.get(i);
           String subReportClass = e.getAttribute(ATT_CLASS_KEY);
           if (subReportClass != null && subReportClass.length() >0)
                subReports[i] = (SubReport)ClassResourceManager.createObject(subReportClass);
           if (subReports[i] == null)
                subReports[i] = new SubReport();
           subReports[i].setReport(this);
           subReports[i].setBaseFile(getBaseFile());
           subReports[i].setConfiguration(e);
       }
  }
  
  /**
   * Only overwrites reportVerifierId when a ReportVerifier element exists; a missing id attribute
   * gives an empty string, which later selects the default verifier.
   */
  protected void setReportVerifierConfiguration(Element elem)
  {
      Element e = XMLUtil.getFirstElementByTagName(elem,REPORT_VERIFIER_TAG);
      if (e != null)
      {
          String rvid = e.getAttribute(Report.ATT_ID);
          if (rvid != null)
                reportVerifierId = rvid;
      }
  }
  
  /**
   * Builds a new Report element in doc and fills it in a fixed order: attributes and permissions,
   * sub-reports, generator, filters, verifier, schedules, tasks. The element is returned
   * unattached; the caller appends it.
   */
  public Element getConfiguration(Document doc)
  {
      Element elem = doc.createElement(REPORT_TAG);
      updateBasicConfiguration(doc,elem); 
      updateSubReportConfiguration(doc,elem);
      updateGeneratorConfiguration(doc,elem);
      updateFilterCollectionConfiguration(doc,elem);
      updateReportVerifierConfiguration(doc,elem);
      updateSchedulerConfiguration(doc,elem);
      updateTasksConfiguration(doc,elem);
      return elem;
  }
  
  public void updateBasicConfiguration(Document doc, Element elem)
  {
      // classKey holds the runtime class name, so createReportInstanceFromElement recreates the
      // same subclass when the element is loaded again.
      elem.setAttribute(Report.ATT_CLASS_KEY,this.getClass().getName());
      elem.setAttribute(ATT_VERSION, getVersion().toString());
      elem.setAttribute(Report.ATT_ID,getId());
      elem.setAttribute(Report.ATT_NAME,getReportName());
      elem.setAttribute(Report.ATT_DESC,getDescription());
      elem.setAttribute(Report.ATT_URL, getUrl());
      elem.setAttribute(Report.ATT_TYPE,getReportType());
      elem.setAttribute(Report.ATT_DISPLAY_TYPE, getDisplayType());
      elem.setAttribute(Report.ATT_NEEDS_USER_INPUT, String.valueOf(isNeedsUserInput()));
      elem.setAttribute(Report.DATA_DIS, String.valueOf(getDataDis()));
      // Optional URLs are written only when non-null; after setBasicConfiguration they are empty
      // strings, so they come back as empty attributes.
      if (getViewUrl() != null)
          elem.setAttribute(ATT_VIEW_URL,getViewUrl());
      if (getResultUrl() != null)
          elem.setAttribute(ATT_RESULT_URL,getResultUrl());
      if (getEditUrl()!= null)
          elem.setAttribute(Report.ATT_EDIT_URL,getEditUrl());
      if (getGenerateUrl()!=null)
          elem.setAttribute(Report.ATT_GENERATE_URL,getGenerateUrl());
      
      elem.setAttribute(Report.STATUS_RULE_TYPE,String.valueOf(getStatusRuleType()));
      
      elem.setAttribute(Report.ATT_TIME_TO_KEEP, String.valueOf(getTimeToKeep()));
      // The interval and its unit are written together, and only when the interval string is
      // non-null.
      if (getResultsDeletionInterval() != null)
      {
	    elem.setAttribute(Report.ATT_RESULTS_DELETION_INTERVAL,getResultsDeletionInterval());
	    elem.setAttribute(Report.ATT_RESULTS_DELETION_INTERVAL_UNIT,String.valueOf(getResultsDeletionIntervalUnit()));
      }
      elem.setAttribute(Report.ATT_REPORTS_TO_KEEP,String.valueOf(getReportsToKeep()));
      elem.setAttribute(Report.ATT_TEMPLATE_ID, getTemplateId()); 
      // Permissions go last and append a child element rather than an attribute.
      updatePermissionsConfiguration(doc,elem);
  }
  
  public void updatePermissionsConfiguration(Document doc, Element elem)
  {
      if (permissions != null)
      {
          elem.appendChild(permissions.getConfiguration(doc));
      }
  }
  
  public void updateGeneratorConfiguration(Document doc, Element elem)
  {
      if (generator != null)
      {
          elem.appendChild(generator.getConfiguration(doc));
      }
  }
  
  public void updateFilterCollectionConfiguration(Document doc, Element elem)
  {
      if (fc != null)
      {
          elem.appendChild(fc.getConfiguration(doc));
      }
  }
  
  public void updateSubReportConfiguration(Document doc, Element elem)
  {
	if (subReports != null)
	{
	    for (int i=0;i<subReports.length;i++)
	    {
		elem.appendChild(subReports[i].getConfiguration(doc));
	    }
	}
  }
  
  public void updateReportVerifierConfiguration(Document doc, Element elem)
  {
      if (reportVerifierId != null && reportVerifierId.length() > 0)
      {
          Element e = doc.createElement(REPORT_VERIFIER_TAG);
          e.setAttribute(Report.ATT_ID,reportVerifierId);
          elem.appendChild(e);
      }
  }
  
  /**
   * A MultiScheduledOperation is written as a Schedulers element holding each operation, which
   * setScheduleConfiguration reads back; a single operation is appended directly. Each job's
   * report id is refreshed from getId() first, so a changed id is reflected in the saved jobs.
   */
  public void updateSchedulerConfiguration(Document doc, Element elem)
  {
      if (schedOp != null)
      {
          if (schedOp instanceof MultiScheduledOperation)
          {
	          Element schedulersElem = doc.createElement(SCHEDULERS_TAG); 
	          List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
	          if (schedOps != null)
	          {
		          for (int i=0;i<schedOps.size();i++)
		          {
		               XpoScheduledOperation op = (XpoScheduledOperation)schedOps.get(i);
		               ReportJob repJob = (ReportJob)op.getDetails().getXpoJob();
		               repJob.setReportId(getId());
		               Element e = op.getConfiguration(doc);
		               if (e != null)
		                    schedulersElem.appendChild(e);
		          } 
		          // Appended only when the operation list is non-null; an empty list still yields
		          // an empty Schedulers element.
		          elem.appendChild(schedulersElem);
	      	  }
          }
          else
          {
              ReportJob repJob = (ReportJob)schedOp.getDetails().getXpoJob();
              repJob.setReportId(getId());
              Element e = schedOp.getConfiguration(doc);
              if (e != null)
                elem.appendChild(e);
          }
      }
  }
  
  /**
   * Each task's element is appended in list order, including tasks that were taken from the global
   * task manager on load.
   */
  public void updateTasksConfiguration(Document doc, Element elem)
  {
      if (tasks != null)
      {
          for (int i=0;i<tasks.size();i++)
          {
              XpoTask task = (XpoTask)tasks.get(i);
              Element e = task.getConfiguration(doc); 
              elem.appendChild(e);
          }
      }
  }

  /**
   * The method should get the verifier from the conf directory based on
   * the reportVerifierId member. 
   * @return the report verifier of the report
   */ 
  public ReportVerifier getDefaultReportVerifier()
  {
      // A null or empty reportVerifierId falls back to DEFAULT_VERIFIER_ID, so with no
      // ReportVerifier element the file conf/verifier.xml under baseFile is tried.
      return getReportVerifierByDirectoryAndVerifierId(this.getBaseFile(), 
        (reportVerifierId == null || reportVerifierId.length() == 0) ? Report.DEFAULT_VERIFIER_ID : reportVerifierId);
  }
  
  /**
   * Resolves dir/conf/<verifierId>.xml and loads it through the site's verifier manager. Returns
   * null when the file is absent, when loading throws (the error is logged), or when the loaded
   * verifier is not a ReportVerifier.
   */
  public ReportVerifier getReportVerifierByDirectoryAndVerifierId(File dir, String verifierId)
  {
  	  File source = null; 
  	  Verifier v = null; 
      try
	  {
		    source = new File(dir,"conf/" + verifierId + ".xml");
		    if (!source.exists())
		        return null;
            SiteManagment mgmt = SiteManagment.getInstance(); 
		    v = mgmt.getVerifierManager().getVerifierFromFile(source); 
	  }
      catch (Exception e)
      {
            log.error("Cannot load the report verifier " + verifierId + " from dir - " + dir.getAbsolutePath(),e); 
            return null;
      }
      if (v == null || (!(v instanceof ReportVerifier)))
          return null;
	  return (ReportVerifier)v;
  }

  public ReportVerifier getReportVerifier(ReportRuntime reportRuntime)
  {
      // Loads the verifier from its file on each call and stamps it with this report's id and the
      // runtime's id; reportRuntime must be non-null whenever a verifier is found.
      Verifier v = getDefaultReportVerifier();
      if (v != null)
      {
            ReportVerifier rv = (ReportVerifier)v; 
            rv.setReportId(getId());
            rv.setReportRuntimeId(reportRuntime.getId());
            return rv;
      }
      return null;
  }

  /**
   * Creates a new <code>ReportVerifier</code> for this report.
   */ 
  public ReportVerifier createReportVerifier()
  {
      // Unlike getReportVerifier, reads no file: returns an empty ReportVerifier tagged only with
      // the report id.
      ReportVerifier rv = new ReportVerifier(); 
      rv.setReportId(id);
      return rv;
  }

  public FilterCollection getFiltersCollection()
  {
	return fc;
  }

  public void setFiltersCollection(FilterCollection fc)
  {
	this.fc = fc;
  }

  public ReportGenerator getGenerator()
    {
	return generator;
    }

    public void setGenerator(ReportGenerator generator)
    {
	this.generator = generator;
    }

    public SubReport[] getSubreports()
    {
	return subReports;
    }

    public void setSubreports(SubReport[] subreports)
    {
	subReports = subreports;
    }

  public ReportRuntime[] getRuntimeReports()
  {
      // The null query is passed on to each runtime's loadData, which decides what a null query
      // loads.
      return getRuntimeReports((ReportRuntimeQuery)null);
  }
  
  public ReportRuntime[] getBasicRuntimeReports()
  {
      // Same scan, but with a default ReportRuntimeQuery instead of null.
      return getRuntimeReports(new ReportRuntimeQuery());
  }
  
  public ReportRuntime[] getRuntimeReports(ReportRuntimeQuery query)
  {
	// Scans baseFile/data; each subfolder that holds runtime.xml becomes a loaded ReportRuntime
	// and other entries are skipped. The order follows File.listFiles, which is unspecified, so
	// callers sort when order matters. Returns an empty array when the data folder is missing.
	ArrayList list = new ArrayList(); 
	File runtimeDir = new File(getBaseFile(),"data"); 
	if (runtimeDir.exists())
	{
        File[] files = runtimeDir.listFiles(); 
        for (int i=0;i<files.length;i++)
        {
            if (files[i].isDirectory())
            {
                	ReportRuntime runtime = getReportRuntime(files[i], query); 
                	if (runtime != null)
                	    list.add(runtime);
            }
        }
	}
	return (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
  }
  
  public ReportRuntime getLastReportRuntime()
  {
      return getLastReportRuntime(false);
  }
  
  public  ReportRuntime getLastReportRuntime(boolean basicOnly)
  {
      // Loads every runtime with the query ReportRuntimeQuery(true, null), sorts them with
      // runtimeDateComp and takes the last one, the latest running time. Unless basicOnly is true,
      // that runtime is then loaded again through getReportRuntimeById with a null query.
      ReportRuntimeQuery query = new ReportRuntimeQuery(true, null); 
      ReportRuntime[] runtimes = getRuntimeReports(query);
      if (runtimes != null && runtimes.length > 0)
    {
	    Arrays.sort(runtimes,runtimeDateComp); 
	    ReportRuntime runtime = runtimes[runtimes.length - 1];
	    if (!basicOnly)
	        runtime = getReportRuntimeById(runtime.getId());
        return runtime;
    }
      return null; 
  }

  public ReportRuntime getReportRuntimeById(String id)
  {
	 return getReportRuntimeById(id, null);
  }

  public ReportRuntime getReportRuntimeById(String id, ReportRuntimeQuery query)
  {
	// id is used as a folder name under baseFile/data; returns null when the data folder or that
	// folder's runtime.xml is missing.
	File runtimeDir = new File(getBaseFile(),"data");
	if (runtimeDir.exists())
	{
	  File runtimeFileDir = new File(runtimeDir,id);
	  return getReportRuntime(runtimeFileDir, query);
      }
	return null;
  }

  public ReportRuntime getReportRuntime(File dir, ReportRuntimeQuery query)
  {
    File f = new File(dir,"runtime.xml"); 
    if (!f.exists())
        return null;
    // The object comes from createReportRuntime, which subclasses can override to return their own
    // runtime type. The base file is set before loadData and the source report after it.
    ReportRuntime runtime = createReportRuntime();
    runtime.setBaseFile(dir);
    runtime.loadData(f, query);
    runtime.setSourceReport(this);
    return runtime;
  }

  public ReportRuntime createReportRuntime()
  {
      return new ReportRuntime();
  }

  /**
   * Only instantiates; the caller still has to call setConfiguration. The classKey written by
   * updateBasicConfiguration selects the subclass, and an empty or missing key gives a plain
   * Report.
   */
  public static Report createReportInstanceFromElement(Element elem)
  {
       Report result = null;
       String reportClass = elem.getAttribute(Report.ATT_CLASS_KEY);
       if (reportClass != null && reportClass.length() > 0)
            result = (Report)ClassResourceManager.createObject(reportClass);
       else
            result = new Report(); 
       return result;
  }

  public File getBaseFile()
  {
	return baseFile;
  }

  public void setBaseFile(File baseFile)
  {
	// The new folder is pushed to every existing sub-report; sub-reports built later get it in
	// setSubReportConfiguration.
	this.baseFile = baseFile;
     if (subReports != null)
    {
	 for (int i=0;i<subReports.length;i++)
	   subReports[i].setBaseFile(baseFile);
    }
  }
  
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusRuleType() {
        return statusRuleType;
    }

    public void setStatusRuleType(int statusRuleType) {
        this.statusRuleType = statusRuleType;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    public String getReportVerifierId() {
        return reportVerifierId;
    }

    public void setReportVerifierId(String reportVerifierId) {
        this.reportVerifierId = reportVerifierId;
    }

    public long getTimeToKeep() {
        return timeToKeep;
    }

    public void setTimeToKeep(long timeToKeep) {
        this.timeToKeep = timeToKeep;
    }

    public String getResultsDeletionInterval() {
        return resultsDeletionInterval;
    }

    public void setResultsDeletionInterval(String resultsDeletionInterval) {
        this.resultsDeletionInterval = resultsDeletionInterval;
    }

    public int getResultsDeletionIntervalUnit() {
        return resultsDeletionIntervalUnit;
    }

    public void setResultsDeletionIntervalUnit(int resultsDeletionIntervalUnit) {
        this.resultsDeletionIntervalUnit = resultsDeletionIntervalUnit;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getEditUrl() {
        return editUrl;
    }

    public void setEditUrl(String editUrl) {
        this.editUrl = editUrl;
    }

    public String getGenerateUrl()
    {
	return generateUrl;
    }

    public void setGenerateUrl(String generateUrl)
    {
	this.generateUrl = generateUrl;
    }

    /* 
       This method gets permissions of the report. If the report does not have account 
       specified permission it gets them from its metaData which is linked to the report.
    */
    public ModuleMemberPermissions getPermissions()
    {
    	ModuleMemberPermissions result = permissions;
    	
    	if (result!= null)
    		return result;

		// Looks up merged metadata for object type "Report" and this id. Permissions found there
		// are marked as coming from metadata before being returned; null when neither the report
		// nor its metadata has any.
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr(); 
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("Report", this.id, true, false);
		if (metaData != null)
		{
			result = metaData.getPermissions();
			if (result != null)
				result.setUsingMetaDataPermissions(true); 
		}
		return result;	
    }
    

    public void setPermissions(ModuleMemberPermissions permissions)
    {
	this.permissions = permissions;
    }
    
    /**
     * Checks only the permissions field, not the metadata fallback of getPermissions; a null user
     * is allowed.
     */
    public boolean isEditable(UserSecurity user)
    {
        if (user != null && (!user.isEditable(permissions)))
                return false;
        return true;
    }
	
    public boolean isEditable(UserContext userContext)
    {
        // Same rule as the UserSecurity overload: only the permissions field is checked and a null
        // context is allowed.
        if(userContext != null && (!userContext.isEditable(permissions)))
          return false;
        return true;
    }

    public int getReportsToKeep()
    {
	return reportsToKeep;
    }

    public void setReportsToKeep(int reportsToKeep)
    {
	this.reportsToKeep = reportsToKeep;
    }

  /**
   * Selects runtimes overlapping [startTime, endTime). One starting at or after startTime is kept
   * if it starts before endTime, or whenever endTime is 0 or less; one starting earlier is kept if
   * it ends after startTime. Example with start 100 and end 200: runtimes starting at 150 or
   * running from 50 to 120 are kept, while one running from 50 to 90 or starting at 200 is
   * dropped.
   */
  public ReportRuntime[] getRuntimeReports(final long startTime, final long endTime)
  {
      ArrayList list = new ArrayList();
      ReportRuntime[] runtimes = getRuntimeReports(); 
      if (runtimes != null && runtimes.length > 0)
      {
          for (int i=0;i<runtimes.length;i++)
          {
              if (runtimes[i].getStartTime() >= startTime)
              {
            	  if (endTime <= 0 || runtimes[i].getStartTime() < endTime)
            		  list.add(runtimes[i]);
              }
              else
              {
                  if (runtimes[i].getEndTime() > startTime)
                      list.add(runtimes[i]);
              }
          }
      }
      // Sorts by start time ascending. The null branches are not reached here, since
      // getRuntimeReports adds only non-null runtimes.
      Collections.sort(list,new Comparator()
      {
          public int compare(Object o1, Object o2)
          {
              if (o1 == null && o2 == null)
                  return 0;
              if (o1 == null)
                  return -1;
              if (o2 == null)
                  return 1;
              ReportRuntime rr1 = (ReportRuntime)o1;
              ReportRuntime rr2 = (ReportRuntime)o2;
              return (rr1.getStartTime() > rr2.getStartTime()) ? 1 : ((rr1.getStartTime() < rr2.getStartTime() ? -1 : 0));
          }
      }); 
       return (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
    }
    
    public ReportRuntime getReportRuntime(ReportRuntimeQuery query)
    {
    	// Used only when the query carries exactly two values, start and end; other queries give
    	// null.
    	long[] startEndTime = query.getStartEndTime();
    	if (startEndTime != null && startEndTime.length == 2)
    	{
    		long startTime = startEndTime[0];
    		long endTime = startEndTime[1];
    		return getReportRunimteByTime(startTime, endTime);
    	}
    	return null;
    }
    
    public ReportRuntime getReportRunimteByTime(long startTime, long endTime)
    {
    	// All overlapping runtimes, already sorted by start time, are merged through the earliest
    	// one's mergeRuntimes; null when none overlap.
    	ReportRuntime[] currRuntimes = getRuntimeReports(startTime, endTime);
    	if (currRuntimes !=null && currRuntimes.length != 0)
    	{
    	 	return currRuntimes[0].mergeRuntimes(currRuntimes);
    	}
    	return null;
    }

    /**
     * This method updates the log ids and the verifier id in the report according to the given map
     * @param report - the report that should be updated 
     * @param idsMap - the map that keeps the old id = new id 
     * @return - the rebuilt report for an aggregation report, otherwise the given report
     */
    public static Report updateReport(Report report, PackingUnitIdsMaps idsMap)
    {
        
        // The verifier id is read from the given report before an AggReport is rebuilt, so the
        // mapping applies to the original id even if buildReport returns a different object.
        String idToCheck = ""; 
        
        if (idsMap == null)
        {
            return report;
        }
        
        idToCheck = report.getReportVerifierId();
        
        if (report instanceof AggReport)
        {
            // Every case, dimension, function, knowledge and similarity builder is initialised.
            // When its log id is a key of the log id mapping, the mapped id is set on the builder
            // and on its aggregation conf, and the report is then rebuilt from the builder.
            AggReportBuilder builder = new AggReportBuilder((AggReport)report);
            
            //
            //checking case aggregation builder
            LogAggCaseBuilder caseBuilder = null;
            for(int i = 0; i<builder.getCasesCount(); i++)
            {
                caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
                try
                {
                    // An init failure is logged but the log id is still read and remapped, so one
                    // failing builder does not stop the others.
                    caseBuilder.init();
                }
                catch(Throwable t)
                {
                    log.error("Failed to init case builder",t);
                }
                String logId = caseBuilder.getLogId();
                // Example: with the mapping a to b, a builder on log a is switched to log b and so
                // is its aggregation conf; builders on unmapped logs keep their ids.
                if(idsMap.getLogIdsMapping().containsKey(logId))
                {
                    caseBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                    LogAggregationConf aggConf = caseBuilder.getAggConf();
                    if(aggConf != null)
                    {
                        aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                    }
                }
            }
            
        
          
			//
			// checking dimension aggregation builder
          LogDimsAggCaseBuilder dimsBuilder = null;
          for(int i = 0; i<builder.getDimsCount(); i++)
          {
              dimsBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);
              try
              {
                  dimsBuilder.init();
              }
              catch(Throwable t)
              {
                  log.error("Failed to init case builder",t);
              }
              String logId = dimsBuilder.getLogId();
              // Unmapped ids are skipped first, so the null check below only matters when the
              // mapping holds a null key.
              if(!idsMap.getLogIdsMapping().containsKey(logId))
              {
                  continue;
              }
              if(logId != null)
              {
                  dimsBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  LogAggregationConf aggConf = dimsBuilder.getAggConf();
                  if(aggConf != null)
                  {
                      aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  }
              }
          }
          
          //checking function aggregation builder
          LogFunctionAggCaseBuilder funcBuilder = null;
          for(int i = 0; i<builder.getFunctionCount(); i++)
          {
              funcBuilder = (LogFunctionAggCaseBuilder)builder.getFunctionBuilderAt(i);
              try
              {
                  funcBuilder.init();
              }
              catch(Throwable t)
              {
                  log.error("Failed to init case builder",t);
              }
              String logId = funcBuilder.getLogId();
              if(!idsMap.getLogIdsMapping().containsKey(logId))
              {
                  continue;
              }
              if(logId != null)
              {
                  funcBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  LogAggregationConf aggConf = funcBuilder.getAggConf();
                  if(aggConf != null)
                  {
                      aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  }
              }
          }
          
          //checking knowledge aggregation builder
          
          LogKnowledgeAggCaseBuilder knowledgeBuilder = null;
          for(int i = 0; i<builder.getKnowledgeCount(); i++)
          {
              knowledgeBuilder = (LogKnowledgeAggCaseBuilder)builder.getKnowledgeBuilderAt(i);
              try
              {
                  knowledgeBuilder.init();
              }
              catch(Throwable t)
              {
                  log.error("Failed to init case builder",t);
              }
              String logId = knowledgeBuilder.getLogId();
              if(!idsMap.getLogIdsMapping().containsKey(logId))
              {
                  continue;
              }
              if(logId != null)
              {
                  knowledgeBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  LogAggregationConf aggConf = knowledgeBuilder.getAggConf();
                  if(aggConf != null)
                  {  
                      aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  }
              }
          }
          
          //checking similarity aggregation builder
          LogSimilarityAggCaseBuilder similarityBuilder = null;
          for(int i = 0; i<builder.getSimilarityCount(); i++)
          {
              
              similarityBuilder = (LogSimilarityAggCaseBuilder)builder.getSimilarityBuilderAt(i);
              try
              {
                  similarityBuilder.init();
              }
              catch(Throwable t)
              {
                  log.error("Failed to init case builder",t);
              }
              String logId = similarityBuilder.getLogId();
              if(!idsMap.getLogIdsMapping().containsKey(logId))
              {
                  continue;
              }
              if(logId != null)
              {
                  similarityBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  LogAggregationConf aggConf = similarityBuilder.getAggConf();
                  if(aggConf != null)
                  {
                      aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
                  }
              }
          }
          
          // From here on report refers to the rebuilt one, so the verifier id below is set on it.
          report = builder.buildReport();
          
        }

        //changing the verifier id
        if(idsMap.getVerifiersIdsMapping().containsKey(idToCheck))
        {
            report.setReportVerifierId((String)idsMap.getVerifiersIdsMapping().get(idToCheck));
        }
        
        return report; 
    }

    public XpoScheduledOperation getSchedOp()
    {
	return schedOp;
    }

    public void setSchedOp(XpoScheduledOperation schedOp)
    {
	this.schedOp = schedOp;
    }

    public List getTasks()
    {
	return tasks;
    }

    public void setTasks(List tasks)
    {
	this.tasks = tasks;
    }
    
    /**
     * Orders runtimes by running time ascending with nulls last. It compares the sign of the long
     * difference rather than casting that difference to int.
     */
    public static final Comparator runtimeDateComp = new Comparator()
    {
        public int compare(Object obj1, Object obj2)
        {
            if(obj1==obj2)
            {
                return 0;
            }
            else if(obj1==null)
            {
                return 1;
            }
            else if(obj2==null)
            {
                return -1;
            }
            ReportRuntime runtime1 = (ReportRuntime)obj1;
            ReportRuntime runtime2 = (ReportRuntime)obj2;
            
            long result = runtime1.getRunningTime() - runtime2.getRunningTime();
            return (result < 0) ? -1 : ((result > 0) ? 1 : 0);
        }
    };

    public boolean isGroup()
    {
        // A plain Report always answers false here.
        return false;
    }

    public ZalmerioVersion getVersion() {
        return version;
    }

    public void setVersion(ZalmerioVersion version) {
        this.version = version;
    }

    /**
     * An empty or null version string is read as 1.0, while a Report built in code keeps the 2.0
     * field default.
     */
    public void setVersion(String version)
    {
        if (version == null || version.length() == 0)
            version = REPORT_VERSION_1_0.toString();
        this.version = ZalmerioVersion.createZalmerioVersion(version);
    }
    
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType)
    {
        // Empty or null falls back to LOG_TYPE, so this setter never stores null.
        if (reportType == null || reportType.length() == 0)
            reportType = LOG_TYPE;
        this.reportType = reportType;
    }
    
    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType)
    {
        // null becomes an empty string, so getDisplayType never returns null after this setter.
        if (displayType == null)
            displayType = "";
        this.displayType = displayType;
    }

    public CPULimitation getCpuLimitation() {
        return cpuLimitation;
    }

    public void setCpuLimitation(CPULimitation cpuLimitation) {
        this.cpuLimitation = cpuLimitation;
    }
    
    /**
     * Derives the data source id from the AggregationConf element of the stored document. A log
     * report built by LogAggregationConfBuilder yields its logId attribute. A transaction report
     * built by TransactionAggregationConfBuilder yields projectId@tranParadigmId, so project p1
     * and paradigm t2 give p1@t2. Any other type or builder, or a missing attribute, yields null.
     */
    public String getSourceByElement()
    {
        if (doc == null)
            return null; 
        
        Element elem = doc.getDocumentElement(); 
        if (elem == null)
            return null; 
        
        if (this.getReportType() != null && this.getReportType().equals(LOG_TYPE))
        {
            Element aggregationConfElem = XMLUtil.getElementByTagName(elem,"AggregationConf"); 
            if (aggregationConfElem != null)
            {
                String classKey = aggregationConfElem.getAttribute("builderClass"); 
                if (classKey != null && classKey.length() > 0 && classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder"))
                {
                    String logId = aggregationConfElem.getAttribute("logId");
                    if (logId != null && logId.length() >0)
                        return logId; 
                }
            }
        }
        else if (this.getReportType() != null && this.getReportType().equals(TRANSACTION_TYPE))
        {
            Element aggregationConfElem = XMLUtil.getElementByTagName(elem,"AggregationConf"); 
            if (aggregationConfElem != null)
            {
                String classKey = aggregationConfElem.getAttribute("builderClass"); 
                if (classKey != null && classKey.length() > 0 && classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder"))
                {
                    String projectId = aggregationConfElem.getAttribute("projectId");
                    String tranId = aggregationConfElem.getAttribute("tranParadigmId"); 
                    if (projectId != null && projectId.length() > 0 && tranId != null && tranId.length() > 0)
                        return projectId+"@"+tranId;
                }
            }
        }
        return null; 
    }//end of getSourceByElement
    
    /**
     * Only log reports whose AggregationConf uses LogAggregationConfBuilder get source info. The
     * log's own XML, found by getSourceXML, supplies the path, the account and whether records
     * carry a date. Returns null for other reports or when that XML cannot be found; otherwise
     * fields stay unset when their elements are missing.
     */
    public ReportSourceInfo getSourceInfoByElement()
    {
        if (doc == null)
          return null; 
        
        Element elem = doc.getDocumentElement(); 
        if (elem == null)
          return null; 
        
        ReportSourceInfo sourceInfo = null;
        
        if (this.getReportType() != null && this.getReportType().equals(LOG_TYPE))
        {
            Element aggregationConfElem = XMLUtil.getElementByTagName(elem,"AggregationConf"); 
            if (aggregationConfElem != null)
            {
                String classKey = aggregationConfElem.getAttribute("builderClass"); 
                if (classKey != null && classKey.length() > 0 && classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder"))
                {
                    String logId = aggregationConfElem.getAttribute("logId");
                    if (logId != null && logId.length() >0)
                    {
                      Element logElem = getSourceXML(logId);
                      if (logElem != null)
                      {

                            sourceInfo = new ReportSourceInfo();
                            
                            Element dsElem = XMLUtil.getElementByTagName(logElem, "DataSource");
                            if (dsElem != null)
                            {
                                List list = XMLUtil.getChildsElementsByTagName(dsElem, "NameExpression");
                                // Each NameExpression with a non-empty dir sets the path after
                                // environment variable substitution; with several, the last one
                                // wins.
                                for(int i = 0; i<list.size(); i++)
                                {
                                    Element nexpElem = (Element)list.get(i);
                                    String dir = XMLUtil.getAttribute(nexpElem, "dir", ""); 
                                    if (dir != null && dir.length() >0)
                                    {
                                        dir = ZalmerioUtil.replaceWithEnvVariables(dir);
                                        sourceInfo.setPath(dir);
                                    }
                                }
                                Element accountElem = XMLUtil.getElementByTagName(logElem, "Account");
                                // Account id, name and host are recorded only once a non-empty
                                // path was found.
                                if (accountElem != null && sourceInfo.getPath() != null && sourceInfo.getPath().length()>0)
                                {
                                    String accountId = accountElem.getAttribute("id"); 
                                    if (accountId != null && accountId.length() > 0)
                                        sourceInfo.setAccountId(accountId);
                                    
                                    String accountName = accountElem.getAttribute("name"); 
                                    if (accountName != null && accountName.length() > 0)
                                        sourceInfo.setAccountName(accountName);
                                
                                    String netAddress = accountElem.getAttribute("NetAddress");
                                    if (netAddress != null && netAddress.length() > 0)
                                        sourceInfo.setHostName(netAddress);
                                }
                               
                            }
                            Element recordMaskElem = XMLUtil.getElementByTagName(logElem, "RecordMask");
                            // Date detection also requires a path. A dateIndex that parses to
                            // anything other than -1 means the records carry a date; an unparsable
                            // value is ignored.
                            if (recordMaskElem != null && sourceInfo.getPath() != null && sourceInfo.getPath().length()>0)
                            {
                                boolean hasDate = false;
                                String dateIndexStr = recordMaskElem.getAttribute("dateIndex"); 
                                if (dateIndexStr != null && dateIndexStr.length()>0)
                                {
                                    try
                                    {
                                        int dateIndex = Integer.parseInt(dateIndexStr);
                                        if (dateIndex != -1)
                                            hasDate = true;
                                    }
                                    catch (Exception e)
                                    {
                                        
                                    }
                                }
                                // Without a usable dateIndex, any Column of type date counts, so
                                // dateIndex -1 with one date column still gives true.
                                if (!hasDate)
                                {
                                    List columnsList = XMLUtil.getElementsByTagName(recordMaskElem, "Column"); 
                                    if (columnsList != null && columnsList.size() > 0)
                                    {
                                        Element columnElem = null; 
                                        String type = null; 
                                        for (int i=0;i<columnsList.size(); i++)
                                        {
                                            columnElem = (Element)columnsList.get(i);
                                            type = columnElem.getAttribute("type"); 
                                            if (type != null && type.equals("date"))
                                            {
                                                hasDate = true; 
                                                break;
                                            }
                                        }
                                    }
                                }
                                sourceInfo.setHasDate(hasDate);
                            }
                        }
                    }
                }
            }
        }
        
        return sourceInfo;
    }//end of getSourceInfoByElement
    
    public Element getSourceXML(String sourceId)
    {
        try
        {
            // Only log reports look up a source; other report types get null.
            if (getReportType() != null && getReportType().equals(LOG_TYPE))
            {
                // baseFile/conf/<sourceId>.xml is tried first, then the site's log browser config
                // file for that id.
                File f = new File(getBaseFile(),"conf/"+sourceId+".xml").getAbsoluteFile();
                if (!f.exists())
                {
                    f = SiteManagment.getInstance().getLogBrowserConfigFile(sourceId);
                }
                if (f.exists())
                {
                    Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                    if (doc != null)
                    {
                        return doc.getDocumentElement(); 
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including one raised by the fallback lookup or the parse, is logged
            // and null is returned.
            log.error("Failed to get source element " + sourceId,e); 
        }
        return null;
    }

    public int getDataDis()
    {
        return dataDis;
    }

    public void setDataDis(int dataDis)
    {
        this.dataDis = dataDis;
    }
    
    public FilterCollection getTimeRule()
    {
        return timeRule;
    }

    public void setTimeRule(FilterCollection timeRule)
    {
        this.timeRule = timeRule;
    }

    /**
     * Applies overrides from a property set, keeping the current value for each missing key: name,
     * time to keep, deletion interval and unit, then the time rule and the mail task. A malformed
     * timeToKeep or unit throws NumberFormatException before the later properties are applied.
     */
    public void updateFromProperties(Properties prop)
    {
        setReportName(prop.getProperty("name",getReportName()));
        setTimeToKeep(Long.parseLong(prop.getProperty("timeToKeep",String.valueOf(this.getTimeToKeep()))));
        setResultsDeletionInterval(prop.getProperty("resultsDeletionInterval",this.getResultsDeletionInterval()));
        setResultsDeletionIntervalUnit(Integer.parseInt(prop.getProperty("resultsDeletionIntervalUnit",
                String.valueOf(this.getResultsDeletionIntervalUnit()))));
	    updateTimeRuleFromProperties(prop);
	    updateTasks(prop);
    }
   
    protected void updateTasks(Properties prop)
	{
		// A non-empty mailTo replaces every existing task with one MailTask from the systemAddress
		// id; without mailTo the tasks are left alone.
		String mailTo = prop.getProperty("mailTo"); 
		String mailSubject = prop.getProperty("mailSubject");
		if (mailTo != null && mailTo.length() > 0)
		{
			MailTask task = new MailTask(); 
			task.setToId(mailTo);
			task.setFromId("systemAddress"); 
			// A missing subject becomes the literal text [REPORT_NAME].
			if (mailSubject == null || mailSubject.length() == 0)
				mailSubject="[REPORT_NAME]";
			task.setSubject(mailSubject); 
			
			// The list is cleared in place, so a list obtained earlier from getTasks sees the
			// change.
			tasks.clear();
			tasks.add(task);
		}
	}
    
    protected void updateTimeRuleFromProperties(Properties prop)
    {
		// startTime and endTime are each read as epoch milliseconds first, then with the
		// configured HTML input date pattern plus milliseconds, then with the pattern alone.
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"); 
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		SimpleDateFormat dateFormatMS = new SimpleDateFormat(dateFormatStr+".SSS"); 
		
		Date startTime = null;
		Date endTime = null;
		
		String startTimeStr = prop.getProperty(Report.ATT_START_TIME); 
		if (startTimeStr != null && startTimeStr.length() >0)
		{
			boolean found = false;			
			try
			{
				long startTimeL = Long.parseLong(startTimeStr);
				if (startTimeL > 0)
					startTime = new Date(startTimeL);
				// found is set even when the number is 0 or less, so a value such as -1 leaves the
				// time unset instead of falling through to the date patterns.
				found = true; 
			}
			catch  (Exception e)
			{
				
			}
			if (!found)
			{
				try
				{
					// The pattern with .SSS is tried first because SimpleDateFormat.parse accepts
					// a leading match: the shorter pattern would also accept a value with
					// milliseconds and silently drop them.
					startTime = dateFormatMS.parse(startTimeStr); 
				}
				catch  (Exception e)
				{
					
				}	
				if (startTime == null)
				{
					try
					{
					    startTime = dateFormat.parse(startTimeStr);
					}
					catch  (Exception e)
					{
						
					}
				}	
			}
		}
		String endTimeStr = prop.getProperty(Report.ATT_END_TIME); 
		if (endTimeStr != null && endTimeStr.length() >0)
		{
			boolean found = false;
			try
			{
				long endTimeL = Long.parseLong(endTimeStr);
				if (endTimeL > 0)
					endTime = new Date(endTimeL);
				found = true; 
			}
			catch  (Exception e)
			{
				
			}
			if (!found)
			{
				try
				{
					endTime = dateFormatMS.parse(endTimeStr); 
				}
				catch  (Exception e)
				{
					
				}	
				if (endTime == null)
				{
					try
					{
						endTime = dateFormat.parse(endTimeStr);
					}
					catch  (Exception e)
					{
						
					}
				}	
			}
		}
		// A time rule is built only if at least one bound parsed; updateTime still rejects an end
		// without a start.
		if (startTime != null || endTime != null)
			updateTime(startTime, endTime);
    }
    
    public boolean updateTime(long startTime, long endTime)
    {
    	// Values of 0 or less mean no bound, so (0, 5000) becomes (null, date) and is rejected.
    	return updateTime(startTime > 0 ? new Date(startTime): null, endTime > 0 ? new Date(endTime): null); 
    }
    
    public boolean updateTime(Date startDate, Date endDate)
    {
        // Returns false and leaves timeRule unchanged when only an end is given; a start alone or
        // both bounds produce a filter.
        if (startDate == null && endDate != null)
                return false;
        // timeRule is replaced by a new collection named customTimeFilter holding a single
        // DateFilter.
        FilterCollection col = new FilterCollection();
        col.setId("customTimeFilter");
        col.setName("customTimeFilter");
        DateFilter filter = new DateFilter(); 
        filter.setMinDate(startDate); 
        filter.setMaxDate(endDate); 
        // Called after both bounds are set, so it works on the new minimum date.
        filter.updateMinTime();
        filter.setTimeType(-1);
        filter.setTimeGap(-1L); //disable the time gap
        col.addFilter(filter);
        setTimeRule(col);
        return true;
    }

    public boolean isNeedsUserInput() {
        return needsUserInput;
    }

    public void setNeedsUserInput(boolean needsUserInput) {
        this.needsUserInput = needsUserInput;
    }
    
}

/*
 * Abstract base for configurable tasks, each holding an id, name, enable state, optional schedule
 * and placeholder data. setConfiguration reads these from an XML element and getConfiguration
 * writes them back, with any schedule job stamped with the task id. Subclasses supply execute.
 * Text can be filled from the task data, where each property key found in the text is replaced by
 * its value, and nested bracketed keys are expanded recursively. Registration with XpoTaskManager
 * and execution checks (master node, license) are also handled here.
 */
package zalmerio.eye.automation.tasks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public  abstract class XpoTask implements XmlCofingFile, Cloneable {

    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String ATT_COMPONENT = "component";
    public static final String ATT_SHOW_AUDIT = "showAudit";
    public static final String ATT_MASTER_ONLY = "masterOnly";
    
   

    public static final String XPO_TASK_TAG = "xpoTask";
    public static final String ATT_STATE = "state";
    
    
    public static final String EVT_LOG = "events";
    
    /**
     * The default format is read from configuration once, when the class is first loaded.
     */
    public static final String TASK_DEFAULT_DATE_FORMAT = Configuration.getInstance().getPropertiesManager().getProperty("automation.task.defaultDateFormat", "MM/dd/yyyy HH:mm:ss");
    /**
     * The bracketed constants match varPattern, so values containing them are expanded again by
     * replaceStringfromTaskData.
     */
    public static final String STATUS_PROPERTY = "[STATUS]";
    public static final String LOG_ID_PROPERTY = "[LOG_ID]";
    public static final String LOG_NAME_PROPERTY = "[LOG_NAME]";

    public static final String LOG_ALL_RECORD_COLUMNS_PROPERTY = "[LOG_ALL_RECORD_COLUMNS]";    
    public static final String VERIFIER_ID_PROPERTY = "[VERIFIER_ID]";
    public static final String VERIFIER_NAME_PROPERTY = "[VERIFIER_NAME]";
    public static final String VERIFIER_STATUS_PROPERTY = "[VERIFIER_STATUS]";
    
    public static final String MONITOR_ID_PROPERTY = "[MONITOR_ID]";
    public static final String MONITOR_NAME_PROPERTY = "[MONITOR_NAME]";
    public static final String MONITOR_STATUS_PROPERTY = "[MONITOR_STATUS]";
    
    public static final String SINGLE_EVENT_EXECUTION_PROPERTY = "[SINGLE_EVENT_EXECUTION]";
    

    
    public static final String FINAL_EXECUTION_PROPERTY = "[FINAL_EXECUTION]";
    

    
    
    /**
     * isEnabled and isDisabled both return false for STATE_UNKNOWN or any other unlisted value.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 2;
    
    
    
	
	
	protected String name = "";
	protected String id = "";
	protected String description = "";
	protected String type = null;
	/**
	 * Source of the placeholder values. While it is null, replaceStringfromTaskData returns its
	 * input unchanged.
	 */
	protected TaskData taskData = null;	
	protected String component = "";
	protected boolean showInAudit=true;
	protected boolean masterOnly = false;
	
	protected Verifier verifier = null;
	protected VerifierResult verResult = null;
	
	protected boolean failed = false;
	
	protected JobStatus status = new JobStatus();

	protected int state = STATE_ENABLED;		// Default state of a task is enabled
	
	/**
	 * When false, register and unRegister skip XpoTaskManager entirely.
	 */
	protected boolean doRegister = true; // register by default
	protected boolean writeToEvent = true; // do write audit or ui execution info by default.
	
	protected XpoScheduledOperation schedOp;

	public abstract void execute();  // this method should run the task and return. A task can be sync(by calling the run method) or a-sync (by running the task in threards and return immedietly)	
	
	protected static final Logger log = Logger.getLogger(XpoTask.class);
	
	 /**
	  * A missing attribute yields the DOM's empty string for id, name, description and component.
	  * showInAudit and masterOnly pass their current values as the fallback, while state always
	  * falls back to STATE_ENABLED.
	  */
	 public void setConfiguration(Element elem) {
         if(elem == null) return;

	     setId(elem.getAttribute(ATT_ID));
         setName(elem.getAttribute(ATT_NAME));
         setDescription(elem.getAttribute(ATT_DESC));
         
         setComponent(elem.getAttribute(ATT_COMPONENT));
         
         setShowInAudit(XMLUtil.getAttribute(elem, ATT_SHOW_AUDIT, isShowInAudit()));
         setMasterOnly(XMLUtil.getAttribute(elem, ATT_MASTER_ONLY, isMasterOnly()));
         
         setState(XMLUtil.getAttribute(elem, ATT_STATE, STATE_ENABLED));
        
         // Must run after setId, because the schedule's job is stamped with the id.
         setScheduleConfiguration(elem);
         
         return ;
     }
	 
	 protected void setScheduleConfiguration(Element elem)
	 {
		 // Only the first ScheduleOp child is read. The job cast fails with ClassCastException if
		 // it is not an ActionJob.
		 Element schedElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
         if(schedElem != null)
         {
             XpoScheduledOperation xpo = new XpoScheduledOperation();
             xpo.setConfiguration(schedElem);
             ActionJob job = (ActionJob)xpo.getDetails().getXpoJob();
             job.setActionrId(getId());
             setSchedOp(xpo);    
         }
         else
         {
        	 // An element without a schedule clears any schedule held from earlier.
        	 setSchedOp(null);     
         }
	 }
	 	 
	 public Element getConfiguration(Document doc) {
         Element elem = doc.createElement( XPO_TASK_TAG);
         // classKey records the runtime subclass name, not XpoTask.
         elem.setAttribute("classKey", this.getClass().getName());
         elem.setAttribute(ATT_ID, getId());
         elem.setAttribute(ATT_NAME, getName());
         
         if(getDescription() != null) elem.setAttribute(ATT_DESC, getDescription());
         
         if(getComponent() != null) elem.setAttribute(ATT_COMPONENT, getComponent());
         
         elem.setAttribute(ATT_SHOW_AUDIT, String.valueOf(isShowInAudit()));
         elem.setAttribute(ATT_MASTER_ONLY, String.valueOf(isMasterOnly()));
         
         elem.setAttribute(ATT_STATE, String.valueOf(state));

         // Stamps the current id on the schedule's job again before writing, so a renamed task's
         // schedule refers to the new id.
         updateSchedulerConfiguration(doc, elem);
         
         
         return elem;
     }
  
     		
		public void updateSchedulerConfiguration(Document doc, Element elem)
		{
		 if(schedOp != null)
         {
             ActionJob job = (ActionJob)schedOp.getDetails().getXpoJob();
             job.setActionrId(getId());
             Element e = schedOp.getConfiguration(doc);                     
             elem.appendChild(e);
         }
		}
	    
	 public String getShortSummary() {
		 return getName();
	 }
	 
	 public String getLongSummary() {
		 return getName();
	 }
	 
	 
	 public String getDisplayType() {
		 return getType();
	 }

	 /**
	  * Equivalent to state == STATE_ENABLED.
	  */
	 public boolean isEnabled()
	 {
		 if(state == STATE_ENABLED)
			 return true;
		 else
			 return false;
	 }
	 
	 public boolean isDisabled()
	 {
		 if(state == STATE_DISABLED)
			 return true;
		 else
			 return false;
	 }
	 
	 /**
	  * Returns the description.
	  * 
	  * @return	the description.
	  */
	 public String getDescription() {
	     return description;
	 }
	
	 /**
	  * Sets the description.
	  * 
	  * @param	description	the description.
	  */
	 public void setDescription(String description) {
	
	     this.description = description;
	 }
	
	 /**
	  * Returns the id.
	  * 
	  * @return	the id.
	  */
	 public String getId() {
	     return id;
	 }
	
	 /**
	  * Sets the id.
	  * 
	  * @param	id	the id.
	  */
	 public void setId(String id) {
	
	     this.id = id;
	 }
	
	 /**
	  * Returns the name.
	  * 
	  * @return	the name.
	  */
	 public String getName() {
	     return name;
	 }
	
	 /**
	  * Sets the name.
	  * 
	  * @param	name	the name.
	  */
	 public void setName(String name) {
	
	     this.name = name;
	 }

	 public String getType() {
		return type;
	 }
	 
	 public String getTypeForDisplay() {
		 return getType();
	 }
	 
	 
	 public void setType(String type) {
		this.type = type;
	 }
	 
	 
	 public void setVerifier(Verifier ver) {
		 setVerifier(ver, null);
	 }
	
	 /**
	  * ver must not be null, because its createTaskData is called right away. The result given
	  * here only shapes the task data: it is not stored, so getVerifierResult still returns what
	  * setVerifierResult set.
	  */
	 public void setVerifier(Verifier ver, VerifierResult verResult) {
		this.verifier = ver;
		TaskData taskData = ver.createTaskData(verResult); 
		 
		 setTaskData(taskData);
	 }
	 

	 public Verifier getVerifier() {
		 return verifier;
	 }

	 public void setVerifierResult(VerifierResult result) {
		 this.verResult = result;
	 }
	 
	 public VerifierResult getVerifierResult() {
		 return this.verResult;
	 }
	 
	 public TaskData getTaskData() {
		return taskData;
	 }

	 public void setTaskData(TaskData taskData) {
		this.taskData = taskData;
	 }
	 
	 
	 public String getComponent() {
		 return component;
	 }
	 
	 public void setComponent(String component) {
		 this.component = component;
	 }

	 /**
	  * Object.clone gives a shallow copy, so the clone shares taskData, status, verifier and
	  * schedOp with the original.
	  */
	 public Object clone() throws CloneNotSupportedException
	 {
		 XpoTask newTask = null;

		 Object returnObject = super.clone();
		 newTask = (XpoTask) returnObject;
		 return newTask;        
	 }
	
	 /**
	  * Matches a bracket, one or more characters other than a closing bracket, then a bracket, as
	  * in "[LOG_ID]".
	  */
	 public static final Pattern varPattern = Pattern.compile("\\[[^\\]]+\\]"); 
	 
	 /**
	  * This method gets the sourceString and replces the place holders . ex:[LOG_ID], with the task data properties 
	  * @param sourceString
	  * @return
	  */
	 public String replaceStringfromTaskData(String sourceString) {
		 if(taskData == null)
			 return sourceString;
		 
		 java.util.Properties prop = taskData.getTaskDataProperties();
		 
		 return replaceStringfromTaskData(sourceString, prop);
	 }
	 

	 public String replaceStringfromTaskData(String sourceString, java.util.Properties prop) {
		 // A null source, or null properties, returns the source unchanged.
		 if(prop == null || sourceString == null) return sourceString;
				 
		 return replaceStringfromTaskData(sourceString, prop, new HashSet<String>());
	 }

	 private String replaceStringfromTaskData(String sourceString, java.util.Properties prop, Set<String> activeKeys) {
		 // Every key is tried in the Properties' own iteration order. A key need not be bracketed
		 // to be replaced, but only values holding a bracketed token are expanded further.
		 Iterator it = prop.keySet().iterator();
		 while(it.hasNext())
		 {
			 String key = (String)it.next();
			 // Skipping keys already being expanded stops cycles. With {"[A]":"a[A]"}, expanding
			 // the value "a[A]" leaves its inner [A] as it is.
			 if(activeKeys.contains(key)) continue;
			 String str = prop.getProperty(key);
			 String replaced = ZalmerioUtil.replaceAll(sourceString, key, str, false);
			 // A value that replaced a token and holds bracketed tokens itself is expanded first,
			 // leaving keys that are already being expanded untouched.
			 if(str != null && !replaced.equals(sourceString) && varPattern.matcher(str).find()) {
			 // a replaced value may itself contain place holders, so it is processed again
				 activeKeys.add(key);
				 // Example: {"[A]":"x [B]", "[B]":"y"} with source "go [A]". The value "x [B]"
				 // becomes "x y", so the result is "go x y" whichever key comes first.
				 str = replaceStringfromTaskData(str, prop, activeKeys);
				 activeKeys.remove(key);
				 // Redone with the expanded value, because the first replacement used the raw
				 // value.
				 replaced = ZalmerioUtil.replaceAll(sourceString, key, str, false);
			 }
			 sourceString = replaced;
		 }
		 return sourceString;
	 }
	 
	 public ModuleMemberPermissions getPermissions() {
		 MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		 // Looks up merged metadata of object type "Task" for this id. The result is null when no
		 // metadata exists.
		 MetaData metaData =metaDataMgr.getMergedMetaDataByXplgObjectAndType("Task",id,true,false);
		 if(metaData != null)
			 return metaData.getPermissions();
		 return null;
	}
	 
	 public void updateTasks(PackingUnitIdsMaps idsMap)
	 {
		
	 }


	 public boolean hasFinalExecution()
	 {
		 return false;
	 }
	 
	public boolean isFailed() {
		return failed;
	}


	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void resetFailed() {
		this.failed = false;
		
	}
	 
	public boolean isShowInAudit() {
		return showInAudit;
	}


	public void setShowInAudit(boolean showInAudit) {
		this.showInAudit = showInAudit;
	}
	
	public boolean isMasterOnly() {
		return masterOnly;
	}

	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}


	

	public JobStatus getStatus() {
		return status;
	}


	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public XpoScheduledOperation getSchedOp()
	{
		return schedOp;
	}
	
	public void setSchedOp(XpoScheduledOperation schedOp)
	{
		this.schedOp = schedOp;
	}
	 
	
	/**
	 * Register the task in the manager.
	 */
	public boolean register() {
		// When registration is off, this reports success without touching XpoTaskManager.
		// Otherwise it returns the manager's result.
		if(doRegister)
			return XpoTaskManager.getSingletonInstance().registerTask(this);
		
		return true;
	}
	
	public void unRegister() {
		// Unregisters by the current id, so changing the id after register makes this target the
		// new id.
		if(doRegister)
			XpoTaskManager.getSingletonInstance().unRegisterTask(getId());
	}
	
	
	public boolean isDoRegister() {
		return doRegister;
	}

	public void setDoRegister(boolean doRegister) {
		this.doRegister = doRegister;
	}
	
	public boolean isWriteToEvent() {
		return writeToEvent;
	}

	public void setWriteToEvent(boolean writeToEvent) {
		this.writeToEvent = writeToEvent;
	}
	
	public boolean shouldBeExecuted() {
		// Returns false only for a master-only task running on a node that is not the master. The
		// enable state is not checked here.
		if(isMasterOnly() && !Configuration.getInstance().isMaster())
			return false;
		
		return true;
	}

	public boolean shouldBeExecutedByLicense() {
		// The license check is separate from shouldBeExecuted, so callers that want both must call
		// both.
		return SiteManagment.isLicenseValid();
	}

}

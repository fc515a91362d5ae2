/*
 * Abstract base for verifiers that holds their listeners, their tasks keyed by id and their
 * schedule, and reads and writes all three to and from XML. setConfiguration lets the base node
 * load first, then loads the listener, the tasks and the schedule, and getConfiguration writes
 * them back in the same order. Only the first listener is persisted, and only it is consulted by
 * useFailureMode and updateVerifiers. Execution runs through the site's verifier manager via
 * register and unRegister, and verifierFinished wakes threads waiting on this object's monitor.
 * clone copies status, task listeners and tasks, so the copy can be changed without touching the
 * original.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class Verifier extends ZalmerioNode implements ZalmeRioSystemProcess, Cloneable
{
	private static final long serialVersionUID = 4883962318504940702L;

	public static final String VERIFIER_TAG = "Verifier";
	public static final String TASKS_TAG = "Tasks";
	public static final String SCHEDULERS_TAG = "Schedulers";
	public static final String VERIFIER_TYPE = "verifier";
	/**
	 * setConfiguration and the menu loader compare ids against this value to treat the root
	 * verifier specially.
	 */
	public static final String ROOT_VERIFIER_ID = "rootVerifier";
	
	 /**
     * The job status for this verifier.
     */
    protected JobStatus status = new JobStatus();
	
	/**
	 * The order matters: index 0 is the listener written to XML, remapped by updateVerifiers and
	 * checked by useFailureMode.
	 */
	protected Vector listeners = null;
	
	/**
	 * Holds either a single operation or a MultiScheduledOperation wrapping several; it is null
	 * when the loaded configuration had no ScheduleOp elements.
	 */
	protected XpoScheduledOperation schedOp;
	
	/**
	 * Keyed by task id, so adding a task whose id is already present replaces the earlier one.
	 */
	protected HashMap tasks = new HashMap();

	 /**
     * Copy of the result, marked as external, set when the verifier signals it finished.
     */
    protected VerifierResult externalResult;
    
    /**
     * Set by addProcessInfo and handed back to the system manager by removeProcessInfo.
     */
    protected ZalmeRioSystemProcessInfo processInfo = null;
    
    protected boolean waitForFinishExecting = true;
    

    /**
     * The logger for this class
     */
    protected static final Logger log = Logger.getLogger(Verifier.class);
    
	public Verifier()
	{
		listeners = new Vector();
	}
	
	
	public String getTagName() 
	{
		
		return VERIFIER_TAG;
	}
	
	
	/**
	 * Returns the xml node of this verifier
	 * @param doc - xml document
	 */
	public Element getConfiguration(Document doc) 
	{
		// The base node element comes first, and the listener, Tasks and scheduler elements are
		// then appended under it in that order.
		Element elem = super.getConfiguration(doc);
		
		Element le = getListenresElement(doc);
		
		if(le != null)
		{
			elem.appendChild(le);
		}
		
		Element tasksElem = getTasksElement(doc);
		if(tasksElem!=null)
		{
			elem.appendChild(tasksElem);
		}
		
		updateSchedulerConfiguration(doc, elem);
		
		return elem;
	}
	


	protected Element getListenresElement(Document doc)
	{
		// Only the first listener produces XML; any further listeners are not saved in the
		// configuration.
		if(listeners.size() == 0)
		{
			return null;
		}
		
		VerifierListener l = (VerifierListener)listeners.get(0);
		return l.getConfiguration(doc);
	}
	
	protected Element getTasksElement(Document doc)
	{
		// Returns null for a null or empty map, so no empty Tasks element is written.
		if(tasks==null || tasks.isEmpty())
		{
			return null;
		}
		
		Element tasksElem = doc.createElement(TASKS_TAG);
		XpoTask task = null;
		Iterator it = tasks.values().iterator();
		while(it.hasNext())
		{
			task = (XpoTask)it.next();
			Element e = task.getConfiguration(doc);
			if(e!=null)
			{
				tasksElem.appendChild(e);
			}
		}
		
		return tasksElem;
	}
	
	protected void updateSchedulerConfiguration(Document doc, Element elem)
	{
		// Each job gets this verifier's id before serialization, so the saved jobs point back at
		// this verifier.
		if(schedOp == null)
		{
			return;
		}
		
		if(schedOp instanceof MultiScheduledOperation)
		{
			Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
			
			List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
			XpoScheduledOperation op = null;
			
			// With a null list nothing is appended at all, not even an empty Schedulers element.
			if(schedOps==null)
			{
				return;
			}
			
			for(int i=0; i<schedOps.size(); i++)
			{
				op = (XpoScheduledOperation)schedOps.get(i);
				// The cast assumes every scheduled job is a VerifierJob; any other job type throws
				// ClassCastException here.
				VerifierJob verJob = (VerifierJob)op.getDetails().getXpoJob();
				verJob.setVerifierId(getId());
				
				Element e = op.getConfiguration(doc);
				if(e!=null)
				{
					schedulersElem.appendChild(e);
			    }
			}
			
			elem.appendChild(schedulersElem);
		}
		else
		{
			VerifierJob verJob = (VerifierJob)schedOp.getDetails().getXpoJob();
			verJob.setVerifierId(getId());
			
			Element e = schedOp.getConfiguration(doc);
			if(e!=null)
			{
				elem.appendChild(e);
		    }
		}
	}
	
	protected void loadListenres(Element elem)
	{
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// Listener anywhere in the subtree is used and the rest are ignored.
		NodeList list = elem.getElementsByTagName("Listener");
		VerifierListener l = null;
		if(list.getLength() > 0)
		{
			Element e = (Element)list.item(0);
			
			// The element both selects the instance Configurator builds and configures it; the
			// listener is then bound to this verifier before it is added.
			Object obj = Configurator.createInstance(e);
			
			l = (VerifierListener)obj;
			l.setConfiguration(e);
			l.setVerifier(this);
			addListener(l);
		}
	}
	
	protected void loadTasks(Element elem)
	{
		// Only xpoTask children of the first Tasks element are read; null instances are skipped.
		Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
		if(tasksElem!=null)
		{
			List list = XMLUtil.getChildsElementsByTagName(tasksElem,"xpoTask");
			if(list != null)
			{
				for(int i=0; i<list.size();i++)
				{
					Element e = (Element)list.get(i);
					
					XpoTask task = (XpoTask)Configurator.createInstance(e);
					if(task!=null)
					{
						task.setConfiguration(e);
						addTask(task);
					}
				}
			}
		}
	}
	
	/**
	 * Accepts both forms that updateSchedulerConfiguration writes: ScheduleOp elements inside a
	 * Schedulers wrapper, or directly under the verifier element.
	 */
	protected void loadScheduler(Element elem)
	{
		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_TAG);
		List list = null;
		
		if(schedulersElem!=null)
		{
			list = XMLUtil.getChildsElementsByTagName(schedulersElem,"ScheduleOp");
		}
		else
		{
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		}
		
		Element schedElem = null;
			
		List schedOps = new LinkedList();
		if(list!=null)
		{
			for(int i=0; i<list.size(); i++)
			{
				schedElem = (Element)list.get(i);
				XpoScheduledOperation xpo = new XpoScheduledOperation();
				xpo.setConfiguration(schedElem);
				
				VerifierJob verJob = (VerifierJob)xpo.getDetails().getXpoJob();
				// The loaded job is re-stamped with this verifier's id, which is why
				// setConfiguration must set the id first.
				verJob.setVerifierId(getId());
				
				schedOps.add(xpo);
			}
		}
		
		// The count decides the shape: zero ScheduleOp elements clear the schedule, one is stored
		// as itself, and three, for example, become one MultiScheduledOperation holding all three.
		if(schedOps.size()==0)
		{
			setSchedOp(null);
		}
		
		else if(schedOps.size()==1)
		{
			setSchedOp((XpoScheduledOperation)schedOps.get(0));
		}
		
		else
		{
			MultiScheduledOperation multi = new MultiScheduledOperation();
			// schedElem is the last ScheduleOp element read by the loop, so that element's
			// settings configure the wrapper.
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);
			setSchedOp(multi);
		}
		
	}
	
	public void setConfiguration(Element elem) 
	{
		// The base configuration runs first so that id is set before the root check and before
		// loadScheduler stamps the id into jobs.
		super.setConfiguration(elem);
		
		if(id!=null && id.equals(ROOT_VERIFIER_ID))
		{
			setName("Monitors");
		}
		
		loadListenres(elem);
		loadTasks(elem);
		loadScheduler(elem);
	}
	
	/**
	 * Sends the event evt to the listeners for this verifier.
	 * If handleFailure is false the tasks for failure state will not be called: 
	 */
	public void fireEvent(VerifierEvent evt)
	{
		fireEvent(evt,true);
	}
	
	public void fireEvent(VerifierEvent evt,boolean handleFailure)
	{
		// An exception thrown by one listener is swallowed, so every later listener still receives
		// the event.
		for(int i=0;i<listeners.size();i++)
		{
			try
			{
				((VerifierListener)listeners.get(i)).handleVerifierEvent(evt,handleFailure);
				
			}catch(Exception ex){}
		}
	}
	
	public void fireFinalEvent(VerifierEvent evt)
	{
		// Calls the single-argument handler overload, again ignoring exceptions per listener.
		for(int i=0;i<listeners.size();i++)
		{
			try
			{
				((VerifierListener)listeners.get(i)).handleVerifierEvent(evt);
				
			}catch(Exception ex){}
		}
	}
	
	public void addListener(VerifierListener listener)
	{
		// Nulls are ignored, and a listener already present (by equals) is not added twice.
		if(listener==null)
		{
			return;
		}
		
		if(listeners.size() == 0)
		{
			listeners.add(listener);
		}
		else if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}	
	}
	
	public void removeListener(VerifierListener listener)
	{
		if(listener==null)
		{
			return;
		}
		
		// Only the first equal occurrence is removed; an unknown listener is a no-op.
		if(listeners.size() == 0 || !listeners.contains(listener))
		{
			return ;
		}
		else 
		{
			listeners.remove(listener);
		}	
	}
	
	public Vector getListeners()
	{
		// Returns the internal vector itself, so changes made by a caller affect this verifier's
		// listeners.
		return listeners;
	}
	
	/**
	 * Clears all listeners for this verifier
	 *
	 */
	public void clearAllListeners()
	{
		listeners.clear();
	}

	public TaskData createTaskData()
	{
		// Both overloads return a new empty TaskData here, and the result argument is unused at
		// this level.
		return new TaskData();
	}
	
	public TaskData createTaskData(VerifierResult res)
	{
		return new TaskData();
	}
	
	public void updateVerifiers(PackingUnitIdsMaps idsMap)
	{
		// Rewrites ids after packing-unit ids were remapped: for example, with a log mapping of L1
		// to L7 a LogVerifier whose log id is L1 ends up with L7. Ids that are not keys in the
		// mapping stay unchanged.
		if(idsMap == null)
		{
			return;
		}
		
		if(this instanceof LogVerifier)
		{
			String logId = ((LogVerifier)this).getLogId();
			
			if(idsMap.getLogIdsMapping().containsKey(logId))
			{
				String newLogId = (String)idsMap.getLogIdsMapping().get(logId);
				
				((LogVerifier)this).setLogId(newLogId);
			}
		}
		
		if(this instanceof ReportVerifier)
		{
			String reportId = ((ReportVerifier)this).getReportId();
			
			if(idsMap.getReportsIdsMapping().containsKey(reportId))
			{
				String newReportId = (String)idsMap.getReportsIdsMapping().get(reportId);
				
				((ReportVerifier)this).setReportId(newReportId);
			}
		}
		
		Vector listeners = getListeners();
		
		// Only the first listener is remapped, and only when it is a VerifierTasksListener; each
		// of its four task-id lists goes through the task-id mapping.
		if(listeners.size() > 0)
		{
			VerifierListener vl = (VerifierListener)listeners.get(0);
			VerifierTasksListener l = null;
			
			if(vl instanceof VerifierTasksListener)
			{
				l = (VerifierTasksListener)vl;
			
		
				List tasksSuccessList = l.getSuccessTasksId();
				
				if(tasksSuccessList.size() > 0)
				{
					ZalmerioUtil.replaceValuesByKey(tasksSuccessList, idsMap.getTasksIdsMapping());
					
					// The cast requires the listener's success list to be an ArrayList; of the
					// four lists, only this one is passed back through a setter.
					l.setSuccessTasks((ArrayList)tasksSuccessList);
				}
				
				List failTasksIdList = l.getFailTasksId();
				
				if(failTasksIdList.size() > 0)
				{
					ZalmerioUtil.replaceValuesByKey(failTasksIdList, idsMap.getTasksIdsMapping());
				}
				
				List clearingTasksIdList = l.getClearingTasksId();
				
				if(clearingTasksIdList.size() > 0)
				{
					ZalmerioUtil.replaceValuesByKey(clearingTasksIdList, idsMap.getTasksIdsMapping());
				}
				
				List aggregationTasksIdList = l.getAggregationTasksId();
				
				if(aggregationTasksIdList.size() > 0)
				{
					ZalmerioUtil.replaceValuesByKey(aggregationTasksIdList, idsMap.getTasksIdsMapping());
				}
			}
		}
	}
	
	public boolean useFailureMode()
	{
		// Requires at least one listener: with an empty vector, get(0) throws
		// ArrayIndexOutOfBoundsException.
		VerifierListener l = (VerifierListener)listeners.get(0);
		if(l instanceof VerifierTasksListener)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	* executes this verifier returns the result of the execution.
	*/
	public abstract VerifierResult execute(UserContext userContext, boolean runInSeparateThread, boolean doFireEvents) throws Exception; 
	
   
	/**
	* executes this verifier returns the result of the execution.
	*/
	public abstract VerifierResult execute(UserContext userContext, boolean runInSeparateThread) throws Exception; 
	
	/**
	* executes this verifier returns the result of the execution.
	*/
	public abstract VerifierResult execute(UserContext userContext) throws Exception; 
	
	public abstract VerifierResult createEmptyResult(UserContext userContext) throws Exception;
	
	public abstract void update(Verifier verifier);
	
    public JobStatus getStatus()
    {
        return  status;
    }
    
   public void setStatus(JobStatus status)
    {
        this.status = status;
    }
   
   protected void writeProperties(Properties prop)
	{
	   // Properties go under VERIFIERS_TEMP_DIR followed by this verifier's id, in a props
	   // subfolder.
	   File propsDir = new File(VerifierManager.VERIFIERS_TEMP_DIR+getId(),"props");
	   writeProperties(prop,propsDir);
	}
	
	protected void writeProperties(Properties prop, File propsDir)
	{
		if(prop == null)
		{
			return;
		}
		
		// A failed mkdirs is only logged; the write below is still attempted, and its failure is
		// logged again.
		if(!propsDir.exists())
		{
			if(!propsDir.mkdirs())
			{
				log.error("Failed to save properties");
			}
		}
		
		String propId = null;
		FileOutputStream fos = null;

		 try 
		 {
			 // Pausing a millisecond before reading the clock usually gives back-to-back calls
			 // distinct prop_<millis> file names instead of overwriting one file.
			 Thread.sleep(1);
			 propId = "prop_"+System.currentTimeMillis();
			 
			 fos = new FileOutputStream(new File(propsDir,propId));
				
			 prop.store(fos, null);
			
		 }
		 catch (Exception e)
		 {
			 log.error("Failed to save properties",e);
		}
		 finally
		 {
			 if(fos!=null)
			 {
				 // Close failures are ignored, since the properties were already written or the
				 // failure was logged.
				 try { fos.close(); }catch(IOException ioex){}
			 }
		 }
	}
	
   public void setTasks(HashMap tasks)
   {
	   // Passing null here makes addTask, getTask and clearTasks throw NullPointerException,
	   // although getTasksElement tolerates it.
	   this.tasks = tasks;
   }
   
   public HashMap getTasks()
   {
	   return tasks;
   }
   
   public void addTask(XpoTask task)
   {
	   if(task!=null)
	   {
		   tasks.put(task.getId(), task);
	   }
   }
   
   public XpoTask getTask(String id)
   {
	   // Callers get a clone, so their changes do not affect the stored task; if cloning fails,
	   // the failure is logged and the stored instance itself is returned.
	   XpoTask task = (XpoTask)tasks.get(id);
	   if(task != null)
	   {
		  try
		  {
			  task = (XpoTask)task.clone();
		  }
		  catch(Exception ex)
		  {
			  log.error("Failed to clone task "+task.getName(), ex);
		  }
	   }
	   
	   return task;
   }
   
   public XpoTask removeTask(String id)
   {
	   // Unlike getTask, this returns the stored instance rather than a copy, or null for an
	   // unknown id.
	   return (XpoTask)tasks.remove(id);
   }
   
   public void clearTasks()
   {
	   tasks.clear();
   }

	/**
	 * @return Returns the schedOp.
	 */
	public XpoScheduledOperation getSchedOp() 
	{
		return schedOp;
	}
	
	/**
	 * @param schedOp The schedOp to set.
	 */
	public void setSchedOp(XpoScheduledOperation schedOp) 
	{
		this.schedOp = schedOp;
	}
	
	/**
	   *register this verifier to the verifier manager, when this is called
	   *the verifier manager, may start to execute this verifier.
	   *The method return false on failure.
	   */ 
	public boolean register()
	{
		return register(true);
	}
		
	public boolean register(boolean doWait)
	{
		// doWait is passed straight to the manager, and the no-argument overload uses true.
		return SiteManagment.getInstance().getVerifierManager().registerVerifier(this,doWait);
	}
		
	public void unRegister(VerifierResult result)
	{
		SiteManagment.getInstance().getVerifierManager().unRegisterVerifier(getId(),result);
	}
	
	/**
	   *Signals that the verifier was completed.
	   */
	public synchronized void verifierFinished(VerifierResult result)
	{
		// notifyAll runs while this method still holds the monitor, so woken waiters resume only
		// after the external result below has been stored.
		notifyAll();
		if(result!=null)
		{
			// The result is cloned so that the external flag does not change the caller's object;
			// a null result leaves any earlier external result in place.
			VerifierResult r = (VerifierResult)result.clone();
			r.setExternal(true);
			setExternalResult(r);
		}
	}


	public VerifierResult getExternalResult() 
	{
		return externalResult;
	}


	public void setExternalResult(VerifierResult externalResult) 
	{
		this.externalResult = externalResult;
	}
   
	public void addProcessInfo(UserContext context, JobStatus status, String desc)
	{
		// A fresh id comes from the system manager, and subclasses can adjust the info through
		// updateProcessInfo before it is registered; a null info is not registered.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("MONITORS", id, getName(), desc, this, context, status, null, VERIFIER_TAG,getId(),getName(),null);
		
		 if(processInfo!=null)
		 {
			 updateProcessInfo(processInfo);
			 ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		 }
	}
	
	/**
	 * Empty hook for subclasses, called before the process info is added to the system manager.
	 */
	protected void updateProcessInfo(ZalmeRioSystemProcessInfo info) 
	{
	}

	public void removeProcessInfo()
	{
		// The field is not cleared afterward, so a second call hands the same info to the manager
		// again.
		if(processInfo != null)
		{
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}
	
	 public void stop()
	 {
		 //will be overridden by extending classes if possible to stop them in the middle of the processing
	 }
	
	public void dispose()
	{
		//will be overridden by extending classes that to do something before they are disposed
	}
	
	
	public boolean isWaitForFinishExecting() 
	{
		return waitForFinishExecting;
	}



	public void setWaitForFinishExecting(boolean waitForFinishExecting) 
	{
		this.waitForFinishExecting = waitForFinishExecting;
	}


	public ZalmeRioSystemProcessInfo getProcessInfo() 
	{
		return processInfo;
	}
	
	
	 public Object clone()
	 {
		 // super.clone is followed by new copies of status, listeners and tasks, so the two
		 // objects do not share them; verifier stays null only if super.clone itself throws.
		 Verifier verifier = null;
		 
		 try
		 {
			 verifier = (Verifier)super.clone();
			
			 if(getStatus()!=null)
			 {
				 JobStatus status = (JobStatus)getStatus().clone();
				 verifier.setStatus(status);
			 }
			 
			
			 if(getListeners()!=null)
			 {
				 
				 Vector listeners = getListeners();
				 // A fresh vector keeps the clone's listener list separate from the original's.
				 verifier.listeners = new Vector();
				 
				 VerifierListener listener = null;
				 
				 for(int i=0; i<listeners.size(); i++)
				 {
					 listener = (VerifierListener)listeners.get(i);
					 
					 // Only VerifierTasksListener instances are carried over, so a listener of any
					 // other type is absent from the clone.
					 if(listener instanceof VerifierTasksListener)
					 {
						 verifier.addListener((VerifierTasksListener)((VerifierTasksListener)listener).clone());
					 }
				 }
			 }
			 
			
			 if(getTasks()!=null)
			 {
				 Iterator it = getTasks().values().iterator();
				 verifier.tasks = new HashMap();
				 
				 XpoTask task = null;
				
				 while(it.hasNext())
				 {
					task = (XpoTask)it.next();
					// Cloned tasks go through addTask, so the new map is keyed by each copy's id.
					verifier.addTask((XpoTask)task.clone());
				 }
			 }
			 
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone verifier",e);
		}
		
		 return verifier;
	 }
}

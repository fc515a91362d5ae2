/*
 * Keeps scheduled operations in three tables keyed by job id (user ops, system ops and external
 * ops) and mirrors their triggers into a Quartz scheduler started in the constructor. Each put
 * routes an operation to a table, removes its old triggers, reschedules it if it is active and,
 * outside loading, persists and records metadata. setConfiguration rebuilds a table from
 * ScheduleOp XML elements, reusing unchanged entries and unscheduling entries that disappeared;
 * getConfiguration writes a table back out. The initializing flag is shared state: while a load
 * runs, puts skip saving. External operations are grouped per caller id so setScheduledOps can
 * replace a caller's whole set.
 */
package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class XpoQuartzSchedMgr extends SchedulingMgr
{
	/**
	 * Orders operations by presentation name, ignoring case, with nulls first; getXpoOpslByFilter
	 * uses it to sort its result.
	 */
	static private Comparator schedOpComp = new Comparator()
	{

		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
			{
				return 0;
			}
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			XpoScheduledOperation schedOp1 = (XpoScheduledOperation) o1;
			XpoScheduledOperation schedOp2 = (XpoScheduledOperation) o2;

			return schedOp1.getDetails().getPresName().toLowerCase().compareTo(schedOp2.getDetails().getPresName().toLowerCase());

		}

	};

	Logger log = Logger.getLogger(XpoQuartzSchedMgr.class);

	/**
	 * Set to true while setConfiguration or setSystemConfiguration loads a table, so
	 * putXpoScheduledOp does not save or add metadata for the entries being loaded.
	 */
	private boolean initializing = false;
	protected Scheduler schdeuler;
	protected Hashtable<String, XpoScheduledOperation> opExternalHash;
	protected Hashtable<String, XpoScheduledOperation> opHash;
	protected Hashtable<String, XpoScheduledOperation> opSysHash;
	/**
	 * Maps a caller id to the list of operations it last passed to setScheduledOps, so the next
	 * call can remove exactly those before adding new ones.
	 */
	protected HashMap<String, List<XpoScheduledOperation>> opExternalListById;
	/**
	 * Job ids that count as user-system: saving one passes true to saveSchduleder, and
	 * getConfiguration with isUserSystem set writes only these.
	 */
	protected HashSet<String> userSystemJobIds;

	/**
	 * The tables are created before loadScheduler runs, since loading puts operations into them.
	 * Any exception is only logged, so fields not assigned by then stay null.
	 */
	public XpoQuartzSchedMgr()
	{

		schdeuler = null;

		opHash = null;
		try
		{
			Properties prop = new Properties();
			prop.put("org.quartz.scheduler.instanceName", "XPLGSchedMgr");
			prop.put("org.quartz.scheduler.instanceId", "XPLGSchedMgr");

			prop.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			prop.setProperty("org.quartz.threadPool.makeThreadsDaemons", "false");			
			// Pool size comes from the quartz.maxThreads property, 20 when unset.
			prop.setProperty("org.quartz.threadPool.threadCount",Configuration.getInstance().getPropertiesManager().getProperty("quartz.maxThreads","20"));
			prop.setProperty("org.quartz.threadPool.threadPriority", "4");

			StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);

			schdeuler = schedFact.getScheduler();
			schdeuler.start();

			// On JVM exit the scheduler is shut down without waiting for running jobs, because
			// shutdown is called with false.
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						if (schdeuler != null)
						{
							schdeuler.shutdown(false);
						}
					}
					catch (SchedulerException e)
					{
						log.error("Failed to shudown scheduler", e);
					}
				}

			});

			opHash = new Hashtable<String, XpoScheduledOperation>();
			opSysHash = new Hashtable<String, XpoScheduledOperation>();
			opExternalHash = new Hashtable<String, XpoScheduledOperation>();
			
			opExternalListById = new HashMap<String, List<XpoScheduledOperation>>();
			// user jobs 
			userSystemJobIds = new HashSet<String>();
			userSystemJobIds.add("healthMonitor");
			userSystemJobIds.add("4");
			userSystemJobIds.add("5");
			userSystemJobIds.add("systemStorageHandler");
			userSystemJobIds.add("collectionSecurity");

			loadScheduler();
			log.info("Scheduler started");
		}
		catch (Exception e)
		{

			log.error("Failed to init XpoQuartzSchedMgr", e);
		}

	}

	/**
	 * External operations go to opExternalHash, all others to opHash.
	 */
	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp)
	{
		putXpoScheduledOp(schedOp, (schedOp.isExternal()) ? opExternalHash : opHash);
	}

	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp, UserContext userContext)
	{
		putXpoScheduledOp(schedOp, userContext, true);
	}

	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp, UserContext userContext, boolean save)
	{
		putXpoScheduledOp(schedOp, (schedOp.isExternal()) ? opExternalHash : opHash, userContext, save);

	}

	public void putXpoSysScheduledOp(XpoScheduledOperation schedOp)
	{
		putXpoScheduledOp(schedOp, opSysHash);
	}

	public void putXpoSysScheduledOp(XpoScheduledOperation schedOp, UserContext userContext)
	{
		putXpoScheduledOp(schedOp, opSysHash, userContext);
	}

	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash)
	{
		putXpoScheduledOp(schedOp, hash, null);
	}

	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash, UserContext userContext)
	{
		putXpoScheduledOp(schedOp, hash, userContext, true);
	}

	/**
	 * An operation that is master-only, on a node that is not master, is stored but not scheduled,
	 * unless its ActionJob's task reports shouldBeExecuted. A null operation is ignored.
	 */
	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash, UserContext userContext, boolean save)
	{
		if (schedOp == null)
		{
			return;
		}
		boolean shouldBeExecuted = false;
		XpoJobDetails details = schedOp.getDetails();
		if (details.getXpoJob() instanceof ActionJob)
		{
			String actionId = ((ActionJob) details.getXpoJob()).getActionId();
			XpoTask task = XpoTaskManager.getInstance(false).getXpoTaskById(actionId);
			if (task != null)
			{
				shouldBeExecuted = task.shouldBeExecuted();
			}

		}

		String id = details.getId();
		if (shouldBeExecuted == false && schedOp.isMasterOnly() && !Configuration.getInstance().isMaster())
		{
			hash.put(id, schedOp);
		}
		else
		{
			// unScheduleXpoOp marks the operation suspended after each trigger it removes, so
			// setActive restores the active state for the scheduling step below.
			if (schedOp.isActive())
			{
				unScheduleXpoOp(schedOp);
				schedOp.setActive();
			}
			else if (schedOp.isSuspended())
			{
				unScheduleXpoOp(schedOp);
			}
			hash.put(id, schedOp);
			if (schedOp.isActive())
			{
				scheduleXpoOp(schedOp);
			}
		}
		// Nothing is saved while a configuration loads, for external operations, or when save is
		// false.
		if (initializing == false)
		{
			if (save && !schedOp.isExternal())
			{
				schedOp.setLastChanged(System.currentTimeMillis());
				boolean isUserSystem = false;
				// The save flag tells saveSchduleder whether the changed job is one of
				// userSystemJobIds.
				String jobId = schedOp.getDetails().getId();
				if (userSystemJobIds.contains(jobId))
					{isUserSystem = true;}
				saveSchduleder(isUserSystem);
				// Metadata is added only when a user context is given; the overloads without one
				// save without metadata.
				if (userContext != null)
				{
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
					mdMgr.addXplgObjMetaData("Scheduler", id, userContext, true, true);
				}
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("added schedule operation - " + id);
		}
	}

	/**
	 * Loops over the triggers in order, and a failure on one trigger is logged without stopping
	 * the rest. Example with triggers T1 and T2: at i=0 any existing job of that name and group is
	 * deleted and the job is scheduled with T1; at i=1 the job exists, so T2 is bound to it and
	 * added alone.
	 */
	@Override
	public void scheduleXpoOp(XpoScheduledOperation schedOp)
	{
		XpoJobDetails details = schedOp.getDetails();

		List trig = schedOp.getTriggers();
		for (int i = 0; i < trig.size(); i++)
		{
			try
			{
				// Before the first trigger, a job with the same name and group is deleted, so
				// scheduleJob does not hit an existing job; later triggers are added to that job.
				JobDetail jd = schdeuler.getJobDetail(details.getName(), details.getGroup());
				if (jd != null && i == 0)
				{
					schdeuler.unscheduleJob(((Trigger) trig.get(i)).getName(), details.getGroup());
					schdeuler.deleteJob(details.getName(), details.getGroup());
					jd = null;
				}
				if (jd == null)
				{
					schdeuler.scheduleJob(details, (Trigger) trig.get(i));
				}
				else
				{
					// A trigger scheduled without a job detail must carry the job's name and group
					// to attach to the existing job.
					Trigger t = (Trigger) trig.get(i);
					t.setJobName(details.getName());
					t.setJobGroup(details.getGroup());
					schdeuler.scheduleJob(t);
				}
				schedOp.setActive();
			}
			catch (Exception e)
			{

				log.error("failed to scheduleXpoOp " + ((details == null) ? "N/A" : details.getName()), e);
			}
		}

	}

	/**
	 * Removes each trigger by its name within the job's group and marks the operation suspended
	 * after each success; each failure is logged and the loop goes on.
	 */
	@Override
	public void unScheduleXpoOp(XpoScheduledOperation schedOp)
	{
		XpoJobDetails details = schedOp.getDetails();
		String group = details.getGroup();
		List trig = schedOp.getTriggers();
		for (int i = 0; i < trig.size(); i++)
		{
			try
			{
				schdeuler.unscheduleJob(((Trigger) trig.get(i)).getName(), group);
				schedOp.setSuspend();
			}
			catch (Exception e)
			{
				log.error("failed to unScheduleXpoOp", e);
			}
		}
	}

	@Override
	public void removeScheduleOp(String id)
	{
		removeScheduleOp(id, null);
	}

	/**
	 * An unknown or null id does nothing. A non-external operation is removed from both opHash and
	 * opSysHash and loses its metadata, while an external one is removed only from opExternalHash.
	 */
	@Override
	public void removeScheduleOp(String id, UserContext userContext)
	{
		if (id == null)
		{
			return;
		}
		XpoScheduledOperation schedOp = getScheduedOp(id);
		if (schedOp != null)
		{
			unScheduleXpoOp(schedOp);
			if (!schedOp.isExternal)
			{
				opHash.remove(id);
				opSysHash.remove(id);
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Scheduler", id, userContext, true);

			}
			else
				opExternalHash.remove(id);

			if (log.isDebugEnabled())
			{
				log.debug("removed scheduled task - " + id);
			}
		}
	}

	/**
	 * Looks in opHash, then opSysHash, then opExternalHash; the first table holding the id wins.
	 */
	@Override
	public XpoScheduledOperation getScheduedOp(String id)
	{
		if (id == null)
		{
			return null;
		}
		// get from opHash
		XpoScheduledOperation xpo = opHash.get(id);
		if (xpo == null)
		{
			xpo = opSysHash.get(id);
		}
		if (xpo == null)
		{
			xpo = opExternalHash.get(id);
		}

		return xpo;
	}

	/**
	 * Exact, case-sensitive match on presentation name; only user and system tables are searched,
	 * not external operations.
	 */
	@Override
	public XpoScheduledOperation getScheduedOpByName(String name)
	{
		if (name == null)
		{
			return null;
		}
		XpoScheduledOperation xpo = null;
		XpoJobDetails details = null;
		Iterator it = opHash.values().iterator();

		while (it.hasNext())
		{
			xpo = (XpoScheduledOperation) it.next();
			details = xpo.getDetails();
			if (details != null)
			{
				if (name.equals(details.getPresName()))
					return xpo;
			}
		}

		it = opSysHash.values().iterator();

		while (it.hasNext())
		{
			xpo = (XpoScheduledOperation) it.next();
			details = xpo.getDetails();
			if (details != null)
			{
				if (name.equals(details.getPresName()))
					return xpo;
			}
		}

		return null;
	}

	public void setConfiguration(Element elem)
	{
		setConfiguration(elem, false);
	}

	@Override
	public void setConfiguration(Element elem, boolean forceSched)
	{
		initializing = true;
		setConfiguration(elem, opHash, forceSched, false);
		initializing = false;
	}

	@Override
	public void setSystemConfiguration(Element elem, boolean forceSched, boolean useOldTable)
	{
		initializing = true;
		setConfiguration(elem, opSysHash, forceSched, useOldTable);
		initializing = false;

	}

	/**
	 * The clone keeps the previous entries so unchanged ones can be recognised and vanished ones
	 * unscheduled after the table is cleared. With useOldTable the table is not cleared and ids
	 * already in it are not replaced.
	 */
	public void setConfiguration(Element elem, Hashtable table, boolean forceSched, boolean useOldTable)
	{

		Hashtable oldTable = (Hashtable) table.clone();

		if (!useOldTable)
		{
			table.clear();
		}
		List list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");

		String compIdsList = null;
		String compId = null;
		SiteManagment mgmt = null;
		if (checkComponentValid)
		{
			mgmt = SiteManagment.getInstance();
		}
		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element) list.get(i);
			compIdsList = e.getAttribute("component");
			// check if scheduler belongs to valid component
			if (checkComponentValid && compIdsList != null)
			{
				// The component attribute is a comma-separated id list, and the operation is
				// loaded if any listed component is valid. Example "a,b" with only b valid loads
				// it; an empty attribute skips the check.
				String[] compIdsArr = compIdsList.split(",");
				if (compIdsList.length() > 0 && compIdsArr != null && compIdsArr.length > 0)
				{
					boolean componentOk = false;
					for(int j = 0; j < compIdsArr.length; j++)
					{
						compId = compIdsArr[j];
						componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
						if (componentOk)
							{break;}
					}
					
					if (!componentOk)
					{
						continue;
					}
				}
			}

			XpoScheduledOperation xpo = new XpoScheduledOperation();
			xpo.setConfiguration(e);
			if (xpo.getDetails() != null)
			{

				String id = xpo.getDetails().getId();
				if (id != null)
				{
					XpoScheduledOperation oldXpo = (XpoScheduledOperation) oldTable.get(id);

					// if useOldTable then not override existing scheduler from new table 
					if (!useOldTable || !table.containsKey(id))
					{
						// When lastChanged is unchanged and scheduling is not forced, the new
						// object replaces the old in the table without touching Quartz, so the
						// triggers already scheduled for the old one stay in place.
						if (!forceSched && oldXpo != null && oldXpo.getLastChanged() == xpo.lastChanged)
						{
							table.put(id, xpo);
						}
						else
						{
							List triggers = xpo.getTriggers();
							if (triggers != null)
							{
								for (int j = 0; j < triggers.size(); j++)
								{
									Trigger trigger = (Trigger) triggers.get(j);
									// in case of XpoCronTrigger - we need to
									// recalculate
									// next planned time
									if (trigger instanceof XpoCronTrigger)
									{
										XpoCronTrigger cronTrigger = (XpoCronTrigger) trigger;
										// For a cron trigger with misfire instruction 1 that
										// ignores its first misfire, the start time is moved to
										// the next fire time after now, so scheduling starts from
										// a future fire rather than a past one.
										if (cronTrigger.getMisfireInstruction() == 1 && cronTrigger.isIgnoreFirstMisfire())
										{
											Date startTime = cronTrigger.getFireTimeAfter(new Date());
											cronTrigger.setStartTime(startTime);
										}
									}
								}
							}
							// Routed through the full put, which unschedules and reschedules the
							// operation; with initializing set, nothing is saved.
							this.putXpoScheduledOp(xpo, table);
						}
					}
				}
			}
		}

		// Ids present before the load but absent now are unscheduled through their old objects,
		// which are no longer in the table.
		if (oldTable.size() > 0)
		{
			Iterator iter = oldTable.keySet().iterator();
			while (iter.hasNext())
			{
				String id = (String) iter.next();
				if (!table.containsKey(id))
				{
					// This lookup uses the copy of the previous entries.
					XpoScheduledOperation schedOp = (XpoScheduledOperation) oldTable.get(id);
					if (schedOp != null)
					{
						this.unScheduleXpoOp(schedOp);
					}
				}
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		return getConfiguration(doc, opHash);
	}

	@Override
	public Element getSystemConfiguration(Document doc, boolean isUserSystem)
	{
		return getConfiguration(doc, opSysHash, isUserSystem);
	}

	public Element getConfiguration(Document doc, Hashtable table)
	{
		return getConfiguration(doc, table, false);
	}

	/**
	 * Starts from the superclass element and appends each operation's element; with isUserSystem
	 * set, only ids in userSystemJobIds are written.
	 */
	public Element getConfiguration(Document doc, Hashtable table, boolean isUserSystem)
	{
		Element elem = super.getConfiguration(doc);
		Enumeration enumeration = table.keys();
		XpoScheduledOperation schop = null;
		while (enumeration.hasMoreElements())
		{
			schop = (XpoScheduledOperation) table.get(enumeration.nextElement());
			Element e = schop.getConfiguration(doc);
			if (isUserSystem)
			{
				String jobId = schop.getDetails().getId();
				if (userSystemJobIds.contains(jobId))
					{elem.appendChild(e);}
			}
			else
			{
				elem.appendChild(e);
			}

		}
		return elem;
	}

	/**
	 * Calls checkForFileChanged first, then walks only opHash, skips jobs the user context cannot
	 * see and applies the filter, where null accepts all. The result is sorted by presentation
	 * name.
	 */
	@Override
	public List getXpoOpslByFilter(JobFilter filter, UserContext userContext)
	{
		checkForFileChanged(true);
		Enumeration enumeration = opHash.keys();
		XpoScheduledOperation schop = null;
		ArrayList list = new ArrayList();

		while (enumeration.hasMoreElements())
		{
			schop = opHash.get(enumeration.nextElement());
			if (userContext != null && schop != null && !userContext.isJobVisible(schop.getDetails().getId()))
				continue;
			if (filter == null || filter.accept(schop))
			{
				list.add(schop);
			}
		}

		Collections.sort(list, schedOpComp);
		return list;

	}

	/**
	 * Only cron triggers count, and each next fire time is read from the scheduler's own copy of
	 * the trigger. The latest of these times is returned: fires due at 10:00 and 12:00 give 12:00.
	 * Returns null if the id is unknown or no time is found.
	 */
	public Date getSchedOpNextOperationTime(String id)
	{
		XpoScheduledOperation op = getScheduedOp(id);
		if (op == null)
		{
			return null;
		}
		List triggers = op.getTriggers();
		Date result = null;
		for (int i = 0; i < triggers.size(); i++)
		{
			Object obj = triggers.get(i);
			if (obj instanceof XpoCronTrigger)
			{
				XpoCronTrigger cronTrigger = (XpoCronTrigger) obj;
				Date d = null;
				try
				{
					// the scheduler's copy of the trigger, which it advances on each fire
					Trigger held = schdeuler.getTrigger(cronTrigger.getName(), cronTrigger.getGroup());
					d = (held == null) ? null : held.getNextFireTime();
				}
				catch (SchedulerException e)
				{
					log.error("Failed to get the next fire time of " + id, e);
				}
				if (d != null)
				{
					if (result == null || result.getTime() < d.getTime())
						result = d;
				}
			}

		}
		return result;
	}

	/**
	 * Builds one info line per executing job. The task name comes from an ActionJob's action id,
	 * is "NA" when no task has that id, and is null for other jobs.
	 */
	public void printCurrentlyExecutingJobs()
	{
		if (!log.isInfoEnabled())
			return;
		List list = null;
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		try
		{
			list = schdeuler.getCurrentlyExecutingJobs();
		}
		catch (SchedulerException e)
		{
			log.error("Failed to get executing jobs information", e);
		}
		JobExecutionContext jobExecContext = null;
		String taskName = null;
		int listSize = (list == null) ? 0 : list.size();
		StringBuffer sb = new StringBuffer();
		sb.append("Total number of executing jobs at " + new Date() + ": " + listSize);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				taskName = null;
				jobExecContext = (JobExecutionContext) list.get(i);

				Job job = jobExecContext.getJobInstance();
				if (job != null && job instanceof ActionJob)
				{
					ActionJob actJob = (ActionJob) job;

					String jobId = actJob.getActionId();
					if (jobId != null)
					{
						XpoTask task = mgr.getXpoTaskById(jobId);
						if (task != null)
						{
							taskName = task.getName();
						}
						else
						{
							taskName = "NA";
						}
					}

				}
				sb.append("\n" + taskName + ": " + list.get(i));
			}
		}
		log.info(sb.toString());
	}

	/**
	 * Every operation previously registered under this id is removed, then each new one is put and
	 * the list recorded. A null or empty list just drops the id after that removal.
	 */
	@Override
	public void setScheduledOps(String id, List scheduledOpsList)
	{
		XpoScheduledOperation scheduledOp = null;
		List orgScheduledOpsList = (List) opExternalListById.get(id);
		if (orgScheduledOpsList != null)
		{
			for (int i = 0; i < orgScheduledOpsList.size(); i++)
			{
				scheduledOp = (XpoScheduledOperation) orgScheduledOpsList.get(i);
				this.removeScheduleOp(scheduledOp.getDetails().getId());
			}
		}
		if (scheduledOpsList != null && scheduledOpsList.size() > 0)
		{
			for (int i = 0; i < scheduledOpsList.size(); i++)
			{
				scheduledOp = (XpoScheduledOperation) scheduledOpsList.get(i);
				this.putXpoScheduledOp(scheduledOp);
			}
			opExternalListById.put(id, scheduledOpsList);
		}
		else
		{
			opExternalListById.remove(id);
		}
	}

	public void setCheckComponentValid(boolean checkComponentValid)
	{
		this.checkComponentValid = checkComponentValid;
	}

	/**
	 * Defaults to true, so setConfiguration checks component attributes unless this is turned off.
	 */
	protected boolean checkComponentValid = true;
}

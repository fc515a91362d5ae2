/*
 * Checks that required and optional automation tasks, given by name or id in configuration or in
 * the query, exist in the task manager, and that the task file and the system task file are
 * present. setConfiguration fills four sets, and updateSupportData hands them to the query.
 * processSupportQuery builds a TaskInfo row for each entry and turns missing entries into a health
 * state. createQueryData echoes the required names and ids as properties; unlike the scheduler
 * check, no state is involved.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.automation.TaskInfo;
import zalmerio.support.automation.TasksInfoResultData;

public class TasksInfoHandler extends SupportQueryHandler
{

	public static final String TASK_NAMES_ATT="taskNames";
	public static final String TASK_IDS_ATT="taskIds";
	public static final String OPT_TASK_NAMES_ATT="optTaskNames";
	public static final String OPT_TASK_IDS_ATT="optTaskIds";
	public static final String TASKS_SEP=",";

	protected HashSet taskNames=new HashSet();
	protected HashSet taskIds=new HashSet();
	protected HashSet optTaskNames=new HashSet();
	protected HashSet optTaskIds=new HashSet();
	
	
	protected void processSupportQuery(SupportQuery query)
	{
		double missingTasks=0;
		double missingOptTasks=0;
		
		HashSet tNames=(HashSet)query.getQueryObject(TASK_NAMES_ATT);
		HashSet tIds=(HashSet)query.getQueryObject(TASK_IDS_ATT);

		// optional entries that are also required are checked only once, as required
		HashSet optTNames=(HashSet)query.getQueryObject(OPT_TASK_NAMES_ATT);
		// Example: optional {x,y} with required {y} leaves optional {x}, so y is checked once as
		// required.
		HashSet tmp=(HashSet)optTNames.clone();
		tmp.retainAll(tNames);
		optTNames.removeAll(tmp);

	
		HashSet optTIds=(HashSet)query.getQueryObject(OPT_TASK_IDS_ATT);
		// A default query switches all four sets to the configured fields; the id overlap removal
		// below runs after this switch, so it then removes entries from optTaskIds itself.
		if(query.isDefault())
		{
			tNames=taskNames;
			tIds=taskIds;
			optTNames=optTaskNames;
			optTIds=optTaskIds;
		}
	
		tmp=(HashSet)optTIds.clone();
		tmp.retainAll(tIds);
		optTIds.removeAll(tmp);
		
		
		XpoTaskManager taskMgr=XpoTaskManager.getInstance();
		
		// Only the existence of the two task files is checked.
		boolean taskFileExists=(new File(taskMgr.XPO_TASK_FILE)).exists();
		boolean systemTaskFileExists=(new File(taskMgr.XPO_SYSTEM_TASK_FILE)).exists();
		
		Iterator it=tNames.iterator();
		XpoTask task=null;
		TasksInfoResultData tasksData=new TasksInfoResultData();
		
		while(it.hasNext())
		{
			String name=(String)it.next();
			task=taskMgr.getXpoTaskByName(name);
			TaskInfo taskInfo=null;
			if(task==null)
			{
				// A missing task still yields a row with "NA" id and type, a null description and
				// the last flag false.
				taskInfo=new TaskInfo("NA", name, null, "NA", false);
				missingTasks++;
			}	
			else
			{
				taskInfo=new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);
			}	
			tasksData.addTaskInfo(taskInfo);
		}	
	
		it=tIds.iterator();
		while(it.hasNext())
		{
			String id=(String)it.next();
			task=taskMgr.getXpoTaskById(id);
			TaskInfo taskInfo=null;
			if(task==null)
			{
				taskInfo=new TaskInfo("NA", name, null, "NA", false);
				missingTasks++;
			}	
			else
			{
				taskInfo=new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);
			}	
			tasksData.addTaskInfo(taskInfo);
		}	
	
		// Optional tasks go into the same list through addTaskInfo; only missingOptTasks sets them
		// apart, and it limits their effect to health 5.
		it=optTNames.iterator();
		while(it.hasNext())
		{
			String name=(String)it.next();
			task=taskMgr.getXpoTaskByName(name);
			TaskInfo taskInfo=null;
			if(task==null)
			{
				taskInfo=new TaskInfo("NA", name, null, "NA", false);
				missingOptTasks++;
			}	
			else
			{
				taskInfo=new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);
			}	
			tasksData.addTaskInfo(taskInfo);
		}	
	
		it=optTIds.iterator();
		while(it.hasNext())
		{
			String id=(String)it.next();
			task=taskMgr.getXpoTaskById(id);
			TaskInfo taskInfo=null;
			if(task==null)
			{
				taskInfo=new TaskInfo("NA", name, null, "NA", false);
				missingOptTasks++;
			}	
			else
			{
				taskInfo=new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);
			}	
			tasksData.addTaskInfo(taskInfo);
		}	
	
		tasksData.setTaskFileExists(taskFileExists);
		tasksData.setSystemTaskFileExists(systemTaskFileExists);
		
		
		// 10 if any required task is missing or either task file is absent; otherwise 5 if an
		// optional task is missing; otherwise 0. Example: both files present and one optional id
		// missing gives 5.
		double healthState=(missingTasks>0 ?  10: 0);
		if(!taskFileExists || !systemTaskFileExists )
		{
			healthState=10;
		}
		
		if(healthState==0 && missingOptTasks>0)
		{	
			healthState=5;
		}	
		
		queryResult.setHealthState((int)healthState);
		queryResult.setData(tasksData);
		
		// The configured fields are passed here, and the optional sets are never echoed.
		createQueryData(taskNames, taskIds);
		
	}
	

	/**
	 * The parameters shadow the fields; each non-empty set becomes one comma-joined property, in
	 * HashSet order, and an empty set adds nothing.
	 */
	protected void createQueryData(HashSet taskNames, HashSet taskIds)
	{
		String s="";
		
		if(taskNames!=null)
		{
			Iterator it=taskNames.iterator();
		
			while(it.hasNext())
			{
				String name=(String)it.next();
				if(s.length()>0)
				{	
					s+=TASKS_SEP;
				}	
				s+=name;
			}
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(TASK_NAMES_ATT, s);
		}	
		

		s="";
		
	
		if(taskIds!=null)
		{
			Iterator it=taskIds.iterator();
		
			while(it.hasNext())
			{
				String id=(String)it.next();
				if(s.length()>0)
				{	
					s+=TASKS_SEP;
				}	
				s+=id;
			}
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(TASK_IDS_ATT, s);
		}	
	
		
	}
	
	/**
	 * New values are added to what the sets already hold; an empty attribute adds one empty
	 * string. There is no state attribute here.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		String s=XMLUtil.getAttribute(elem, TASK_NAMES_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(TASKS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				taskNames.add(vals[i]);
			}
		}	
		s=XMLUtil.getAttribute(elem, TASK_IDS_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(TASKS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				taskIds.add(vals[i]);
			}
		}	
		
		s=XMLUtil.getAttribute(elem, OPT_TASK_NAMES_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(TASKS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				optTaskNames.add(vals[i]);
			}
		}	
		s=XMLUtil.getAttribute(elem, OPT_TASK_IDS_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(TASKS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				optTaskIds.add(vals[i]);
			}
		}	
		
		
	}
	
	
	/**
	 * The field sets themselves go into the map, under the keys processSupportQuery reads.
	 */
	protected void updateSupportData()
	{
		HashMap queryData=new HashMap();
	
		queryData.put(TASK_NAMES_ATT, taskNames);
		queryData.put(TASK_IDS_ATT, taskIds);
		queryData.put(OPT_TASK_NAMES_ATT, optTaskNames);
		queryData.put(OPT_TASK_IDS_ATT, optTaskIds);
		
		this.supportQuery.setQueryData(queryData);
	}

}

/*
 * Checks that required and optional scheduled operations exist in the scheduling manager, looked
 * up by name or by id, that they are active when asked, and that both scheduler XML files are
 * present. setConfiguration fills four sets and a state from XML attributes, and updateSupportData
 * hands them to the support query. processSupportQuery reads them back from the query, or from the
 * fields for a default query, and turns each lookup into a SchedulerInfo row. Counters for missing
 * and non-active entries set the health state, and createQueryData echoes the inputs as
 * comma-joined query properties.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.automation.SchedulerInfo;
import zalmerio.support.automation.SchedulersInfoResultData;

public class SchedulersInfoHandler extends SupportQueryHandler
{

	/**
	 * These keys serve three roles: XML attribute names, keys of the query data map, and names of
	 * result query properties, so renaming one changes all three.
	 */
	public static final String JOB_DETAIL_NAMES_ATT="jobDetailNames";
	public static final String JOB_DETAIL_IDS_ATT="jobDetailIds";
	public static final String OPT_JOB_DETAIL_NAMES_ATT="optJobDetailNames";
	public static final String OPT_JOB_DETAIL_IDS_ATT="optJobDetailIds";
	
	/**
	 * Used to split configured attribute values and to join sets back into properties;
	 * String.split treats it as a regular expression.
	 */
	public static final String JOB_DETAILS_SEP=",";
	public static final String STATE_ATT="state";

	
	/**
	 * Configured sets filled by setConfiguration; a default query uses them directly in place of
	 * the query's own objects.
	 */
	protected HashSet jobDetailsNames=new HashSet();
	protected HashSet jobDetailsIds=new HashSet();
	protected HashSet optJobDetailsNames=new HashSet();
	protected HashSet optJobDetailsIds=new HashSet();
	protected String state;
	
	
	
	protected void processSupportQuery(SupportQuery query)
	{

		// Required failures (missing or non-active) raise health to 10, optional failures only to
		// 5.
		double missingSchedulers=0, missingOptSchedulers=0, nonActiveSchedulers=0, nonActiveOptSchedulers=0;
		
		HashSet jobNames=(HashSet)query.getQueryObject(JOB_DETAIL_NAMES_ATT);
		HashSet jobIds=(HashSet)query.getQueryObject(JOB_DETAIL_IDS_ATT);
		HashSet optJobNames=(HashSet)query.getQueryObject(OPT_JOB_DETAIL_NAMES_ATT);
		
		// optional entries that are also required are checked only once, as required
		if(optJobNames!=null && jobNames!=null)
		{
			// The intersection is built on a clone so that optJobNames stays whole until
			// removeAll; example: optional {A,B} and required {B,C} give tmp {B} and leave
			// optional {A}.
			HashSet tmp=(HashSet)optJobNames.clone();
			tmp.retainAll(jobNames);
			optJobNames.removeAll(tmp);
		}
		HashSet optJobIds=(HashSet)query.getQueryObject(OPT_JOB_DETAIL_IDS_ATT);
		
		if(optJobIds!=null && jobIds!=null)
		{
			HashSet tmp=(HashSet)optJobIds.clone();
			tmp.retainAll(jobIds);
			optJobIds.removeAll(tmp);
		}
		
		String st=(String)query.getQueryObject(STATE_ATT);
		// Any state other than exactly "Active", including null, turns off the non-active counting
		// below.
		boolean active=(st!=null && st.equals("Active"));
		
		if(query.isDefault())
		{
			jobNames=jobDetailsNames;
			jobIds=jobDetailsIds;
			optJobNames=optJobDetailsNames;
			optJobIds=optJobDetailsIds;
			// This reads the configured field, because the local variable named state is declared
			// only further down.
			active=(state!=null && state.equals("Active"));
		}
		SchedulingMgr schmgr=ZalmeRioScheduleFactory.getSchdulingManager();
		
		
		// Only presence is checked, and ZALMERIO_ROOT_PATH is prefixed as is, so the path keeps
		// its "./".
		String schedulerFile=Configuration.ZALMERIO_ROOT_PATH+"./conf/automation/scheduler.xml";
		String systemSchedulerFile=Configuration.ZALMERIO_ROOT_PATH+"./conf/automation/systemScheduler.xml";
		boolean schedulerFileExists=(new File(schedulerFile)).exists();
		boolean systemSchedulerFileExists=(new File(systemSchedulerFile)).exists();
		
		SchedulersInfoResultData schedulersData=new SchedulersInfoResultData();
		Iterator it=null;
		XpoScheduledOperation op=null;
		XpoJobDetails details=null;
		// Per-operation display state; from here on it shadows the field of the same name.
		String state=null;
		
		if(jobNames!=null)
		{
			it=jobNames.iterator();
		
			while(it.hasNext())
			{
				String name=(String)it.next();
				op=schmgr.getScheduedOpByName(name);
				SchedulerInfo schedulerInfo=null;
			
				if(op==null)
				{
					// An unknown name still yields a row, with "NA" fields, the name kept and the
					// last flag false, and counts as missing.
					schedulerInfo=new SchedulerInfo("NA", name, "NA", "NA", false, "NA", false);
					missingSchedulers++;
				}	
				else
				{
					details=op.getDetails();
					// Code 1 shows as "Active", 2 as "Suspended", any other as "Unknown"; when
					// "Active" was requested, every code but 1 counts as non-active, so a
					// suspended operation counts too.
					state=(op.getState()==1?"Active":(op.getState()==2?"Suspended":"Unknown"));
					if(active && op.getState()!=1)
					{
						nonActiveSchedulers++;
					}	
					schedulerInfo=new SchedulerInfo
										(
											details.getId(), details.getPresName(), 
											details.getDescription(), state, op.isMasterOnly(), details.getType(), 
											true
										);					 
				}
				
				schedulersData.addSchedulerInfo(schedulerInfo);
			}	
		}	
		if(jobIds!=null)
		{
			it=jobIds.iterator();
			while(it.hasNext())
			{
				String id=(String)it.next();
				op=schmgr.getScheduedOp(id);
				SchedulerInfo schedulerInfo=null;
			
				if(op==null)
				{
					// A missing id keeps the id and puts "NA" in the name.
					schedulerInfo=new SchedulerInfo(id, "NA", "NA", "NA", false, "NA", false);
					missingSchedulers++;
				}	
				else
				{
					details=op.getDetails();
					state=(op.getState()==1?"Active":(op.getState()==2?"Suspended":"Unknown"));
					if(active && op.getState()!=1)
					{
						nonActiveSchedulers++;
					}						
					schedulerInfo=new SchedulerInfo
										(
											details.getId(), details.getPresName(), 
											details.getDescription(), state, op.isMasterOnly(), details.getType(), 
											true
										);	
				}
				schedulersData.addSchedulerInfo(schedulerInfo);
			}	
		}	
	
		// Optional entries go through addOptSchedulerInfo and the optional counters.
		if(optJobNames!=null)
		{
			it=optJobNames.iterator();
		
			while(it.hasNext())
			{
				String name=(String)it.next();
				op=schmgr.getScheduedOpByName(name);
				SchedulerInfo schedulerInfo=null;
			
				if(op==null)
				{
					schedulerInfo=new SchedulerInfo("NA", name, "NA", "NA", false, "NA", false);
					missingOptSchedulers++;
				}	
				else
				{
					details=op.getDetails();
					state=(op.getState()==1?"Active":(op.getState()==2?"Suspended":"Unknown"));
					if(active && op.getState()!=1)
					{
						nonActiveOptSchedulers++;
					}					
					schedulerInfo=new SchedulerInfo
										(
											details.getId(), details.getPresName(), 
											details.getDescription(), state, op.isMasterOnly(), details.getType(), 
											true
										);	
				}	
				schedulersData.addOptSchedulerInfo(schedulerInfo);
			}	
		}	
		if(optJobIds!=null)
		{
			it=optJobIds.iterator();
			while(it.hasNext())
			{
				String id=(String)it.next();
				op=schmgr.getScheduedOp(id);
				SchedulerInfo schedulerInfo=null;
			
				if(op==null)
				{
					schedulerInfo=new SchedulerInfo(id, "NA", "NA", "NA", false, "NA", false);
					missingOptSchedulers++;
				}	
				else
				{
					details=op.getDetails();
					state=(op.getState()==1?"Active":(op.getState()==2?"Suspended":"Unknown"));
					if(active && op.getState()!=1)
					{
						nonActiveOptSchedulers++;
					}					
					schedulerInfo=new SchedulerInfo
										(
											details.getId(), details.getPresName(), 
											details.getDescription(), state, op.isMasterOnly(), details.getType(), 
											true
										);	
				}
			
				schedulersData.addOptSchedulerInfo(schedulerInfo);
			}	
		}	
		
		
		schedulersData.setSchedulerFileExists(schedulerFileExists);
		schedulersData.setSystemSchedulerFileExists(systemSchedulerFileExists);
		queryResult.setData(schedulersData);
		
		// Example: all required found and active and both files present, with one optional name
		// missing, gives 5; if systemScheduler.xml is also absent, the result is 10.
		double healthState=(missingSchedulers>0 ||  nonActiveSchedulers>0 ? 10: 0);
		if(!schedulerFileExists || !systemSchedulerFileExists)
		{
			healthState=10;
		}	
		if(healthState==0 && (missingOptSchedulers>0 || nonActiveOptSchedulers>0))
		{	
			healthState=5;
		}	
		
		queryResult.setHealthState((int)healthState);
		
		// Echoes the sets actually checked, which are the configured ones for a default query,
		// together with the query's own state string st.
		createQueryData(jobNames, jobIds, optJobNames, optJobIds, st);
		
		
	}
	
	/**
	 * Each non-null, non-empty set becomes one comma-separated property, e.g. {"a","b"} gives
	 * "a,b" in HashSet iteration order; empty sets add nothing, and state is added only when
	 * non-null.
	 */
	protected void createQueryData(HashSet jobNames, HashSet jobIds, HashSet optJobNames, HashSet optJobIds, String state)
	{
		String s="";
	
		if(jobNames!=null)
		{
			Iterator it=jobNames.iterator();
		
			while(it.hasNext())
			{
				String name=(String)it.next();
				if(s.length()>0)
				{	
					s+=JOB_DETAILS_SEP;
				}	
				s+=name;
			}
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(JOB_DETAIL_NAMES_ATT, s);
		}	
	
	
		s="";
		if(jobIds!=null)
		{
			Iterator it=jobIds.iterator();
			while(it.hasNext())
			{
				String id=(String)it.next();
				if(s.length()>0)
				{	
					s+=JOB_DETAILS_SEP;
				}	
				s+=id;
			}	
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(JOB_DETAIL_IDS_ATT, s);
		}	
	
		s="";
		if(optJobNames!=null)
		{
			Iterator it=optJobNames.iterator();
		
			while(it.hasNext())
			{
				String name=(String)it.next();
				if(s.length()>0)
				{	
					s+=JOB_DETAILS_SEP;
				}	
				s+=name;
			}	
	
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(OPT_JOB_DETAIL_NAMES_ATT, s);
		}	
		
	
		s="";
		if(optJobIds!=null)
		{
			Iterator it=optJobIds.iterator();
		
			while(it.hasNext())
			{
				String id=(String)it.next();
				if(s.length()>0)
				{	
					s+=JOB_DETAILS_SEP;
				}	
				s+=id;
			}
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(OPT_JOB_DETAIL_IDS_ATT, s);
		}	
		
		
		if(state!=null)
		{
			queryResult.addQueryProperty(STATE_ATT,state);
			
		}	
		
	}
	
	

	/**
	 * New values are added to whatever the sets already hold and are not trimmed; an empty
	 * attribute adds one empty string, since "".split(",") yields one element.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		String s=XMLUtil.getAttribute(elem,JOB_DETAIL_NAMES_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(JOB_DETAILS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				jobDetailsNames.add(vals[i]);
			}
		}	
		
		s=XMLUtil.getAttribute(elem,JOB_DETAIL_IDS_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(JOB_DETAILS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				jobDetailsIds.add(vals[i]);
			}
		}	
		
		s=XMLUtil.getAttribute(elem,OPT_JOB_DETAIL_NAMES_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(JOB_DETAILS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				optJobDetailsNames.add(vals[i]);
			}
		}	
		s=XMLUtil.getAttribute(elem,OPT_JOB_DETAIL_IDS_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(JOB_DETAILS_SEP);
			for(int i=0;i<vals.length;i++)
			{
				optJobDetailsIds.add(vals[i]);
			}
		}	
		
		this.state=XMLUtil.getAttribute(elem,STATE_ATT,null);
		
	}
	
	
	/**
	 * Passes the field sets themselves, under the keys processSupportQuery reads; state is
	 * included only when it is non-empty.
	 */
	protected void updateSupportData()
	{
		HashMap queryData=new HashMap();
	
		queryData.put(JOB_DETAIL_NAMES_ATT,jobDetailsNames);
		queryData.put(JOB_DETAIL_IDS_ATT,jobDetailsIds);
		queryData.put(OPT_JOB_DETAIL_NAMES_ATT,optJobDetailsNames);
		queryData.put(OPT_JOB_DETAIL_IDS_ATT,optJobDetailsIds);
		if(state!=null && state.length()>0)
		{
			queryData.put(STATE_ATT,state);
		}	
		
		this.supportQuery.setQueryData(queryData);
	}

}

/*
 * Builds a group dashboard job that holds one child job per log and one per host, and every child
 * shares a single query. Logs come from membersOnly entries of the form "Log-<id>", or from all
 * log browsers when membersOnly is null. Hosts come from the hosts manager, with localhost always
 * added and any hostsOnly ids found by the manager also added. Each child is built by
 * ZalmeRioDashboardJobLogBuilder or ZalmeRioDashboardJobHostBuilder with the group job's id. A
 * null computationExecutionId makes the group and every child a manual, always-fire run.
 */
package zalmerio.eye.jobs.builders.dashboard;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDashboardMonitorJobExecuter;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ZalmeRioDashboardMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Epoch milliseconds; a value of 0 or less shows as "NA" in the job name.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected String computationExecutionId = null;
	/**
	 * Entry strings of the form "Type-id"; null means no member filter.
	 */
	protected Set membersOnly = null;
	protected Set hostsOnly = null;
	
	public ZalmeRioQueueJob createZalmeRioQueueJob()throws Exception
	{
		ArrayList list = new ArrayList();		
		
		HostsManager hostsMgr = HostsManager.getInstance();
		
		ModuleMember[] members = null;
		if (membersOnly != null)
			members = getLogsFromMembers(membersOnly);
		
		// isAll is true only when neither filter is set, and getHosts then asks the manager to
		// include hosts that have no members.
		boolean isAll = membersOnly == null && hostsOnly == null;
		// An empty membersOnly skips the host lookup, so the map ends up holding only localhost
		// and any hostsOnly entries.
		HashMap hosts = membersOnly != null && membersOnly.size() == 0 ? null : getHosts(hostsMgr, members, isAll);
		
		HashMap map = new HashMap();
		if (hosts != null)
			map.putAll(hosts);
		
		// dashboard job should always run localhost
		if (!map.containsKey("localhost"))
		{
			HostInfo host = hostsMgr.getHostInfo("localhost");
			map.put("localhost", host);
		}

		if (hostsOnly != null)
		{
			Iterator iterator = hostsOnly.iterator();
			while (iterator.hasNext())
			{
				String hostId = (String)iterator.next();
				HostInfo host = hostsMgr.getHostInfo(hostId);
				if (host != null)
					map.put(hostId, host);
			}
		}
		
		// With no member filter, the log list is swapped for all log browsers after the host
		// lookup, which was given null members.
		if (membersOnly == null)
		{	
			SiteManagment mgmt = SiteManagment.getInstance();
			members = mgmt.getAllLogBrowsersIds();
		}
		
		String startStr = "NA";
		String endStr = "NA";
		SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
		
		if (startTime > 0)
			startStr = sdf.format(new Date(startTime));
		
		if (endTime > 0)
			endStr = sdf.format(new Date(endTime));
		
		ComputationQuery query = createDashboardQuery();
		// The type is part of the group key, so manual and monitor groups get different keys:
		// "dashboard_ManualGroup" versus "dashboard_MonitorGroup".
		String type = computationExecutionId == null ? "Manual" : "Monitor";

		if (computationExecutionId == null)
		{
			setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE); 
			setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(
			"dashboard_" + type + "Group", 
			"dashboard", type + " Dashboard Group " + startStr + " - " + endStr);
		
		details.setExtraData("query", query);
		details.setExecuterClass(ZalmeRioDashboardMonitorJobExecuter.class.getName());
	
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		
		// The child builders receive the group job's own id, which links them to multiJob.
		String groupId = multiJob.getJobId();
		
		for (int i = 0; i < members.length; i++)
		{
			// Only members flagged for the dashboard get a child job; an empty member array gives
			// no log children.
			if (members[i].isUseInDashboard())
			{
				ZalmeRioDashboardJobLogBuilder builder = new ZalmeRioDashboardJobLogBuilder();
				builder.setLogId(members[i].getId());
				builder.setMember(members[i]);
				builder.setQuery(query);
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				
				if (computationExecutionId == null)
					builder.setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
					list.add(job);
			}	
		}	
		
		Iterator it = map != null ? map.entrySet().iterator() : null;
		while (it != null && it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String hostId = (String)entry.getKey();
			HostInfo host = (HostInfo)entry.getValue();
			
			// The host map always contains localhost, but a host, localhost included, gets a job
			// only if the hosts manager approves it for the dashboard.
			if (hostsMgr.isUseInDashboard(host))
			{
				ZalmeRioDashboardJobHostBuilder builder = new ZalmeRioDashboardJobHostBuilder();
				builder.setHostId(hostId);
				builder.setHostInfo(host);
				builder.setQuery(query);
				builder.setGroupId(groupId);
								
				if (computationExecutionId == null)
					builder.setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
					list.add(job);
			}	
		}	
		
		updateJobDefaults(multiJob);
		// The child list is attached after updateJobDefaults has already been applied to the group
		// job.
		multiJob.setJobsList(list);
		return multiJob;
	}
	
	/**
	 * Builds the one query that every child job shares. The steps value comes from
	 * dashboard.defaultSteps, with a default of 300000. All four run flags default to true.
	 * runFromMonitor is set only when an execution id exists.
	 */
	protected ComputationQuery createDashboardQuery()
	{
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		ComputationQuery query = new ComputationQuery();
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 300000L);
		query.setSteps(steps);
		query.setStartTime(startTime);
		query.setEndTime(endTime);
		query.setMembersOnly(membersOnly);	
		query.setHostsOnly(hostsOnly);
		
		// Example: three member entries and two host ids give numMembers 5; null sets count as 0.
		int membersCount = membersOnly != null ? membersOnly.size() : 0;
		membersCount += hostsOnly != null ? hostsOnly.size() : 0;
		query.setNumMembers(membersCount);
		
		query.setBaseFile(null);
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		query.setComputationExecutionId(computationExecutionId);
		if (computationExecutionId != null)
			query.setRunFromMonitor(true);
		return query;
	}
	
	/**
	 * Splits each entry at its first hyphen and keeps only entries whose type is "Log": "Log-abc"
	 * looks up "abc", while "Host-x", "Log-" and "abc" are skipped. Lookup failures are logged
	 * rather than thrown, and results go into a HashSet before being returned as an array.
	 */
	protected ModuleMember[] getLogsFromMembers(Set members)
	{
		if (members == null)
			return null;
		
		SiteManagment mgmt  = SiteManagment.getInstance();
		HashSet set = new HashSet();
		Iterator it = members.iterator();
		ModuleMember m = null;
		while (it.hasNext())
		{
			String s = (String)it.next();
			int ind = s.indexOf("-");
			if (ind == -1 || ind == s.length() - 1)
				continue;
			
			String type = s.substring(0, ind);
			String id = s.substring(ind + 1);
			if (type == null || !type.equals("Log"))
				continue;
			
			try
			{
				m = mgmt.getModuleMember(id);
			}
			catch (IOException e)
			{
				log.error("Failed to get log " + id, e);
			}
			
			if (m != null)
				set.add(m);
		}
		
		return (ModuleMember[])set.toArray(new ModuleMember[set.size()]);
	}
	
	/**
	 * Asks the manager for the hosts of the given members, or for all hosts when members is null;
	 * includeEmty is passed through unchanged.
	 */
	protected HashMap getHosts(HostsManager hostsMgr, ModuleMember[] members, boolean includeEmty)
	{
		if (members != null)
			return hostsMgr.getHosts(members, includeEmty);
		
		return hostsMgr.getHosts(includeEmty);
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}

	public Set getMembersOnly()
	{
		return membersOnly;
	}

	public void setMembersOnly(Set membersOnly)
	{
		this.membersOnly = membersOnly;
	}

	public Set getHostsOnly()
	{
		return hostsOnly;
	}

	public void setHostsOnly(Set hostsOnly)
	{
		this.hostsOnly = hostsOnly;
	}
}

/*
 * Builds a dashboard job for one host, using the query inherited from the dashboard builder.
 * hostId and query are both required. A query with no computation execution id marks the run as
 * "Manual", which switches this builder to ALWAYS_FIRE and user priority; otherwise the run is a
 * "Monitor" run. The job links to its group through getGroupId.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDashboardHostJobExecuter;
import zalmerio.eye.util.hosts.HostInfo;

public class ZalmeRioDashboardJobHostBuilder extends ZalmeRioDashboardJobBuilder
{
	protected String hostId = null;
	protected HostInfo hostInfo = null;
	protected String measurmentType = null;
	
	public ZalmeRioQueueJob createZalmeRioQueueJob()throws Exception
	{
		if (hostId == null || hostId.length() == 0)
			throw new IllegalArgumentException("No host id was supplied");
		
		if (query == null)
			throw new IllegalArgumentException("No dashboard query was supplied");
		
		String type = "Monitor";
		if (query.getComputationExecutionId() == null)
		{
			// These setters change the builder's own policy state, and updateJobDefaults applies
			// that state to the job further down.
			setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE); 
			setPriority(JobExecutionPolicy.USER_PRIORITY);
			type = "Manual";
		}
		
		// Example: host "h1" on a manual run gets the key "dashboard_Manual_h1" and the name
		// "Manual Dashboard for log h1".
		String name = hostId;
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(
							"dashboard_" + type + "_" + hostId, 
							"dashboard", 
							type + " Dashboard for log " + name);
		
		details.setObjectId(hostId);
		details.setObjectType("Host");
		
		updateDetailsWithHost(details, hostId);
		details.setExtraData("hostId", hostId);
		// The measurement type is added to the extra data only when it is set.
		if (measurmentType != null)
			details.setExtraData("measurmentType", measurmentType);

		details.setExtraData("query", query);
		details.setExecuterClass(ZalmeRioDashboardHostJobExecuter.class.getName());
				
		// Ties this job to the parent group job whose id was given through setGroupId.
		details.setGroupJobId(getGroupId());
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		
		return job;
	}

	
	public String getHostId()
	{
		return hostId;
	}
	public void setHostId(String hostId)
	{
		this.hostId = hostId;
	}
	
	public HostInfo getHostInfo()
	{
		return hostInfo;
	}

	public void setHostInfo(HostInfo hostInfo)
	{
		this.hostInfo = hostInfo;
	}
}

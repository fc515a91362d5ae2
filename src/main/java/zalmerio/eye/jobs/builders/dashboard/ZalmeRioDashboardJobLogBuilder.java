/*
 * Builds a dashboard job for one log. It requires logId and the inherited query. It uses the
 * preset ModuleMember, or looks the member up by id. A null computation execution id makes the run
 * "Manual", which forces ALWAYS_FIRE and user priority. The job key has the form
 * "dashboard_<type>_<logId>", and the job joins the group given by getGroupId.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDashboardLogJobExecuter;

public class ZalmeRioDashboardJobLogBuilder extends ZalmeRioDashboardJobBuilder
{
	protected String logId = null;
	/**
	 * Optional preset; when null, createZalmeRioQueueJob fills it from the site lookup and keeps
	 * it for later calls.
	 */
	protected ModuleMember member = null;
	
	public ZalmeRioQueueJob createZalmeRioQueueJob()throws Exception
	{
		if (logId == null || logId.length() == 0)
			throw new IllegalArgumentException("No log id was supplied");
		
		if (query == null)
			throw new IllegalArgumentException("No dashboard query was supplied");

		member = member != null ? member : 
			SiteManagment.getInstance().getModuleMember(logId);
		
		// Building throws IllegalArgumentException when the lookup returns no member for the id.
		if (member == null)
			throw new IllegalArgumentException("Member doesn't exists  for log " + logId);
		
		String type = "Monitor";
		if (query.getComputationExecutionId() == null)
		{
			setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE); 
			setPriority(JobExecutionPolicy.USER_PRIORITY);
			type = "Manual";
		}
		
		// The member's display name goes only into the job name; the key uses logId alone, so two
		// logs with the same name still get distinct keys.
		String name = member.getName();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(
							"dashboard_" + type + "_" + logId, 
							"dashboard", 
							type + " Dashboard for log " + name + " (" + logId + ")");
		
		details.setObjectId(logId);
		details.setObjectType("Log");
		
		updateDetailsWithLog(details, logId);
		details.setExtraData("logId", logId);
		details.setExtraData("query", query);
		details.setExecuterClass(ZalmeRioDashboardLogJobExecuter.class.getName());
				
		// Ties this job to the parent group job whose id was given through setGroupId.
		details.setGroupJobId(getGroupId());
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		
		return job;
	}

	public String getLogId()
	{
		return logId;
	}

	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public ModuleMember getMember()
	{
		return member;
	}

	public void setMember(ModuleMember member)
	{
		this.member = member;
	}
	
}

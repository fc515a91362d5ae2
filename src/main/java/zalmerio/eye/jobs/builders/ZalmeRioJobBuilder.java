/*
 * Abstract base for builders that turn settings into a ZalmeRioQueueJob. Subclasses fill in job
 * details, then call updateJobDefaults, which attaches an execution policy built from the priority
 * and miss-fire settings, a new statistics policy and the user, and then initializes the job.
 * updateDetailsWithLog records a log id together with the host the hosts manager has cached for
 * it.
 */
package zalmerio.eye.jobs.builders;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.JobStatisticsPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.util.hosts.HostsManager;

public abstract class ZalmeRioJobBuilder {
	
	/**
	 * Named after the concrete subclass, not this base class.
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	protected String groupId = null;
	protected int priority = JobExecutionPolicy.NORMAL_PRIORITY;
	protected int missFirePolicy = JobExecutionPolicy.LOGIC_FIRE;
	protected ZalmerioUser user = null;
	/**
	 * -1 when never set; it is passed through unchanged.
	 */
	protected double cpuLimit = -1;
	
	public abstract ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception;
	
	protected JobExecutionPolicy createDefaultExecutionPolicy(){
		JobExecutionPolicy result = new JobExecutionPolicy();
		result.setPriority(getPriority());
		result.setMissFirePolicy(getMissFirePolicy());
		return result;
	}
	
	protected JobStatisticsPolicy createDefaultStatisticsPolicy(){
		return new JobStatisticsPolicy();
	}
	
	/**
	 * Call after the details are complete, since init runs last. Priority and miss-fire policy are
	 * read at this call, so changes made afterward do not reach this job.
	 */
	protected void updateJobDefaults(ZalmeRioQueueJob job)
	{
		job.setExecutionPolicy(createDefaultExecutionPolicy());
		job.setStatisticsPolicy(createDefaultStatisticsPolicy());
		job.setUser(getUser());
		job.init();
	}
	
	protected void updateDetailsWithLog(ZalmeRioQueueJobDetails details, String logId)
	{
		String host = HostsManager.getInstance().getCachedHostForLog(logId);
		details.setLogId(logId);
		details.setHost(host);
	}
	
	protected void updateDetailsWithHost(ZalmeRioQueueJobDetails details, String host)
	{
		details.setHost(host);
	}
	
	protected int getPriority()
	{
		return priority;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	public int getMissFirePolicy() {
		return missFirePolicy;
	}

	public void setMissFirePolicy(int missFirePolicy) {
		this.missFirePolicy = missFirePolicy;
	}

	public ZalmerioUser getUser() {
		return user;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

}

/*
 * Builds one indexing job for a single log. Priority starts low and rises to user priority for the
 * "manual" indexing type. The job id joins log id and type, and the job carries the log id, type
 * and CPU limit as extra data, plus a group id linking it to a group job.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioIndexingJobExecuter;

public class ZalmeRioIndexingJobBuilder extends ZalmeRioJobBuilder{
	
	protected String logId = null;
	protected String indexingType = null;
	
	public ZalmeRioIndexingJobBuilder() {
		setPriority(JobExecutionPolicy.LOW_PRIORITY);
	}
	
	/**
	 * The log id and indexing type are both required, and the log must exist as a module member;
	 * each failure throws IllegalArgumentException. For example, log "L1" named "App" with type
	 * "manual" gives id "indexing_L1_manual" and description "manual Indexing for log App (L1)".
	 */
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception{
		if (logId != null && logId.length() != 0){
			if (indexingType != null && indexingType.length() != 0){
				if (indexingType.equals("manual")){
					// The raised priority stays on the builder and is read later by
					// updateJobDefaults when it builds the execution policy.
					setPriority(JobExecutionPolicy.USER_PRIORITY);
				}
				ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
				if (member == null) {
					throw new IllegalArgumentException("Member doesn't exists  for log "+logId);
				}
				String name = member.getName();
				ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_"+logId+"_"+indexingType,"indexing",indexingType+" Indexing for log "+name+" ("+logId+")");
				details.setObjectId(logId);
				details.setObjectType("Log");
				updateDetailsWithLog(details,logId);
				details.setExtraData("logId", logId);
				details.setExtraData("indexingType", indexingType);
				// -1 when never set, the base class default.
				details.setExtraData("cpuLimit", new Double(getCpuLimit()));
				details.setExecuterClass(ZalmeRioIndexingJobExecuter.class.getName());
				// Null for a standalone job; the multi-job builder sets it to its group job's id.
				details.setGroupJobId(getGroupId());
				ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
				updateJobDefaults(job);
				return job;
			} else {
				throw new IllegalArgumentException("No indexing type was supplied");
			}
		} else {
			throw new IllegalArgumentException("No log id was supplied");
		}
	}
	
	public synchronized String getIndexingType() {
		return indexingType;
	}

	public synchronized void setIndexingType(String type) {
		this.indexingType = type;
	}

	public synchronized String getLogId() {
		return logId;
	}

	public synchronized void setLogId(String logId) {
		this.logId = logId;
	}
}

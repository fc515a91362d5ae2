/*
 * Builds a system audit event from a queued job. The constructor reads the job's state, key, type,
 * details and statistics and fills the inherited audit fields through the mapping helpers. The
 * state chooses both the type label and the action verb, and the job type is turned into an audit
 * context. The job's user is kept, and getUser falls back to the inherited user when the job had
 * none.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.SystemUserConext;

public class JobSystemAuditEvent extends SystemAuditEvent {
	
	protected ZalmerioUser user  = null;
	
	public JobSystemAuditEvent() {
		
	}
	
	public JobSystemAuditEvent(ZalmeRioQueueJob job) {
		// Starts from the system user context with empty type, action and message, which the
		// setters below replace. The job must have non-null details, or the constructor throws a
		// NullPointerException.
		super(10, SystemUserConext.getSystemUserContext() ,"", "", job.getJobType(), "");
		setType(getTypeString(job.getJobState()));
		setAction(getActionString(job.getJobState()));
		ZalmeRioQueueJobDetails details = job.getDetails();
		// For a finished job with key 42 named "Nightly", the message reads "End job(42) -
		// Nightly".
		setMessage(getActionString(job.getJobState()) + "(" + job.getJobKey() + ")" + " - " + details.getJobName());
		setContext(getAuditContext(job.getJobType()));
		setHost(details.getHost());
		setObjectType(details.getObjectType());
		setObjectId(details.getObjectId());
		ZalmeRioJobStatistics statistics = job.getStatistics();
		
		// Process time is set only for completed jobs that have statistics. It is the init time
		// plus the execute time.
		if (job.isJobCompleted() && statistics != null)
			setProcessTime(statistics.getAuditTime());
		
		
		user = job.getUser();
		
	}
	
	protected String getTypeString(int type) {
		switch(type) {
			case ZalmeRioQueueJob.STARTED_JOB_STATE:
			case ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE:
				return "START JOB";
			case ZalmeRioQueueJob.FINISH_JOB_STATE:
			case ZalmeRioQueueJob.FINISH_GROUP_JOBS_STATE:
				return "END JOB";
			case ZalmeRioQueueJob.IGNORE_JOB_STATE:
				return "IGNORE JOB";
			case ZalmeRioQueueJob.CANCEL_JOB_STATE:
			case ZalmeRioQueueJob.STOP_JOB_STATE:
				return "STOP JOB";
		}
		
		return String.valueOf(type);
	}
	
	protected String getActionString(int type) {
		switch(type) {
			case ZalmeRioQueueJob.STARTED_JOB_STATE:
			case ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE:
				return "Start job";
			case ZalmeRioQueueJob.FINISH_JOB_STATE:
			case ZalmeRioQueueJob.FINISH_GROUP_JOBS_STATE:
				return "End job";
			case ZalmeRioQueueJob.IGNORE_JOB_STATE:
				return "Ignore job";
			case ZalmeRioQueueJob.CANCEL_JOB_STATE:
			case ZalmeRioQueueJob.STOP_JOB_STATE:
				return "Cancel job";
		}
		
		return "Job";
	}
	
	/**
	 * Job types that are not listed, including null, are returned unchanged.
	 */
	protected String getAuditContext(String jobType) {
		if ("indexing".equals(jobType))
			return "SEARCH_ENGINE";
		if ("collection".equals(jobType))
			return "LOG_COLLECTION";
		if ("dashboard".equals(jobType))
			return "DASHBOARD";
		if ("monitor".equals(jobType))
			return "MONITORS";
		if ("report".equals(jobType))
			return "REPORTS";
		
		return jobType;
	}

	protected ZalmerioUser getUser() {
        if (user == null) {
        	return super.getUser();
        } else {
        	return user;
        }
    }
}

/*
 * Base queue job holding an id, job and queue state codes, details, policies, statistics and a
 * list of state listeners. setJobState is the central path: it guards stopped jobs, notifies
 * listeners, runs completion handling and then auditing, and finally stamps the change time.
 * Subclasses hook in through getPrefixId, isNeedToAudit, doCompleted, updateBasicString and
 * createStatistics. Listeners, user, executer and management references are transient, so they are
 * reset to defaults on deserialization; readObject supplies a fresh, empty listener list.
 */
package zalmerio.eye.jobs.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.entities.ZalmerioUser;

public class ZalmeRioQueueJob implements Serializable, Cloneable{

	private static final long serialVersionUID = 3882845255185585260L;
	protected static final Logger log=Logger.getLogger(ZalmeRioQueueJob.class);
	
	public static final String ID_ATT= "id";
	public static final String GROUP_ID_ATT= "groupId";
	public static final String JOB_STATE_ATT= "jobState";
	public static final String QUEUE_STATE_ATT= "queueState";
	public static final String CREATED_TIME_ATT= "createdTime";
	
	/**
	 * Job state codes. FINISH, IGNORE and CANCEL count as completed; INIT and STARTED count as
	 * started.
	 */
	public static final int NO_JOB_STATE=0;
	public static final int QUEUE_JOB_STATE=1;
	public static final int WORKING_JOB_STATE=2;
	public static final int INIT_JOB_STATE=3;
	public static final int STARTED_JOB_STATE=4;
	public static final int FINISH_JOB_STATE=5;
	public static final int IGNORE_JOB_STATE=6;
	public static final int CANCEL_JOB_STATE=7;
	public static final int STOP_JOB_STATE=8;
	public static final int STARTED_GROUP_JOBS_STATE=9;
	public static final int FINISH_GROUP_JOBS_STATE=10;
	public static final int WAIT_TO_START_JOB_STATE=11;
	
	public static final int NO_QUEUE_STATE=0;
	public static final int INIT_QUEUE_STATE=1;
	public static final int PREPARE_MANAGE_QUEUE_STATE=2;
	public static final int MANAGE_QUEUE_STATE=3;
	public static final int WORKING_QUEUE_STATE=4;
	
	public static final String MONITOR_JOB_TYPE="monitor";
	public static final String INDEXING_JOB_TYPE="indexing";
	public static final String REPORT_JOB_TYPE="report";
	public static final String COLLECTION_JOB_TYPE="collection";
	public static final String DASHBOARD_JOB_TYPE="dashboard";
	public static final String WIDGET_JOB_TYPE="widget";
	
	public static final int USER_JOB_LEVEL=100;
	
	/**
	 * Static counter shared by all instances. It keeps ids distinct when several jobs are created
	 * in the same millisecond.
	 */
	protected static long counter=0;

	protected transient ZalmeRioQueueJobExecuter jobExecuter= null;
	protected transient ZalmeRioJobManagment jobManagment=null;
	protected transient ZalmerioUser user=null;
	/**
	 * Transient, so deserialization would leave it null; readObject replaces it with an empty
	 * list.
	 */
	protected transient ArrayList jobStateListeners=new ArrayList();
	
	
	protected ZalmeRioQueueJobDetails details= null;
	protected JobExecutionPolicy executionPolicy=null;
	protected ZalmeRioJobStatistics statistics=null;
	protected JobStatisticsPolicy statisticsPolicy=null;
	protected ZalmeRioJobExecutionInformation executinInformation=null;
	protected JobStatus jobStatus=null;

	protected String jobId= null;
	/**
	 * -1 means no level has been set.
	 */
	protected int jobLevel=-1;
	protected int jobState=NO_JOB_STATE;
	protected int queueState=NO_QUEUE_STATE;
	protected long createdTime=-1;
	/**
	 * Starts equal to createdTime and is updated at the end of each accepted setJobState call.
	 */
	protected long stateChangeTime=-1;
	
	public ZalmeRioQueueJob() {
		jobId=createNextJobId();
		createdTime=System.currentTimeMillis();
		stateChangeTime=createdTime;
	}

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details) {
		this();
		this.details=details;
	}
	
	/**
	 * Restores the serialized fields and installs an empty listener list. Listeners registered
	 * before serialization are not restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		jobStateListeners=new ArrayList();
	}
	
	public void init()
	{
		
	}
	
	/**
	 * Ids are formed as prefix, current millis, underscore, counter; for example job_<millis>_1
	 * for the first job. Subclasses change only the prefix.
	 */
	protected String createNextJobId()
	{
		long cnt=++counter;
		return getPrefixId()+System.currentTimeMillis()+"_"+cnt;
	}
	
	protected String getPrefixId()
	{
		return "job_";
	}
	
	public ZalmeRioQueueJobExecuter getJobExecuter() {
		return jobExecuter;
	}

	public void setjobExecuter(ZalmeRioQueueJobExecuter jobExecuter) {
		this.jobExecuter = jobExecuter;
	}

	public ZalmeRioQueueJobDetails getDetails() {
		return details;
	}

	public void setDetails(ZalmeRioQueueJobDetails details) {
		this.details = details;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getJobState() {
		return this.jobState;
	}

	public boolean isCanceled() {
		if (getJobState()==CANCEL_JOB_STATE)
			return true;
		return false;
	}
	
	public boolean isStopped() {
		if (getJobState()==STOP_JOB_STATE)
			return true;
		return false;
	}
	
	
	public String getHost() {
	
		// Null when no details are set; the group treats such jobs as localhost.
		return details==null?null:details.getHost();
	}

	public boolean isJobCompleted()
	{
		return isStateCompleted(jobState);
	}
	
	/**
	 * FINISH, IGNORE and CANCEL are final states; WORKING and STOP are not.
	 */
	protected boolean isStateCompleted(int jobState)
	{
		if ((jobState==FINISH_JOB_STATE) || (jobState==IGNORE_JOB_STATE)
				|| (jobState==CANCEL_JOB_STATE) )
			return true;
		else
			return false;
	}

	/**
	 * WORKING does not count as started here, only INIT and STARTED do.
	 */
	public boolean isJobStarted()
	{
		if ((jobState==INIT_JOB_STATE) || (jobState==STARTED_JOB_STATE))
			return true;
		else
			return false;
	}

	/**
	 * Synchronized on the job, so listeners and doCompleted run while this job's monitor is held.
	 */
	public synchronized void setJobState(int jobState) {
		
		// A stopped job accepts only a completed state. For example, STOP then STARTED is ignored,
		// while STOP then CANCEL or FINISH is applied.
		if (this.jobState==STOP_JOB_STATE)
		{
			if (isStateCompleted(jobState)==false)
				return;
		}
		
		int oldState=this.jobState;
		this.jobState=jobState;
		
		if (log.isDebugEnabled())
			log.debug("Set job state to "+getJobStateString()+" for job - "+this);
		
		// Listeners are notified before doCompleted because doCompleted clears the listener list;
		// reversing the order would hide completions from listeners.
		fireStateChange(oldState, jobState);
		if (isJobCompleted())
		{
			doCompleted();
		}
		// Auditing runs after completion handling and is decided from the new state.
		checkForAudit();
		
		// Stamped last. It stays unchanged when a stopped job rejects the new state.
		stateChangeTime=System.currentTimeMillis();
	}

	protected void checkForAudit() {
		
		if (isNeedToAudit())
		{
			doAudit();
		}
		
	}

	/**
	 * Base auditing covers only IGNORE and CANCEL; subclasses can widen it.
	 */
	protected boolean isNeedToAudit() {
		if ((jobState==IGNORE_JOB_STATE) || (jobState==CANCEL_JOB_STATE) )
			return true;
		else
			return false;
		
	}

	protected void doAudit() {
		
		JobSystemAuditEvent auditEvent= new JobSystemAuditEvent(this);
		AuditManager.getInstance().write(auditEvent);
		
	}

	/**
	 * Clearing the listeners means a completed job sends no further events. The status, if set, is
	 * marked finished.
	 */
	protected void doCompleted() {
		jobStateListeners.clear();
		if (jobStatus!=null)
			jobStatus.setFinish(true);
	}

	public int getQueueState() {
		return queueState;
	}
	
	public void setQueueState(int queueState) {
		this.queueState = queueState;
	}
	
	/**
	 * Instantiates the class named in details through ClassResourceManager. Returns null when
	 * details are absent or the class name is null or empty, and does not store the result in
	 * jobExecuter.
	 */
	public  ZalmeRioQueueJobExecuter createZalmeRioQueueJobExecuter() {

		if ((details!=null) && (details.getExecuterClass()!=null)
				&& (details.getExecuterClass().length()>0))
		{
			String className=details.getExecuterClass();
			ZalmeRioQueueJobExecuter executer=(ZalmeRioQueueJobExecuter) 
				ClassResourceManager.createObject(className);
			return executer;
		}
		return null;
	}
	/**
	 * States without a case, such as PREPARE_MANAGE_QUEUE_STATE, print as their number, for
	 * example "2".
	 */
	public String getQueueStateString()
	{
		switch (queueState) {
		case NO_QUEUE_STATE:
			return "No State";
		case INIT_QUEUE_STATE:
			return "Init State";
		case MANAGE_QUEUE_STATE:
			return "Manage State";
		case WORKING_QUEUE_STATE:
			return "Working State";
		default:
			return String.valueOf(queueState);
		}
	}
	public String getJobStateString()
	{
		switch (jobState) {
		case NO_JOB_STATE:
			return "No Job State";
		case QUEUE_JOB_STATE:
			return "Queue Job State";
		case WORKING_JOB_STATE:
			return "Working Job State";
		case INIT_JOB_STATE:
			return "Init Job State";
		case STARTED_JOB_STATE:
			return "Start Job State";
		case FINISH_JOB_STATE:
			return "Finish Job State";
		case IGNORE_JOB_STATE:
			return "Ignore Job State";
		case CANCEL_JOB_STATE:
			return "Cancel Job State";
		case STOP_JOB_STATE:
			return "Stop Job State";
		case STARTED_GROUP_JOBS_STATE:
			return "Start Group Jobs State";
		case FINISH_GROUP_JOBS_STATE:
			return "Finish Group Jobs State";
		case WAIT_TO_START_JOB_STATE:
			return "Wait to Start Job State";

		default:
			return String.valueOf(jobState);
		}
	}
	
	/**
	 * Writes the basic attributes from updateBasicString, which subclasses extend, followed by the
	 * details text.
	 */
	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		updateBasicString(buffer);
		if (details!=null)
			buffer.append(details.toString());
		return buffer.toString();
	}

	protected void updateBasicString(StringBuffer buffer)
	{
		buffer.append(ID_ATT).append("=").append(getJobId());
		// The group id comes from details and prints as empty text when absent.
		buffer.append(",").append(GROUP_ID_ATT).append("=").append((getGroupJobId()==null)?"":getGroupJobId());
		buffer.append(",").append(QUEUE_STATE_ATT).append("=").append(getQueueStateString());
		buffer.append(",").append(JOB_STATE_ATT).append("=").append(getJobStateString());
		buffer.append(",").append(CREATED_TIME_ATT).append("=").append(getCreatedTime());
	
	}

	public String getDebugString()
	{
		return toString();
	}
	
	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public String getJobKey() {
		return details==null?null:details.getJobKey();
	}

	public ZalmeRioJobManagment getJobManagment() {
		return jobManagment;
	}

	public void setJobManagment(ZalmeRioJobManagment jobManagment) {
		this.jobManagment = jobManagment;
	}

	public JobExecutionPolicy getExecutionPolicy() {
		return executionPolicy;
	}

	public void setExecutionPolicy(JobExecutionPolicy executionPolicy) {
		this.executionPolicy = executionPolicy;
	}
	
	public void addZalmeRioJobStateListener(ZalmeRioJobStateListener listener)
	{
		jobStateListeners.add(listener);
	}
	
	public void removeZalmeRioJobStateListener(ZalmeRioJobStateListener listener)
	{
		jobStateListeners.remove(listener);
	}
	
	/**
	 * Builds one event with the old and new state and passes it to each listener in registration
	 * order.
	 */
	public void fireStateChange(int oldState, int newState){
		ZalmeRioJobStateEvent event=new ZalmeRioJobStateEvent(this,oldState,newState);
		for (int i = 0; i < jobStateListeners.size(); i++) {
			ZalmeRioJobStateListener listener=(ZalmeRioJobStateListener) jobStateListeners.get(i);
			listener.stateChanged(event);
		}
	}

	public String getJobType() {
		return details==null?null:details.getJobType();
	}

	public String getGroupJobId() {
		return details==null?null:details.getGroupJobId();
	}

	public String getJobName() {
		return details==null?null:details.getJobName();
	}
	
	/**
	 * Created lazily through createStatistics, so a subclass that overrides it decides which
	 * statistics type is used.
	 */
	public ZalmeRioJobStatistics getStatistics() {
		if (statistics==null)
			createStatistics();
		return statistics;
	}
	
	public void setStatistics(ZalmeRioJobStatistics statistics) {
		this.statistics = statistics;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public JobStatisticsPolicy getStatisticsPolicy() {
		return statisticsPolicy;
	}

	public void setStatisticsPolicy(JobStatisticsPolicy statisticsPolicy) {
		this.statisticsPolicy = statisticsPolicy;
	}

	/**
	 * Falls back to NORMAL_PRIORITY when no execution policy is set.
	 */
	public int getPriority()
	{
		return (executionPolicy==null)?JobExecutionPolicy.NORMAL_PRIORITY:
			executionPolicy.getPriority();
	}

	public ZalmerioUser getUser() {
		return user;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}

	public void createStatistics() {
		if (statistics==null)
			statistics=new ZalmeRioJobStatistics();
	}

	/**
	 * Object.clone gives a shallow copy. Every field, transient ones included, is copied as a
	 * reference, so the copy shares details, status and the listener list.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getSupportTextInfo() {
		StringBuffer buffer=new StringBuffer();
		updateBasicString(buffer);
		if (details!=null)
			buffer.append(details.toString());
		return buffer.toString();
	}

	public ZalmeRioJobExecutionInformation getExecutinInformation() {
		if (executinInformation==null)
			executinInformation=new ZalmeRioJobExecutionInformation();
		return executinInformation;
	}

	public void setExecutinInformation(
			ZalmeRioJobExecutionInformation executinInformation) {
		this.executinInformation = executinInformation;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	/**
	 * Null when no status object is set.
	 */
	public String getJobCurrentStatus() {
		JobStatus status=getJobStatus();
		return status!=null?status.getCurrentStatus():null;
	}

	/**
	 * A job in INIT or STARTED becomes STOP. Any other unfinished job, including WORKING, becomes
	 * CANCEL. A completed job is left as it is.
	 */
	public void stopJob() {
		
		synchronized (this) {
			if (isJobStarted())
				setJobState(STOP_JOB_STATE);
			else if (isJobCompleted()==false)
				setJobState(CANCEL_JOB_STATE);
		}
		
	}
	
	/**
	 * True only when a policy is set and its priority equals USER_PRIORITY.
	 */
	public boolean isUserJob()
	{
		return (executionPolicy==null)?false:
			executionPolicy.getPriority()==JobExecutionPolicy.USER_PRIORITY;
	}
}

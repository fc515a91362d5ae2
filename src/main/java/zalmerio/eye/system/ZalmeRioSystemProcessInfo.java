/*
 * Describes one tracked system process: its kind, id, display name, owner, job status, CPU limit,
 * start time and starting thread, plus the object it works on and that object's host. The factory
 * methods build an instance from a request context and an optional CPU limit. When no host is
 * given, they can fill it in from the object. timeComparator orders instances by start time.
 */
package zalmerio.eye.system;

import java.util.Comparator;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

public class ZalmeRioSystemProcessInfo {
	
	
	
	public static final Comparator timeComparator =   new Comparator(){

		public int compare(Object o1, Object o2) {
			
			
			// Anything that is not a process info compares as -1, whichever argument position it
			// is in.
			if(!(o1 instanceof  ZalmeRioSystemProcessInfo ) || !( o2 instanceof  ZalmeRioSystemProcessInfo )) {
				return -1;
			}
			
			ZalmeRioSystemProcessInfo r1 =  (ZalmeRioSystemProcessInfo)o1;
			ZalmeRioSystemProcessInfo r2 =  (ZalmeRioSystemProcessInfo)o2;
			long time = r1.getStartTime();
			long time2 = r2.getStartTime();
			long diff = time-time2;
			// Uses only the sign of the difference. Starts at 1000 and 2500 give -1, so the
			// earlier process sorts first.
			return diff>0 ? 1 : diff<0 ? -1 :0;
		}};

	
	
	/**
	 * -1 marks an instance built with the no-argument constructor that has not yet been given a
	 * start time.
	 */
	protected long startTime = -1;
	
	protected String type = "";

	protected Object id = "";
	

	protected String name = "";


protected String desc = "";

protected ZalmeRioSystemProcess process = null;



protected  ZalmerioUser user = null;

protected JobStatus jobStatus = null;


protected String threadName="";

/**
 * -1 means no CPU limit was supplied; see createProcessInfo.
 */
protected double cpu = -1;

protected String objectType;
protected String objectId;
protected String objectName;
protected String host;



public ZalmeRioSystemProcessInfo() {
	super();
}

public ZalmeRioSystemProcessInfo(String type, Object id, String name, String desc, ZalmeRioSystemProcess process, ZalmerioUser user, JobStatus jobStatus, double cpu) {
	super();
	this.type = type;
	this.id = id;
	this.name = name;
	this.desc = desc;
	this.process = process;
	this.user = user;
	this.jobStatus = jobStatus;
	this.cpu = cpu;
	// Records the moment of construction and the name of the thread that builds the instance.
	this.startTime = System.currentTimeMillis();
	this.threadName = Thread.currentThread().getName();
}

public long getStartTime() {

	return startTime;
}


public void setStartTime(long startTime) {

	this.startTime = startTime;
}


public ZalmeRioSystemProcess getProcess() {

	return process;
}


public void setProcess(ZalmeRioSystemProcess process) {

	this.process = process;
}


public ZalmerioUser getUser() {

	return user;
}


public void setUser(ZalmerioUser user) {

	this.user = user;
}


public JobStatus getJobStatus() {

	return jobStatus;
}


public void setJobStatus(JobStatus jobStatus) {

	this.jobStatus = jobStatus;
}


public String getType() {

	return type;
}



public void setType(String type) {

	this.type = type;
}





public String getName() {

	return name;
}





public void setName(String name) {

	this.name = name;
}

public Object getId() {
	// Never returns null: an instance without an id stands for itself, and the process registry
	// uses that value as its map key.
	return id==null ? this : id;
}





public void setId(Object id) {

	this.id = id;
}





public String getDesc() {

	return desc;
}





public void setDesc(String desc) {

	this.desc = desc;
}





public String getThreadName() {

	return threadName;
}





public void setThreadName(String threadName) {

	this.threadName = threadName;
}

public double getCpu() {
	return cpu;
}

public void setCpu(double cpu) {
	this.cpu = cpu;
}


public static  ZalmeRioSystemProcessInfo createProcessInfo(String type, 
		String id, 
		String name, 
		String desc, 
		ZalmeRioSystemProcess process, 
		UserContext context,
		JobStatus jobStatus,
		CPULimitation cpuLimit) {
	
	// Stays -1 when no CPU limitation is given.
	double cpu = -1;
	if(cpuLimit!=null) {
		cpu = cpuLimit.getCpuLimit();
	}
	// The user is unwrapped from the context's user. A null context or a null user wrapper gives a
	// null user.
	ZalmeRioSystemProcessInfo procInfo = new ZalmeRioSystemProcessInfo(
			type, 
			id, 
			name, 
			desc, 
			process, 
			context!=null && context.getUser()!=null ? context.getUser().getUser(): null,
			jobStatus,cpu);
	
	return procInfo;
	
}

public static  ZalmeRioSystemProcessInfo createProcessInfo(String type, 
		String id, 
		String name, 
		String desc, 
		ZalmeRioSystemProcess process, 
		UserContext context,
		JobStatus jobStatus,
		CPULimitation cpuLimit,
		String objectType, 
		String  objectId, 
		String  objectName, 
		String host
		) {
	
	ZalmeRioSystemProcessInfo info = createProcessInfo( type, 
			 id, 
			 name, 
			 desc, 
			 process, 
			 context,
			 jobStatus,
			 cpuLimit);
info.setObjectId(objectId);
info.setObjectType(objectType);
info.setObjectName(objectName);
info.setHost(host);
// derive the host from the object when none was given
if(host==null && objectType!=null && objectId!=null) {
	// For a Log, objectId is looked up in the host manager's cache of log hosts. For a Host, the
	// id itself is the host.
	if(objectType.equals("Log")) {
		info.setHost(HostsManager.getInstance().getCachedHostForLog(objectId));
	}else if(objectType.equals("Host")) {
		info.setHost(objectId);
	}
}

	return info;
}

public static  ZalmeRioSystemProcessInfo createProcessInfo(String type, 
		String id, 
		String name, 
		String desc, 
		ZalmeRioSystemProcess process, 
		UserContext context,
		JobStatus jobStatus,
		CPULimitation cpuLimit,
		LinearBrowsingManager lbm) {
	
	// Records the browsing manager's log as the object and passes no host, so the host is derived
	// from the log id. A null manager leaves the object id and name null, which skips that lookup.
	return createProcessInfo(type, 
			id, 
			name, 
			desc, 
			process, 
			context,
			jobStatus,
			cpuLimit,
			"Log",
			lbm==null ? null :  lbm.getId(),
			lbm==null ? null :  lbm.getName(),
			null);
	
}

public String getObjectType() {
	return objectType;
}

public void setObjectType(String objectType) {
	this.objectType = objectType;
}

public String getObjectId() {
	return objectId;
}

public void setObjectId(String objectId) {
	this.objectId = objectId;
}

public String getObjectName() {
	return objectName;
}

public void setObjectName(String objectName) {
	this.objectName = objectName;
}

public String getHost() {
	return host;
}

public void setHost(String host) {
	this.host = host;
}




}

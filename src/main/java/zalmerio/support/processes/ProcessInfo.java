/*
 * Holds a snapshot of one system process for support output: the identity fields kept by the base
 * class plus timing, CPU, thread, user, host and the object the process works on. init copies
 * these values from a ZalmeRioSystemProcessInfo. getAsXml then writes them as attributes of a
 * ProcessInfo element, and toString renders them as comma-separated name=value pairs. Numeric
 * fields start at -1 to mean unset. Both outputs skip the start time and run time unless they are
 * positive, and skip the percent unless it is non-negative.
 */
package zalmerio.support.processes;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.support.SupportInfo;

public class ProcessInfo extends SupportInfo{
	
	private static final long serialVersionUID = -2712397339243572918L;
	
	public static final String PROCESS_INFO_TAG = "ProcessInfo" ;
	public static final String START_TIME_ATT = "startTime" ;
	public static final String RUN_TIME_ATT = "runTime" ;
	public static final String STATUS_MSG_ATT = "statusMsg" ;
	public static final String STATUS_PERCENT_ATT = "statusPercent" ;
	public static final String CPU_ATT = "cpu" ;
	public static final String THREAD_NAME_ATT = "threadName" ;
	public static final String USER_ATT = "user" ;
	public static final String HOST_ATT = "host" ;
	public static final String OBJECT_TYPE_ATT = "objectType" ;
	public static final String OBJECT_ID_ATT = "objectId" ;
	public static final String OBJECT_NAME_ATT = "objectName" ;
	
	/**
	 * Epoch milliseconds, since it is turned into a Date for output; -1 means unknown.
	 */
	protected long startTime = -1 ;
	protected long runTime = -1 ;
	protected String statusMessage = "" ;
	/**
	 * init never fills this, so it stays -1 and the percent is left out of both outputs unless
	 * setStatusPecent is called.
	 */
	protected double statusPecent = -1 ;
	/**
	 * Unlike the other numeric fields, this is written to XML and toString even while it is still
	 * -1.
	 */
	protected double cpu = -1 ;
	protected String threadName = "" ;
	protected String user = "" ;
	protected String host = "" ;
	protected String objectType = "" ;
	protected String objectId = "" ;
	protected String objectName = "" ;

	
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportInfo#getTagName()
	 */
	@Override
	public String getTagName() {
		return PROCESS_INFO_TAG;
	}
	
	/**
	 * Measures run time against the current clock; see the two-argument form.
	 */
	public void init(ZalmeRioSystemProcessInfo process) { 
		this.init(process, System.currentTimeMillis()) ;
	}
	
	/**
	 * Run time is now minus the process start time, so passing the same now to several calls
	 * measures every process against one instant. process.getId() must not be null. A missing user
	 * or job status becomes an empty string. Host, thread name and object fields are copied as
	 * given and may be null, in which case both outputs omit them.
	 */
	public void init(ZalmeRioSystemProcessInfo process , long now){
		this.setId(process.getId().toString()) ;
		this.setName(process.getName()) ;
		this.setDescription(process.getDesc()) ;
		this.setType(process.getType()) ;
		this.setExists(true) ;
		
		this.setStartTime(process.getStartTime()) ;
		this.setRunTime(now - process.getStartTime()) ;
		this.setCpu(process.getCpu()) ;
		this.setThreadName(process.getThreadName()) ;		
		this.setUser(process.getUser() == null ? "" : process.getUser().getName()) ;
		this.setHost(process.getHost()) ;
		
		this.setObjectType(process.getObjectType()) ;
		this.setObjectId(process.getObjectId()) ;
		this.setObjectName(process.getObjectName()) ;
		
		
		JobStatus jobStatus = process.getJobStatus() ;
		String status = jobStatus == null ? null : jobStatus.getCurrentStatus() ;
		if(status == null){
			status = "" ;
		}
		this.setStatusMessage(status);
	}
	
	@Override
	public Element getAsXml(Document doc){
		// The base element already carries the inherited fields; the attributes below are added to
		// it using the inherited date and decimal formatters.
		Element elem = super.getAsXml(doc) ;

		if(this.startTime > 0){
			elem.setAttribute(START_TIME_ATT, dateFormat.format(new Date(this.startTime))) ;
		}
		
		if(this.runTime > 0){
			// minutes, with the fraction shown as seconds
			double time = this.runTime / (60D * 1000D) ;
			// Example: a run time of 90000 ms is 1.5 minutes; floor gives 1 and 0.5 * 60 / 100
			// adds 0.30, so the value 1.30 reads as one minute thirty seconds before formatting.
			time = Math.floor(time) + (time % 1) * 60D / 100D ;
			
			elem.setAttribute(RUN_TIME_ATT, decFormat.format(time)) ;
		}
		
		// These null checks only matter when init or a setter stored null, since the string fields
		// start empty; an empty string is still written as an empty attribute.
		if(this.statusMessage != null){
			elem.setAttribute(STATUS_MSG_ATT, statusMessage) ;
		}
		
		if(this.statusPecent >= 0){
			elem.setAttribute(STATUS_PERCENT_ATT, decFormat.format(statusPecent)) ;
		}
		
		
		// Written unconditionally, so an unset CPU appears as -1.0.
		elem.setAttribute(CPU_ATT, String.valueOf(this.cpu)) ;
		if(this.threadName != null){
			elem.setAttribute(THREAD_NAME_ATT, threadName) ;
		}
		
		if(this.user != null){
			elem.setAttribute(USER_ATT, user) ;
		}
		
		if(this.host != null){
			elem.setAttribute(HOST_ATT, host) ;
		}
		
		if(this.objectType != null){
			elem.setAttribute(OBJECT_TYPE_ATT, objectType) ;
		}
		
		if(this.objectId != null){
			elem.setAttribute(OBJECT_ID_ATT, objectId) ;
		}
		
		if(this.objectName != null){
			elem.setAttribute(OBJECT_NAME_ATT, objectName) ;
		}
		
		return elem ;
	}
	

	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getRunTime() {
		return runTime;
	}
	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public double getStatusPecent() {
		return statusPecent;
	}
	public void setStatusPecent(double statusPecent) {
		this.statusPecent = statusPecent;
	}
	public double getCpu() {
		return cpu;
	}
	public void setCpu(double cpu) {
		this.cpu = cpu;
	}
	public String getThreadName() {
		return threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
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
	
	@Override
	public String toString(){
		// Each later entry is prefixed with a comma and space, and values are skipped by the same
		// rules as in getAsXml.
		StringBuffer buffer = new StringBuffer() ;
		
		if(this.startTime > 0){
			buffer.append(START_TIME_ATT).append("=") ;
			buffer.append(dateFormat.format(new Date(this.startTime))) ;
		}
		
		if(this.runTime > 0){
			double time = this.runTime / (60D * 1000D) ;
			// Same minutes-and-seconds conversion as in getAsXml, e.g. 90000 ms gives 1.30.
			time = Math.floor(time) + (time % 1) * 60D / 100D ;
			
			buffer.append(", ").append(RUN_TIME_ATT).append("=") ;
			buffer.append(decFormat.format(time)) ;
		}
		
		if(this.statusMessage != null){
			buffer.append(", ").append("id").append("=") ;
			buffer.append(statusMessage) ;
		}
		
		if(this.statusPecent >= 0){
			buffer.append(", ").append(STATUS_PERCENT_ATT).append("=") ;
			buffer.append(decFormat.format(statusPecent)) ;
		}
		
		
		buffer.append(", ").append(CPU_ATT).append("=") ;
		buffer.append(String.valueOf(this.cpu)) ;
		if(this.threadName != null){
			buffer.append(", ").append(THREAD_NAME_ATT).append("=") ;
			buffer.append(threadName) ;
		}
		
		if(this.user != null){
			buffer.append(", ").append(USER_ATT).append("=") ;
			buffer.append(user) ;
		}
		
		if(this.host != null){
			buffer.append(", ").append(HOST_ATT).append("=") ;
			buffer.append(host) ;
		}
		
		if(this.objectType != null){
			buffer.append(", ").append(OBJECT_TYPE_ATT).append("=") ;
			buffer.append(objectType) ;
		}
		
		if(this.objectId != null){
			buffer.append(", ").append(OBJECT_ID_ATT).append("=") ;
			buffer.append(objectId) ;
		}
		
		if(this.objectName != null){
			buffer.append(", ").append(OBJECT_NAME_ATT).append("=") ;
			buffer.append(objectName) ;
		}
		
		return buffer.toString() ;
	}

}

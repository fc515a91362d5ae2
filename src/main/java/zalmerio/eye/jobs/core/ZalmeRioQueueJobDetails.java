/*
 * Serializable value holder for a job's descriptive data: key, type and name, the target object,
 * log id, host, applications, executer class name, group id, and a map of extra named values.
 * toString always renders key, name and type, and renders the object attributes only when an
 * object id is set.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.HashMap;

public class ZalmeRioQueueJobDetails implements Serializable{

	private static final long serialVersionUID = -7408663903357749863L;
	
	public static final String KEY_ATT="key";
	public static final String NAME_ATT="name";
	public static final String TYPE_ATT="type";
	public static final String OBJECT_ID_ATT="objectId";
	public static final String OBJECT_TYPE_ATT="objectType";
	public static final String LOG_ID_ATT="logId";
	public static final String HOST_ATT="host";
	public static final String APPS_ATT="apps";

	protected String objectId= null;
	
	protected String objectType= null;

	protected String host= null;
	
	protected String logId=null;
	
	protected String applications= null;
	
	/**
	 * Extra named values. getExtraData handles a null map, and setExtraData recreates the map when
	 * it is null.
	 */
	protected HashMap extraDetails= new HashMap();

	/**
	 * Class name that ZalmeRioQueueJob.createZalmeRioQueueJobExecuter instantiates to build the
	 * executer.
	 */
	protected String executerClass= null;

	protected String jobName=null;
	protected String groupJobId=null;
	protected String jobKey=null;
	protected String jobType=null;
	
	public ZalmeRioQueueJobDetails() {
	}
	
	

	public ZalmeRioQueueJobDetails(String jobKey, String jobType, String jobName) {
		this.jobKey=jobKey;
		this.jobType=jobType;
		this.jobName=jobName;
	}



	public String getObjectId() {
		return objectId;
	}



	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}



	public String getObjectType() {
		return objectType;
	}



	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}



	public String getHost() {
		return host;
	}



	public void setHost(String host) {
		this.host = host;
	}



	public String getApplications() {
		return applications;
	}



	public void setApplications(String applications) {
		this.applications = applications;
	}



	public HashMap getExtraDetails() {
		return extraDetails;
	}



	public void setExtraDetails(HashMap extraDetails) {
		this.extraDetails = extraDetails;
	}



	/**
	 * Returns null when the map is null or the key is absent.
	 */
	public Object getExtraData(String key)
	{
		return extraDetails==null?null:extraDetails.get(key);
	}
	
	public void setExtraData(String key,Object value)
	{
		if (extraDetails==null)
			extraDetails=new HashMap();
		extraDetails.put(key, value);
	}



	public String getExecuterClass() {
		return executerClass;
	}



	public void setExecuterClass(String executerClass) {
		this.executerClass = executerClass;
	}



	public String getLogId() {
		return logId;
	}



	public void setLogId(String logId) {
		this.logId = logId;
	}



	public String getJobName() {
		return jobName;
	}



	public void setJobName(String jobName) {
		this.jobName = jobName;
	}



	public String getGroupJobId() {
		return groupJobId;
	}



	public void setGroupJobId(String groupJobId) {
		this.groupJobId = groupJobId;
	}



	public String getJobKey() {
		return jobKey;
	}



	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}



	public String getJobType() {
		return jobType;
	}



	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	
	/**
	 * Writes key, name and type, with empty text for nulls. A leading comma is added only when the
	 * buffer already holds text.
	 */
	protected void updateBasicString(StringBuffer buffer)
	{
		if (buffer.length()>0)
			buffer.append(",");
		
		
		buffer.append(KEY_ATT).append("=").append((getJobKey()==null)?"":getJobKey());
		buffer.append(",").append(NAME_ATT).append("=").append((getJobName()==null)?"":getJobName());
		buffer.append(",").append(TYPE_ATT).append("=").append((getJobType()==null)?"":getJobType());
	}
	
	/**
	 * Writes object id, object type, log id, host and applications in the same way, with nulls as
	 * empty text.
	 */
	protected void updateObjectString(StringBuffer buffer)
	{
		if (buffer.length()>0)
			buffer.append(",");
		
		buffer.append(OBJECT_ID_ATT).append("=").append((getObjectId()==null)?"":getObjectId());
		buffer.append(",").append(OBJECT_TYPE_ATT).append("=").append((getObjectType()==null)?"":getObjectType());
		buffer.append(",").append(LOG_ID_ATT).append("=").append((getLogId()==null)?"":getLogId());
		buffer.append(",").append(HOST_ATT).append("=").append((getHost()==null)?"":getHost());
		buffer.append(",").append(APPS_ATT).append("=").append((getApplications()==null)?"":getApplications());
	}
	
	/**
	 * Example: key k, name n, type t and no object id give key=k,name=n,type=t. With object id 7
	 * the text continues with ,objectId=7,objectType=,logId=,host=,apps=.
	 */
	public String toString() {
		StringBuffer buffer=new StringBuffer();
		updateBasicString(buffer);

		// An empty object id is treated like null, so the object attributes are left out.
		if ((objectId!=null) && (objectId.length()>0))
			updateObjectString(buffer);
		return buffer.toString();
	}
	
}

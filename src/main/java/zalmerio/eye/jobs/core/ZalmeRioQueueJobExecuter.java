/*
 * Base for queue job executers. initTask stores the request and a fresh JobStatus. A subclass's
 * execute then reads its inputs from the job details through getDetailsData, stop may interrupt
 * it, and dispose releases whatever it holds.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

public abstract class ZalmeRioQueueJobExecuter
{
	protected Logger log = Logger.getLogger(getClass());
	
	public  void initTask(ZalmeRioJobTaskRequest req) throws Exception 
	{
		setReq(req);
		this.status = new JobStatus();
	}
	
	public abstract ZalmeRioJobTaskResponse execute () throws Exception;
	
	public abstract void stop() throws Exception;

	public abstract void dispose() throws Exception;
	
	protected ZalmeRioJobTaskRequest req = null;
	
	protected JobStatus status = null;
	
	
	
	public ZalmeRioJobTaskRequest getReq() {
		return req;
	}
	public void setReq(ZalmeRioJobTaskRequest req) {
		this.req = req;
	}
	
	 protected ZalmeRioQueueJob getJob ()
	 {
           return req != null ? req.getJob() : null;
	 }
	 
	 protected ZalmeRioQueueJobDetails getJobDetails ()
	 {
           ZalmeRioQueueJob job = getJob();
           return job != null ? job.getDetails() : null;
	 }
	 
	 /**
	  * Walks request, job and details in turn, and a null at any step gives null, so callers need
	  * only one null check on the result.
	  */
	 protected Object getDetailsData(String key)
	 {
          ZalmeRioQueueJobDetails details = getJobDetails();
          return details != null ? details.getExtraData(key) : null;
	 }
	 
	 
	public JobStatus getStatus() {
		return status;
	}
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	 
	 
}

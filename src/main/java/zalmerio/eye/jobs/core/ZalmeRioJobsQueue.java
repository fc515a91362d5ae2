/*
 * Abstract base for job queues. Subclasses supply init, add and next, while the base wraps next in
 * request and response form and keeps a closed flag that dispose sets.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

public abstract class ZalmeRioJobsQueue {
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected boolean isClosed = false;
	
	public ZalmeRioJobsQueue() {
		
	}

	public abstract void init() throws Exception ;
	
	public abstract void add(ZalmeRioQueueJob job) throws Exception;
	
	public abstract ZalmeRioQueueJob next() throws Exception;
	
	/**
	 * Returns the first job of the response, or null when the response is empty.
	 */
	public ZalmeRioQueueJob nextJob(ZalmeRioJobsQueueRequest request) throws Exception {
		ZalmeRioJobsQueueResponse res = next(request);
		
		return res.getJobsCount() > 0 ?
				(ZalmeRioQueueJob)res.getJobs().get(0) :
				null;
	}
	
	/**
	 * The request is not read here. The response holds at most one job and is empty when next
	 * returns null.
	 */
	public ZalmeRioJobsQueueResponse next(ZalmeRioJobsQueueRequest request) throws Exception {
		ZalmeRioJobsQueueResponse response = new ZalmeRioJobsQueueResponse();
		ZalmeRioQueueJob job  = next();
		
		if (job != null)
			response.addJob(job);
		
		return response;
	}
	
	public void dispose() throws Exception {
		isClosed = true;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}
	
	
}

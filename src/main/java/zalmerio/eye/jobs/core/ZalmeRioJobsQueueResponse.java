/*
 * Serializable list of jobs that a queue returns for a request.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ZalmeRioJobsQueueResponse implements Serializable {

	/** The java.io.Serializable version UID */
    private static final long serialVersionUID = 613808540054343051L;

	protected LinkedList list = new LinkedList();
	
	
	public ZalmeRioJobsQueueResponse() {
		
	}
	
	public void addJob(ZalmeRioQueueJob job) {
		list.add(job);
	}
	
	/**
	 * getJobs and getList both return the internal list itself, so changes made by callers show up
	 * in the response.
	 */
	public List getJobs() {
		return list;
	}

	public boolean isEmpty() {
		return list.isEmpty() ;
	}

	public int getJobsCount() {
		return list.size();
	}

	public LinkedList getList() {
		return list;
	}

	public void setList(LinkedList list) {
		this.list = list;
	}
}

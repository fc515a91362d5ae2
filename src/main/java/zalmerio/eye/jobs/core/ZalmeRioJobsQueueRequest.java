package zalmerio.eye.jobs.core;

import java.io.Serializable;

/**
 * Defaults are level 0 and no worker id. The base ZalmeRioJobsQueue.next(request) reads neither
 * field.
 */
public class ZalmeRioJobsQueueRequest implements Serializable {

	private static final long serialVersionUID = 5500266393278337906L;

	protected int jobLevel = 0;
	protected String workerId = null;

	public ZalmeRioJobsQueueRequest() {

	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	
}

/*
 * Holds the number of job executors, default 1, behind synchronized accessors, so threads see the
 * latest value written.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobManagment {
	
	protected int jobExecutersCount = 1;
	
	public ZalmeRioJobManagment() {
		
	}

	public synchronized int getJobExecutersCount() {
		return jobExecutersCount;
	}

	public synchronized void setJobExecutersCount(int jobExecutersCount) {
		this.jobExecutersCount = jobExecutersCount;
	}
	
}

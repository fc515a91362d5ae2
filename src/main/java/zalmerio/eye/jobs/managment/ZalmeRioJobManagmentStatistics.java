/*
 * Abstract base for per-job-key timing statistics: subclasses take finished-job samples through
 * addJobSampling and report an expected duration through getJobTime, which the statistics manager
 * ignores when negative.
 */
package zalmerio.eye.jobs.managment;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public abstract class ZalmeRioJobManagmentStatistics implements Serializable {

	private static final long serialVersionUID = -794814172077950936L;
	
	
	protected String jobKey = null;
	
	public ZalmeRioJobManagmentStatistics(String jobKey) {
		super();
		this.jobKey = jobKey;
	}
    public abstract void addJobSampling(ZalmeRioQueueJob job);
    
    public abstract double getJobTime();
}

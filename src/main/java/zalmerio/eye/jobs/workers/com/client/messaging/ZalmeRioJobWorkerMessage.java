/*
 * Serializable payload a worker sends to the master, holding the jobs it is working on and its
 * resource state; the server working consumer reads both and hands them to the working unit.
 */
package zalmerio.eye.jobs.workers.com.client.messaging;

import java.util.ArrayList;

import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobMessage;

public class ZalmeRioJobWorkerMessage extends ZalmeRioJobMessage{
	
	private static final long serialVersionUID = 7794920159606685494L;

	/**
	 * Starts as an empty raw list, so the getter returns null only if null was set.
	 */
	protected ArrayList workingJobsList = new ArrayList();

	protected ZalmeRioWorkingResources workingResources = null;

	public ArrayList getWorkingJobsList() {
		return workingJobsList;
	}

	public void setWorkingJobsList(ArrayList workingJobsList) {
		this.workingJobsList = workingJobsList;
	}

	public ZalmeRioWorkingResources getWorkingResources() {
		return workingResources;
	}

	public void setWorkingResources(ZalmeRioWorkingResources workingResources) {
		this.workingResources = workingResources;
	}
	
	
}

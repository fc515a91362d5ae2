package zalmerio.eye.jobs.workers.com.server.messaging;

import java.util.ArrayList;

import zalmerio.eye.jobs.workers.com.ZalmeRioJobMessage;

/**
 * The base class of master job messages
 */
public class ZalmeRioJobMasterMessage extends ZalmeRioJobMessage {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 7028600990624880908L;

	/**
	 * Holds list of jobs
	 */
	protected ArrayList jobsList=new ArrayList();

	
	
	
	
	/**
	 * @return the jobsList
	 */
	public ArrayList getJobsList() {
		// Returns the live list, so jobs a caller adds or removes change this message's contents.
		return jobsList;
	}

	/**
	 * @param jobsList the jobsList to set
	 */
	public void setJobsList(ArrayList jobsList) {
		this.jobsList = jobsList;
	}
	
	
}

/*
 * Abstract lifecycle for job communication services, with a logger named after the subclass.
 */
package zalmerio.eye.jobs.workers.com;

import org.apache.log4j.Logger;

public abstract class ZalmeRioJobCommunicationService 
{
	
	protected Logger log = Logger.getLogger(getClass());
	
	public abstract void init() throws Exception;

	public abstract void start() throws Exception;

	public abstract void dispose(); 

}

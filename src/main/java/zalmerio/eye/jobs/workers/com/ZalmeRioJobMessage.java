/*
 * Serializable message type that has no fields of its own.
 */
package zalmerio.eye.jobs.workers.com;

import java.io.Serializable;

public class ZalmeRioJobMessage implements Serializable
{

	
	private static final long serialVersionUID = 2445241050559408832L;

	
	public ZalmeRioJobMessage()
	{
		
	}
}

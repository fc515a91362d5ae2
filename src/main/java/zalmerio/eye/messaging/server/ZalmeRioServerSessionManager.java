/*
 * Holds one eagerly created server session manager; the private constructor leaves getInstance as
 * the only way to reach it.
 */
package zalmerio.eye.messaging.server;

import zalmerio.common.messaging.ZalmeRioMessageSessionManager;

public class ZalmeRioServerSessionManager extends ZalmeRioMessageSessionManager { 
	
	private static ZalmeRioServerSessionManager current = new ZalmeRioServerSessionManager();

	private ZalmeRioServerSessionManager() {
	
	}

	public static synchronized ZalmeRioServerSessionManager getInstance() {
		return current;
	}
	
}

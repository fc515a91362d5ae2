/*
 * Polling loop for a file-system job server: it keeps asking the server for the next message until
 * the server is cancelled, sleeping 500 ms whenever no message was found.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import org.jfree.util.Log;

import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobFSServerRunnable implements ZalmeRioThreadsUtilzationRunnable {

	protected ZalmeRioJobFSServer server = null;
	
	public ZalmeRioJobFSServerRunnable(ZalmeRioJobFSServer server) {
		this.server = server;
	}
	
	
	public void run() {
		if(server == null) return;
		while(!server.isCancel()) {
			try {
				boolean result = server.getNextMessage();
				if(!result ) {					
					Thread.sleep(500);
				}
			} catch (InterruptedException ie) {
				// An interrupt, including one during the sleep, ends the loop; other failures are
				// logged and polling continues.
				break;
			}
			catch (Exception e) {
				Log.error("Failed to ge next server message",e);
			}
		}
	}

	public void dispose() {
	}

	
	
}

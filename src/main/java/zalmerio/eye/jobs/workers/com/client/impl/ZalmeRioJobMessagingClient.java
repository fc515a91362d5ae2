/*
 * Wraps a client communication object as a job worker client. init connects it and obtains a
 * message executer, dispose closes it, and sendMessage performs one request-reply exchange through
 * that executer. The inherited isConnected flag becomes true only after both connect and executer
 * creation succeed.
 */
package zalmerio.eye.jobs.workers.com.client.impl;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.jobs.workers.com.client.ZalmeRioJobWorkerClient;

public class ZalmeRioJobMessagingClient extends ZalmeRioJobWorkerClient {

	protected ZalmeRioClientCommunication comm = null;
	protected ZalmeRioMessageExecuter executer = null;
	
	public void init() {
		super.init();
		isConnected = false;
		if (comm != null) {
			try {
				comm.connect();
				executer = comm.createZalmeRioMessageExecuter();
				isConnected = true;
			} catch (Exception e) {
				log.error("Failed to connect zalmerio client communication",e);
			}
		}
	}
	
	public void dispose() {
		super.dispose();
		if (comm != null) {
			comm.close();
		}
		isConnected = false;
	}
	
	public ZalmeRioMessage sendMessage(ZalmeRioMessage message) throws Exception {
		if (comm != null) {
			// The request is sent and then the reply is read from the same executer; with no
			// communication object set the method returns null.
			executer.sendMessage(message);
			return executer.receiveMessage();
		}
		return null;
	}

	public ZalmeRioClientCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioClientCommunication comm) {
		this.comm = comm;
	}

	public ZalmeRioMessageExecuter getExecuter() {
		return executer;
	}

	public void setExecuter(ZalmeRioMessageExecuter executer) {
		this.executer = executer;
	}
	
	
}

/*
 * Serves one worker's file-system message queue. init creates a file-system message server on the
 * queue directory and a thread utilization that uses this object as its runnable factory; start
 * launches it, and dispose cancels and tears both down. The runnable repeatedly calls
 * getNextMessage, which takes one message, lets the message manager create a handler, runs it, and
 * writes the reply back to the queue under the request's message id. Without a queue directory
 * nothing is created and getNextMessage always returns false.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import java.io.File;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.com.server.ZalmeRioJobWorkerServer;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageServer;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

public class ZalmeRioJobFSServer extends ZalmeRioJobWorkerServer implements ZalmeRioJobRunnableFactory {

	protected File fSQueueDir = null;
	
	protected ZalmerioFileSystemMessageServer messagingServer = null;
	
	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;

	
	
	
	protected File getFSQueueDir() {
		return fSQueueDir;
	}

	protected void setFSQueueDir(File filesSystemQueueDir) {
		this.fSQueueDir = filesSystemQueueDir;
	}

	protected ZalmerioFileSystemMessageServer getMessagingServer() {
		return messagingServer;
	}

	protected void setMessagingServer(
			ZalmerioFileSystemMessageServer messagingServer) {
		this.messagingServer = messagingServer;
	}

	public void init() {
		// isCancel is cleared before the parent init so a disposed server can be initialised again
		// and its polling loop will run.
		isCancel = false;
		super.init();
		if(fSQueueDir != null) {
			messagingServer = new ZalmerioFileSystemMessageServer();
			messagingServer.setMessagesDirectory(fSQueueDir);
			messagingServer.init();
			threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobFSServer", this,1,1);
			threadsUtilization.init();
		}
	}
	
	public void start() {
		super.start();
		if(threadsUtilization != null) {
			threadsUtilization.start();
		}
	}
	
	
	public void dispose() {
		// Setting isCancel first lets the polling loop stop on its next check before the thread
		// utilization and messaging server are disposed.
		isCancel = true;
		super.dispose();
		if(threadsUtilization != null) {
			threadsUtilization.dispose();
		}
		if(messagingServer != null) {
			messagingServer.dispose();
		}
	}
	
	/**
	 * Synchronized so two runnables never take and handle messages at the same time. Returns true
	 * whenever a message was taken, even if handling or replying failed, so the caller polls again
	 * without sleeping.
	 */
	public synchronized boolean getNextMessage() {
		boolean result = false;
		if(messagingServer != null) {
			try {
				ZalmeRioMessage message = messagingServer.getNextMessage();
				if(message != null) {
					result = true;
					//there is message let s handle it
					ZalmeRioMessage response = null;
					//create the handler
					MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
					if(handler != null) {
						try {
							handler.messageArrived(message);
							response = handler.getResponse();
						}
						catch (Exception e) {
							// A failing handler gets a replacement reply carrying an error
							// property, so the client still receives an answer.
							ZalmeRioMessage msg= new ZalmeRioMessage();
							msg.setProperty("error", "Handler failed to prepare the response");
							handler.setResponse(msg);
							response = msg;
						}
					}
					//if there is response let the client read it
					if(response != null) {
						try {
							// Copying the request's message id lets the client match the reply to
							// its request.
							response.setMessageId(message.getMessageId());
							replayMessage(response);
						}
						catch (Exception e) {
							log.error("Failed to replay message "+response, e);
						}
					}
				}
			}
			catch (Exception e) {
				log.error("Failed to get next message in File system server in qeueue dir "+fSQueueDir, e);
			}
		}
		return result;
	}
	
	/**
	 * Called by the thread utilization to obtain a polling loop bound to this server.
	 */
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
		return new ZalmeRioJobFSServerRunnable(this);
	}
	
	public void replayMessage(ZalmeRioMessage message) throws Exception {
		if(messagingServer != null) {
			messagingServer.replayMessage(message);
		}
	}
	
	
}

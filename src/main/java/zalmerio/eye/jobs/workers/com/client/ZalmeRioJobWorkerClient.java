/*
 * Base for transport clients. Subclasses implement the raw sendMessage, and the overload that
 * takes a producer handler wraps it: it takes the request from the handler, sends it, and gives
 * the reply back to the handler. init, start and dispose are empty hooks.
 */
package zalmerio.eye.jobs.workers.com.client;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public abstract class ZalmeRioJobWorkerClient 
{
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Changed here only through setConnected; the working unit stops its loop while this is false.
	 */
	protected boolean isConnected =  false;
	
	public abstract ZalmeRioMessage sendMessage(ZalmeRioMessage request) throws Exception ;
	
	
	public void init()
	{
		
	}
	
	public void start()
	{
		
	}
	
	public void dispose()
	{
		
	}
	
	/**
	 * Exceptions from the send reach the caller before the handler is called; whatever the
	 * subclass returns is passed on unchecked.
	 */
	public void sendMessage(ZalmerioMessageProducerHandler messageProducer) throws Exception
	{ 
		ZalmeRioMessage request = messageProducer.getMessageRequest();
		ZalmeRioMessage response = sendMessage(request);
		
		messageProducer.responseMessageArrived(response);
		
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	
	

}

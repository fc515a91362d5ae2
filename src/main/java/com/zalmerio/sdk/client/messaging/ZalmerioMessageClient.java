package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;

/**
 * An extension for <code>ZalmeRioClient</code>.<br />
 * This class uses ZalmeRio communication module to retrieve data from ZalmeRio.<br />
 * It also provides the method to initialize the communication.
 * 
 * @see zalmerio.common.messaging.ZalmeRioClientCommunication
 * @see com.zalmerio.sdk.client.ZalmerioClient
 *
 */
public class ZalmerioMessageClient extends ZalmerioClient
{
	protected ZalmeRioClientCommunication comm;
	protected ZalmerioMessageManagementClient mgm;
	
	/* (non-Javadoc)
	 * @see com.zalmerio.sdk.client.ZalmerioClient#close()
	 */
	public void close() 
	{
		// The base class closes first, then the communication, then the management client.
		super.close();
		if(comm != null)
			comm.close();
		if(mgm != null)
			mgm.dispose();
		
	}
	
	/* (non-Javadoc)
	 * @see com.zalmerio.sdk.client.ZalmerioClient#connect()
	 */
	public void connect() throws Exception 
	{
		super.connect();
		// comm stays null until init has run, so before init this only runs the base connect.
		if(comm != null)
			comm.connect();
		
	}

	/* (non-Javadoc)
	 * @see com.zalmerio.sdk.client.ZalmerioClient#getClientManagement()
	 */
	public synchronized ZalmerioManagementClient getClientManagement()
	{
		// Created once and cached under the lock. It keeps the comm present at the first call, so
		// calling this before init binds it to a null comm.
		if(mgm == null)
			mgm = new ZalmerioMessageManagementClient(comm);
		
		return mgm;
	}
	
	/**
	 * Initialize all objects used to communicate with ZalmeRio server, used <code>prop</code> to initialize its objects.
	 * 
	 * @see com.zalmerio.sdk.client.ZalmerioClient#init()
	 * @throws Exception Failed to initialize ZalmeRio client
	 */
	public void init() throws Exception
	{
		super.init();
		if(prop == null)
			throw new Exception("No property is found");
		
		String type = prop.getProperty("commType","http");
		// The factory gets a clone, so later edits to prop do not reach the communication.
		Properties p = (Properties) prop.clone();
		comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(type, p);
		
		if(comm == null)
			throw new Exception("Failed to init communication " + type );
		
	}

}

/*
 * Management client that reaches the server through the communication object given at
 * construction. Fetching module members builds a request handler, sends it through a new executer,
 * and then either throws the handler's error or returns its flattened member array. Every request
 * for a log client builds a new one on the same communication.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.messaging.producers.data.SDKGetModulesMembersProducerHandler;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmerioMessageManagementClient extends ZalmerioManagementClient 
{
	protected ZalmeRioClientCommunication comm;
	protected HashMap logClients = new HashMap();
	
	public ZalmerioMessageManagementClient(ZalmeRioClientCommunication comm) 
	{
		this.comm = comm;
	}

	/* (non-Javadoc)
	 * @see com.zalmerio.sdk.client.ZalmerioManagementClient#getModuleMembers()
	 */
	public ModuleMemberClient[] getModuleMembers() throws Exception
	{
		SDKGetModulesMembersProducerHandler handler = new SDKGetModulesMembersProducerHandler();
		
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		
		// The error check comes before the result is read, so a failed request throws instead of
		// returning a null or partial array.
		if(handler.hasError())
			throw handler.createException();
		
		return handler.getModulesMembers();
	
	}
	
	/* (non-Javadoc)
	 * @see com.zalmerio.sdk.client.ZalmerioManagementClient#getZalmerioLogClient(java.lang.String)
	 */
	public ZalmerioLogClient getZalmerioLogClient(String id) 
	{
		return new ZalmeRioMessageLogClient(id,comm);
	}

	public void dispose() 
	{
		
	}

	
}

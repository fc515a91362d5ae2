package com.zalmerio.sdk.client;

import java.util.Properties;

/**
 * Provides an easy way to create ZalmeRio remote connector client with a client class <br />
 * that holds all necessary information to access ZalmeRio. By default, <code>ZalmerioMessageClient</code>
 * is used.<br>
 * Valid properties to create an <code>ZalmerioClient</code>:
 * <ul>
 *  <li><b>clientClass:</b> full class name of the client implementation to create.</li>
 * 	<li><b>commType:</b> specifies the type of the communication used to communicate with ZalmeRio Server.</li>
 *  <li><b>{ZalmeRio Client communication params}:</b>specifies properties that will be passed directly to ZalmeRioClientCommunication</li>
 * </ul>
 * @see                com.zalmerio.sdk.client.ZalmerioClient
 */
public class ZalmerioClientManager 
{
	
	/**
	 * Creates ZalmeRio client with client class implementation is specified in 
	 * <code>prop</code> passed as a parameter.
	 * 
	 * @param prop    Properties object that holds needed information to access ZalmeRio
	 * @return     ZalmeRio client
	 * @throws Exception  Exception occurred when the client failed to initialize
	 */
	public ZalmerioClient createClient(Properties prop) throws Exception
	{
		if(prop == null)
			throw new Exception("No property is found");
		
		// Falls back to the message-based client class when no clientClass property is set.
		String key = prop.getProperty("clientClass","com.zalmerio.sdk.client.messaging.ZalmerioMessageClient");
		ZalmerioClient client  = createClient(key);
		// An empty clientClass makes createClient return null, and that null is returned to the
		// caller with no properties applied.
		if(client != null){
			client.setProperties(prop);
		}
		return client;
		
	}

	/**
	 * Creates ZalmeRio client with client class specified by <code>key</code>
	 * @param key Full class name of the required client
	 * @return  Implementation of ZalmeRio client
	 * @throws Exception  Failed to create ZalmeRio client
	 */
	protected ZalmerioClient createClient(String key) throws Exception
	{
		// An empty name means no client; a null key would throw here.
		if(key.equals(""))
			return null;
		// Loaded through this class's loader; the class needs a public no-argument constructor and
		// must be an ZalmerioClient, or the cast fails.
		return (ZalmerioClient) getClass().getClassLoader().loadClass(key).newInstance();
	}
	
}

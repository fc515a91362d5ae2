package com.zalmerio.sdk.ext.mercury.pr.client;

import com.zalmerio.sdk.ext.mercury.pr.client.messaging.GetMecuryAggResultProducerHandler;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * A single-purpose ZalmeRio client that can retrieve data from ZalmeRio Server.<br />
 * The <code>ZalmerioMercuryPRClient</code> provides these methods:
 * <ul>
 * 	<li><b>connect:</b>To initialize all objects needed to retrieve the aggregation result from ZalmeRio.</li>
 *  <li><b>close:</b>To terminate and clean up all objects created to retrieve data from ZalmeRio.</li>
 *  <li><b>getAggResult:</b>To retrieve the actual aggregation result from ZalmeRio.</li>
 *  <li><b>getAggResultOverTime:</b>To retrieve the aggregation results over a time range from ZalmeRio.</li>
 * </ul>
 * 
 * <br><br>Code Example:
 * <pre>
 * 		ZalmerioMercuryPRClient client = new ZalmerioMercuryPRClient(prop);
 * 		client.connect();
 * 		PRAggResult res = client.getAggResult(ip, filter, extraData, startTime, endTime);
 * 		System.out.println("Result: " + res);
 * 		client.close();
 * </pre>
 * @see zalmerio.common.messaging.ZalmeRioClientCommunication
 *
 */
public class ZalmerioMercuryPRClient 
{
	//Defines the name of the attribute that holds the type of communication ZalmeRioClient used
	public static final String CLIENT_COMM_TYPE_ATT = "commType";
	
	//Defines the value of the HTTP communication type 
	public static final String CLIENT_COMM_TYPE_HTTP = "http";
	
	//Name of the property that holds the ZalmeRio URL
	public static final String CLIENT_COMM_ZALMERIO_URL = "zalmerioURL";

	// Holds parameters passed to the client
	protected Properties prop;
	
	// ZalmeRio Client Communication module
	protected ZalmeRioClientCommunication comm;
	
	/**
	 * Creates instance of ZalmeRio client.
	 * @param prop creation parameters passed to the client
	 */
	public ZalmerioMercuryPRClient(Properties prop) 
	{
		// Stored by reference; edits made before init affect the communication that gets created.
		this.prop = prop;
	}

	/**
	 * Initialize and create communication component to access the ZalmeRio Server.
	 * This method based on the creation parameters passed to the client. <br>
	 * prop parameters:
	 * <ul>
	 * 	<li><b>commType:</b> specifies the type of the communication used to communicate with ZalmeRio Server.</li>
	 *  <li><b>{ZalmeRio Client communication params}:</b>specifies properties that will be passed directly to ZalmeRioClientCommunication</li>
	 * </ul>
	 * @throws Exception Exception occurred when the client failed to initialize
	 */
	public void init() throws Exception
	{
		if(prop == null)
			throw new Exception("No property is found");
		
		String type = prop.getProperty(CLIENT_COMM_TYPE_ATT,CLIENT_COMM_TYPE_HTTP);
		// The factory receives a clone, so later edits to prop or setProp do not change this
		// communication.
		Properties p = (Properties) prop.clone();
		comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(type, p);
		
		if(comm == null)
			throw new Exception("Failed to init communication " + type );
	}
	
	/**
	 * Calls init method when no communication exists yet and then opens the communication channels.<br />
	 * When failed to create communication or open communication channels an Exception is thrown.
	 * @throws Exception Exception occurred when client can't initialize itself
	 */
	public void connect() throws Exception 
	{
		// init runs only while comm is null. Once created, comm is reused by later connect calls,
		// even after close.
		if(comm == null)
			init();
		// If init fails, its exception propagates and nothing is connected.
		if(comm != null)
			comm.connect();
	}

	/**
	 * Closes all communication channels
	 */
	public void close() 
	{
		if(comm != null)
			comm.close();
	}
	
	
	/**
	 * Retrieves the aggregation result from the ZalmeRio server.  
	 * The aggregation result will contain data related to the <code>filter</code> and <code>extraData</code>
	 * conditions between the time range that bounded by <code>startTime</code> and <code>endTime</code>.
	 * <br />Note: the time parameters must be with Java notion (number of miliseconds from Jan 1, 1970)
	 * 
	 * @param ip IP sent to the server with the request
	 * @param filter Filter string sent to the ZalmeRio Server
	 * @param extraData Extra data sent to the ZalmeRio Server
	 * @param startTime Start time to retrieve the aggregation data
	 * @param endTime End time to retrieve the aggregation data
	 * @return  The first aggregation result, or null when there is none
	 * @throws Exception Failed to retrieve the aggregation result
	 */
	public PRAggResult getAggResult(String ip, String filter, String extraData,long startTime, long endTime) throws Exception
	{
		// Sends no apps, a period of 0 and no time unit. Only the first result is returned.
		GetMecuryAggResultProducerHandler handler  = new GetMecuryAggResultProducerHandler(ip, null, filter, extraData, startTime,endTime,0L,null,0);
		// Requires connect or init first; comm is null until then and this call would throw.
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
	
		if(handler.hasError())
			throw handler.createException();
		
		PRAggResult res[] = handler.getResults();
		// Links are rewritten in place before the result is returned.
		updateResultsLink(res);
		
		// A null or empty result array yields null.
		return res != null && res.length != 0 ? res[0] : null;
	}

	/**
	 * Retrieves the aggregation results from the ZalmeRio server.  
	 * The aggregation results will contain data related to the <code>filter</code> and <code>extraData</code>
	 * conditions between the time range that bounded by <code>startTime</code> and <code>endTime</code>.
	 * @param ip IP sent to the server with the request
	 * @param filter Filter string sent to the ZalmeRio Server
	 * @param extraData Extra data sent to the ZalmeRio Server
	 * @param startTime Start time to retrieve the aggregation data
	 * @param endTime End time to retrieve the aggregation data
	 * @param period Period sent to the server with the request
	 * @return  aggregation results
	 * @throws Exception Failed to retrieve the aggregation results
	 */
	public PRAggResult[] getAggResultOverTime(String ip, String filter, String extraData,long startTime, long endTime,long period) throws Exception
	{
		GetMecuryAggResultProducerHandler handler  = new GetMecuryAggResultProducerHandler(ip, null, filter, extraData, startTime,endTime,period,null,0);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
	
		if(handler.hasError())
			throw handler.createException();
		
		PRAggResult res[] = handler.getResults();
		updateResultsLink(res);
		
		// Null when the response carried no serialized list, for example an html result type.
		return res;
	}

	// Prefixes relative return links with the configured ZalmeRio URL
	protected void updateResultsLink(PRAggResult[] results){
		if(results == null || results.length ==0)
			return ;
		// Read from prop on every call, so a new zalmerioURL set through setProp applies at once. If
		// the property is absent, a local default URL is used.
		String base = prop.getProperty("zalmerioURL","http://localhost:30303/");
		// An empty base is left empty, so links stay relative. Otherwise a slash is added: base
		// "zalmerio" and link "a.jsp" give "zalmerio/a.jsp".
		if(base.length()>0 && !base.endsWith("/"))
			base += "/";
		for(int i =0; i< results.length; i++)
		{
			String link = results[i].getReturnLink();
			// Null and empty links are skipped. Any link starting with "http", which includes
			// https, is treated as absolute.
			if(link != null && link.length() > 0 && !link.startsWith("http"))	{
				link = base + link;
				results[i].setReturnLink(link);
			}
			
		}
		
	}
	/**
	 * Returns an <code>Properties</code> object that holds all parameters used by the client.
	 * @return ZalmeRio client parameters 
	 */
	public Properties getProp() {
		// Returns the live object, not a copy.
		return prop;
	}

	/**
	 * Sets properties that will hold al parameters needed to communicate with ZalmeRio server.<br />
	 * Calling <code>setProp</code> after connect will not affect the communication unless ZalmeRio client is close or a new instance of the client is created
	 * @param prop Parameters required to communication with ZalmeRio server
	 */
	public void setProp(Properties prop) {
		// Does not rebuild an existing communication, but the next link rewrite uses the new
		// zalmerioURL. A null prop throws there once results are non-empty.
		this.prop = prop;
	}
}

package com.zalmerio.sdk.ext.mercury.pr.client.messaging;

import com.zalmerio.sdk.ext.mercury.pr.client.PRAggResult;

import java.util.List;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * An implementation of MessageProducerHandler.<br>
 * Responsible to read the aggregation result from ZalmeRio Server. Depending on the result type of the response,
 * the object reads either a serialized list of results or HTML results from the server.
 * @see zalmerio.common.messaging.MessageProducerHandler
 */
public class GetMecuryAggResultProducerHandler extends MessageProducerHandler {

	/**
	 * Holds all results retrieved from ZalmeRio Server
	 */
	protected PRAggResult[] results;
	/**
	 * Filled only when the response result type is "html".
	 */
	protected String htmlResults;
	
	protected String ip;
	protected String apps;
	protected String filter;
	protected String extraData;
	protected long startTime;
	protected long endTime;
	protected long period;
	protected String zalmerioUrl;
	/**
	 * Sent to the server as the requested result type; it stays null unless setResultType is
	 * called.
	 */
	protected String resultType = null;
	
	/**
	 * These values reach the request only when set through their setters before sending.
	 */
	protected String authUser = null;
	protected String authPwd = null;
	protected String appRootPath = null;
	protected String timeUnit;
	protected int timeQuantity;
	
	/**
	 * Leaves the times and period at 0 and every string null.
	 */
	public GetMecuryAggResultProducerHandler() 
	{
		
	}

	/**
	 * Creates an instances of GetMecuryAggResultProducerHandler with specific apps (separated with comma),filter script, extraData script and time range
	 * @param ip IP sent to the server with the request
	 * @param apps ZalmeRio application names which the data will be retrieved only from, separated with comma
	 * @param filter Filter string sent to the server
	 * @param extraData Extra data sent to the server
	 * @param startTime Start time to retrieve the aggregation data from
	 * @param endTime End time to retrieve the aggregation data from
	 * @param period Period sent to the server
	 * @param timeunit Time unit sent to the server, null when not used
	 * @param timeQuantity Time quantity sent together with the time unit
	 */
	public GetMecuryAggResultProducerHandler(String ip, String apps,String filter, String extraData,long startTime,long endTime,long period,String timeunit,int timeQuantity) 
	{
		this.ip = ip;
		this.apps = apps;
		this.filter = filter;
		this.extraData = extraData;
		this.startTime = startTime;
		this.endTime = endTime;
		this.period = period;
		this.timeUnit = timeunit;
		this.timeQuantity = timeQuantity;
	}
	
	
	/*(non-Javadoc)
	 * @see zalmerio.common.messaging.MessageProducerHandler#getRequest()
	 */
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("com.zalmerio.sdk.ext.mercury.pr.server.messaging.GetMercuryAggResultConsumerHandler");
		updateMessage(msg); 
		return msg;
	}

	
	// Copies the request parameters into the message
	protected void updateMessage(ZalmeRioMessage msg) {
		
		// Optional strings are left out of the message when null.
		if(ip != null)
			msg.setProperty("ip",ip);
		
		if(filter != null)
			msg.setProperty("filter",filter);
		
		if(extraData != null)
			msg.setProperty("extraData",extraData);
		
		if(apps != null)
			msg.setProperty("apps",apps);
		
		// The message property names are lower case and differ from the field names.
		if(authUser != null)
			msg.setProperty("authuser",authUser);
		
		if(authPwd != null)
			msg.setProperty("authpwd",authPwd);
		
		if(appRootPath != null)
			msg.setProperty("applicationpath",appRootPath);
		
		// Always sent as decimal strings, for example 1500 becomes "1500", even when the value is
		// 0.
		msg.setProperty("startTime",String.valueOf(startTime));
		msg.setProperty("endTime",String.valueOf(endTime));
		msg.setProperty("period",String.valueOf(period));
		if(zalmerioUrl != null)
			msg.setProperty("zalmerioURL",zalmerioUrl);
		// timeQuantity is sent only together with a time unit, so it is ignored when the unit is
		// null.
		if(timeUnit != null){
			msg.setProperty("timeUnit",timeUnit);
			msg.setProperty("timeQuantity",String.valueOf(timeQuantity));
		}
		if(resultType != null)
			msg.setResultType(resultType);
	}


	/*(non-Javadoc)
	 * @see zalmerio.common.messaging.MessageProducerHandler#responseArrived(zalmerio.common.messaging.ZalmeRioMessage)
	 */
	protected void responseArrived(ZalmeRioMessage response) 
	{
		// The error is recorded first; the data is still read afterwards.
		updateError(response);
		
		// A null or "serialize" type reads a List, "html" reads a String, and any other type
		// leaves both results unset.
		if(response.getResultType() != null && !response.getResultType().equals("serialize")){
			
			if(response.getResultType().equals("html")){
				this.htmlResults = (String) response.getData();
				
			}
		}else{
			// Elements must be PRAggResult, or toArray throws ArrayStoreException. Null data
			// leaves results unchanged.
			List list = (List) response.getData();
			if(list != null)
				results = (PRAggResult[]) list.toArray(new PRAggResult[list.size()]);
		}
	}

	/**
	 * Returns the aggregation result retrieved from ZalmeRio Server
	 * @return the aggregation results, or null when none were read
	 */
	public PRAggResult[] getResults() {
		return results;
	}

	public void setResults(PRAggResult[] results) {
		this.results = results;
	}

	public String getHtmlResults() {
		return htmlResults;
	}

	public void setHtmlResults(String htmlResults) {
		this.htmlResults = htmlResults;
	}

	public String getZalmerioUrl() {
		return zalmerioUrl;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public void setZalmerioUrl(String zalmerioUrl) {
		this.zalmerioUrl = zalmerioUrl;
	}


	public String getAppRootPath() {
		return appRootPath;
	}


	public void setAppRootPath(String appRootPath) {
		this.appRootPath = appRootPath;
	}


	public String getAuthPwd() {
		return authPwd;
	}


	public void setAuthPwd(String authPwd) {
		this.authPwd = authPwd;
	}


	public String getAuthUser() {
		return authUser;
	}


	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}
	public int getTimeQuantity() {
		return timeQuantity;
	}


	public void setTimeQuantity(int timeQuantity) {
		this.timeQuantity = timeQuantity;
	}


	public String getTimeUnit() {
		return timeUnit;
	}


	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
}

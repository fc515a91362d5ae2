/*
 * Request handler that asks the server for filter collections under the handler key
 * sdk.getFilters. It is built with a log id and a log session id, which are passed to its parent.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKGetFiltersProducerHandler extends SDKLogMessageProducerHandler
{
	protected FilterCollectionClient[] filters;
	
	public SDKGetFiltersProducerHandler(String logId,String logSesId)
	{
		super(logId,logSesId);
	}
	
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getFilters");
		updateMessage(msg);
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response) 
	{
		updateError(response);
		List list = (List) response.getData();
		
		// A null data list leaves filters untouched, so getFilters then returns null rather than
		// an empty array.
		if(list != null)
			filters = (FilterCollectionClient[]) list.toArray(new FilterCollectionClient[list.size()]);
		
	}

	public FilterCollectionClient[] getFilters()
	{
		return filters;
	}
}

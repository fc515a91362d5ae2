/*
 * Sends an "sdk.addFilter" request carrying the filter collection as the message data, and keeps
 * the id the server answers with.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Adds a filter collection to the log; the answer is the collection's id on the server.
 */
public class SDKAddFilterProducerHandler extends SDKLogMessageProducerHandler {

	protected FilterCollectionClient filter;
	/**
	 * Null until a reply with data arrives; then it holds that data's toString.
	 */
	protected String filterId;

	public SDKAddFilterProducerHandler(String logId, String logSesId, FilterCollectionClient filter) {
		super(logId, logSesId);
		this.filter = filter;
	}

	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.addFilter");
		updateMessage(msg);
		msg.setData(filter);
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		Object data = response.getData();
		// A reply without data, such as an error reply, leaves filterId null; any non-null data is
		// taken as text through toString, whatever its type.
		if (data != null)
			filterId = data.toString();
	}

	public String getFilterId() {
		return filterId;
	}
}

/*
 * Sends an "sdk.activateFilter" request for the log and session, naming the filter collection to
 * make active; the reply is used only for its error, if any.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Makes a filter collection of the log the active one.
 */
public class SDKActivateFilterProducerHandler extends SDKLogMessageProducerHandler {

	protected String filterId;

	public SDKActivateFilterProducerHandler(String logId, String logSesId, String filterId) {
		super(logId, logSesId);
		this.filterId = filterId;
	}

	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.activateFilter");
		updateMessage(msg);
		// With a null filterId no property is sent; SDKActivateFilterConsumerHandler then reads
		// the id as null and sets that as the active filter id.
		if (filterId != null)
			msg.setProperty("filterId", filterId);
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}
}

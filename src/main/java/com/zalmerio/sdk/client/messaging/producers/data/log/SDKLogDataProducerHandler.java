/*
 * Builds the "sdk.getLogData" request for a page of log records and keeps the result set the reply
 * carries. The base class adds the log and session ids. The request is assembled in getRequest,
 * and the reply is handled in responseArrived.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Asks for a page of records of the log ("first", "next", "prev" or "last").
 */
public class SDKLogDataProducerHandler extends SDKLogMessageProducerHandler {

	protected String action;
	protected LogClientQuery query;
	protected LogClientResultSet resultSet;

	public SDKLogDataProducerHandler(String logId, String logSesId, String action, LogClientQuery query) {
		super(logId, logSesId);
		this.action = action;
		this.query = query;
	}

	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getLogData");
		updateMessage(msg);
		msg.setProperty("action", action);
		// Without a query only the action is sent. The record count and search text go only when a
		// query is given, and the regExp flag only with a search string.
		if (query != null) {
			msg.setProperty("numOfRecords", String.valueOf(query.getNumOfRecords()));
			if (query.getSearchString() != null) {
				msg.setProperty("searchStr", query.getSearchString());
				msg.setProperty("regExp", String.valueOf(query.isRegExp()));
			}
		}
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		// Data of any other type, or null data as in an error reply, leaves resultSet unchanged.
		// getResultSet therefore stays null until a reply carrying a LogClientResultSet arrives.
		Object data = response.getData();
		if (data instanceof LogClientResultSet)
			resultSet = (LogClientResultSet) data;
	}

	public LogClientResultSet getResultSet() {
		return resultSet;
	}
}

/*
 * Implements each log operation by building a message handler with the log id and this client's
 * log session id. The handler is sent through the communication object, and the answer is read
 * back from it. The four paging calls differ only in the action word they pass.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogDataProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKActivateFilterProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKAddFilterProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKGetFiltersProducerHandler;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioClientCommunication;

/**
 * Log client over server messages. The server keeps the opened log in the client's session under
 * this client's log session id, so paging and filters go on from one request to the next.
 */
public class ZalmeRioMessageLogClient extends ZalmerioLogClient {

	protected ZalmeRioClientCommunication comm;
	protected String logSesId;

	public ZalmeRioMessageLogClient(String id, ZalmeRioClientCommunication comm) {
		super(id);
		this.comm = comm;
		// Adding identityHashCode keeps two clients of the same log apart in one JVM in most
		// cases, so they do not share server state; log "42" gives "sdkLog_42_" followed by that
		// number.
		this.logSesId = "sdkLog_" + id + "_" + System.identityHashCode(this);
	}

	protected MessageProducerHandler send(MessageProducerHandler handler) throws Exception {
		// A new executer is made for each message, and an error reported in the answer is
		// rethrown, so callers never get back a handler that holds an error.
		comm.createZalmeRioMessageExecuter().sendMessage(handler);
		if (handler.hasError())
			throw handler.createException();
		return handler;
	}

	public String addFilter(FilterCollectionClient filter) throws Exception {
		SDKAddFilterProducerHandler handler = new SDKAddFilterProducerHandler(id, logSesId, filter);
		send(handler);
		// The server's id is copied onto the filter only when it had none, so an id set by the
		// caller is kept; the server's id is returned either way.
		if (handler.getFilterId() != null && filter.getId() == null)
			filter.setId(handler.getFilterId());
		return handler.getFilterId();
	}

	public void activateFilter(String filterId) throws Exception {
		send(new SDKActivateFilterProducerHandler(id, logSesId, filterId));
	}

	public FilterCollectionClient[] getFilters() throws Exception {
		SDKGetFiltersProducerHandler handler = new SDKGetFiltersProducerHandler(id, logSesId);
		send(handler);
		return handler.getFilters();
	}

	protected LogClientResultSet getResultSet(String action, LogClientQuery query) throws Exception {
		// The action string, first, next, prev or last, selects the direction on the server.
		SDKLogDataProducerHandler handler = new SDKLogDataProducerHandler(id, logSesId, action, query);
		send(handler);
		return handler.getResultSet();
	}

	public LogClientResultSet getFirstResultSet(LogClientQuery query) throws Exception {
		return getResultSet("first", query);
	}

	public LogClientResultSet getNextResultSet(LogClientQuery query) throws Exception {
		return getResultSet("next", query);
	}

	public LogClientResultSet getPrevResultSet(LogClientQuery query) throws Exception {
		return getResultSet("prev", query);
	}

	public LogClientResultSet getLastResultSet(LogClientQuery query) throws Exception {
		return getResultSet("last", query);
	}

	public void close() {
		// After close, comm is null and any later call fails with a NullPointerException in send.
		comm = null;
	}
}

/*
 * Holds the log id and log session id shared by the log requests; subclasses call updateMessage
 * from their getRequest to put both onto the outgoing message.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Base of the SDK requests about one log: they carry the log id and the id of the log session
 * the server keeps the opened log under.
 */
public abstract class SDKLogMessageProducerHandler extends MessageProducerHandler {

	public static final String LOG_ID_PROP = "logId";
	public static final String LOG_SESSION_ID_PROP = "logSessionId";

	protected String logId;
	protected String logSesId;

	public SDKLogMessageProducerHandler(String logId, String logSesId) {
		this.logId = logId;
		this.logSesId = logSesId;
	}

	/**
	 * A null id is left out of the message rather than sent as a property, so a request with no
	 * session id carries only the log id.
	 */
	protected void updateMessage(ZalmeRioMessage msg) {
		if (logId != null)
			msg.setProperty(LOG_ID_PROP, logId);
		if (logSesId != null)
			msg.setProperty(LOG_SESSION_ID_PROP, logSesId);
	}

	public String getLogId() {
		return logId;
	}

	public String getLogSesId() {
		return logSesId;
	}
}

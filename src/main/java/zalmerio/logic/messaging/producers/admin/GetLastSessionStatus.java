/*
 * Sends a LogicQuery under the getLastSessionStatus handler key and keeps the answer, which the
 * caller reads through getLogResult once the response has arrived.
 */
package zalmerio.logic.messaging.producers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.logic.api.LogicQuery;
import zalmerio.logic.api.LogicResult;

/**
 * Asks a remote node for the status of the last run of the queried projects; the answer is a
 * LogicResult.
 */
public class GetLastSessionStatus extends ZalmerioMessageProducerHandler {

	public static final String HANDLER_KEY = "getLastSessionStatus";

	protected LogicQuery query;
	protected LogicResult logResult;

	public GetLastSessionStatus(LogicQuery query) {
		this.query = query;
	}

	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(HANDLER_KEY);
		msg.setData(query);
		return msg;
	}

	/**
	 * An error or an answer of another kind leaves an empty result for the query.
	 */
	protected void responseArrived(ZalmeRioMessage response) {
		// Without a response the previous result is kept, which is null if none arrived before.
		if (response == null) {
			return;
		}
		// The error, if any, is recorded first; a result is still set below, so a caller finds one
		// tied to the query even on error.
		updateError(response);
		Object data = response.getData();
		if (data instanceof LogicResult) {
			logResult = (LogicResult) data;
		} else {
			logResult = new LogicResult(query, null);
		}
	}

	public LogicQuery getQuery() {
		return query;
	}

	public LogicResult getLogResult() {
		return logResult;
	}
}

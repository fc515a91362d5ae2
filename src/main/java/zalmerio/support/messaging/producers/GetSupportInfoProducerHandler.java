/*
 * Sends a support query to a remote node under the "getSupportInfo" handler key and keeps its
 * reply. getRequest builds the request and clears any earlier result; responseArrived then stores
 * either the node's SupportResult or a failed result made here. getSupportResult is null until a
 * response has arrived.
 */
package zalmerio.support.messaging.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportResult;

/**
 * Asks a remote node for the result of a support query (handler key "getSupportInfo").
 */
public class GetSupportInfoProducerHandler extends ZalmerioMessageProducerHandler
{
	public static final String HANDLER_KEY = "getSupportInfo";

	protected SupportQuery supportQuery;
	protected SupportResult supportResult;

	public GetSupportInfoProducerHandler(SupportQuery supportQuery)
	{
		this.supportQuery = supportQuery;
	}

	protected ZalmeRioMessage getRequest()
	{
		// Clearing first means a handler reused for a second request never shows the previous
		// reply's result.
		supportResult = null;
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(HANDLER_KEY);
		msg.setData(supportQuery);
		return msg;
	}

	/**
	 * Keeps the node's result; an error reply gives a failed result that carries the error.
	 */
	protected void responseArrived(ZalmeRioMessage response)
	{
		// updateError has to run first: the two hasError checks below read what it records.
		updateError(response);
		if (!hasError() && response.getData() instanceof SupportResult)
		{
			supportResult = (SupportResult) response.getData();
		}
		else
		{
			supportResult = new SupportResult();
			supportResult.setFailed(true);
			supportResult.setHealthState(0);
			// The message is the reply's error, or "No support result" when the reply has no error
			// but its data is not a SupportResult.
			supportResult.setMessage(hasError() ? getError() : "No support result");
		}
	}

	public SupportResult getSupportResult()
	{
		return supportResult;
	}
}

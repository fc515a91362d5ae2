/*
 * Answers a GetSupportInfoProducerHandler request. It checks the message, finds the support
 * handler for the query it carries and runs that handler, then puts the handler's result or an
 * error into the inherited response message. A failed check, a missing query or a missing handler
 * each end the call with the response set no further.
 */
package zalmerio.support.messaging.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.support.MultiSupportQuery;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;

/**
 * The server side of GetSupportInfoProducerHandler: runs the support query of the message on this
 * node and replies with its SupportResult.
 */
public class GetSupportInfoConsumerHandler extends ZalmerioMessageConsumerHandler
{
	public void messageArrived(ZalmeRioMessage message)
	{
		// When verification fails, the method returns without setting data or an error on the
		// response.
		if (!verify(message, null))
			return;
		if (!(message.getData() instanceof SupportQuery))
		{
			responseMessage.setError("No support query");
			return;
		}
		SupportQuery query = (SupportQuery) message.getData();
		// The handler is chosen from the query as received, before any multi query is unwrapped
		// below.
		SupportQueryHandler handler = SupportManager.getInstance().getSupportHandlerByQuery(query);
		if (handler == null)
		{
			responseMessage.setError("No support handler for query " + query.getQueryKey());
			return;
		}
		// a multi query of one query gets that query's handler (SupportManager), which reads that query's data
		SupportQuery[] queries = query instanceof MultiSupportQuery ? ((MultiSupportQuery) query).getQueryArray() : null;
		// Only a multi query of exactly one query is unwrapped; a longer one is passed to the
		// handler whole.
		if (queries != null && queries.length == 1)
			query = queries[0];
		try
		{
			handler.process(query);
			// The result is read only after process returns normally, so a query that throws never
			// sends a partial result.
			responseMessage.setData(handler.getQueryResult());
		}
		catch (Exception e)
		{
			log.error("Failed to run support query " + query.getQueryKey(), e);
			responseMessage.setError("Failed to run support query " + query.getQueryKey(), e);
		}
	}
}

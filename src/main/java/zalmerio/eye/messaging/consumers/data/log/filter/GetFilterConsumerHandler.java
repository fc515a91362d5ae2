/*
 * Finds one filter collection in the session log's filter manager, by the message's filterId
 * property, and sends it back, or an error naming the id when there is none.
 */
package zalmerio.eye.messaging.consumers.data.log.filter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

/**
 * Returns the filter collection of a log whose id is the message property filterId.
 */
public class GetFilterConsumerHandler extends LogMessageConsumerHandler
{
	public void messageArrived(ZalmeRioMessage message)
	{
		LogBrowsingManager lbm = getLBM(message, true);
		if (lbm == null)
			return;
		// A missing property is looked up as the empty string.
		String filterId = message.getPropertyStr("filterId", "");
		FilterCollection col = lbm.getFilterManager().getFilterCollectionById(filterId);
		if (col != null)
			responseMessage.setData(col);
		else
			responseMessage.setError("No filter was found for id " + filterId);
	}
}

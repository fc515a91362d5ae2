/*
 * Adds the FilterCollection carried as the message data to the filter manager of the request's log
 * browsing manager. The reply carries the collection's id.
 */
package zalmerio.eye.messaging.consumers.data.log.filter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

public class AddFilterConsumerHandler extends LogMessageConsumerHandler
{
	public void messageArrived(ZalmeRioMessage message) 
	{
		LogBrowsingManager lbm = getLBM(message,true);
		if(lbm != null)
		{
			String id = addFilter(lbm, message);
			responseMessage.setData(id);
		}
	}
	

	protected String addFilter(LogBrowsingManager lbm, ZalmeRioMessage message)
	{
		FilterCollection col = (FilterCollection)message.getData();
		// A null data payload adds nothing and replies with a null id.
		if(col != null)
		{
			lbm.getFilterManager().addFilterCollection(col);
			return col.getId();
		}
		else
			return null;
	}
}

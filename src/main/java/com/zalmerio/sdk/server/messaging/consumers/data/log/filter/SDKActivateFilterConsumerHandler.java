/*
 * Handles an activate-filter request: it gets the log the client opened, checks that the named
 * filter collection exists there, and makes it the active one.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

/**
 * Makes a filter collection the active one of the log the client opened; the log's records are
 * then read through it.
 */
public class SDKActivateFilterConsumerHandler extends LogMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		LogBrowsingManager lbm = getLBM(message, true);
		if (lbm == null) {
			return;
		}
		String filterId = message.getPropertyStr("filterId", null);
		// A null filterId skips the check and is passed to setActiveFilterId as is. An unknown id
		// leaves the active filter unchanged and answers with an error naming the filter and the
		// log.
		if (filterId != null && lbm.getFilterManager().getFilterCollectionById(filterId) == null) {
			responseMessage.setError("No filter " + filterId + " in log " + lbm.getId());
			return;
		}
		lbm.getFilterManager().setActiveFilterId(filterId);
	}
}

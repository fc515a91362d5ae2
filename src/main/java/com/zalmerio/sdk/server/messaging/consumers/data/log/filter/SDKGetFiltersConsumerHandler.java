/*
 * Sends every filter collection held by the browsing manager as a list of client copies, reusing
 * SDKGetFilterConsumerHandler's collection transform. Null entries are skipped.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;

public class SDKGetFiltersConsumerHandler extends SDKGetFilterConsumerHandler {
    @Override
    public void messageArrived(ZalmeRioMessage message) {
	LogBrowsingManager lbm = getLBM(message, true);
	
	if (lbm == null){
	    return;
	}
	
	List list = lbm.getFilterManager().getFilterCollections();
	

	ArrayList result = new ArrayList ();
	
	for (int i = 0; i < list.size(); i++){
	    FilterCollection col = (FilterCollection) list.get(i);
	    
	    if (col != null) {
		FilterCollectionClient filterClient = transform(col);
		
		if (filterClient != null){
		    result.add(filterClient);
		}
	    }
	}
	
	// The list is set as response data even when it is empty.
	responseMessage.setData(result);
    }

}

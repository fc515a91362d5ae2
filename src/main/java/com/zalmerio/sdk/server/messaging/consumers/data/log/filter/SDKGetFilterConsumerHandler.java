/*
 * Looks up one filter collection by the message's "filterId" property and, if found, sends back a
 * client copy of it. transform mirrors the add handler's conversion in the reverse direction. The
 * collection version copies the id and name and converts each filter. String and date filters get
 * their own converters, while other filter types return null and are left out.
 * SDKGetFiltersConsumerHandler reuses the collection transform.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.messaging.consumers.data.log.filter.GetFilterConsumerHandler;

public class SDKGetFilterConsumerHandler extends GetFilterConsumerHandler {
    public void messageArrived(ZalmeRioMessage message) {
	LogBrowsingManager lbm = getLBM(message, true);
	String filterId = message.getPropertyStr("filterId", null);
	
	// With no manager, the handler returns without setting any response data.
	if (lbm == null){
	    return;
	}
	
	if (filterId == null) {
	    // A missing id is looked up as the empty string rather than as null.
	    filterId = "";
	}
	
	FilterCollection col = lbm.getFilterManager().getFilterCollectionById(filterId);
	
	if (col != null) {
	    responseMessage.setData(transform(col));
	}
    }
    
    protected FilterCollectionClient transform(FilterCollection col){
	FilterCollectionClient result = new FilterCollectionClient();
	
	result.setId(col.getId());
	result.setName(col.getName());
	
	List list = col.getFilters();
	for (int i = 0; i < list.size(); i++){	
	    Filter filter = (Filter) list.get(i);
	    
	    FilterClient filterClient = transform(filter);
	    
	    if (filterClient != null) {
		result.addFilter(filterClient);
	    }
	}
	
	return result;
    }

    protected FilterClient transform(Filter filter) {
	if (filter instanceof StringFilter) {
	    return transform((StringFilter)filter);
	}else if (filter instanceof DateFilter) {
	    return transform((DateFilter)filter);
	}
	return null;
    }

    protected FilterClient transform(StringFilter filter) {
	StringFilterClient result = new StringFilterClient();
	
	// Converted filters carry an empty id, and the filter's name is sent as its type.
	result.setId("");
	result.setType(filter.getName());
	result.setSearchString(filter.getValue());
	result.setRegExp(filter.isRegExp());
	result.setCaseSensative(filter.isCaseSensitive());
	result.setOperationType(filter.getOperation());
	
	return result;
    }
    
    protected FilterClient transform(DateFilter filter) {
	DateFilterClient result = new DateFilterClient();
	
	// updateMinTime runs before the min date is read, so the value sent reflects that update.
	filter.updateMinTime();
	
	result.setId("");
	result.setType(filter.getName());
	
	// A null min date is sent as 0, the epoch start; a null max date as -1, no bound.
	result.setMinDate(filter.getMinDate() == null ? 0 : filter.getMinDate().getTime());
	result.setMaxDate(filter.getMaxDate() == null ? -1 : filter.getMaxDate().getTime());
	
	return result;
    }
}

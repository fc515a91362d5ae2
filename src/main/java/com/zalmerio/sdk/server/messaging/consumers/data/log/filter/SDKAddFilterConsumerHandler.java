/*
 * Turns a client filter collection from the message data into a server FilterCollection, registers
 * it with the browsing manager's filter manager and returns its id. transform is overloaded. The
 * collection version copies the id, name and temp flag, then converts each filter through the
 * dispatcher. The dispatcher routes string and date filters to their own converters and returns
 * null for any other type, so unknown filter kinds are left out.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.Date;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.messaging.consumers.data.log.filter.AddFilterConsumerHandler;

public class SDKAddFilterConsumerHandler extends AddFilterConsumerHandler {
    protected String addFilter(LogBrowsingManager lbm, ZalmeRioMessage message) {
	FilterCollectionClient filter = (FilterCollectionClient) message.getData();
	// Null message data yields no collection, and the method returns null without touching the
	// filter manager.
	FilterCollection col = filter == null ? null : transform(lbm, filter);
	
	if (col != null) {
	    lbm.getFilterManager().addFilterCollection(col);
	    
	    return col.getId();
	}
	return null;
    }
    
    protected FilterCollection transform (LogBrowsingManager lbm, FilterCollectionClient filterClient) {
	FilterCollection result = new FilterCollection();
	
	// An empty client id becomes null and a null id stays null; for example, "" maps to null while
	// "f1" stays "f1".
	result.setId(filterClient.getId() != null && filterClient.getId().length() == 0 ? null : filterClient.getId());
	result.setName(filterClient.getName());
	result.setTransientFilter(filterClient.isTemp());
	
	FilterClient[] filters = filterClient.getFilters();
	// getFilters is iterated without a null check, so the client must supply an array, which may
	// be empty.
	for (int i = 0; i < filters.length; i++){
	    FilterClient fc = filters[i];
	    Filter filter = transform(lbm, fc);
	    
	    if (filter != null) {
		result.addFilter(filter);
	    }
	}
	
	return result;
    }

    protected Filter transform(LogBrowsingManager lbm, FilterClient filter) {
	if (filter instanceof StringFilterClient) {
	    return transform(lbm, (StringFilterClient)filter);
	}else if (filter instanceof DateFilterClient) {
	    return transform(lbm, (DateFilterClient)filter);
	}
	return null;
    }

    protected Filter transform(LogBrowsingManager lbm,
	    StringFilterClient filter) {
	StringFilter result = new StringFilter();
	
	// The client's search string, case flag and regex flag are combined into the filter's single
	// field.
	FilterField field = new FilterField(filter.getSearchString(), filter.isCaseSensative(), filter.isRegExp());
	
	result.addField(field);
	result.setOperation(filter.getOperationType());
	
	return result;
    }

    protected Filter transform(LogBrowsingManager lbm, DateFilterClient filter) {
	DateFilter result = new DateFilter();
	
	// Min and max dates arrive as epoch milliseconds from the client; a negative max is no bound.
	result.setMinDate(new Date(filter.getMinDate()));
	result.setMaxDate(filter.getMaxDate() < 0 ? null : new Date(filter.getMaxDate()));
	
	// Without a manager, the date filter gets no record-mask indexing.
	if (lbm != null) {
	    result.setIndexing(lbm.getRecordMask());
	}
	
	return result;
    }

}

/*
 * Serializable, named collection of FilterClient objects, kept in insertion order in a list and
 * marked temporary until setTemp(false) is called.
 */
package com.zalmerio.sdk.client.log.filter;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterCollectionClient implements Serializable {

	static final long serialVersionUID = -3175704121002778383L;
	protected String id = null;
	protected String name = "";
	protected ArrayList filters = new ArrayList();
	protected boolean isTemp = true;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addFilter(FilterClient filter)
	{
		filters.add(filter);
	}
	
	public void removeFilter(String filterId)
	{
		if(filterId == null)
			return ;
		
		// Loops over an array copy, so removing from the list inside the loop does not disturb the
		// loop; every filter whose id equals filterId is removed, and filters with a null id never
		// match.
		FilterClient[] filtersArr = getFilters();
		if(filtersArr == null)
			return ;
		
		for(int i =0; i< filtersArr.length; i++)
		{
			if(filtersArr[i].getId() != null && filtersArr[i].getId().equals(filterId))
				filters.remove(filtersArr[i]);
		}
	}
	
	
	public FilterClient[] getFilters()
	{
		return filters == null ? new FilterClient[0] : (FilterClient[]) filters.toArray(new FilterClient[filters.size()]);
	}

	public boolean isTemp() {
		return isTemp;
	}

	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}
	
	
}

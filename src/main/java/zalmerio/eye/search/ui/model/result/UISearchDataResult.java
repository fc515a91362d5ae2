/*
 * Collects what a search returns for display: the meta of the search data model, a list of result
 * events and one separate total event. Events are appended from a List or from an array, and
 * toString lists them with their index. updateResultsTime does nothing here;
 * UISearchOverTimeDataResult overrides it to move a time range into the meta.
 */
package zalmerio.eye.search.ui.model.result;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UISearchDataResult extends UIDataResult {

	private static final long serialVersionUID = -3967677848564885629L;

	protected SearchDataModelMeta searchDataModelMeta = null;
	
	/**
	 * Starts as an empty list; toString casts every element to SearchDataModelEvent, so only such
	 * events should be added.
	 */
	protected List searchResultEvents = new ArrayList();
	
	protected SearchDataModelEvent totalEvent = null;

	public SearchDataModelMeta getSearchDataModelMeta() {
		return searchDataModelMeta;
	}

	public void setSearchDataModelMeta(SearchDataModelMeta searchDataModelMeta) {
		this.searchDataModelMeta = searchDataModelMeta;
	}

	public List getSearchResultEvents() {
		return searchResultEvents;
	}

	public void setSearchResultEvents(List searchResultEvents) {
		this.searchResultEvents = searchResultEvents;
	}
	
	public void addSearchResultEvents(List events)
	{
		searchResultEvents.addAll(events);
	}
	
	public void addSearchResultEvents(Object[] events)
	{
		// A null array adds nothing and leaves the list as it was.
		if(events!=null)
		{
			for (int i = 0; i < events.length; i++) {
				
				searchResultEvents.add(events[i]);
				
			}
		}
	}

	public SearchDataModelEvent getTotalEvent() {
		return totalEvent;
	}

	public void setTotalEvent(SearchDataModelEvent totalEvent) {
		this.totalEvent = totalEvent;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < searchResultEvents.size(); i++) {
			
			SearchDataModelEvent event = (SearchDataModelEvent)searchResultEvents.get(i);
			
			// No separator is written between entries, so two events print as "event 0 = ...event
			// 1 = ...".
			buffer.append("event "+i +" = "+event);
			
		}
		
		return buffer.toString();
	}
	
	public void updateResultsTime(long startTime, long endTime, long step) {
		
	}
			
			
}

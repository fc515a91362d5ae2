/*
 * Holds one page group's loaded events plus the data model refs marking where reading for the
 * group began and where it stopped. SearchUITableDataModel uses these refs to resume or restart
 * fetching for the group.
 */
package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelRef;

public class UISearchResultPageGroupData {
	protected int pageGroup;
	protected List searchResultEvents = new ArrayList();
	
	protected SearchDataModelRef startPageRef = null;
	protected SearchDataModelRef endPageRef = null;
	
	public UISearchResultPageGroupData() {
	}
	
	public UISearchResultPageGroupData(int pageGroup) {
		this.pageGroup = pageGroup;
	}	
	
	/**
	 * Keeps both refs, so an emptied group can be re-read from its start ref.
	 */
	public void clear() {
		this.searchResultEvents.clear();
	}	
	
	public SearchDataModelRef getEndPageRef() {
		return endPageRef;
	}

	public void setEndPageRef(SearchDataModelRef endPageRef) {
		this.endPageRef = endPageRef;
	}

	public int getPageGroup() {
		return pageGroup;
	}

	public void setPageGroup(int pageGroup) {
		this.pageGroup = pageGroup;
	}

	public List getSearchResultEvents() {
		return searchResultEvents;
	}

	public void setSearchResultEvents(List searchResultEvents) {
		this.searchResultEvents = searchResultEvents;
	}

	public SearchDataModelRef getStartPageRef() {
		return startPageRef;
	}

	public void setStartPageRef(SearchDataModelRef startPageRef) {
		this.startPageRef = startPageRef;
	}	
	
	public void addSearchResultEvent(SearchDataModelEvent event) {
		this.searchResultEvents.add(event);
	}	
}

/*
 * Table-style UI model that reads search events from the data model one page group at a time and
 * exposes one page of them. runUpdate walks the data model from where the current group stopped,
 * appends events into that group's UISearchResultPageGroupData and recomputes the row window after
 * each one. updateCurrentPageEvents sets the 1-based row window for the current page, and
 * getCurrentPageEvents slices that window out for createCurrentResultSet. At most three groups
 * keep their events: pageGroupNumbers tracks the window of cached group numbers, and moving past
 * either end clears the group at the other end.
 */
package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMultiRecordEvent;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;

public class SearchUITableDataModel extends SearchUIDataModel {
	
	protected final int NUMBER_OF_PAGE_GROUPS_TO_CACHE = 3;
	
	/**
	 * Group numbers whose events are kept, with -1 marking a free slot; slots fill in order of
	 * creation and are then shifted as a window by handlePageGroupDatasCaching.
	 */
	protected int[] pageGroupNumbers = null;
	
	/**
	 * Group data keyed by the decimal string of the group number; evicted groups stay here with
	 * their events cleared, so the map only grows.
	 */
	protected HashMap pageGroupDatas = new HashMap();
	
	protected int currentRowsPage;
	protected int currentRowsPageGroup;
	protected boolean pagingNext = true;
	/**
	 * 1-based inclusive bounds of the current page within the current group's events; -1 until
	 * first computed, which makes getCurrentPageEvents return the whole group.
	 */
	protected int minRowIndex = -1;
	protected int maxRowIndex = -1;
	
	public SearchUITableDataModel() {
		this.pageGroupNumbers = new int[NUMBER_OF_PAGE_GROUPS_TO_CACHE];
		
		for (int i=0; i<this.pageGroupNumbers.length; i++) {
			this.pageGroupNumbers[i] = -1;
		}
	}
	
	protected void initInformation(SearchUIInformation uiInformation) {
	}
	
	protected UISearchDataResult createUIDataResultSet() {
		return new UISearchTableDataResult();
	}
	
	protected UISearchDataResult createCurrentResultSet() {
		List currentPageEvents = getCurrentPageEvents();
		UISearchDataResult result = createUIDataResultSet();
		// Copy so the result does not share the group's list, which getCurrentPageEvents may
		// return directly and runUpdate keeps appending to.
		currentPageEvents = new ArrayList(currentPageEvents);
			
		result.setSearchResultEvents(currentPageEvents);
		
		return result;
	}	
	
	protected void addSearchResultEvent(SearchDataModelEvent event) {
		UISearchResultPageGroupData pageGroupData = getPageGroupData(this.currentRowsPageGroup, true);
		if (pageGroupData!=null) {
			pageGroupData.addSearchResultEvent(event);
		}
	}
	
	protected synchronized UISearchResultPageGroupData getPageGroupData() {
		return getPageGroupData(this.currentRowsPageGroup, false);
	}
	
	protected synchronized UISearchResultPageGroupData getPageGroupData(int pageNumber, boolean createIfNotExists) {
		return getPageGroupData(pageNumber, createIfNotExists, true);		
	}
	
	protected synchronized UISearchResultPageGroupData getPageGroupData(int pageGroupNumber, boolean createIfNotExists, boolean handleCaching) {
		UISearchResultPageGroupData pageGroupData = (UISearchResultPageGroupData)this.pageGroupDatas.get(Integer.toString(pageGroupNumber));
		if (pageGroupData==null) {
			if (createIfNotExists) {
				pageGroupData = createSearchResultPageGroupData(pageGroupNumber, handleCaching);
			}
		} else {
			// Reusing a cached group still runs the window check once the cache is full; for a
			// number already inside the window it changes nothing.
			if (pageGroupDatas.size()>=NUMBER_OF_PAGE_GROUPS_TO_CACHE && handleCaching) {
				handlePageGroupDatasCaching(pageGroupNumber);
			}
		}
		
		return pageGroupData;
	}
	
	protected UISearchResultPageGroupData createSearchResultPageGroupData(int pageGroupNumber, boolean handleCaching) {
		
		// Below capacity, or when caching is skipped, the group takes the first free slot if there
		// is one; otherwise the window shift decides which group to clear.
		if (pageGroupDatas.size()<NUMBER_OF_PAGE_GROUPS_TO_CACHE || !handleCaching) {
			for (int i=0; i<this.pageGroupNumbers.length; i++) {
				if (pageGroupNumbers[i]==-1) {
					pageGroupNumbers[i] = pageGroupNumber;
					break;
				}
			}
		} else {
			handlePageGroupDatasCaching(pageGroupNumber);
		}
		
		UISearchResultPageGroupData pageGroupData = new UISearchResultPageGroupData(pageGroupNumber);
		pageGroupDatas.put(Integer.toString(pageGroupNumber), pageGroupData);
		return pageGroupData;
	}
	
	/**
	 * Slides the window to take pageGroupNumber. Example: with [0,1,2], group 3 clears group 0 and
	 * leaves [1,2,3]; from there, group 0 clears group 3 and leaves [0,1,2]. A number between the
	 * current min and max changes nothing.
	 */
	protected void handlePageGroupDatasCaching(int pageGroupNumber) {
		int minPageGroupNumber = -1;
		int maxPageGroupNumber = -1;
		
		for (int i=0; i<pageGroupNumbers.length; i++) {
			if (pageGroupNumbers[i]!=-1) {
				if (minPageGroupNumber==-1 || minPageGroupNumber>pageGroupNumbers[i]) {
					minPageGroupNumber = pageGroupNumbers[i];
				}
				if (maxPageGroupNumber==-1 || maxPageGroupNumber<pageGroupNumbers[i]) {
					maxPageGroupNumber = pageGroupNumbers[i];
				}
			}
		}
		
		int pageGroupNumberToClear = -1;
		if (minPageGroupNumber!=-1 && maxPageGroupNumber!=-1) {
			if (pageGroupNumber<minPageGroupNumber) {
				pageGroupNumberToClear = pageGroupNumbers[pageGroupNumbers.length-1];
				for (int i=pageGroupNumbers.length-2; i>=0; i--) {
					pageGroupNumbers[i+1] = pageGroupNumbers[i];
				}
				pageGroupNumbers[0] = pageGroupNumber;				
			}
			if (pageGroupNumber>maxPageGroupNumber) {
				pageGroupNumberToClear = pageGroupNumbers[0];
				for (int i=1; i<pageGroupNumbers.length; i++) {
					pageGroupNumbers[i-1] = pageGroupNumbers[i];
				}
				pageGroupNumbers[pageGroupNumbers.length-1] = pageGroupNumber;
			}
		}
		
		// Only the evicted group's event list is emptied; its map entry and page refs remain, so a
		// later runUpdate on it re-reads from its start ref.
		if (pageGroupNumberToClear!=-1) {
			UISearchResultPageGroupData pageGroupData = (UISearchResultPageGroupData)this.pageGroupDatas.get(Integer.toString(pageGroupNumberToClear));
			if (pageGroupData!=null) {
				pageGroupData.clear();
			}
		}		
	}
	
	public List getSearchResultEvents() {
		List searchResultRecords = null;
		
		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		if (pageGroupData!=null) {
			searchResultRecords = pageGroupData.getSearchResultEvents();
		}
		
		return searchResultRecords;
	}
	
	/**
	 * Stores the paging settings, applies the collapsed flag to each record event in the current
	 * group, then computes the row window. Example: 10 records per page, 5 paging links and page 7
	 * give slot 7 % 5 = 2, so rows 21 to 30. With 25 events loaded, the max drops to 25; with 15
	 * events, the min falls back to 1 and the max to 15. maxPagingLinks must be nonzero because it
	 * is the modulus divisor.
	 */
	public void updateCurrentPageEvents(int recordsPerPage, int maxPagingLinks, int currentRecordsPage, int currentRecordsPageGroup, boolean pagingNext, boolean isEventsCollapsed) {
		// Without UI information nothing is stored, including the new page and group numbers.
		if (this.uiInformation==null) return;
		
		this.uiInformation.setRecordsPerPage(recordsPerPage);
		this.currentRowsPage = currentRecordsPage;
		this.currentRowsPageGroup = currentRecordsPageGroup;
		this.pagingNext = pagingNext;
		
		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		
		if (pageGroupData!=null) {
			SearchDataModelEvent event = null;
			List events = pageGroupData.getSearchResultEvents();
			for (int i=0; i<events.size(); i++) {
				event = (SearchDataModelEvent)events.get(i);
				if (event instanceof SearchDataModelRecordEvent) {
					((SearchDataModelRecordEvent)event).getRecResult().setCollapsed(isEventsCollapsed);
				}
			}
			
			int numberOfRecords = events.size();
			this.minRowIndex = (uiInformation.getRecordsPerPage()*(currentRecordsPage % maxPagingLinks))+1;
			if (this.minRowIndex>numberOfRecords) {
				this.minRowIndex = 1;
			}		
			this.maxRowIndex = recordsPerPage*((currentRecordsPage % maxPagingLinks)+1);
			if (this.maxRowIndex>numberOfRecords) {
				this.maxRowIndex = numberOfRecords;
			}		
		}
	}
	
	/**
	 * Recomputes the window from the stored page and the paging settings held in uiInformation;
	 * runUpdate calls this after each added event so the window grows with the loaded rows.
	 */
	public void updateCurrentPageEvents() {
		if (this.uiInformation==null) return;
		
		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		
		if (pageGroupData!=null) {			
			List events = pageGroupData.getSearchResultEvents();
			
			int numberOfRecords = events.size();
			this.minRowIndex = (uiInformation.getRecordsPerPage()*(this.currentRowsPage % uiInformation.getMaxPagingLinks()))+1;
			if (this.minRowIndex>numberOfRecords) {
				this.minRowIndex=1;
			}		
			this.maxRowIndex = uiInformation.getRecordsPerPage()*((this.currentRowsPage % uiInformation.getMaxPagingLinks())+1);
			if (this.maxRowIndex>numberOfRecords) {
				this.maxRowIndex=numberOfRecords;
			}		
		}		
	}
	
	public List getCurrentPageEvents() {
		List currentPageEvents = new ArrayList();
		
		// With no data for the current group, the result stays empty.
		List searchResultEvents = getSearchResultEvents();
		if (searchResultEvents!=null) {
			// An unset or out-of-range window yields the group's own list rather than a copy.
			if (this.minRowIndex<1 || this.maxRowIndex>searchResultEvents.size()) {
				return searchResultEvents;
			}			
			
			SearchDataModelEvent searchResultEvent = null;
			for (int i=this.minRowIndex-1; i<this.maxRowIndex; i++) {
				searchResultEvent = (SearchDataModelEvent)searchResultEvents.get(i);
				
				currentPageEvents.add(searchResultEvent);
			}
		}
		
		return currentPageEvents;
	}	
	
	/**
	 * Fills the current group from the data model, resuming where this group or the one before it
	 * stopped.
	 */
	protected void runUpdate(SearchUIQuery query) {
		if (this.uiInformation==null || this.dataModel==null) return;
		
		boolean forward = true;
		int count = 0;
		// A group holds all the pages behind its paging links: 5 links of 10 records fetch up to
		// 50, reduced to a positive maxRecordsToFetch such as 20 when that is smaller.
		int maxRecordsToFetch = uiInformation.getMaxPagingLinks()*uiInformation.getRecordsPerPage();
		forward = !uiInformation.isSortFromNewestToOldest();
		long maxRecs =  maxRecordsToFetch;
		if (this.uiInformation.getMaxRecordsToFetch()>0 && this.uiInformation.getMaxRecordsToFetch()<maxRecs) {
			maxRecs = this.uiInformation.getMaxRecordsToFetch();
		}
		
		SearchDataModelEvent event = null;		
		
		// Creation is requested, so a group is always returned here.
		UISearchResultPageGroupData pageGroupData = getPageGroupData(this.currentRowsPageGroup, true);
		SearchDataModelRef endRef = null;
		int size = pageGroupData.getSearchResultEvents().size();
		// A group with events continues after its end ref; an empty or cleared group restarts at
		// its start ref.
		if (size>0) {
			endRef = pageGroupData.getEndPageRef();				
		} else {
			endRef = pageGroupData.getStartPageRef();
		}
		
		// A new group starts after the previous group's end; that lookup skips caching so it does
		// not shift the window.
		if (this.currentRowsPageGroup>0 && endRef==null) {
			UISearchResultPageGroupData prevGroupData = getPageGroupData(this.currentRowsPageGroup-1, false, false);
			if (prevGroupData!=null) {
				endRef = prevGroupData.getEndPageRef();
			}
		}		
		// Position at the data model's start or end to match the sort direction, then jump to the
		// saved ref if there is one.
		if (forward) {
			this.dataModel.goStart();				
		} else {
			this.dataModel.goEnd();
		}
		if (endRef!=null) {
			this.dataModel.goToRef(endRef);
		}
		
		// Recorded before reading so the group can be re-read from here after eviction.
		pageGroupData.setStartPageRef(this.dataModel.getRef());
		
		event = forward?this.dataModel.nextEvent():this.dataModel.prevEvent();			
		// count is incremented in the condition, so at most maxRecs single events are taken; the
		// stop flag ends the loop between events.
		while (event!=null && (count++<maxRecs || maxRecs==-1) && !isStop()) {
			if (event instanceof SearchDataModelMultiRecordEvent) {
				// A multi-record event counts as its sub-events rather than as one, so it can push
				// count past maxRecs.
				count--;
			
				List events = ((SearchDataModelMultiRecordEvent)event).getEvents();
									
				for (int i=0; i<events.size(); i++) {
					count++;
					addSearchResultEvent((SearchDataModelEvent)events.get(i));
					updateCurrentPageEvents();
				}
			} else {
				addSearchResultEvent(event);
				updateCurrentPageEvents();
			}
			
			// Reads ahead only while under the limit and not stopped; otherwise the loop exits on
			// its next check without consuming another event.
			if (!isStop() && (count<maxRecs || maxRecs==-1)) {
				event = forward?this.dataModel.nextEvent():this.dataModel.prevEvent();									
			}
		}
				
		// Saved so the next runUpdate on this group continues after the last event read.
		pageGroupData.setEndPageRef(this.dataModel.getRef());
	}	
	
	public int getCurrentRowsPage() {
		return currentRowsPage;
	}

	public void setCurrentRowsPage(int currentRowsPage) {
		this.currentRowsPage = currentRowsPage;
	}

	public int getCurrentRowsPageGroup() {
		return currentRowsPageGroup;
	}

	public void setCurrentRowsPageGroup(int currentRowsPageGroup) {
		this.currentRowsPageGroup = currentRowsPageGroup;
	}

	public boolean isPagingNext() {
		return pagingNext;
	}

	public void setPagingNext(boolean pagingNext) {
		this.pagingNext = pagingNext;
	}

	public int getMinRowIndex() {
		return minRowIndex;
	}

	public void setMinRowIndex(int minRowIndex) {
		this.minRowIndex = minRowIndex;
	}
	
	public int getMaxRowIndex() {
		return maxRowIndex;
	}

	public void setMaxRowIndex(int maxRowIndex) {
		this.maxRowIndex = maxRowIndex;
	}		
}

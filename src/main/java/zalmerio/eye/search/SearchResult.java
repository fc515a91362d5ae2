/*
 * Collects the outcome of one search: a root result element whose children hold per-log hit counts
 * over time, per-log details keyed by log id, the overall time bounds, and a paged list of result
 * records. rootNodeResultElement must be set before updateResultTimes, and updateResultTimes must
 * run before updateLogSearchResult, because building each element reads the root's slot times and
 * this result's endTime. Records go into the current page group. updateCurrentPageRecords then
 * picks the group and computes the 1-based bounds that getCurrentPageRecords slices by. At most
 * three page groups are tracked in a sliding window, and a group that falls out of the window has
 * its records cleared.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;

public class SearchResult {
	
	protected SearchNode rootNode;
	protected SearchResultElement rootNodeResultElement;
	
	protected long startTime;
	
	protected long endTime;
	
	protected long steps;
	
	protected long actualStartTime=0;
	
	protected long actualEndTime=0;
	
	protected float searchTime;
	
	/**
	 * Keyed by log id through addLogInfo, so a later info for the same id replaces the earlier
	 * one.
	 */
	protected HashMap logsInfos=new HashMap();
	
	protected final int NUMBER_OF_PAGE_GROUPS_TO_CACHE=3;
	
	/**
	 * Group numbers currently in the window, with -1 marking a free slot;
	 * handlePageGroupDatasCaching shifts it left or right as a whole.
	 */
	protected int[] pageGroupNumbers=null;
	
	/**
	 * Keyed by the group number as a decimal string, so every lookup must build the key with
	 * Integer.toString. Evicted groups stay in the map with their records cleared.
	 */
	protected HashMap pageGroupDatas=new HashMap();
	
	protected int recordsPerPage;
	
	protected int currentRecordsPage;
	
	protected int currentRecordsPageGroup;
	
	protected boolean pagingNext=true;
	
	/**
	 * 1-based inclusive bounds of the current page inside the current group's record list; -1
	 * until updateCurrentPageRecords computes them, which makes getCurrentPageRecords return the
	 * whole group.
	 */
	protected int minRecordIndex=-1;
	
	protected int maxRecordIndex=-1;
	
	protected boolean processKnowledge;
	
	protected SearchUITableDataModel tableDataModel=null;

	public SearchResult() {
		// Every slot starts at -1 so the first groups created fill free slots instead of shifting
		// the window.
		pageGroupNumbers=new int[NUMBER_OF_PAGE_GROUPS_TO_CACHE];
		for(int i=0;i<pageGroupNumbers.length;i++)
			pageGroupNumbers[i]=-1;
		tableDataModel=new SearchUITableDataModel();
	}

	public SearchNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(SearchNode rootNode) {
		this.rootNode = rootNode;
	}

	public SearchResultElement getRootNodeResultElement() {
		return rootNodeResultElement;
	}

	public void setRootNodeResultElement(
			SearchResultElement rootNodeResultElement) {
		this.rootNodeResultElement = rootNodeResultElement;
	}
	
	/**
	 * Copies the root's children so sorting leaves the root's own list in its order. It sorts by
	 * the frequency comparator and then reverses, so the first element is the one the comparator
	 * ranks last. Colors are set on the shared elements by rank 0, 1, 2 and so on. Returns an
	 * empty list, not null, when there is no root, no children, or count is zero or less.
	 */
	public List getTopResultElements(int count) {		
		List topResultElements=new ArrayList();
		if(rootNodeResultElement!=null) {
			List rootNodeResultElements=rootNodeResultElement.getResultElements();			
			if(rootNodeResultElements!=null&&rootNodeResultElements.size()>0) {
				List tmp=new ArrayList();
				tmp.addAll(rootNodeResultElements);
				Collections.sort(tmp,SearchResultElement.SEARCH_RESULT_ELEMENT_FREQUENCY_COMPARATOR);
				Collections.reverse(tmp);
				SearchResultElement resultElement=null;
				int colorIndex=0;
				for(int i=0;(i<tmp.size()&&i<count);i++) {
					resultElement=(SearchResultElement)tmp.get(i);
					resultElement.setColor(SearchModelHelper.getColorByIndex(colorIndex++));
					topResultElements.add(resultElement);
				}
			}
		}		
		return topResultElements;
	}
	
	protected void updateResultTimes(long startTime,long endTime,long steps) {
		setStartTime(startTime);
		setEndTime(endTime);
		setSteps(steps);
		
		// The root element gets the same bounds, and its slot times are rebuilt last, after it
		// holds the new start, end and steps.
		rootNodeResultElement.setStartTime(startTime);
		rootNodeResultElement.setEndTime(endTime);
		rootNodeResultElement.setSteps(steps);
		rootNodeResultElement.updateStartTimesBySlots();
	}
	
	protected void updateLogSearchResult(LogSearchResult logSearchResult,String searchString) {
		SearchResultLogInfo logInfo=SearchUtil.createSearchResultLogInfo(logSearchResult.getLogId(),searchString, isProcessKnowledge());
		// A null info is skipped, but the element is still added to the root.
		if(logInfo!=null)
			addLogInfo(logInfo);
		SearchResultElement resultElement=createSearchResultElement(logSearchResult, true);		
		rootNodeResultElement.addResultElement(resultElement);
	}
	
	/**
	 * Maps the log's start time to one of the root's time slots. For slot start 1000 and step 500
	 * with this result's endTime at 1300, the element gets start 1000, steps 500 and end 1300,
	 * because 1500 is clipped. When no slot matches, the log's own times are used. With
	 * addOverTime the element also gets one child per distinct start time. The children are built
	 * with false, so nesting is only one level deep.
	 */
	protected SearchResultElement createSearchResultElement(LogSearchResult logSearchResult,boolean addOverTime) {
		SearchResultElement resultElement=new SearchResultElement();
		resultElement.setId(logSearchResult.getLogId());
		resultElement.setName(logSearchResult.getLogName());		
		resultElement.setSearchTermFrequency(logSearchResult.getSearchTermFrequency());
		long[] startTimeAndStepsBySlot=rootNodeResultElement.getStartTimeAndStepBySlot(logSearchResult.getStartTime());
		if(startTimeAndStepsBySlot!=null) {
			long startTimeBySlot=startTimeAndStepsBySlot[0];
			long stepsBySlot=startTimeAndStepsBySlot[1];					
			resultElement.setSteps(stepsBySlot);
			resultElement.setStartTime(startTimeBySlot);
			long endTimeBySlot=startTimeBySlot+stepsBySlot;
			if(endTimeBySlot>endTime)
				endTimeBySlot=endTime;
			resultElement.setEndTime(endTimeBySlot);
		}
		else {
			resultElement.setSteps(logSearchResult.getSteps());
			resultElement.setStartTime(logSearchResult.getStartTime());			
			resultElement.setEndTime(logSearchResult.getEndTime());
		}			
		// The element takes the root's slot arrays, so every element shares one slot layout.
		resultElement.setStartTimesBySlots(rootNodeResultElement.getStartTimesBySlots());
		resultElement.setStepsBySlots(rootNodeResultElement.getStepsBySlots());
	
		if(addOverTime) {	
			ArrayList overTimeResultElements=new ArrayList();
			LogSearchResult tmpLogSearchResult=null;
			SearchResultElement tmpResultElement=null;
			SearchResultElement tmp=null;
			LogSearchResult[] logSearchResults=logSearchResult.getResultsOverTime();
			HashMap resultsOverTimeByStartTime=new HashMap();
			for(int i=0;i<logSearchResults.length;i++) {
				tmpLogSearchResult=logSearchResults[i];
				tmpResultElement=createSearchResultElement(tmpLogSearchResult, false);
				// A child start time of -1 is left out of the bounds and out of the over-time
				// list.
				if(tmpResultElement.getStartTime()!=-1) {
					// Widens the parent to cover its children. A parent start of zero or less is
					// replaced by the first usable child start.
					if(resultElement.getStartTime()<=0||resultElement.getStartTime()>tmpResultElement.getStartTime())
						resultElement.setStartTime(tmpResultElement.getStartTime());
					if(resultElement.getEndTime()<tmpResultElement.getEndTime())
						resultElement.setEndTime(tmpResultElement.getEndTime());
					// Children are grouped by start time. The first child for a start time is
					// deep-cloned and stored, and later ones are merged into that clone. Starts
					// 1000, 1000 and 1500 give two over-time elements.
					tmp=(SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(tmpResultElement.getStartTime()));
					if(tmp==null) {
						SearchResultElement clonedTmpResultElement=(SearchResultElement)tmpResultElement.deepClone();
						overTimeResultElements.add(clonedTmpResultElement);
						resultsOverTimeByStartTime.put(String.valueOf(tmpResultElement.getStartTime()), clonedTmpResultElement);
					}
					else
						tmp.merge(tmpResultElement);
				}
			}
			resultElement.setResultsOverTime(overTimeResultElements);
			return resultElement;
		}
		else
			return resultElement;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public long getActualStartTime() {
		return actualStartTime;
	}

	public void setActualStartTime(long actualStartTime) {
		this.actualStartTime = actualStartTime;
	}

	public long getActualEndTime() {
		return actualEndTime;
	}

	public void setActualEndTime(long actualEndTime) {
		this.actualEndTime = actualEndTime;
	}

	public float getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(float searchTime) {
		this.searchTime = searchTime;
	}

	public HashMap getLogsInfos() {
		return logsInfos;
	}
	
	public SearchResultLogInfo getLogInfo(String logId) {
		return (SearchResultLogInfo)logsInfos.get(logId);
	}

	public void setLogsInfos(HashMap logsInfos) {
		this.logsInfos = logsInfos;
	}
	
	public void addLogInfo(SearchResultLogInfo logInfo) {
		logsInfos.put(logInfo.getLogId(), logInfo);
	}
	
	/**
	 * Counts distinct log ids, since logsInfos is keyed by id.
	 */
	public int getNumberOfLogsMatched() {
		return logsInfos.keySet().size();
	}
	
	/**
	 * Looks up the current group without creating it, so it may return null.
	 */
	private synchronized SearchResultPageGroupData getPageGroupData() {
		return getPageGroupData(currentRecordsPageGroup,false);
	}
	
	private synchronized SearchResultPageGroupData getPageGroupData(int pageNumber,boolean createIfNotExists) {
		return getPageGroupData(pageNumber,createIfNotExists,true);
	}
	
	/**
	 * All overloads synchronize on this result. A group that already exists still shifts the
	 * window toward itself once three groups are cached, unless handleCaching is false. A missing
	 * group is created only when createIfNotExists is set.
	 */
	private synchronized SearchResultPageGroupData getPageGroupData(int pageGroupNumber,boolean createIfNotExists,boolean handleCaching) {
		SearchResultPageGroupData pageGroupData=(SearchResultPageGroupData)pageGroupDatas.get(Integer.toString(pageGroupNumber));
		if(pageGroupData==null) {
			if(createIfNotExists)
				pageGroupData=createSearchResultPageGroupData(pageGroupNumber, handleCaching);
		}
		else {
			if(pageGroupDatas.size()>=NUMBER_OF_PAGE_GROUPS_TO_CACHE&&handleCaching) {
				handlePageGroupDatasCaching(pageGroupNumber);
			}
		}
		return pageGroupData;
	}
	
	/**
	 * While fewer than three groups exist, or caching is off, the number takes the first free
	 * slot; if no slot is free, it is not recorded in the window. Otherwise the window shifts to
	 * include it. A new group object is stored either way.
	 */
	protected SearchResultPageGroupData createSearchResultPageGroupData(int pageGroupNumber,boolean handleCaching) {
		if(pageGroupDatas.size()<NUMBER_OF_PAGE_GROUPS_TO_CACHE||!handleCaching) {
			for(int i=0;i<pageGroupNumbers.length;i++) {
				if(pageGroupNumbers[i]==-1) {
					pageGroupNumbers[i]=pageGroupNumber;
					break;
				}
			}
		} 
		else
			handlePageGroupDatasCaching(pageGroupNumber);
		SearchResultPageGroupData pageGroupData=new SearchResultPageGroupData(pageGroupNumber);
		pageGroupDatas.put(Integer.toString(pageGroupNumber), pageGroupData);				
		return pageGroupData;
	}
	
	/**
	 * Finds the lowest and highest group numbers in the window, skipping free slots. A lower
	 * request shifts the slots right and drops the last one. A higher request shifts them left and
	 * drops the first one. A request inside the range changes nothing. With slots [3,4,5], a
	 * request for 6 gives [4,5,6] and clears group 3, and a request for 2 gives [2,3,4] and clears
	 * group 5.
	 */
	protected void handlePageGroupDatasCaching(int pageGroupNumber) {
		int minPageGroupNumber=-1;
		int maxPageGroupNumber=-1;
		for(int i=0;i<pageGroupNumbers.length;i++) {
			if(pageGroupNumbers[i]!=-1) {
				if(minPageGroupNumber==-1||minPageGroupNumber>pageGroupNumbers[i])
					minPageGroupNumber=pageGroupNumbers[i];
				if(maxPageGroupNumber==-1||maxPageGroupNumber<pageGroupNumbers[i])
					maxPageGroupNumber=pageGroupNumbers[i];
			}
		}
		int pageGroupNumberToClear=-1;  
		if(minPageGroupNumber!=-1&&maxPageGroupNumber!=-1) {
			if(pageGroupNumber<minPageGroupNumber) {
				pageGroupNumberToClear=pageGroupNumbers[pageGroupNumbers.length-1];
				for(int i=pageGroupNumbers.length-2;i>=0;i--)
					pageGroupNumbers[i+1]=pageGroupNumbers[i];
				pageGroupNumbers[0]=pageGroupNumber;
			}
			if(pageGroupNumber>maxPageGroupNumber) {
				pageGroupNumberToClear=pageGroupNumbers[0];
				for(int i=1;i<pageGroupNumbers.length;i++)
					pageGroupNumbers[i-1]=pageGroupNumbers[i];
				pageGroupNumbers[pageGroupNumbers.length-1]=pageGroupNumber;
			}
		}
		// A dropped free slot yields -1, so nothing is cleared.
		if(pageGroupNumberToClear!=-1) {
			SearchResultPageGroupData pageGroupData=(SearchResultPageGroupData)pageGroupDatas.get(Integer.toString(pageGroupNumberToClear));
			if(pageGroupData!=null)
				pageGroupData.clear();
		}
	}
	
	/**
	 * Returns null when the current group has no data yet.
	 */
	public List getSearchResultRecords() {
		List searchResultRecords=null;
		SearchResultPageGroupData pageGroupData=getPageGroupData();
		if(pageGroupData!=null)
			searchResultRecords=pageGroupData.getSearchResultRecords();
		return searchResultRecords;
	}

	public void addSearchResultRecord(SearchResultRecord searchResultRecord) {
		// The first record for a group creates that group, which may evict another from the
		// window.
		SearchResultPageGroupData pageGroupData=getPageGroupData(currentRecordsPageGroup,true);
		if(pageGroupData!=null)
			pageGroupData.addSearchResultRecord(searchResultRecord);
	}

	/**
	 * Reads the group just before the current one, without creating it or moving the window. For
	 * current group 2 it gives the first and last data references of the log in group 1. It
	 * returns null for group 0, for a group that is not held, or for a log with no records there.
	 */
	public DataReference[] getPageGroupLogDataReferences(String logId) {
		DataReference[] dataReferences=null;
		if(currentRecordsPageGroup>0) {
			SearchResultPageGroupData pageGroupData=getPageGroupData(currentRecordsPageGroup-1,false,false);
			if(pageGroupData!=null)
				dataReferences=pageGroupData.getDataReferences(logId);
		}
		return dataReferences;
	}
	
	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void aetRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public int getCurrentrecordsPage() {
		return currentRecordsPage;
	}

	public void setCurrentrecordsPage(int currentRecordsPage) {
		this.currentRecordsPage = currentRecordsPage;
	}
	
	public int getMinRecordIndex() {
		return minRecordIndex;
	}

	public void setMinRecordIndex(int minRecordIndex) {
		this.minRecordIndex = minRecordIndex;
	}

	public int getMaxRecordIndex() {
		return maxRecordIndex;
	}

	public void setMaxRecordIndex(int maxRecordIndex) {
		this.maxRecordIndex = maxRecordIndex;
	}	

	public boolean isProcessKnowledge() {
		return processKnowledge;
	}

	public void setProcessKnowledge(boolean processKnowledge) {
		this.processKnowledge = processKnowledge;
	}

	/**
	 * The table model is updated first, then the paging state is stored, and only then are the new
	 * current group's records fetched. The page within the group is currentRecordsPage modulo
	 * maxPagingLinks, so maxPagingLinks must be nonzero or the modulo throws ArithmeticException.
	 */
	public void updateCurrentPageRecords(int recordsPerPage,int maxPagingLinks,int currentRecordsPage,int currentRecordsPageGroup,boolean pagingNext,boolean isEventsCollapsed) {
		tableDataModel.updateCurrentPageEvents(recordsPerPage,maxPagingLinks,currentRecordsPage,currentRecordsPageGroup,pagingNext,isEventsCollapsed);
		this.recordsPerPage=recordsPerPage;
		this.currentRecordsPage=currentRecordsPage;
		this.currentRecordsPageGroup=currentRecordsPageGroup;
		this.pagingNext=pagingNext;
		List searchResultRecords=getSearchResultRecords();
		if(searchResultRecords!=null) {					
			SearchResultRecord searchResultRecord=null;
			for(int i=0;i<searchResultRecords.size();i++) {
				searchResultRecord=(SearchResultRecord)searchResultRecords.get(i);
				searchResultRecord.setCollapsed(isEventsCollapsed);
			}
			int numberOfRecords=searchResultRecords.size();
			// With 20 records per page, 10 paging links and page 13, the bounds are 61 to 80. A
			// group of 70 records clips max to 70. A group of 50 resets min to 1 and max to 50,
			// which shows the whole group.
			minRecordIndex=recordsPerPage*(currentRecordsPage%maxPagingLinks)+1;
			if(minRecordIndex>numberOfRecords)
				minRecordIndex=1;
			maxRecordIndex=recordsPerPage*(currentRecordsPage%maxPagingLinks+1);
			if(maxRecordIndex>numberOfRecords)
				maxRecordIndex=numberOfRecords;
		}	
	}
	
	public List getCurrentPageRecords() {
		return getCurrentPageRecords(false);
	}
	
	/**
	 * Bounds below 1 or past the list end return the group's own record list instead of a copy.
	 * Otherwise indexes min-1 through max-1 are copied, so bounds 61 to 70 take indexes 60 to 69.
	 * An empty list comes back when the current group has no data.
	 */
	public List getCurrentPageRecords(boolean onlyVisible) {
		List currentPageRecords=new ArrayList();
		List searchResultRecords=getSearchResultRecords();
		if(searchResultRecords!=null) {
			if(minRecordIndex<1||maxRecordIndex>searchResultRecords.size())
				return searchResultRecords;
			SearchResultRecord searchResultRecord=null;
			for(int i=minRecordIndex-1;i<maxRecordIndex;i++) {
				searchResultRecord=(SearchResultRecord)searchResultRecords.get(i);
				currentPageRecords.add(searchResultRecord);
			}
		}
		return currentPageRecords;
	}

	public SearchUITableDataModel getTableDataModel() {
		return tableDataModel;
	}

	public void setTableDataModel(SearchUITableDataModel tableDataModel) {
		this.tableDataModel = tableDataModel;
	}
}

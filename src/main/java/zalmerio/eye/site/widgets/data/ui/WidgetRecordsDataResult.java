/*
 * Holds a search result's events together with per-log info objects keyed by log id, the column
 * names, a time filter and a base directory. Every getLogInfo overload funnels into the
 * four-argument form. That form looks in the map and, when asked, builds the info through
 * SearchUtil and stores it, so later lookups for the same id return the same object.
 * setColumnNames also builds a lower-cased set of the names for case-insensitive membership
 * checks.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;

public class WidgetRecordsDataResult {
	/**
	 * Maps log id to SearchResultLogInfo; the map is raw, so values are cast when read.
	 */
	protected HashMap logsInfos = new HashMap();
	protected List searchResultEvents = null;
	protected String[] columnNames = null;
	protected HashSet columnsSet = null;
	protected DateFilter timeFilter;
	/**
	 * Defaults to an empty string rather than null.
	 */
	protected String baseDirectory="";

	public WidgetRecordsDataResult(List searchResultEvents){
		this.searchResultEvents = searchResultEvents;
	}
	
	public HashMap getLogsInfos() {
		return logsInfos;
	}
	
	/**
	 * Creates the info when it is missing, with no search string and isProcessKnowledge false.
	 */
	public SearchResultLogInfo getLogInfo(String logId){
		return getLogInfo(logId,true);
	}	
	
	public SearchResultLogInfo getLogInfo(String logId,boolean createIfMissing){
		return getLogInfo(logId,createIfMissing,null);
	}
	
	public SearchResultLogInfo getLogInfo(String logId,boolean createIfMissing,String searchString){
		return getLogInfo(logId,createIfMissing,searchString,false);
	}
	
	public SearchResultLogInfo getLogInfo(String logId,boolean createIfMissing,String searchString,boolean isProcessKnowledge){
		SearchResultLogInfo logInfo = (SearchResultLogInfo)logsInfos.get(logId);
		 
		// Creation happens only on a miss with createIfMissing set. A null from the factory is
		// returned without being stored, so the next call tries to create it again.
		if(logInfo==null && createIfMissing){
			logInfo = SearchUtil.createSearchResultLogInfo(logId,searchString,isProcessKnowledge);
			if(logInfo!=null){
				addLogInfo(logInfo);
			}
		}
		return logInfo;
	} 
	
	public void setLogsInfos(HashMap logsInfos) {
		this.logsInfos = logsInfos;
	}		
	
	public void addLogInfo(SearchResultLogInfo logInfo){
		// Keyed by the info's own log id, so a second info with the same id replaces the first.
		logsInfos.put(logInfo.getLogId(),logInfo);
	}

	public List getSearchResultEvents() {
		return searchResultEvents;
	}
	
	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
		// A null array leaves columnsSet as it was, keeping any set from an earlier call. Each
		// name must be non-null. Example: {"Time","time","Msg"} gives the set {time, msg}.
		if(columnNames!=null){
			columnsSet = new HashSet();
			for(int i=0;i<columnNames.length;i++){
				columnsSet.add(columnNames[i].toLowerCase());				
			}
		}
	}
	
	public HashSet getColumnsSet() {
		return columnsSet;
	}
	
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public String getBaseDirectory() {
		return baseDirectory;
	}
	
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}	
}

/*
 * Holds the records of one page group in arrival order. The same records are also grouped by log
 * id. Each log also has a two-element array with the data references of its first and latest
 * record.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultPageGroupData {
	
	protected int pageGroup;
	
	protected HashMap searchResultRecordsByLogId=new HashMap();
	
	protected List searchResultRecords=new ArrayList();
	
	protected HashMap dataReferencesByLogId=new HashMap();

	public SearchResultPageGroupData(int pageGroup) {
		this.pageGroup=pageGroup;
	}

	public HashMap getSearchResultRecordsByLogId() {
		return searchResultRecordsByLogId;
	}

	public void setSearchResultRecordsByLogId(HashMap searchResultRecordsByLogId) {
		this.searchResultRecordsByLogId = searchResultRecordsByLogId;
	}

	public List getSearchResultRecords() {
		return searchResultRecords;
	}

	public void setSearchResultRecords(List searchResultRecords) {
		this.searchResultRecords = searchResultRecords;
	}
	
	/**
	 * The first record of a log fills both reference slots, and later records overwrite only slot
	 * 1. Records r1, r2 and r3 for one log leave [ref of r1, ref of r3].
	 */
	public void addSearchResultRecord(SearchResultRecord searchResultRecord) {
		searchResultRecords.add(searchResultRecord);
		List logSearchResultRecords=(List)searchResultRecordsByLogId.get(searchResultRecord.getLogId());
		if(logSearchResultRecords==null) {
			logSearchResultRecords=new ArrayList();
			searchResultRecordsByLogId.put(searchResultRecord.getLogId(),logSearchResultRecords);
		}
		logSearchResultRecords.add(searchResultRecord);
		DataReference[] dataReferences=(DataReference[])dataReferencesByLogId.get(searchResultRecord.getLogId());
		boolean isFirst=false;
		if(dataReferences==null) {
			isFirst=true;
			dataReferences=new DataReference[2];
			dataReferencesByLogId.put(searchResultRecord.getLogId(),dataReferences);	
		}
		DataReference dataReference=searchResultRecord.getDataReference(); 
		if(isFirst) {	
			dataReferences[0]=dataReference;
			dataReferences[1]=dataReference;
		}
		else
			dataReferences[1]=dataReference;
	}

	public DataReference[] getDataReferences(String logId) {
		return (DataReference[])dataReferencesByLogId.get(logId);
	}
	
	/**
	 * Empties both record collections but keeps dataReferencesByLogId, so getDataReferences still
	 * answers for a cleared group.
	 */
	public void clear() {
		searchResultRecords.clear();
		searchResultRecordsByLogId.clear();
	}
}

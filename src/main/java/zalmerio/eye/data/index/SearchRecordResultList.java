/*
 * Collects SearchRecordResult objects in insertion order in a raw ArrayList and silently drops
 * null entries. Callers read them back by index, as a count, or as a new typed array.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;

public class SearchRecordResultList {
	ArrayList searchResultList = null;
	
	/**
	 * constructor
	 */
	public SearchRecordResultList() {		
		searchResultList = new ArrayList();
	}
	
	public void addSearchRecordResult(SearchRecordResult _result) {
		if(_result == null) {			
			return;
		}
		searchResultList.add(_result);
	}
	
	public SearchRecordResult[] getResults() {
		return (SearchRecordResult[]) searchResultList.toArray(new SearchRecordResult[searchResultList.size()]);         
	}
	
	public int size() {
		return searchResultList.size();
	}
	
	public SearchRecordResult getResultAt(int index) {		
		return (SearchRecordResult) searchResultList.get(index);
	}
	
}

/*
 * Extends the base result collection with two maps: log search info keyed by its id, and nested
 * per-log result collections keyed by a string id. Merging another instance appends its results
 * through the base class and then copies in only the info entries whose ids are not yet present,
 * so existing entries win on duplicate ids. The factory override produces log-specific result
 * items, which getLogResult casts back by index.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.SearchResults;

public class LogSearchResults extends SearchResults
{

	private static final long serialVersionUID = 2481150703722876678L;
	/**
	 * Keyed by LogSearchInfo.getId(); the map is raw, so readers such as getLogSearchInfo cast on
	 * the way out.
	 */
	protected HashMap logsSearchInfo = new HashMap();
	/**
	 * Maps an id to a nested LogSearchResults; filled only by addLogToSearchResults and not copied
	 * by addResults when merging.
	 */
	protected HashMap logsSearchToResults = new HashMap();
	
	public LogSearchResults()
	{		
	}
	
	public LogSearchResults(List results)
	{
		super(results);
	}

	
	public void addLogsSearchInfo(LogSearchInfo searchInfo)
	{
		// A later info with the same id replaces the earlier one here, unlike addResults, which
		// keeps the entry already present.
		logsSearchInfo.put(searchInfo.getId(), searchInfo);
	}
	
	public void removeLogsSearchInfo(String searchInfoId)
	{
		logsSearchInfo.remove(searchInfoId);
	}
	
	public LogSearchInfo getLogSearchInfo(String id)
	{
		return (LogSearchInfo) logsSearchInfo.get(id);
	}
	
	public void addResults(SearchResults searchResults) 
	{
		// Overload choice is made at compile time, so a LogSearchResults passed as its base type
		// lands here; the runtime check routes it to the overload that also merges info entries.
		if (searchResults instanceof LogSearchResults)
		{
			addResults((LogSearchResults) searchResults);
		}
		else
		{
			super.addResults(searchResults);
		}
	}
	
	public void addResults(LogSearchResults searchResults) 
	{
		super.addResults( (SearchResults) searchResults);
		
		// Reads the other instance's info map directly; only info entries are merged, not its
		// logsSearchToResults map.
		Iterator iter = searchResults.logsSearchInfo.keySet().iterator();
		
		while (iter.hasNext())
		{
			String id = (String) iter.next();
			
			// If both instances hold id "a", this instance's info for "a" is kept and the other
			// one is ignored.
			if (!logsSearchInfo.containsKey(id))
			{
				addLogsSearchInfo(searchResults.getLogSearchInfo(id));
			}
		}
	}
	
	public LogSearchResult getLogResult(int i)
	{
		// Throws ClassCastException if the item stored at index i is not a LogSearchResult.
		return (LogSearchResult) super.getResult(i);
	}

	
	protected SearchResult createSearchResult()
	{
		return new LogSearchResult();
	}

	/**
	 * @return Returns the logsSearchInfo.
	 */
	public HashMap getLogsSearchInfo()
	{
		// Returns the live map, so changes by the caller show up in this object.
		return logsSearchInfo;
	}

	/**
	 * @param logsSearchInfo The logsSearchInfo to set.
	 */
	public void setLogsSearchInfo(HashMap logsSearchInfo)
	{
		this.logsSearchInfo = logsSearchInfo;
	}
	
	public void addLogToSearchResults(String id, 
			LogSearchResults searchResults)
	{
		logsSearchToResults.put(id, searchResults);
	}

	public HashMap getLogsSearchToResults() {
		return logsSearchToResults;
	}

	public void setLogsSearchToResults(HashMap logsSearchToResults) {
		this.logsSearchToResults = logsSearchToResults;
	}
	
	
}

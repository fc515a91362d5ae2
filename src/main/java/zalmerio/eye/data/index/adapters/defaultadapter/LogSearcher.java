/*
 * Runs one log query as a resource consumer: init fetches the default search adapter, and run
 * hands the consumption info to that adapter, searches, and copies each non-null result plus any
 * nested per-log results into the same info object. startSearch and finishSearch on the info
 * bracket the search, with finishSearch in a finally block so it runs even when the search throws.
 * init must come before run, since run uses the adapter that init stores; stop cancels the
 * adapter, and dispose cancels it and drops it.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumerThread;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Run a single log search that can be run in multi-thread or local-thread 
 *
 */
public class LogSearcher implements ResourceConsumer 
{
	protected SearchAdapter searcher;
	protected LogSearchQuery searchQuery;
	protected ResourceConsumerThread runningThread;
	protected boolean disposed = false;
	
	public LogSearcher() {	
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.util.resource.ResourceConsumer#init()
	 */
	public boolean init() 
	{
		searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		
		return true;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.util.resource.ResourceConsumer#run(zalmerio.eye.util.resource.ResourceConsumptionInfo)
	 */
	public void run(ResourceConsumptionInfo info) throws Exception 
	{
		// The cast expects a LogSearchResourceConsumptionInfo; any other type throws
		// ClassCastException before startSearch. A null info makes run do nothing.
		LogSearchResourceConsumptionInfo searchInfo = (LogSearchResourceConsumptionInfo) info;
		
		if (searchInfo != null)
		{
			try
			{
				searchInfo.startSearch();
				
				// Set before searching so the adapter reports into the same info object that
				// collects the results.
				searcher.setResourceConsumptionInfo(searchInfo);
				
				SearchResults searchResults = searcher.search(getSearchQuery());
				
				if (searchResults != null) {
					List<SearchResult> resultsList = searchResults.getAllResults();
					// Nested per-log results are copied only when the flat list is non-empty; a
					// null or empty list skips them as well.
					if (resultsList != null && resultsList.size() > 0) {
					    for (int i = 0; i < resultsList.size(); i++) {
					        SearchResult result = resultsList.get(i);
					        if (result != null) {
					            searchInfo.addResult(result);
					        }
					    }
			            if (searchResults instanceof LogSearchResults)
			            {
			                LogSearchResults  logSearchResults = (LogSearchResults)searchResults;
			                Map logsToSearchResults = logSearchResults.getLogsSearchToResults();
			                if (logsToSearchResults != null) {
			                    Iterator iterator = logsToSearchResults.entrySet().iterator();
			                    while (iterator.hasNext()) {
			                        Map.Entry entry = (Map.Entry)iterator.next();
			                        // Keys and values are cast to String and LogSearchResults; an
			                        // entry of another type throws ClassCastException, and the
			                        // finally block still calls finishSearch.
			                        searchInfo.addLogToSearchResults((String)entry.getKey(), (LogSearchResults)entry.getValue());
			                    }
			                }
			            }
					}
				}
			} 
			finally
			{
				searchInfo.finishSearch();
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.util.resource.ResourceConsumer#stop()
	 */
	public void stop() 
	{
		// Cancels the adapter but keeps it, unlike dispose, which also clears the reference.
		if (searcher != null)
		{
			searcher.cancel();
		}

	}
	
	public void dispose() 
	{
		if (searcher != null)
		{
			searcher.cancel();
			searcher = null;
		}
		
		disposed = true;
	}

	public SearchAdapter getSearcher() 
	{
		return searcher;
	}

	public void setSearcher(SearchAdapter searcher) 
	{
		this.searcher = searcher;
	}

	public LogSearchQuery getSearchQuery() 
	{
		return searchQuery;
	}

	public void setSearchQuery(LogSearchQuery searchQuery) 
	{
		this.searchQuery = searchQuery;
	}
	
	public ResourceConsumerThread getRunningThread() 
	{
		return runningThread;
	}

	public void setRunningThread(ResourceConsumerThread runningThread) 
	{
		this.runningThread = runningThread;
	}
}

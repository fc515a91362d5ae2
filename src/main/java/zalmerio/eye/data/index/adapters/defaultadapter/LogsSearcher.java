/*
 * Splits one multi-log query into per-log searches and runs them through a thread pool, returning
 * the merged results. createThreadsUtilization clones the query once per log id, narrows each
 * clone to that single id, and queues a LogSearcher for it, while one
 * LogSearchResourceConsumptionInfo attached to the pool collects results from all of them. search
 * runs the pool and reads the merged results from that info; getLogsToSearchResults reads the
 * per-log results from the same info afterwards and returns null before search has run.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class LogsSearcher 
{
	protected LogSearchQuery searchQuery;
	protected UserContext userContext;
	protected String initiator;
	protected JobStatus status;
	protected ThreadsUtilization  threadsUtilization;
	protected final static Logger log = Logger.getLogger(LogsSearcher.class);
	
	
	public LogsSearcher()
	{
	}
	
	public SearchResults search() 
	{
		if (searchQuery == null)
		{
			// Without a query there is nothing to split, so no pool is created.
			return null;
		}
		
		threadsUtilization = createThreadsUtilization();
		
		if (threadsUtilization != null)
		{
			threadsUtilization.run();
			
			// Results are read from the pool's info right after run returns; a null or foreign
			// info type yields null.
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			
			if (info instanceof LogSearchResourceConsumptionInfo)
			{
				return ((LogSearchResourceConsumptionInfo) info).getSearchResults();
			}	
		}
		
		return null;
	}
	
	public Map getLogsToSearchResults() {
		if (threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			
			if (info instanceof LogSearchResourceConsumptionInfo)
			{
				return ((LogSearchResourceConsumptionInfo) info).getLogsToSearchResults();
			}	
		}
		
		return null;
	}

	protected ThreadsUtilization createThreadsUtilization()
	{
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "searchEngine", true);
		
		OptimizedResourceConsumersQueue queue  = new OptimizedResourceConsumersQueue();
		
		// getLbmsIds must return a non-null array; a null array throws NullPointerException at the
		// loop.
		String[] logsIds = searchQuery.getLbmsIds();
		
		for (int i = 0; i < logsIds.length; i++)
		{
			String  lbmId = logsIds[i];
			LogSearcher searcher = new LogSearcher();
			
			LogSearchQuery query = null;
			
			try
			{	
				// Each searcher gets its own clone, so narrowing the ids does not change the
				// shared query; ids {"a","b"} yield two searchers with {"a"} and {"b"}.
				query = (LogSearchQuery) searchQuery.clone();
				
				query.setLbmsIds(new String[]{lbmId});
				searcher.setSearchQuery(query);
				searcher.init();
				
				queue.push(searcher, "localhost");
			}
			catch(CloneNotSupportedException e)
			{
				// A failed clone drops that log, while setNumberOfLogs below still counts every
				// id.
				log.error("Failed to clone query " + query, e);
			}
		}
		
		threadsUtilization = new ThreadsUtilization("searchEngine", numThreads, queue);
		
		threadsUtilization.setJobStatus(status);
	
		LogSearchResourceConsumptionInfo  logSearchResourceConsumptionInfo = new LogSearchResourceConsumptionInfo();
		
		logSearchResourceConsumptionInfo.setNumberOfLogs(logsIds.length);
		
		threadsUtilization.setInfo(logSearchResourceConsumptionInfo);
		
		return threadsUtilization;
		
	}

	public LogSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(LogSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * @return Returns the userContext.
	 */
	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * @param userContext The userContext to set.
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * @return Returns the initiator.
	 */
	public String getInitiator() {
		return initiator;
	}

	/**
	 * @param initiator The initiator to set.
	 */
	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	
	
	
}

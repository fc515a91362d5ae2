/*
 * Holds the parameters of a search over one or more logs, named by the lbmsIds array, on top of
 * the base SearchQuery. Beyond the base query it carries grouping flags, word-matching options, a
 * date range, concurrency limits and cached results per log. getSearchTerm(logId, recordMask)
 * chooses the term for one log: a query string mapped to that log in sourcesToQueries is parsed
 * and ANDed with the date term, and any other log gets the base term. setDateSearch also fills
 * startTime and endTime, so a later setStartTime or setEndTime call overrides those derived
 * values.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;

public class LogSearchQuery extends SearchQuery{

	static final long serialVersionUID = 2567236149842007856L;

	  protected static Logger log = Logger.getLogger(LogSearchQuery.class);    
	  
	  /**
	   * Ids of the logs to search; null is allowed, and equals and toString both handle it.
	   */
	  protected String [] lbmsIds = null;
	  
	  protected boolean groupByLogs = true;
	  
	  protected boolean quickGroupByLogs = true;
	  
	  protected boolean updateSearchBlock = false;
	  
	  protected boolean useAllWords = false;
	  
	  /**
	   * Maps a log id to the LinearDataSource registered through addExtDataSource; every
	   * constructor creates it empty, so adding works unless setExtDataSources has replaced it
	   * with null.
	   */
	  protected HashMap extDataSources = null;
	
	  /**
	   * Maps a log id to a query string used by getSearchTerm(String, RecordMask); while this is
	   * null, every log uses the base search term.
	   */
	  protected HashMap sourcesToQueries = null;
	  
	  protected SearchTerm dateSearch  = null;
	  
	  protected boolean findAllWords = false;
	  
	  protected boolean  matchWholeWordsOnly = true;
	  
	  /**
	   * -1 marks a value as unset; setDateSearch fills startTime and endTime from a non-null date
	   * term.
	   */
	  protected long startTime = -1, endTime = -1, steps = -1;
	  
	  /**
	   * Log id to LogSearchResults lookup read by getLogCacheSearchResult; null means no cache is
	   * available.
	   */
	  protected Map logsCacheResults = null;

	  /**
	   * This and the next two limits stay at -1 until a caller sets them.
	   */
	  protected int numberOfConcurrentSearchedLogs = -1;
	  
	  protected int numberOfConcurrentSearchThreads = -1;	  

	  protected int minNumberOfDocumentsForSearchThread = -1;
	  
	  public LogSearchQuery(){
		  extDataSources = new HashMap();
	  }
	  
	  /**
	   * Sort direction goes through setAscend, and the external source map starts empty.
	   */
	  public LogSearchQuery(String [] lbmsIds, String searchString, SearchTerm searchTerm, boolean isAscend, 
			  boolean groupByLogs, boolean useAllWords){
		  super(searchString, searchTerm);
		  this.lbmsIds = lbmsIds;
		  setAscend(isAscend); 
		  this.groupByLogs = groupByLogs;
		  this.useAllWords = useAllWords;
		  extDataSources = new HashMap();
	  }

	  /**
	   * Defaults to no SearchTerm object, ascending order, grouping by logs and useAllWords off.
	   */
	  public LogSearchQuery(String [] lbmsIds, String searchTerm){
		 this(lbmsIds, searchTerm, null, true, true, false);
	  }
	  
	  public LogSearchQuery(String [] lbmsIds, String searchTerm, boolean useAllWords){
			 this(lbmsIds, searchTerm, null, true, true, useAllWords);
		  }
	  
	/**
	 * @return Returns the lbmsIds.
	 */
	public String[] getLbmsIds() {
		return lbmsIds;
	}
	/**
	 * @param lbmsIds The lbmsIds to set.
	 */
	public void setLbmsIds(String[] lbmsIds) {
		this.lbmsIds = lbmsIds;
	}
	/**
	 * @return Returns the groupByLogs.
	 */
	public boolean isGroupByLogs() {
		return groupByLogs;
	}
	/**
	 * @param groupByLogs The groupByLogs to set.
	 */
	public void setGroupByLogs(boolean groupByLogs) {
		this.groupByLogs = groupByLogs;
	}
	/**
	 * @return Returns the quickGroupByLogs.
	 */
	public boolean isQuickGroupByLogs() {
		return quickGroupByLogs;
	}
	/**
	 * @param quickGroupByLogs The quickGroupByLogs to set.
	 */
	public void setQuickGroupByLogs(boolean quickGroupByLogs) {
		this.quickGroupByLogs = quickGroupByLogs;
	}
	/**
	 * @return Returns the updateSearchBlock.
	 */
	public boolean isUpdateSearchBlock() {
		return updateSearchBlock;
	}
	/**
	 * @param updateSearchBlock The updateSearchBlock to set.
	 */
	public void setUpdateSearchBlock(boolean updateSearchBlock) {
		this.updateSearchBlock = updateSearchBlock;
	}
	  
	/**
	 * Settings other than the base query, the sort direction and the id array play no part in
	 * equality.
	 */
	public boolean equals(Object obj){
	    if (obj != null && obj instanceof LogSearchQuery){

	    	LogSearchQuery query = (LogSearchQuery)obj;
	      if (!super.equals(query))
	        return false;

	      if (isAscend != query.isAscend)
	        return false;

        // The same array reference, including both being null, counts as equal without checking
        // elements.
        if (lbmsIds == query.lbmsIds) return true;
        if (lbmsIds == null || query.lbmsIds == null || lbmsIds.length != query.lbmsIds.length) return false;
	        
	        // Ids must match position by position, so the same ids in a different order are
	        // unequal.
	        for (int i = 0; i < lbmsIds.length; i++){
	          if (!lbmsIds[i].equals(query.lbmsIds[i]))
	            return false;
	        }
	        return true;
	    }
	    else {
	      return false; 
	    }
	  }
	
	public boolean isUseAllWords() {
		return useAllWords;
	}
	
	public void setUseAllWords(boolean useAllWords) {
		this.useAllWords = useAllWords;
	}
	
	public HashMap getExtDataSources() {
		return extDataSources;
	}
	
	public void setExtDataSources(HashMap extDataSources) {
		this.extDataSources = extDataSources;
	}
	
    /**
     * An id already present has its source replaced.
     */
    public void addExtDataSource(String lbmId, LinearDataSource ds){
      extDataSources.put(lbmId, ds);
    }
    
    public LinearDataSource getExtDataSource(String lbmId){
    	return (LinearDataSource)extDataSources.get( lbmId);
    }	
	
	
	public HashMap getSourcesToQueries() {
		return sourcesToQueries;
	}
	
	public void setSourcesToQueries(HashMap sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}
	
	public SearchTerm getDateSearch() {
		return dateSearch;
	}
	
	/**
	 * Passing null clears the term but leaves the previously derived startTime and endTime in
	 * place.
	 */
	public void setDateSearch(SearchTerm dateSearch) {
		this.dateSearch = dateSearch;
		
		if (dateSearch != null){
			// The helper returns a pair: index 0 is the start time and index 1 is the end time.
			long [] startEnd = DefaultSearcherHelper.getStartAndEndTimeFromDateSearchTerm(dateSearch);
			startTime = startEnd[0];
			endTime = startEnd[1];
		}
	}
	public boolean isFindAllWords() {
		return findAllWords;
	}
	
	public void setFindAllWords(boolean findAllWords) {
		this.findAllWords = findAllWords;
	}
	  
	  public boolean isMatchWholeWordsOnly() {
			return matchWholeWordsOnly;
		}
	  
	 public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
			this.matchWholeWordsOnly = matchWholeWordsOnly;
		}
	 
	/**
	 * Returns null when a mapped query string parses to no filter, when the filter yields no term,
	 * or when parsing throws; the exception is logged, not rethrown.
	 */
	public SearchTerm getSearchTerm(String logId, RecordMask recordMask){
		
		SearchTerm st = null;
		
		if (sourcesToQueries == null)
			return getSearchTerm();
		
		String queryString = (String)sourcesToQueries.get(logId);
	
		// A log missing from the map falls back to the base term below.
		if ( queryString != null){
			QueryFilterParser parser = new QueryFilterParser();
			try{	
				AbstractQueryFilter queryFilter = parser.parseQuery(queryString, recordMask);
				if (queryFilter != null){
					queryFilter.update();
					st = queryFilter.getFilterEntriesAsSearchTerm();
					
					SearchTerm dateSearchTerm = getDateSearch();
					// Both terms become AND children of a new term marked SEARCH_ENGINE_TERM_TYPE;
					// if the filter gave no term, the date term is not applied either.
					if (dateSearchTerm != null && st != null){
						// combine the query term with the date term
						SearchTerm tmp = new SearchTerm();
						tmp.addSearchTerm(st, SearchTerm.AND);
						tmp.addSearchTerm(dateSearchTerm, SearchTerm.AND);
						tmp.setTermType(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
						st = tmp;
					}
				}	
			}
			catch(Exception e){
				log.error("Failed to parse query " + queryString + " for log " + logId, e);
			}			
			
			return st;
		}
		else
			return getSearchTerm();
	}

	public String toString(){
		
		// Arrays.asList renders the ids in the form [a, b].
		return super.toString() +("; lbmsIds:" + (lbmsIds == null ? null : Arrays.asList(lbmsIds)));
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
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
	
	public Map getLogsCacheResults() {
		return logsCacheResults;
	}
	
	public void setLogsCacheResults(Map logsCacheResults) {
		this.logsCacheResults = logsCacheResults;
	}
	
	public LogSearchResults getLogCacheSearchResult(String logId){
		
		// Returns null both when no cache is set and when the cache has no entry for this log.
		return logsCacheResults == null ? null : (LogSearchResults)logsCacheResults.get(logId);
	}	

	/**
	 * @return the numberOfConcurrentSearchedLogs
	 */
	public int getNumberOfConcurrentSearchedLogs() {
		return numberOfConcurrentSearchedLogs;
	}

	/**
	 * @param numberOfConcurrentSearchedLogs the numberOfConcurrentSearchedLogs to set
	 */
	public void setNumberOfConcurrentSearchedLogs(int numberOfConcurrentSearchedLogs) {
		this.numberOfConcurrentSearchedLogs = numberOfConcurrentSearchedLogs;
	}

	/**
	 * @return the numberOfConcurrentSearchThreads
	 */
	public int getNumberOfConcurrentSearchThreads() {
		return numberOfConcurrentSearchThreads;
	}

	/**
	 * @param numberOfConcurrentSearchThreads the numberOfConcurrentSearchThreads to set
	 */
	public void setNumberOfConcurrentSearchThreads(
			int numberOfConcurrentSearchThreads) {
		this.numberOfConcurrentSearchThreads = numberOfConcurrentSearchThreads;
	}

	/**
	 * @return the minNumberOfDocumentsForSearchThread
	 */
	public int getMinNumberOfDocumentsForSearchThread() {
		return minNumberOfDocumentsForSearchThread;
	}

	/**
	 * @param minNumberOfDocumentsForSearchThread the minNumberOfDocumentsForSearchThread to set
	 */
	public void setMinNumberOfDocumentsForSearchThread(
			int minNumberOfDocumentsForSearchThread) {
		this.minNumberOfDocumentsForSearchThread = minNumberOfDocumentsForSearchThread;
	}
	  
}

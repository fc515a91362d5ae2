/*
 * Collects the outcome of an index search over several logs: an array of per-log results, two maps
 * keyed by log id (results and search info), the time range and step of the result, and a per-log
 * index-change state. Batches of SearchDataIndexResult are merged through updateLogSearchResults,
 * which appends each batch to the array and then records every item in the maps. Event counts are
 * computed from the array, while log ids and the matched-log count come from the result map. The
 * two are kept in step only when results arrive through the update methods; numeric fields start
 * at -1 until set.
 */
package zalmerio.eye.search.common;

import java.util.Collection;
import java.util.HashMap;

import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;

public class IndexSearchResults {
  
  /**
   * Per-log index-change states stored by addLogIndexChanged; INDEX_UNKNOWN_CHANGE is also what
   * getLogIndexChangedState returns for a log with no recorded state.
   */
  public static final int INDEX_UNKNOWN_CHANGE = 0;
  public static final int INDEX_CHANGE = 1;
  public static final int INDEX_REINDEX = 2;
  public static final int INDEX_NOT_CHANGED = 3;

  // Search results
  protected LogSearchResult[] logsResults = new LogSearchResult[0]; // logs that
                                                                    // have matches
  protected HashMap logsToResults = new HashMap(); // log id -> LogSearchResult
  protected HashMap logsToSearchInfo = new HashMap(); // log id -> SearchResultLogInfo

  /**
   * Time range and step of the result; -1 until set, either directly or through updateResultTimes.
   */
  protected long resultStartTime = -1;
  protected long resultEndTime = -1;
  protected long resultStep = -1;
  protected long indexStep = -1;
  protected float searchTime = -1;

  protected boolean isRepositoryChanged = true;
  /**
   * log id -> Integer state, one of the INDEX_ constants as written by addLogIndexChanged.
   */
  protected HashMap logsIndexChanged = new HashMap();

  /**
   * Add log result (log id -> SearchResult)
   */
  public void addLogsTorResult(String logId, SearchResult result) {
    // Writes only the map; logsResults is left as is, so the event counts do not include this
    // entry.
    logsToResults.put(logId, result);
  }

  public void addLogInfo(SearchResultLogInfo logInfo) {
    logsToSearchInfo.put(logInfo.getLogId(), logInfo);
  }

  public SearchResultLogInfo getLogInfo(String logId) {
    return (SearchResultLogInfo) logsToSearchInfo.get(logId);
  }

  /**
   * Replaces the array without touching logsToResults, so the id map and the array are updated
   * separately here.
   */
  public void setLogsResults(LogSearchResult logsResults[]) {
    this.logsResults = logsResults;
  }

  public LogSearchResult[] getLogsResults() {
    return logsResults;
  }

  public long getResultStartTime() {
    return resultStartTime;
  }

  public void setResultStartTime(long resultStartTime) {
    this.resultStartTime = resultStartTime;
  }

  public long getResultEndTime() {
    return resultEndTime;
  }

  public void setResultEndTime(long resultEndTime) {
    this.resultEndTime = resultEndTime;
  }

  public long getResultStep() {
    return resultStep;
  }

  public void setResultStep(long resultStep) {
    this.resultStep = resultStep;
  }

  public HashMap getLogsToResults() {
    return logsToResults;
  }

  public void setLogsToResults(HashMap logsToResults) {
    this.logsToResults = logsToResults;
  }

  public HashMap getLogsToSearchInfo() {
    return logsToSearchInfo;
  }

  public void setLogsToSearchInfo(HashMap logsToSearchInfo) {
    this.logsToSearchInfo = logsToSearchInfo;
  }
  
  /**
   * Merges the batch, then overwrites the time range and step with the given values, even when the
   * batch is null or empty.
   */
  public void updateLogSearchResults(SearchDataIndexResult[] searchResults, long startTime, long endTime, long steps) {
    updateLogSearchResults(searchResults);
    updateResultTimes(startTime, endTime, steps);
  }
  
  public void updateLogSearchResults(SearchDataIndexResult[] searchResults) {
		  // A null or empty batch leaves all state unchanged.
		  if (searchResults != null && searchResults.length > 0) {
			  LogSearchResult[] newLogResults = null;
			  // The old length is the offset where the batch's entries start; e.g. 3 existing and
			  // 2 new results give a 5-slot array with the new ones at indexes 3 and 4.
			  int currentResultsLen = logsResults == null ? 0 : logsResults.length;
			  
			  if (logsResults == null) {
				  newLogResults = new LogSearchResult[searchResults.length]; 
			  }
			  else {
				  newLogResults = new LogSearchResult[logsResults.length + searchResults.length]; 
			  }
			  
			  if (logsResults != null && logsResults.length > 0) {
				  System.arraycopy(logsResults, 0, newLogResults, 0, logsResults.length);
			  }
			  
			  for (int i = 0; i < searchResults.length; i++) {
				  newLogResults[currentResultsLen + i] = searchResults[i].getLogSearchResult();
			  }
			  
			  // The array is swapped in before the map updates; a null item in the batch throws in
			  // the loop above, before any state has changed.
			  logsResults = newLogResults;
			  
			  // Each item also lands in the maps; because they are keyed by log id, a later item
			  // for the same id replaces the earlier map entry while the array keeps both.
			  for (int i = 0; i < searchResults.length; i++) {
				  updateLogSearchResult(searchResults[i]);
			  }		  
		  }
 }

  public void updateResultTimes(long startTime, long endTime, long steps) {
		setResultStartTime(startTime);
		setResultEndTime(endTime);
		setResultStep(steps);
  }

  public void updateLogSearchResult(SearchDataIndexResult searchResult) {
	  // Search info is optional; without it, any info already stored for that log id is kept.
	  if (searchResult.getLogInfo() != null) {
		  addLogInfo(searchResult.getLogInfo());
	  }
	  
	  logsToResults.put(searchResult.getLogSearchResult().getLogId(), searchResult.getLogSearchResult());
  }


  public String[] getLogsIds() {
    Collection col = logsToResults.keySet();
    // Order follows the HashMap key set, so it is not defined.
    return (String[]) col.toArray(new String[col.size()]);
  }

  public int getNumberOfLogsMatched() {
    // Counts distinct log ids in the result map, not entries in the array.
    return logsToResults.keySet().size();
  }

  /**
   * Sums term frequencies over the array; a log whose own frequency is -1 contributes the sum of
   * its data sources instead. Example: logs with 5 and -1 (sources 2 and 3) give 5 + 2 + 3 = 10.
   */
  public long getNumberOfEventsMatched() {
    long count = 0;

    // A null array yields 0.
    for (int i = 0; logsResults != null && i < logsResults.length; i++) {
      if (logsResults[i].getSearchTermFrequency() == -1) {
        LogSearchResult dataSources[] = logsResults[i].getDataSources();

        for (int j = 0; j < dataSources.length; j++) {
          count += dataSources[j].getSearchTermFrequency();
        }
      }
      else {
        count += logsResults[i].getSearchTermFrequency();
      }
    }

    return count;
  }

  /**
   * Same summing rule as getNumberOfEventsMatched, limited to array entries whose log id equals
   * source; entries with a null id are skipped, and a null source matches nothing.
   */
  public long getNumberOfEventsMatchedBySource(String source) {
    long count = 0;

    for (int i = 0; logsResults != null && i < logsResults.length; i++) {
      if ((logsResults[i].getLogId() != null) && (logsResults[i].getLogId().equals(source))) {
        if (logsResults[i].getSearchTermFrequency() == -1) {
          LogSearchResult dataSources[] = logsResults[i].getDataSources();

          for (int j = 0; j < dataSources.length; j++) {
            count += dataSources[j].getSearchTermFrequency();
          }
        }
        else {
          count += logsResults[i].getSearchTermFrequency();
        }
      }
    }

    return count;
  }

  public float getSearchTime() {
    return searchTime;
  }

  public void setSearchTime(float searchTime) {
    this.searchTime = searchTime;
  }

  public boolean isRepositoryChanged() {
    return isRepositoryChanged;
  }

  public void setRepositoryChanged(boolean isRepositoryChanged) {
    this.isRepositoryChanged = isRepositoryChanged;
  }

  public long getIndexStep() {
    return indexStep;
  }

  public void setIndexStep(long indexStep) {
    this.indexStep = indexStep;
  }

  public void addLogIndexChanged(String logId, int state) {
    // A later call for the same log replaces its state.
    logsIndexChanged.put(logId, new Integer(state));
  }

  public int getLogIndexChangedState(String logId) {
    // A null map is treated as having no states, which gives INDEX_UNKNOWN_CHANGE.
    Integer integer = (logsIndexChanged == null ? null : (Integer) logsIndexChanged.get(logId));
    return (integer == null ? INDEX_UNKNOWN_CHANGE : integer.intValue());
  }

  public boolean isLogIndexChanged(String logId) {
    if (getLogIndexChangedState(logId) == INDEX_CHANGE) {
    	return true;
    }
    else {
    	return false;
    }
  }

  public boolean isLogReindex(String logId) {
    if (getLogIndexChangedState(logId) == INDEX_REINDEX) {
    	return true;
    }
    else {
    	return false;
    }
  }

  public boolean isLogIndexNotChanged(String logId) {
    if (getLogIndexChangedState(logId) == INDEX_NOT_CHANGED) {
    	return true;
    }
    else {
    	return false;
    }
  }

  public HashMap getLogsIndexChanged() {
    return logsIndexChanged;
  }

  public void setLogsIndexChanged(HashMap logsIndexChanged) {
    this.logsIndexChanged = logsIndexChanged;
  }  
}

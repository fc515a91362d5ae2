/*
 * Holds the settings for one index search: the query, the data request that carries the time
 * range, repository and user context, and several flags. IndexSearchRunner reads these through the
 * getters. Defaults are multithreading on and the other flags off, with an index step of -1.
 */
package zalmerio.eye.search.engine;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.DataSearchQuery;

/**
 * Class which describes Index Search Request
 * Contains {@link #dataRequest} and information
 * about {@link #query}
 */
public class IndexSearchRequest {
  protected DataSearchQuery query = null;
  protected SearchDataRequest dataRequest = null;
  protected boolean findAllWords = false;
  protected boolean useMultipleThreads = true;
  protected boolean isRegExp = false;
  /**
   * Only a value greater than zero is used; IndexSearchRunner.getIndexStep falls back to the data
   * request's step for -1 or 0.
   */
  protected long indexStep = -1;
  /**
   * When true, IndexSearchRunner takes its "something changed" path even if the fresh per-log
   * results equal the cached ones.
   */
  protected boolean ignoreUnchanged = false;

  /**
   * Starts with a new SearchDataRequest so that getDataRequest is not null for a default-built
   * request.
   */
  public IndexSearchRequest() {
    this(new SearchDataRequest());
  }

  public IndexSearchRequest(SearchDataRequest dataRequest) {
    this.dataRequest = dataRequest;
  }

  public boolean isRegExp() {
    return isRegExp;
  }

  public boolean isFindAllWords() {
    return findAllWords;
  }

  public void setFindAllWords(boolean findAllWords) {
    this.findAllWords = findAllWords;
  }

  public boolean isUseMultipleThreads() {
    return useMultipleThreads;
  }

  public void setUseMultipleThreads(boolean useMultipleThreads) {
    this.useMultipleThreads = useMultipleThreads;
  }

  public DataSearchQuery getQuery() {
    return query;
  }

  public void setQuery(DataSearchQuery query) {
    this.query = query;
  }

  public SearchDataRequest getDataRequest() {
    return dataRequest;
  }

  public void setDataRequest(SearchDataRequest dataRequest) {
    this.dataRequest = dataRequest;
  }

  public void setRegExp(boolean isRegExp) {
    this.isRegExp = isRegExp;
  }

  public long getIndexStep() {
    return indexStep;
  }

  public void setIndexStep(long indexStep) {
    this.indexStep = indexStep;
  }

  public boolean isIgnoreUnchanged() {
    return ignoreUnchanged;
  }

  public void setIgnoreUnchanged(boolean ignoreUnchanged) {
    this.ignoreUnchanged = ignoreUnchanged;
  }

}

/*
 * Runs one index search and writes a summary into a SearchDataResult. doSearch binds the request
 * through setRequest and then calls init. It parses the search string into per-source queries,
 * picks the log ids to search and loads any cached results. It then searches through LogsSearcher,
 * builds per-log summaries and stores the cache again if the results changed. The steps share
 * their state through instance fields (results, cacheResults, sourcesToQueries, allQuery,
 * logsIndexedChanged), so they must run in that order on one request. The stop flag is checked
 * only while looping over results.
 */
package zalmerio.eye.search.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataIndexResult;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * Class which does search using the index (if {@link #cacheIndex} = true
 * uses cache)
 */
public class IndexSearchRunner {
  //whether to use cache for index results, which are store into repository
  public final boolean cacheIndex = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsBoolean("zalmerio.eye.search.index.useCache", false);

  /**
   * Group and key under which the cached results are loaded and stored. Because there is a single
   * fixed key, each repository holds one cache entry.
   */
  public static final String REPOSITORY_GROUP = "index";
  public static final String REPOSITORY_KEY = "obj";
  protected Logger log = Logger.getLogger(getClass());
  /**
   * Filled in updateSearchResults and keyed by log id, so a later result for the same log replaces
   * an earlier one; it is not cleared between searches.
   */
  protected HashMap logsResults = new HashMap();
  protected boolean stop;
  protected Object resultsLock = new Object();
  protected IndexSearchRequest request = null;
  protected IndexSearchCacheResults results = null;
  protected IndexSearchCacheResults cacheResults = null;
  protected SearchDataRequest dataRequest = null;
  protected String searchString = "";
  protected HashMap sourcesToQueries = null;
  protected String allQuery = null;
  protected SearchDataResult result = null;
  protected IndexSearchResults indexSearchResults = null;
  /**
   * Set by loadCacheResults to true when no usable cache was found.
   */
  protected boolean isCacheChanged = true;
  /**
   * Maps log id to an Integer code set in doLocalSearch: 2 when the log's created-indexed value
   * differs from the cached one, and 3 when the fresh and cached per-log results are equal.
   */
  protected HashMap logsIndexedChanged = null;


  public IndexSearchRunner() {

  }

  public IndexSearchRunner(IndexSearchRequest request) {
    setRequest(request);
  }

  /**
   * The request's step wins only when positive; otherwise the data request's step is used.
   * Example: with request step -1, data step -1, start 1000 and end 5000, the result is
   * DateUtil.getSteps(1000, 5000). A step of -1 with a missing bound stays -1.
   */
  protected long getIndexStep() {
    long result = request.getIndexStep() > 0 ? request.getIndexStep() : dataRequest.getStep();
    if (result == -1 && dataRequest.getStartTime() > 0 && dataRequest.getEndTime() > 0) {
      result = DateUtil.getSteps(dataRequest.getStartTime(), dataRequest.getEndTime());
    }
    return result;
  }

  /**
   * Needs dataRequest to be set, because it reads the time range from it. It keeps an existing
   * result but always replaces results and indexSearchResults, so each call starts from empty
   * summaries.
   */
  public void init() {
    if (this.result == null)
      this.result = new SearchDataResult();
    this.results = new IndexSearchCacheResults();
    this.results.setStartTime(dataRequest.getStartTime());
    this.results.setEndTime(dataRequest.getEndTime());
    this.results.setStep(getIndexStep());
    this.indexSearchResults = new IndexSearchResults();
    this.indexSearchResults.setResultStartTime(dataRequest.getStartTime());
    this.indexSearchResults.setResultEndTime(dataRequest.getEndTime());
    this.indexSearchResults.setResultStep(getIndexStep());
    this.indexSearchResults.setIndexStep(getIndexStep());
  }

  /**
   * If the query is null, the method returns right after init, and no index results are attached
   * to extResult, because only updateSearchResults calls setIndexResults. Any exception in the
   * later steps is logged with the search string and swallowed.
   */
  public void doSearch(IndexSearchRequest request, SearchDataResult extResult) {
    setRequest(request);
    result = extResult;
    if (dataRequest == null)
      return;
    init();

    if (request == null || request.getQuery() == null)
      return;

    try {
      updateSourcesToQueries();

      String[] lbms = (String[]) null;
      // If the parsed query named specific sources and no query applies to all sources, only those
      // log ids are searched. Otherwise every indexed log browsing manager visible to the user
      // context is searched.
      if (getSourcesToQueries() != null &&
          (getAllQuery() == null || getAllQuery().length() <= 0)) {
        Set lbmIds = sourcesToQueries.keySet();
        lbms = (String[]) lbmIds.toArray(new String[lbmIds.size()]);
      } else {
        lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(dataRequest.getUserContext());
      }

      //loads cache results from repository if needed
      loadCacheResults();

      //searches the selected logs
      results = doLocalSearch(lbms);

      //updates indexSearchResults summary which are used  to display for user
      updateSearchResults();

      // doLocalSearch clears this flag when the fresh per-log map equals the cached one, which
      // skips rewriting an identical cache.
      if (indexSearchResults.isRepositoryChanged()) {
        storeCacheResults();
      }
    } catch (Exception e) {
      log.error("An error occured while searching for " + searchString, e);
    }
  }

  /**
   * The cache applies only when useCache is configured and the data request has a repository. A
   * cached entry is dropped when its start time or step differs from the current ones. For
   * example, a cache built with the same start but a different step is ignored and the search runs
   * without it.
   */
  protected void loadCacheResults() {
    long startTime = dataRequest.getStartTime();
    long step = getIndexStep();
    //loads search result if needed
    if (cacheIndex && dataRequest.getRepository() != null) {
      SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,
          REPOSITORY_KEY);
      cacheResults = (IndexSearchCacheResults) dataRequest.getRepository().loadData(request);
      if (cacheResults != null) {           //checks if startTime and step are equal to the values saved to cache
        if (startTime != cacheResults.getStartTime() || step != cacheResults.getStep()) {
          cacheResults = null;
        }
      }
    }
    isCacheChanged = (cacheResults == null);
  }

  /**
   * Stores the whole results object (search results and the per-log map) under the fixed key;
   * nothing is stored when results is null.
   */
  protected void storeCacheResults() {
    if (cacheIndex && dataRequest.getRepository() != null) {
      //and saves it into repository
      SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,
          REPOSITORY_KEY);
      request.setData(results);
      if (results != null)
        dataRequest.getRepository().storeData(request);
    }

  }

  /**
   * When the request gives neither start nor end (both -1), the span is derived from the results
   * themselves. Results with a -1 bound are skipped. The earliest start is aligned with
   * DateUtil.getStartTimeByStep, and the end is extended in whole steps until it covers the latest
   * end. Example: results span 10 to 95, getSteps gives 20 and the aligned start is 0; the end
   * then moves 20, 40, 60, 80, 100, giving the range 0 to 100.
   */
  protected void updateSearchResults() {
    Collection allResults = results.getAllResults();
    if (allResults == null)
      return;
    if (indexSearchResults == null)
      indexSearchResults = new IndexSearchResults();
    LogSearchResult tmp = null;

    ArrayList logsSearchResults = new ArrayList();
    long startTime = dataRequest.getStartTime();
    long endTime = dataRequest.getEndTime();
    long steps = getIndexStep();
    //calculates start and end dates if they was not changed (-1,-1)
    if (dataRequest.getStartTime() == -1 && dataRequest.getEndTime() == -1) {
      //calculates startDate and endDate based on all results
      Iterator iter = allResults.iterator();
      while (iter.hasNext() && !isStop()) {
        tmp = (LogSearchResult) iter.next();
        long currentStartTime = tmp.getStartTime();
        long currentEndTime = tmp.getEndTime();
        if (currentStartTime == -1 || currentEndTime == -1)
          continue;
        if (startTime == -1 || startTime > currentStartTime) {
          startTime = currentStartTime;
        }
        // endTime starts at -1 in this branch, so the first valid result end always replaces it.
        if (endTime < currentEndTime) {
          endTime = currentEndTime;
        }

      }
      if (startTime != -1 && endTime != -1) {
        steps = DateUtil.getSteps(startTime, endTime);
        if (steps != -1) {
          long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps);
          long endTimeByStep = startTimeByStep + steps;
          while (endTimeByStep < endTime) {
            endTimeByStep = endTimeByStep + steps;
          }
          // Aligning can widen the span enough to change the step DateUtil chooses; in that case
          // the alignment is redone once with the new step.
          long newSteps = DateUtil.getSteps(startTimeByStep, endTimeByStep);
          if (steps != newSteps) {
            steps = newSteps;
            startTimeByStep = DateUtil.getStartTimeByStep(startTimeByStep, steps);
            endTimeByStep = startTimeByStep + steps;
            while (endTimeByStep < endTime) {
              endTimeByStep = endTimeByStep + steps;
            }
          }
          startTime = startTimeByStep;
          endTime = endTimeByStep;
        }
      }
    }
    String logSearchString = null;
    Iterator iter = allResults.iterator();
    while (iter.hasNext() && !isStop()) {
      tmp = (LogSearchResult) iter.next();
      // Filters on the result's start time only, and applies each bound only when it is positive.
      // A result that starts before the requested start is dropped even if it ends inside the
      // range.
      if (
          (dataRequest.getStartTime() > 0 && tmp.getStartTime() < dataRequest.getStartTime()) ||
              (dataRequest.getEndTime() > 0 && tmp.getStartTime() > dataRequest.getEndTime())
          )
        continue;
      logsResults.put(tmp.getLogId(), tmp);

      // Query shown per log: that log's own query first, then the query for all sources, then the
      // full search string.
      if (this.getSourcesToQueries() == null)
        logSearchString = this.searchString;
      else {
        logSearchString = (String) getSourcesToQueries().get(tmp.getLogId());
        if (logSearchString == null)
          logSearchString = this.allQuery;
        if (logSearchString == null)
          logSearchString = this.searchString;
      }

      SearchResultLogInfo logInfo = createSearchResultLogInfo(tmp.getLogId(), logSearchString);

      SearchDataIndexResult logSearchResult = new SearchDataIndexResult(tmp, logInfo);
      logsSearchResults.add(logSearchResult);
    }
    // The range and step passed here equal the request's values unless both bounds were -1 and
    // were derived above.
    indexSearchResults.updateLogSearchResults((SearchDataIndexResult[])
        logsSearchResults.toArray(new SearchDataIndexResult[logsSearchResults.size()]),
        startTime, endTime, steps);

    if (logsIndexedChanged != null)
      indexSearchResults.setLogsIndexChanged(logsIndexedChanged);

    result.setIndexResults(indexSearchResults);
  }

  /**
   * When the search string is null or empty, sourcesToQueries and allQuery keep whatever values
   * they had from an earlier call.
   */
  public void updateSourcesToQueries() {
    this.searchString = request.getQuery().getSearchString();
    if (this.searchString != null && !this.searchString.equals("")) {
      SearchQueryParseResponse response = SearchUtil.
          getSearchQueryParseResponse(dataRequest.getUserContext(), this.searchString);
      this.sourcesToQueries = response.getSourcesToQueries();
      this.allQuery = response.getAllQuery();
    }
  }

  /**
   * The query for all sources, when present, is parsed instead of the full search string. If the
   * parser returns null, empty results are returned at once, without updating the results field. A
   * parse exception is logged and leaves st null, and the search still runs.
   */
  protected IndexSearchCacheResults doLocalSearch(String[] lbms) {
    String currentSearchString = searchString;
    if (allQuery != null) {
      currentSearchString = allQuery;
    }
    SearchTerm st = null;
    if (currentSearchString != null && currentSearchString.length() > 0) {
      QueryFilterParser parser = new QueryFilterParser();
      try {
        AbstractQueryFilter queryFilter = parser.parseQuery(currentSearchString, null);
        if (queryFilter == null)
          return new IndexSearchCacheResults(); //empty results
        queryFilter.update();
        st = queryFilter.getFilterEntriesAsSearchTerm();
      } catch (Exception e) {
        log.error("Failed to parse user search query " + currentSearchString, e);
      }
    } else
      st = SearchTermConverter.createSearchTerm(currentSearchString, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, request.isFindAllWords(),
          SearchTerm.WORD, dataRequest.isMatchWholeWordsOnly());

    SearchTerm dateSearchTerm = null;
    DateFilter df = null;
    // A date filter is built only from positive bounds, so a -1 start or end leaves that side
    // open.
    if (dataRequest.getStartTime() > 0 || dataRequest.getEndTime() > 0) {
      df = new DateFilter();
      if (dataRequest.getStartTime() > 0)
        df.setMinDate(new Date(dataRequest.getStartTime()));
      if (dataRequest.getEndTime() > 0)
        df.setMaxDate(new Date(dataRequest.getEndTime()));
    }

    if (df != null)
      dateSearchTerm = df.getFilterEntriesAsSearchTerm();

    // Text and date terms are joined with AND. When there is no text term, the date term goes only
    // through setDateSearch below.
    if (dateSearchTerm != null && st != null) {
      SearchTerm tmp = new SearchTerm();
      tmp.addSearchTerm(st, SearchTerm.AND);
      tmp.addSearchTerm(dateSearchTerm, SearchTerm.AND);
      tmp.setTermType(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
      st = tmp;
    }

    LogSearchQuery searchQuery = new LogSearchQuery(lbms, "", st, true,
        true, request.isFindAllWords());

    searchQuery.setSearchStringEnc(dataRequest.getEnc());
    searchQuery.setQuickGroupByLogs(false);
    searchQuery.setSourcesToQueries(sourcesToQueries);
    searchQuery.setSteps(getIndexStep());
    if (dateSearchTerm != null)
      searchQuery.setDateSearch(dateSearchTerm);
    searchQuery.setFindAllWords(request.isFindAllWords());
    searchQuery.setMatchWholeWordsOnly(dataRequest.isMatchWholeWordsOnly());
    searchQuery.setSearchMode(1);
    // Gives the searcher the cached per-log results so it can reuse them for logs whose index has
    // not changed.
    if (cacheResults != null && cacheResults.getSearchResults() != null)
      searchQuery.setLogsCacheResults(cacheResults.getLogsToSearchResults());

    LogsSearcher logsSearcher = new LogsSearcher();
    logsSearcher.setSearchQuery(searchQuery);
    logsSearcher.setUserContext(dataRequest.getUserContext());

    LogSearchResults searchResults = (LogSearchResults) logsSearcher.search();
    Map map = logsSearcher.getLogsToSearchResults();
    if (map == null)
      map = new HashMap();

    Map logsToResults = (cacheResults == null) ? null : cacheResults.getLogsToSearchResults();
    // The changed path is taken when changes are not ignored, when there is no cache, or when the
    // fresh per-log map differs from the cached one.
    if ((request.isIgnoreUnchanged() || cacheResults == null) ||
        !map.equals(logsToResults)) { //something changed

      if (cacheResults != null && logsToResults != null) {
        logsIndexedChanged = new HashMap();
        //some results was changed , checks what exactly 
        for (Iterator iterator = logsToResults.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry) iterator.next();
          String key = (String) entry.getKey();
          LogSearchResults logSearchResults = (LogSearchResults) entry.getValue();
          LogSearchResults cacheLogSearchResults = (LogSearchResults) map.get(key);
          if (cacheLogSearchResults != null &&
              logSearchResults.getCreatedIndexed() != cacheLogSearchResults.getCreatedIndexed()) {
            //reindexed 
            if (log.isDebugEnabled())
              log.debug("add log reindexed to search result " + key);
            logsIndexedChanged.put(key, new Integer(2));
          } else if (cacheLogSearchResults != null && logSearchResults != null &&
              cacheLogSearchResults.equals(logSearchResults)) {
            logsIndexedChanged.put(key, new Integer(3));
          }
        }
      }
    } else {
      // Nothing changed, so the flag is cleared to skip storing the cache, and an empty change map
      // is published.
      indexSearchResults.setRepositoryChanged(false);
      logsIndexedChanged = new HashMap();
      if (log.isDebugEnabled())
        log.debug("Repository was not changed ");
    }
    // The fresh results and map are written even when nothing changed. This keeps the object that
    // storeCacheResults saves in step with the latest search.
    results.setSearchResults(searchResults.getAllResults());
    //saves logsToResults for cache needs
    results.setLogsToSearchResults(map);
    return results;
  }

  /**
   * Only ends the loops in updateSearchResults early; a search already inside LogsSearcher is not
   * interrupted.
   */
  public void stop() {
    setStop(true);
  }

  public boolean isStop() {
    return stop;
  }

  public void setStop(boolean stop) {
    this.stop = stop;
  }

  public IndexSearchRequest getRequest() {
    return request;
  }

  /**
   * Keeps dataRequest in step with the request; passing null clears both fields.
   */
  public void setRequest(IndexSearchRequest request) {
    this.request = request;
    this.dataRequest = (request == null) ? null : request.getDataRequest();
  }


  public HashMap getSourcesToQueries() {
    return sourcesToQueries;
  }

  public void setSourcesToQueries(HashMap sourcesToQueries) {
    this.sourcesToQueries = sourcesToQueries;
  }


  public String getAllQuery() {
    return allQuery;
  }

  public void setAllQuery(String allQuery) {
    this.allQuery = allQuery;
  }

  /**
   * Creates SearchResultLogInfo for logId
   */
  protected SearchResultLogInfo createSearchResultLogInfo(String logId, String searchString) {
    SearchResultLogInfo logInfo = null;
    LogBrowsingManager lbm = null;
    try {
      lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
      if (lbm != null) {
        logInfo = new SearchResultLogInfo();

        logInfo.setLogId(lbm.getId());
        logInfo.setLogName(lbm.getName());
        logInfo.setRecordMask(lbm.getRecordMask());
        logInfo.setCustomizationManager(lbm.getCustomizationManager());

        // Host details are filled only when a cached host exists for the log and HostsManager
        // knows it.
        String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId());
        if (host != null) {
          HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
          if (hostInfo != null) {
            logInfo.setHostId(hostInfo.getId());
            logInfo.setHostName(hostInfo.getName());
          }
        }

        // Every metadata entry of type "Log" linked to this log id is added as an application of
        // the log info.
        Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().
            getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
        if (metaDatas != null && metaDatas.size() > 0) {
          Iterator it = metaDatas.iterator();
          MetaData md = null;
          while (it.hasNext()) {
            md = (MetaData) it.next();
            logInfo.addApplication(md);
          }
        }
        logInfo.setSearchString(searchString);
        if (searchString != null && searchString.length() > 0) {
          //creates SearchManager to display search results
          logInfo.setSearchManager(new SearchManager());
          //creates filter
          QueryFilter queryFilter = new QueryFilter(searchString, lbm.getRecordMask());
          FilterCollection fc = new FilterCollection();
          fc.setName("SearchResultFilter");
          fc.addFilter(queryFilter);
          FilterManager filterManager = lbm.getFilterManager();
          filterManager.addFilterCollection(fc);
          logInfo.setFilterManager(filterManager);
        }
      }
    } catch (Exception ex) {
    } finally {

      if (lbm != null)
        lbm.dispose();
    }
    return logInfo;
  }
}

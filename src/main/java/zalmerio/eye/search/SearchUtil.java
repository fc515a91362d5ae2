/*
 * Static helpers for the search feature. getSearchQueryParseResponse parses a query string into a
 * response that carries either error details or the per-source queries, and rejects searches that
 * would cover more logs than a configured limit. createSearchResultLogInfo builds result info for
 * one log from its browsing manager: host, applications, a query filter and, optionally, knowledge
 * processing with risk filters. The remaining helpers format column names and values from a record
 * mask. isComplexIntervalValid reads the complex query that getSearchQueryParseResponse stored in
 * the response, so it is meant to be called after it.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchUtil {

  private static final Logger log = Logger.getLogger(SearchUtil.class);

  /**
   * The response always receives the complex query at the end. A QueryFilterParseException becomes
   * a syntax error. Any other exception is only logged, which leaves a response with no error
   * title and no queries.
   */
  public static SearchQueryParseResponse getSearchQueryParseResponse(UserContext userContext, String queryString) {

    SearchQueryParseResponse response = new SearchQueryParseResponse();

    // Starts as an empty query so the response still carries an object if the parser throws before
    // assigning it.
    ComplexSearchQuery complexQuery = new ComplexSearchQuery();

    String searchString = queryString;
    try {

      SearchComplexQueryParser parser = new SearchComplexQueryParser();
      parser.setUserContext(userContext);
      complexQuery = parser.parseComplexQuery(queryString);
      // When the parser reports its own error, only the error fields are copied and no queries are
      // set.
      if (complexQuery != null && complexQuery.getErrorTitle() != null) {
        response.setErrorTitle(complexQuery.getErrorTitle());
        response.setErrorMessage(complexQuery.getErrorMessage());
        response.setErrorQuery(complexQuery.getErrorQuery());
      } else {

        DataSearchQuery searchQuery = (complexQuery == null ? null : complexQuery.getSearchQuery());
        if (searchQuery != null) {

          HashMap sourcesToQueries = searchQuery.getSourcesToQueries();

          boolean numberOfSearchedLogsExceeded = false;

          // The default of -1 disables the limit, as does any value of zero or less.
          final int MAX_NUMBER_OF_LOGS_TO_SEARCH = Configuration.getInstance().getPropertiesManager().
              getPropertyAsInt("zalmerio.eye.search.maxNumberOfLogsToSearch", -1);
          if (MAX_NUMBER_OF_LOGS_TO_SEARCH > 0) {
            int numberOfSearchedLogs = 0;
            // A null source map, or a non-empty all-query, means every indexed log is searched, so
            // the count is the size of the engine's log map. Otherwise it is the number of named
            // sources. Example: with a limit of 10, three named sources give 3 and pass, while an
            // all-query over 50 indexed logs gives 50 and yields the usage error.
            if (sourcesToQueries == null) {
              HashMap logsMap = SearchEngineManager.getInstance().getLogs();
              numberOfSearchedLogs = logsMap.keySet().size();
            } else {
              if (searchQuery.getAllQuery() != null && searchQuery.getAllQuery().length() != 0) {
                HashMap logsMap = SearchEngineManager.getInstance().getLogs();
                numberOfSearchedLogs = logsMap.keySet().size();
              } else {
                numberOfSearchedLogs = sourcesToQueries.size();
              }
            }
            if (numberOfSearchedLogs > MAX_NUMBER_OF_LOGS_TO_SEARCH) {
              numberOfSearchedLogsExceeded = true;
              response.setErrorTitle("[Usage Error]");
              response.setErrorMessage("The specified search would have been executed on " + numberOfSearchedLogs + " logs, which is more "
                  + "than the system limit of " + MAX_NUMBER_OF_LOGS_TO_SEARCH + " logs. Please revise the "
                  + "search term to narrow the search context");
            }
          }

          // When the limit is exceeded, no queries are set and the caller sees only the error.
          // When the map is null, nothing is set either.
          if (!numberOfSearchedLogsExceeded) {
            if (sourcesToQueries != null) {
              if (sourcesToQueries.isEmpty()) {

                // An empty map with no all-query marks the search as ignored. With an all-query,
                // even an empty one, only the all-query is passed on.
                if (searchQuery.getAllQuery() == null) {
                  response.setIgnoreSearch(true);
                } else {
                  response.setAllQuery(searchQuery.getAllQuery());
                }
              } else {
                response.setSourcesToQueries(sourcesToQueries);
                response.setAllQuery(searchQuery.getAllQuery());
              }
            }
          }
        }
      }
    } catch (QueryFilterParseException qfpe) {
      response.setErrorTitle("[Syntax Error]");
      response.setErrorMessage(qfpe.getMessage());
      response.setErrorQuery(qfpe.getErrorQuery());
    } catch (Exception e) {
      // The response keeps no error fields here, so callers can't tell this case from a parse that
      // set nothing.
      log.error("Failed to parse search string " + searchString, e);
    }

    response.setComplexQuery(complexQuery);

    return response;
  }

  /**
   * Returns null when no browsing manager is found or the lookup throws. Every exception is
   * swallowed, and the manager is disposed in the finally block in every case.
   */
  public static SearchResultLogInfo createSearchResultLogInfo(String logId, String searchString, boolean isProcessKnowledge) {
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

        //add hostName to result
        String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId());
        if (host != null) {
          HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
          if (hostInfo != null) {
            logInfo.setHostId(hostInfo.getId());
            logInfo.setHostName(hostInfo.getName());
          }
        }

        //add Applications to result
        Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
        if (metaDatas != null && metaDatas.size() > 0) {
          Iterator it = metaDatas.iterator();
          MetaData md = null;
          while (it.hasNext()) {
            md = (MetaData) it.next();
            logInfo.addApplication(md);
          }
        }

        logInfo.setSearchString(searchString);
        // The search string is stored even when empty, but the filter and knowledge setup only
        // happen for a non-empty string.
        if (searchString != null && searchString.length() > 0) {

          logInfo.setSearchManager(new SearchManager());

          QueryFilter queryFilter = new QueryFilter(searchString, lbm.getRecordMask());
          FilterCollection fc = new FilterCollection();
          fc.setName("SearchResultFilter");
          fc.addFilter(queryFilter);
          FilterManager filterManager = lbm.getFilterManager();
          // The search filter is added to the log's own filter manager, so the risk scan below
          // also iterates over this new collection.
          filterManager.addFilterCollection(fc);
          logInfo.setFilterManager(filterManager);

          if (isProcessKnowledge) {
            KnowledgeDataRequest req = new KnowledgeDataRequest();
            KnowledgeRequestMetaData meta = KnowledgeLogHelper.createMetaData(lbm);
            req.setRequestMetData(meta);
            req.setAddUnknownInfo(false);

            KnowledgeDataProcessing knowledgeProcess = new KnowledgeDataProcessing();
            knowledgeProcess.init(req);

            logInfo.setKnowledgeRequest(req);

            logInfo.setKnowledgeProcess(knowledgeProcess);

            //add riskManager filters only!
            List filters = filterManager.getFilterCollections();
            if (filters != null) {
              List riskFiltersList = new ArrayList();
              for (int i = 0; i < filters.size(); i++) {
                FilterCollection filter = (FilterCollection) filters.get(i);
                if (filter.haveDefUnits()) {
                  riskFiltersList.add(filter);
                }
              }
              if (riskFiltersList.size() > 0) {
                logInfo.setRiskFilters((FilterCollection[]) riskFiltersList.toArray(new FilterCollection[riskFiltersList.size()]));
              }
            }
          }
        }

        logInfo.setDashboardEnabled(lbm.isUseInDashboard());

      }
    } catch (Exception e) {
      //do nothing
    } finally {
      // An exception thrown after the info object is created still returns that partially filled
      // object, because the catch discards the error.
      if (lbm != null) {
        lbm.dispose();
      }
    }
    return logInfo;
  }

  /**
   * Returns an empty string when the mask is null or has no column at that index.
   */
  public static String getColumnName(RecordMask recordMask, int columnIndex) {
    String columnName = "";
    if (recordMask != null) {
      MaskColumn maskColumn = recordMask.getMaskColumn(columnIndex);
      if (maskColumn != null) {
        columnName = maskColumn.getName();
      }
    }
    return columnName;
  }

  public static String getColumnValue(RecordMask recordMask, int columnIndex, Object value) {
    String columnValue = "";
    // Returns an empty string when the mask is null or the index is not below the column count.
    // Otherwise the formatted result is cast to String.
    if (recordMask != null && columnIndex < recordMask.getCulomnsNumber()) {
      columnValue = (String) recordMask.getMaskColumn(columnIndex).format(value);
    }
    return columnValue;
  }

  public static boolean isComplexIntervalValid(SearchQueryParseResponse response, DateFilter timeFilter) {
    // Counts how many over-time steps fit between the filter's minimum date and now, ignoring any
    // maximum date. Example: with the default of 48 slots and a one-hour step (3600000 ms), a
    // minimum date 72 hours ago gives 72 slots and returns false, while 24 hours ago gives 24 and
    // returns true. It returns true when the limit or the step is zero or less, or when there is
    // no filter or no minimum date.
    final int MAX_INTERVAL_SLOTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.xy.maxIntervalSlots", 48);
    if (MAX_INTERVAL_SLOTS > 0) {
      ComplexSearchQuery complexQuery = response.getComplexQuery();
      long overTimeStep = complexQuery.getOverTimeStep();
      if (overTimeStep > 0 && timeFilter != null && timeFilter.getMinDate() != null) {
        long minTime = timeFilter.getMinDate().getTime();
        long interval = System.currentTimeMillis() - minTime;
        long slots = interval / overTimeStep;
        if (slots > MAX_INTERVAL_SLOTS) {
          return false;
        }
      }
    }
    return true;
  }
}

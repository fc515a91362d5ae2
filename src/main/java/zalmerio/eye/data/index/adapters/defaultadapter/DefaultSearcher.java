package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsQuery;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

/**
 * Default SearchAdapter that evaluates log search queries against the per-log index directories.
 * Beyond searching, it answers index metadata questions (indexed or not, end time, maximum and
 * min/max references) from the index's properties file and stored fields. Its searches share
 * mutable instance fields, so one search on an instance has to end before another begins; reset()
 * or init() clears them.
 */
@SuppressWarnings("unchecked")
public class DefaultSearcher extends SearchAdapter
{
    protected boolean mergeLogResults = true;
    
    /**
     * Cancellation flag set by cancel(). It is polled between log ids, between the child terms of
     * a search term, inside the term enumerations of reformatWildcardString and searchDates, and
     * in the merge-log loop. A Lucene search call already running is not interrupted, because the
     * collector never reads it.
     */
    protected boolean isCancel = false;
    
    /**
     * Maps a file name stored under an older indexing version to its name in the last indexing
     * version of the same index directory. It is rebuilt for each index searched, and created on
     * demand in getMaxDataRefFromFile. getUidFromString skips the mapping while it is null;
     * createLogSearchResult expects it to be set, which the index search path does before any hit
     * is collected.
     */
    protected VersionFileNamesMapper fileNamesMapper;
    
    protected LinearBrowsingManager currentLbmSearched;
    
    /**
     * Data source manager of the multi-file source being searched. getDataSource reads every
     * lookup from it, so it must be set before any .meta file is matched. The dispatcher,
     * getMinMaxRefsByTime and updateDataSourceIfNeeded set it, and the per-id search clears it
     * after each log.
     */
    protected LinearMultiDataSourceManager lmdsm;
    
    /**
     * Makes updateDataSourceIfNeeded run its check once. Only reset() clears it, so after the
     * first check on an instance no later search updates a data source until reset() or init() is
     * called.
     */
    protected boolean isDataSourceNeedUpdateChecked = false;
    
    /**
     * Documents allowed by a date term. A DATE leaf sets it and returns CONTINUE, and leaves
     * evaluated afterwards restrict their hits to it; a leaf evaluated before the date leaf is not
     * restricted. search(SearchQuery) clears it. Null means no restriction, and an empty value
     * means nothing can match.
     */
    protected DateSearchResults dateSearchResults = null;
    
    /**
     * Query of the search in progress. updateList, createLogSearchResult and the hit collector
     * read its time range, steps and grouping options from here rather than from a parameter.
     */
    protected LogSearchQuery lsq;
    
    /**
     * Analyzer of the default indexer, refreshed on each per-id search when the default index
     * adapter is a DefaultIndexer; with any other adapter it keeps its previous value, possibly
     * null. searchDates parses date terms with it, whereas content terms use a whitespace
     * analyzer.
     */
    protected Analyzer analyzer;
    
    private Logger log = Logger.getLogger(DefaultSearcher.class);

    /**
     * Configured clause limit, default 20000. The static block publishes it as a system property,
     * and reformatWildcardString stops a filter-search expansion ten clauses short of it, at 19990
     * by default.
     */
    public static final int MAX_CLAUSE_COUNT = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsInt(
                    "org.apache.lucene.maxClauseCount", 20000);
    
    /**
     * Upper bound on the length of the OR expression that reformatWildcardString builds for a
     * filter search; the expansion stops once its buffer grows past it.
     */
    public static final int MAX_SEARCH_STRING_LENGTH = Configuration
            .getInstance().getPropertiesManager().getPropertyAsInt(
                    "index.adapters.defaultadapter.maxSearchStringLength", 200000);

    /**
     * Much lower clause cap for search-engine expansions. With the default of 10, a search-engine
     * wildcard expands to at most 10 matching index terms, and the cut is not marked with
     * EXCEEDS_STR.
     */
    public static final int MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY = Configuration
            .getInstance()
            .getPropertiesManager()
            .getPropertyAsInt(
                    "index.adapters.defaultadapter.maxClauseCountForSearchEngineQuery",
                    10);

    /**
     * Length cap that goes with the previous limit for search-engine expansions, default 10000
     * characters.
     */
    public static final int MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY = Configuration
            .getInstance()
            .getPropertiesManager()
            .getPropertyAsInt(
                    "index.adapters.defaultadapter.maxSearchStringLengthForSearchEngineQuery",
                    10000);

    /**
     * Result cap for filter searches. updateResultSet and updateComplementaryResultSet refuse to
     * build results once the results already gathered plus the new hits exceed it, and the leaf
     * search then returns null for the whole log.
     */
    public static final int MAX_RESULT_DOCS_FOR_FILER_QUERY = Configuration
            .getInstance().getPropertiesManager().getPropertyAsInt(
                    "index.adapters.defaultadapter.maxResultDocsForFilterQuery",
                    20000);

    public static final int MAX_RESULT_DOCS_FOR_SEARCH_ENGINE_QUERY = Configuration
            .getInstance()
            .getPropertiesManager()
            .getPropertyAsInt(
                    "index.adapters.defaultadapter.maxResultDocsForSearchEngineQuery",
                    2000);

    public static final int INDEX_DIVISOR = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsInt(
                    "index.adapters.defaultadapter.indexDivisorFactor", 3000);

    public static final int DEFAULT_INDEX_DIVISOR = Configuration
            .getInstance().getPropertiesManager().getPropertyAsInt(
                    "index.adapters.defaultadapter.defaultIndexDivisor", 400);
    
    /**
     * When true, a hit whose stored path no longer exists is looked up by file name in every
     * configured location of the log before it is dropped; when false it is dropped at once.
     */
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration
            .getInstance().getPropertiesManager().getPropertyAsBoolean(
                    "index.adapters.defaultadapter.useActualLbmPath",
                    false);

    static {
        // Runs at class load, after MAX_CLAUSE_COUNT has been read, and copies the configured
        // count into the system property of the same name.
        System.setProperty("org.apache.lucene.maxClauseCount",
                String.valueOf(MAX_CLAUSE_COUNT));
    }

    /**
     * Per-instance switch for splitting one leaf query over several threads. The split also needs
     * resource info with more than one thread and more candidate documents than its threshold.
     */
    protected boolean ALLOW_LOG_MULTI_THREADED_SEARCHES = Configuration
            .getInstance().getPropertiesManager().getPropertyAsBoolean(
                    "index.adapters.defaultadapter.allowLogMultiThreadedSearches",
                    true);

    /**
     * When no date term has run, allows an all-time date search so that DateSearchResults can
     * report the document count used to decide on, and to split, a multi-threaded search.
     */
    protected boolean RUN_DATE_SEARCH_ON_ALL_TIME = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean(
                    "index.adapters.defaultadapter.runDateSearchOnAllTime",
                    true);

    /**
     * Prefix that reformatWildcardString puts in front of a filter-search expansion that was cut
     * off by a limit; the marker travels inside the returned string.
     */
    protected static String EXCEEDS_STR = "*zalmerio_exceeds*";

    /**
     * Returned by reformatWildcardString in place of an expansion when canceled; the leaf search
     * recognises it and reports CANCELED.
     */
    protected static String CANCELED_STR = "*zalmerio_canceled*";
    
    /**
     * Cached in a collector's dsNamesMap for a file that exists in no location, so later hits on
     * the same file are dropped without touching the file system again.
     */
    protected static String DOES_NOT_EXIST_STR = "*does_not_exist*";
    
    /**
     * Loads only the two date fields when the hit collector inspects documents in max-date mode.
     */
    protected FieldSelector selectorDates = 
        new MapFieldSelector(new String[] {"startDate","endDate"});
    
    /**
     * Initialize searcher.
     */
    public boolean init()
    {
        // Clears all per-search state; initialisation always reports success.
        reset();
        return true;
    }

    public void reset()
    {
    	// Clears every per-search field, including the one-time data source update flag, which
    	// only this method clears.
    	isCancel = false;
        fileNamesMapper = null;
        currentLbmSearched = null; 
        lmdsm = null;
        isDataSourceNeedUpdateChecked = false;
        dateSearchResults = null;
        lsq = null;
    }
    
    public void cancel()
    {
        // Only stops loops that poll the flag. Every search(SearchQuery) call clears the flag on
        // entry, so a cancel issued before a search starts has no effect on that search.
        isCancel = true;
    }
    
    /**
     * Sets the search query.
     */
    public void setSearchQuery(SearchQuery searchQuery)
    {
        // Queries of other types are ignored and leave the previous query in place.
        if (searchQuery instanceof LogSearchQuery)
        {
            this.lsq = (LogSearchQuery) searchQuery;
        }
    }
    
    /**
     * Search indexes
     */
    public SearchResults search(SearchQuery searchQuery)
    {
        // Clears the cancel flag and any date restriction left from a previous search before the
        // log loop starts.
        isCancel = false;
        dateSearchResults = null;

        LogSearchResults results = new LogSearchResults();

        if (searchQuery instanceof LogSearchQuery)
        {
            lsq = (LogSearchQuery) searchQuery;
            
            // Search mode 1 skips loading the data source. The dispatcher then picks the path from
            // the log type alone, and createLogSearchResult builds over-time windows as it does
            // for a search-engine search.
            boolean loadDataSource = lsq.getSearchMode() != 1;

            String[] lbmsIds = lsq.getLbmsIds();

            // One pass per log id. Cancellation stops before the next id and keeps what has been
            // combined so far.
            for (int j = 0; !isCancel && j < lbmsIds.length; j++)                
            {
                LogSearchResults logResults = search(
                        lsq, lbmsIds[j], loadDataSource);

                if (logResults != null)
                {
                    // With a single log, that log's own result object is returned even when empty,
                    // and it is also passed to addLogToSearchResults under its id. With several
                    // logs only non-empty results are merged into the fresh object; for ids a and
                    // b where b yields nothing, the returned results hold a's entries and only a
                    // is added by id. A null per-log result is skipped in both cases.
                    if (lbmsIds.length == 1)
                    {
                        results = logResults;
                        
                        results.addLogToSearchResults(lbmsIds[j],
                                logResults);
                    } else if (logResults != null && !logResults.isEmpty())
                    {
                        results.addResults(logResults);

                        results.addLogToSearchResults(lbmsIds[j],
                                logResults);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Search by log browsing manager id.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, String lbmId)
    {
        return search(lsq, lbmId, true);
    }
    
    /**
     * Per-log search by id. It reuses a cached result when the index has not been re-indexed
     * since; otherwise it builds a browsing manager, clones the query, runs the search and
     * disposes the manager. The clone keeps later per-log changes to the query, such as the id
     * rewrite of the proxy path, out of the caller's query; if cloning throws, the original query
     * is used.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, String lbmId, boolean loadDataSource)
    {
        // check if it was already cached
        LogSearchResults cacheResults = lsq.getLogCacheSearchResult(lbmId);
        if (cacheResults != null)
        {
            // cache results were found, use them only if the index
            // was not updated since
            SearchManager.SearcherWrapper wrapper =
                SearchEngineManager.getInstance().getDefaultSearcherWrapper(
                    lbmId, true);
            // The cache is used only when the current wrapper reports a positive last-indexed
            // stamp equal to the one stored in the cached results. A stamp of 0 or -1, a changed
            // stamp or a missing wrapper forces a fresh search.
            if (wrapper != null &&
                wrapper.getLastIndexed() > 0 &&
                wrapper.getLastIndexed() == cacheResults.getLastIndexed())
            {
                return cacheResults;
            }
        }
        
		// A data source supplied with the query for this log is used by the dispatcher instead of
		// the manager's own.
		LinearDataSource lds = lsq.getExtDataSource(lbmId);		
		
		boolean loadDs = loadDataSource && lds == null;
        LinearBrowsingManager lbm = createLbm(lsq, lbmId, loadDs);

        try 
        {
        	if (lsq != null && lbm != null)
        	{
        		lsq = (LogSearchQuery)lsq.clone();
        	}
        } catch(Exception e)
        {}
        
        // The analyzer is refreshed before every log, so searchDates parses with the current
        // default indexer's analyzer; with another adapter type the previous analyzer stays.
        IndexAdapter adapter = 
        	SearchEngineManager.getInstance().getDefaultIndexAdapter();
        
        if (adapter instanceof DefaultIndexer)
        {
        	analyzer = ((DefaultIndexer)adapter).getAnalyzer();
        }
        
        LogSearchResults result = search(lsq, lbm, loadDataSource);

        if (lbm != null)
        {
            lbm.dispose();
        }
        
        // The data source manager belongs to the log just searched and is dropped before the next
        // log is searched.
        lmdsm = null;
        
        return result;
    }

    /**
     * Search by log browsing manager.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, LinearBrowsingManager lbm)
    {
        return search(lsq, lbm, true);
    }

    /**
     * Chooses the search path. With loadDataSource the runtime type of the data source decides,
     * and lmdsm is set for the multi-file and XML sources before searching because hit mapping
     * looks files up through it. Without loading, only the log type string is consulted.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, LinearBrowsingManager lbm,
            boolean loadDataSource)
    {
        if (lbm == null)
            return null;

        if (loadDataSource)
        {
            LinearDataSource lds = lsq.getExtDataSource(lbm.getId());
        
            if (lds == null)
            {
            	lds = lbm.getLinearDataBuilder().getLinearDataSource();
            }
            
            if (lds == null)
                return null;
    
            if (lds instanceof MultiLogBrowsingDataSource)
            {
                return search(
                        lsq, lbm, (MultiLogBrowsingDataSource) lds);
            } else if (lds instanceof MultiFilesDataSource)
            {
                lmdsm = ((MultiFilesDataSource) lds).getDataSourceManager();
                
                return search(
                        lsq, lbm, (MultiFilesDataSource) lds);
            } else if (lds instanceof XMLElementDataSource)
            {
                lmdsm = ((XMLElementDataSource) lds).getDataSource()
                        .getDataSourceManager();
                return search(
                        lsq, lbm, (XMLElementDataSource) lds);
            } else if (lds instanceof ProxyLinearDataSource)
            {
                return search(
                        lsq, lbm, (ProxyLinearDataSource) lds);
            } else if (lds instanceof WinEventDataSource)
            {
                // Windows event and online database sources take the plain index path; the source
                // is passed along so references are built in their own formats.
                return search(lsq, lbm, lds);
            } else if (lds instanceof OnlineDBDataSource)
            {
                return search(lsq, lbm, lds);
            } 
            
            // Any other data source type is not searchable here and yields null.
            return null;
        }
        
        String type = lbm.getType();
        
        if (type == null)
        {
            return null;
        }
        
        // Proxy logs still fetch their data source to reach the remote side, even when loading was
        // not requested.
        if (type.equals("PROXY_LOG_TYPE"))
        {
            LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
            
            return search(
                    lsq, lbm, (ProxyLinearDataSource) lds);
        }
        
        // All other types search the index with no data source. The cast selects the index
        // overload, and createLogSearchResult then decodes references straight from their stored
        // keys.
        return search(lsq, lbm, (LinearDataSource)null);
    }
    
    /**
     * Index path for one log. It opens the shared searcher, converts the log's search term into
     * Lucene form, evaluates it recursively into a set of LogSearchResult, releases the searcher
     * and then orders or groups the set. It returns null when there is no index directory,
     * searcher or term, when evaluation returns null or a status other than OK and FAILED, on
     * cancel, or on any Throwable. FAILED yields an empty result flagged as an error.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds)
    {
        List list = new ArrayList();
        
        LogSearchResults results  = new LogSearchResults();

        String path = DefaultIndexingHelper.getIndexDirectory(lbm.getId());
        
        if (path == null || !new File(path).exists())
        {
            return null;
        }
        
        // A new mapper for each search, because the index directory and its indexing versions
        // differ from log to log.
        fileNamesMapper = new VersionFileNamesMapper(path);

        long indexDate = -1;

        List lbmList = new ArrayList();

        SearchManager.SearcherWrapper searcherWrapper = null;

        IndexSearcher searcher = null;

        SearchTerm searchTerm = null;
        
        try
        {
            File f = new File(path);
            // The directory's modification time serves as the indexing date stamped on every
            // result.
            indexDate = f.lastModified();

            searcherWrapper = 
                SearchEngineManager.getInstance().getDefaultSearcherWrapper(
                    lbm.getId());

            if (searcherWrapper == null)
                return null;
            
            // These stamps are what the cache check of the per-id search compares against later.
            results.setLastIndexed(searcherWrapper.getLastIndexed());
            
            results.setCreatedIndexed(searcherWrapper.getCreatedIndex());

            searcher = (IndexSearcher) searcherWrapper.getSearcher();
            
            if (searcher == null)
                return null;
            
            // The term is looked up per log, with that log's record mask.
            searchTerm = 
                lsq.getSearchTerm(lbm.getId(), lbm.getRecordMask());
            
            if (searchTerm == null)
                return null;

            int searchTermType = searchTerm.getTermType();
            
            // SEARCH_ENGINE_TERM_TYPE marks a search-engine search. Every other type is a filter
            // search, which has result limits and intersects its children under operator AND.
            boolean searchEngineSearch =
                searchTermType == SearchTerm.SEARCH_ENGINE_TERM_TYPE;             
            
            // The conversion below is given a clone rather than the query's own term object.
            searchTerm = (SearchTerm) searchTerm.clone();
            
            SearchTerm luceneSearchTerm = 
                DefaultSearcherHelper.createLuceneSearchTerm(
                    searchTerm, searchEngineSearch, path, searcher.getIndexReader());

            ResultWrapper rw = search(
                luceneSearchTerm, searcher, indexDate, path, searchEngineSearch, lbm, ds);
            
            if (rw == null)
                return null;
            
            // FAILED comes from a query that could not be parsed and is reported as an error
            // result. TOO_MANY_CLAUSES, QUERY_NOT_SUPPORTED and CANCELED all drop this log with
            // null.
            if (rw.status != ResultWrapper.OK)
            {
                if (rw.status == ResultWrapper.FAILED)
                {
                    results.setError(true);
                    
                    return results;
                }
                
                return null;
            }
            
            if (rw.results != null)
            {
                lbmList.addAll(rw.results);
            }
            
            if (isCancel)
                return null;

            // The search info carries the log's end references when the query asks for
            // search-block updates.
            LogSearchInfo info = createLogSearchInfo(lsq, lbm, ds, searcherWrapper);
            
            results.addLogsSearchInfo(info);
        } catch (Throwable e)
        {
            log.error("Failed during search of " + searchTerm + " in log " + 
                    lbm.getName() + " (" + lbm.getId() + ")" , e);
            System.gc();
            return null;
        } finally
        {
            try
            {
            	// The wrapper obtained from the engine manager is released on every exit,
            	// including the early returns above.
            	if (searcherWrapper != null)
            	{
            		SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(
            				searcherWrapper);
            	}
            } catch(Exception e)
            {
                log.error("Failed to close searcher for " + 
                          lbm.getName() + " (" + lbm.getId() + ")", e);
            }
        }

        // Quick grouping averages scores per log name, and full grouping folds all results into
        // one over-time result; an empty set gives null either way. Without grouping, the results
        // are put in data order and coalesced when a data source is known, then reversed for a
        // descending query.
        if (lsq.isGroupByLogs())
        {
            if (lsq.isQuickGroupByLogs())
            {
                if (lbmList.isEmpty())
                    return null;

                lbmList = quickMergeLogSearchResults(lbmList);

                list.addAll(lbmList);
            } else
            {
                if (lbmList.isEmpty())
                    return null;

                lbmList = mergeLogSearchResults(lbmList);

                list.addAll(lbmList);
            }
        } else
        {
            if (ds != null)
            {
            	// Orders by start reference with the data source's comparator. Identical objects
            	// compare equal, and a null sorts first.
            	final Comparator dsComparator = ds.getDataRefComparator();
            	
            	Comparator comparator = new Comparator () {
            		public int compare(Object o1, Object o2)
            		{
            			if (o1 == o2)
            			{
            				return 0;
            			}
            			
            			if (o2 == null)
            			{
            				return 1;
            			}
            			
            			if (o1 == null)
            			{
            				return -1;
            			}
            			
            			LogSearchResult lsr1 = (LogSearchResult)o1;
            			LogSearchResult lsr2 = (LogSearchResult)o2;
            			
            			int result = dsComparator.compare(
            					lsr1.getStartRef(), lsr2.getStartRef());
            			
            			return result;
            		}
            	};
            	
                Collections.sort(lbmList, comparator);

                list = lbmList;

                // updateList needs the list sorted by start reference, which the sort above
                // provides.
                list = updateList(list, ds);
            } else
            {
                list = lbmList;
            }
                        
            if(!lsq.isAscend())
            {
            	Collections.reverse(list);
            }
        }

        results.setList(list);

        return results;
    }
    
    /**
     * Recursive evaluation of one search term. A leaf is parsed and run on the index, and its hits
     * are turned into results by the collector; a term with children evaluates each child and
     * combines the child sets. The returned wrapper's status steers the parent: CONTINUE is
     * skipped, null aborts the whole tree, and the other statuses follow the rules in the child
     * loop.
     */
    protected ResultWrapper search(
            SearchTerm searchTerm, IndexSearcher searcher,
            long indexDate, String searchPath, boolean searchEngineSearch, 
            LinearBrowsingManager lbm, LinearDataSource ds) throws Exception
    {
        Set resultSet = new HashSet();

        int cop = searchTerm.getChildrenOperator();

        int resultStatus = ResultWrapper.OK;

        if (!searchTerm.hasChildren())
        {
            String searchTermText = SearchTermConverter
                    .getFormattedTerm(searchTerm);

            SearchTerm luceneSearchTerm = searchTerm;
            
            // A leaf without an operator cannot be searched; null here aborts every ancestor.
            if (luceneSearchTerm.getOpType() == -1)
            {
                return null;
            }
            
            int[] columns = luceneSearchTerm.getColumns();

            boolean isNot = luceneSearchTerm.isNot();

            String searchString = searchTermText;

            boolean exactMatch = luceneSearchTerm.isExactMatch();
            
            int opType = luceneSearchTerm.getOpType();
            
            boolean isBoolean = luceneSearchTerm.isBoolean();

            Query query = null;
           
            // A date leaf only records which documents fall in its range. It adds nothing to the
            // result set, and CONTINUE tells the parent to skip it.
            if (luceneSearchTerm.getStringType() == SearchTerm.DATE)
            {
                dateSearchResults = searchDates(
                    searcher, luceneSearchTerm, indexDate, searchEngineSearch, lbm, ds);
                return new ResultWrapper(ResultWrapper.CONTINUE, resultSet);
            }
            
            // An earlier date leaf that matched no document makes every later leaf empty without
            // touching the index.
            if (dateSearchResults != null && dateSearchResults.isEmpty())
                return new ResultWrapper(ResultWrapper.OK, new HashSet());
            
            if (searchString != null && searchString.equals(CANCELED_STR))
            {
                return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
            }
            
            // An empty expansion, such as a wildcard that matched no index term, is an OK leaf
            // with no results.
            if (searchString == null || searchString.length() == 0)
            {
                return new ResultWrapper(ResultWrapper.OK, resultSet);
            }

            try
            {
                // A lone '*' matches every record and bypasses the parser.
                boolean isAll = searchString != null && searchString.equals("*");

                if (isAll)
                {
                    query = new AllRecordsQuery();
                } else
                {
                    DefaultSearcherHelper.QueryWrapper queryWrapper = null;

                    // Parses on the contents field with a whitespace analyzer, so tokens are taken
                    // as written. The parsed query type then selects the helper that rebuilds it
                    // with the record mask, columns, negation flag, exact match and date results.
                    QueryParser parser = new QueryParser(Version.LUCENE_29,
                            "contents", new WhitespaceAnalyzer());

                    query = parser.parse(searchString);
                    
                    // A numerical operator takes precedence over the query type, except in boolean
                    // or negated terms, which go through the type-based helpers.
                    if (SearchTerm.isNumericalOpType(opType) && 
                        !isBoolean && !isNot)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createNumericalQuery(
                                "contents", searchString, opType, lbm.getRecordMask(), 
                                columns,
                                isNot, exactMatch, dateSearchResults);
                    } else if (query instanceof TermQuery)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createRecordQueryFromTermQuery(
                                (TermQuery)query, lbm.getRecordMask(), columns, 
                                isNot, exactMatch, dateSearchResults, true);
                    } else if (query instanceof BooleanQuery)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createBooleanRecordQuery(
                                (BooleanQuery)query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
                    } else if (query instanceof PrefixQuery)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery(
                                (PrefixQuery)query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
                    } else if (query instanceof WildcardQuery)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery(
                                (WildcardQuery)query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
                    } else if (query instanceof PhraseQuery)
                    {
                        queryWrapper = 
                            DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery(
                                (PhraseQuery)query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);                        
                    }
                    
                    // A query type without a helper, or a helper that returns null, keeps the
                    // plainly parsed query.
                    if (queryWrapper != null)
                    {
                        query = queryWrapper.getQuery();
                    }                    
                }
            } catch (Exception e)
            {
                log.error("Failed to parse search query " + searchString +
                          " in log " + lbm.getName() + " (" + lbm.getId() + ")",
                          e);
                return new ResultWrapper(ResultWrapper.FAILED, resultSet);
            }
            
            LogSearchResourceConsumptionInfo info = getResourceConsumptionInfo();
            
            int availableNumberOfThreads = -1;
            
            int concurrentSearchThreads = -1;
            
            // Without resource info the threshold is -1, which also rules out the all-time date
            // search below.
            int minNumberOfDocumentsForMultiThreadedSearch = (info != null) ? 
                info.getMinNumberOfDocumentsForMultiThreadedSearch() : -1;

            // When no date leaf has run, an all-time date search supplies the document count
            // needed to decide on a multi-threaded search; an empty date result then ends the leaf
            // with no results.
            if (dateSearchResults == null && 
                    minNumberOfDocumentsForMultiThreadedSearch > 0 &&
                    RUN_DATE_SEARCH_ON_ALL_TIME)
            {
                SearchTerm allDateSearchTerm = DefaultSearcherHelper.createAllDateSearchTerm();
                dateSearchResults = searchDates(
                        searcher, allDateSearchTerm, indexDate, searchEngineSearch, lbm, ds);

                if (dateSearchResults != null && dateSearchResults.isEmpty())
                    return new ResultWrapper(ResultWrapper.OK, new HashSet());
            }  
            
            // Example: with a threshold of 1000 and 5000 dated documents, the multi-threaded path
            // becomes possible. With no date results the count is -1, which exceeds no
            // non-negative threshold.
            int totalDocs = (dateSearchResults != null) ? 
                dateSearchResults.totalNumberOfDocs : -1;
            
            boolean hasMinDocsForMultiThreadedSearch = 
                totalDocs > minNumberOfDocumentsForMultiThreadedSearch;

            try
            {
                // run log browsing searches using multi-threads
                if (info != null && info.getNumberOfThreads() > 1 &&
                    hasMinDocsForMultiThreadedSearch &&                    
                    ALLOW_LOG_MULTI_THREADED_SEARCHES)
                {
                    availableNumberOfThreads = info.getAvailbleNumberOfLogSearcherThreads();
                    if (availableNumberOfThreads > 0)
                    {
                        concurrentSearchThreads = availableNumberOfThreads + 1;
                    }
                }

                int minDocsPerThreads = lsq.getMinNumberOfDocumentsForSearchThread();

                if (dateSearchResults == null && 
                        concurrentSearchThreads > 0 &&
                        RUN_DATE_SEARCH_ON_ALL_TIME)
                {
                    SearchTerm allDateSearchTerm = DefaultSearcherHelper.createAllDateSearchTerm();
                    dateSearchResults = searchDates(
                            searcher, allDateSearchTerm, indexDate, searchEngineSearch, lbm, ds);

                    if (dateSearchResults != null && dateSearchResults.isEmpty())
                        return new ResultWrapper(ResultWrapper.OK, new HashSet());
                }  
                  
                // The date results are split into one slice per planned thread, passing the
                // query's minimum number of documents per thread. With one slice or none, the
                // search runs on this thread alone.
                DateSearchResults[] splitDsrs = 
                    (concurrentSearchThreads > 0 && hasMinDocsForMultiThreadedSearch) ? 
                        DateSearchResults.splitDateSearchResults(
                            dateSearchResults, concurrentSearchThreads, minDocsPerThreads) : null;
                
                // The collector writes into resultSet, the set this leaf returns, and filters hits
                // by the current date results.
                DefaultHitCollector collector = new DefaultHitCollector(
                    resultSet, searcher, indexDate, lbm, searchEngineSearch, ds, 
                        luceneSearchTerm.getTermType(), searchString);
                collector.dateSearchResults = dateSearchResults;
                
                if (splitDsrs != null &&
                        splitDsrs.length > 1)
                {
                    runMultiThreadedSearch(
                            searcher, query, splitDsrs, collector, searchString, lbm.getId(), lbm.getName());
                } else
                {
                    // Reserved threads that end up unused are returned at once, and the counter is
                    // cleared so the finally block does not release them a second time.
                    if (info != null && info.getNumberOfThreads() > 1 && availableNumberOfThreads > 0)
                    {
                        info.releaseThreads(availableNumberOfThreads);
                        
                        availableNumberOfThreads = -1;
                    }
                    
                    long start = System.currentTimeMillis();
                    
                    searcher.search(query, collector);
                    
                    long end = System.currentTimeMillis();
                    
                    if (log.isDebugEnabled())
                    {
                        log.debug("Time to run 1 thread for query " + searchString +
                                " in log " + lbm.getName() + ": " + (end - start));
                    }
                }
                
                String errMsg = null;

                // A negated leaf keeps the documents that did not match. Either conversion
                // returning false ends the leaf with null, which drops the whole log.
                if (isNot)
                {
                    if (!collector.updateComplementaryResultSet())
                    {
                        errMsg = collector.message;
                        
                        if (log.isDebugEnabled())
                        {
                            if (errMsg == null || errMsg.length() == 0)
                            {
                                errMsg = "too many search terms found (" +
                                         collector.getResultSetSize() +
                                         ") for search term " + luceneSearchTerm;
                            }
                            
                        	log.debug(errMsg);
                        }
                        
                        return null;
                    }
                } else if (!collector.updateResultSet())
                {
                    errMsg = collector.message;
                    
                    if (log.isDebugEnabled())
                    {
                        if (errMsg == null || errMsg.length() == 0)
                        {
                            errMsg = "too many search terms found (" +
                                     collector.getResultSetSize() +
                                     ") for search term " + luceneSearchTerm;
                        }
                        
                        log.debug(errMsg);
                    }
                    
                    return null;
                }
            } catch (Throwable e)
            {
                // Every Throwable in searching or result building drops the leaf with null; the
                // finally block returns any threads still held.
                log.error("Error creating log search result for query " +
                          searchString + " on log " + lbm.getName() + 
                          " (" + lbm.getId() + ")", e);
                return null;
            } finally
            {
                if (info != null && availableNumberOfThreads > 0)
                {
                    info.releaseThreads(availableNumberOfThreads);
                }
            }
        } else
        {
            SearchTerm[] searchTerms = searchTerm.getChildren();

            boolean hasResults = false;

            for (int i = 0; i < searchTerms.length; i++)
            {
                if (isCancel)
                {
                    return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
                }

                SearchTerm st = searchTerms[i];

                ResultWrapper rw = search(
                        st, searcher, indexDate, searchPath, searchEngineSearch, lbm, ds);
                // A child that could not be searched aborts the parent, and so the whole tree,
                // with null.
                if (rw == null)
                {
                    return null;
                }

                // Date children only set the shared date results and contribute no set.
                if (rw.status == ResultWrapper.CONTINUE)
                {
                    continue;
                }
                                
                Set cSet = rw.results;
                                
                if (isCancel)
                {
                    return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
                }

                
                // In a filter search, a child with no operator or a non-OK status is skipped under
                // children operator AND. Under any other operator it ends the whole term as
                // TOO_MANY_CLAUSES.
                if (!searchEngineSearch)
                {
                    if (st.getOpType() == -1 ||
                        rw.status != ResultWrapper.OK)
                    {
                        if (cop == SearchTerm.AND)
                        {
                            continue;
                        } else
                        {
                            return new ResultWrapper(
                                    ResultWrapper.TOO_MANY_CLAUSES, resultSet);
                        }
                    }                    
                } else if (st.getTermType() == -1)
                {
                    return new ResultWrapper(
                            ResultWrapper.QUERY_NOT_SUPPORTED, resultSet);
                }                

                // Under operator AND, filter sets are intersected and search-engine sets are
                // unioned. Under any other operator all sets are unioned. The first contributing
                // child seeds the set.
                if (cop == SearchTerm.AND && hasResults)
                {
                    if (!searchEngineSearch)
                    {
                        resultSet.retainAll(cSet);
                    } else
                    {
                        resultSet.addAll(cSet);
                    }
                } else
                {
                    resultSet.addAll(cSet);

                    hasResults = true;
                }

                // Once an AND filter intersection is empty no later child can add to it, so the
                // loop stops early with OK.
                if (cop == SearchTerm.AND && !searchEngineSearch && resultSet.isEmpty())
                {
                    return new ResultWrapper(ResultWrapper.OK, resultSet);
                }
            }
            
            // If children existed but none contributed, for example all were skipped under AND,
            // the term reports TOO_MANY_CLAUSES. A term whose children were all date terms ends
            // the same way.
            if (!hasResults &&
                 searchTerms.length > 0)
            {
                resultStatus = ResultWrapper.TOO_MANY_CLAUSES;
            }
        }

        return new ResultWrapper(resultStatus, resultSet);
    }

    /**
     * Runs one query per date slice in its own thread, each with a clone of the collector, so no
     * hit list is shared between threads. After all threads are joined, only their hit lists are
     * appended to the given collector, in slice order; the clones' result sets are discarded. An
     * interrupted join is logged and the next thread is joined anyway.
     */
    protected void runMultiThreadedSearch(IndexSearcher searcher, Query query, 
            DateSearchResults[] results, DefaultHitCollector collector,
            String searchString, String lbmId, String lbmName)
    {
        Query[] queries = DefaultSearcherHelper.splitQuery(query, results);
        
        long start = System.currentTimeMillis();

        SearcherThread[] threads =
            new SearcherThread[queries.length];
        
        DefaultHitCollector[] dhcs =
            new DefaultHitCollector[queries.length];
        
        for (int i = 0; i < queries.length; i++)
        {
        	dhcs[i] = (DefaultHitCollector)collector.clone();
        	
            threads[i] = new SearcherThread(
                    searcher, queries[i], dhcs[i], lbmId, lbmName);
            threads[i].start();
        }
        
        for (int i = 0; i < threads.length; i++)
        {
            try
            {
                threads[i].join();
            } catch (InterruptedException e)
            {
                log.error("Failed to join", e);
            }
        }
        
        collector.merge(dhcs);
        
        long end = System.currentTimeMillis();
        
        if (log.isDebugEnabled())
        {
            log.debug("Time to run " + queries.length + " threads for query " + searchString +
                    " in log " + lbmName + ": " + (end - start));
        }
    }
    
    /**
     * Runs one split query into its own collector. Only IOException is caught and logged; other
     * exceptions end the thread, and its collector keeps the hits gathered up to that point.
     */
    class SearcherThread extends Thread
    {
        IndexSearcher searcher;
        
        Query query;
        DefaultHitCollector collector;
        String lbmId;
        String lbmName;
        
        public SearcherThread(IndexSearcher indexSearcher, 
                Query query, DefaultHitCollector collector, String lbmId, String lbmName)
        {
            this.searcher = indexSearcher;
            this.query = query;
            this.collector = collector;
            this.lbmId = lbmId;
            this.lbmName = lbmName;
        }
        
        public void run()
        {
            try
            {
                searcher.search(query, collector);
            } catch (IOException e)
            {
                log.error("Error creating log search result for query " +
                        query + " on log " + lbmName + 
                        " (" + lbmId + ")", e);                
            }
        }
    }
    
    /**
     * Only for SSH-media sources in a search-engine search may a hit be kept when its .meta file
     * matches no live data source; the file name recorded in the metadata is used instead.
     */
    private boolean allowNullDs(boolean searchEngineSearch, LinearDataSource lds)
    {
        if (lds instanceof SshMediaMultiFilesDataSource && searchEngineSearch)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Runs a date term as a range query on startDate with a doc-id collector and returns the
     * matching documents. In a filter search with no match and a numeric range term, it retries
     * once in max-date mode. Any failure is logged and returns null, which later leaves treat as
     * no date restriction.
     */
    protected DateSearchResults searchDates(IndexSearcher searcher, SearchTerm luceneSearchTerm,
            long indexDate, boolean searchEngineSearch, LinearBrowsingManager lbm, LinearDataSource ds) throws Exception
    {
        Set resultSet = new HashSet();
        
        QueryParser parser = new QueryParser(Version.LUCENE_29, "startDate", analyzer);
        String searchString = SearchTermConverter.getFormattedTerm(luceneSearchTerm);
        Query query = parser.parse(searchString);
        
        DateSearchResults dateSearchResults = null;
        
        try
        {
            DefaultHitCollector collector = new DefaultHitCollector(
            resultSet, searcher, indexDate, lbm, searchEngineSearch, ds, 
            luceneSearchTerm.getTermType(), searchString);
            // Doc-id mode records document ids into a fresh DateSearchResults instead of building
            // hits.
            collector.setUpdateDocIdsSet(true);

            searcher.search(query, collector);

            dateSearchResults = collector.dateSearchResults;
            
            if (!searchEngineSearch && 
                dateSearchResults != null && dateSearchResults.isEmpty())
            {
                // The retry lowers the lower bound to the five-minute step and runs a range with
                // that bound excluded and the upper bound included. In max-date mode the collector
                // keeps the first document whose endDate is later than the aligned bound, so a
                // block that began just before the range but runs into it is still found.
                // updateDateSearchResultsForMaxDateSearch then falls back to the latest-starting
                // document.
                Pattern p = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
                Matcher m = p.matcher(searchString);
                if (m.matches())
                {
                    String lowerTerm = m.group(1);
                    String upperTerm = m.group(2);
                    
                    long lower = ZalmerioDateTools.stringToTime(lowerTerm);
                    
                    // align the lower bound to a five minutes step
                    lower = DateUtil.getStartTimeByStep(
                        lower, 300000L);
                    lowerTerm = ZalmerioDateTools.dateToString(
                        new Date(lower), ZalmerioDocument.resolution);
                    
                    TermRangeQuery constantScoreQuery = 
                        new TermRangeQuery("startDate", lowerTerm, upperTerm, false, true);

                    collector = new DefaultHitCollector(
                            resultSet, searcher, indexDate, lbm, searchEngineSearch, ds, 
                            luceneSearchTerm.getTermType(), searchString);
                            collector.setUpdateDocIdsSet(true);
                    collector.setMaxDateStr(lowerTerm);
                            
                    searcher.search(constantScoreQuery, collector);

                    collector.updateDateSearchResultsForMaxDateSearch();
                    
                    dateSearchResults = collector.dateSearchResults;
                }
            }
        } catch (Throwable e)
        {
            log.error("Error creating log search result for date query " +
                      searchString + " for log " + lbm.getName() + 
                      " (" + lbm.getId() + ")", e);

            return null;
        }
        
        return dateSearchResults;
    }  
    
    
    /**
     * Coalesces results sorted by start reference: a result starting at or before the end of the
     * last kept result replaces that result's end instead of being kept. Example: ranges 10–20,
     * 15–30 and 40–50 become 10–30 and 40–50. With over-time results, a result with the same time
     * window as the last kept one is also merged into it.
     */
    protected List updateList(List list, LinearDataSource ds) 
    {
        ArrayList resultList = new ArrayList();

        LogSearchResult lastResult = null;

        LogSearchResult lastUseResult = null;

        Comparator dsComp = ds.getDataRefComparator();

        for (int i = 0; i < list.size(); i++) {
            LogSearchResult result = (LogSearchResult) list.get(i);
            
            if (lastResult != null) 
            {
                
                if (lsq.isGetOverTimeResults() &&
                    lastResult.getStartTime() == result.getStartTime() &&
                    lastResult.getEndTime() == result.getEndTime())
                {
                    lastResult.mergeLogSearchResult(result);                    
                }
                
                if (dsComp.compare(result.getStartRef(), lastResult.getEndRef()) <= 0)
                {
                    lastResult.setEndRef(result.getEndRef());
                } else
                {                    
                    resultList.add(result);
                    
                    lastResult = result;
                    
                }
            } else 
            {
                resultList.add(result);
                
                lastResult = result;
                
            }
            lastUseResult = result;
        }

        // For multi-file sources that update lines, when the final input result was absorbed, the
        // kept result's end is recomputed by moving the data source to the absorbed result's start
        // and then its end reference and reading back the position the source reports. This moves
        // the data source's current position; failures are logged and keep the stored end.
        if (ds instanceof MultiFilesDataSource &&
                ((MultiFilesDataSource) ds).isUpdateLines()) 
        {
            // find real end refs of results.
            if (lastResult != null && lastResult != lastUseResult) 
            {
                try 
                {
                    ds.goToByRef(lastUseResult.getStartRef());
                    ds.goToByRef(lastUseResult.getEndRef());
                    lastResult.setEndRef(ds.getRef());
                } catch (Exception e)
                {
                    log.error("Failed to update list", e);
                }
            }
        }

        return resultList;
    }

    /**
     * The XML source searches through its underlying multi-file source; the dispatcher has already
     * set lmdsm from it.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, LinearBrowsingManager lbm, XMLElementDataSource ds)
    {
    	return search(lsq, lbm, ds.getDataSource());
    }

    /**
     * End references come from the indexMaxRef properties first; only when those are missing or
     * unusable is every index document scanned through getMaxDataRef. Without an
     * update-search-block request, the info carries only the log id.
     */
    protected LogSearchInfo createLogSearchInfo(
            LogSearchQuery lsq, LinearBrowsingManager lbm, 
            LinearDataSource ds, SearchManager.SearcherWrapper searchWrapper)
    {
        LogSearchInfo result = new LogSearchInfo(lbm.getId());
        
        if (lsq.isUpdateSearchBlock())
        {
            DataReference[] maxRefs = getMaxDataRefFromFile(lbm.getId(), ds);
            
            if (maxRefs == null)
            {
                maxRefs = getMaxDataRef(lbm, ds);
            }
            
            if (maxRefs != null)
            {
                result.setEndRefs(maxRefs);            
            }            
        }
        
        return result;
    }

    /**
     * Collapses results to one per log name. Scores are averaged incrementally: hits of 2, 4 and 6
     * give 2, then (2*1+4)/2 = 3, then (3*2+6)/3 = 4. Frequencies are summed, and each source name
     * keeps its latest result. The new result takes its references from the first result seen for
     * the log, and the output order follows the hash map, not the input.
     */
    private List quickMergeLogSearchResults(List list)
    {
        Iterator it = list.iterator();

        Map map = new HashMap();

        LogSearchResult result = null;

        while (it.hasNext())
        {
            result = (LogSearchResult) it.next();

            String sourceName = result.getSourceName();
            
            String logId = result.getLogId();
            
            String logName = result.getLogName();

            AverageScore averageScore = (AverageScore) map.get(logName.intern());

            if (averageScore == null)
            {
                HashMap dsResultsMap = new HashMap();
                dsResultsMap.put(sourceName, result);

                LogSearchResult r = new LogSearchResult(sourceName, result
                        .getStartRef(), result.getEndRef(), logId, logName);

                r.setIndexingDate(result.getIndexingDate());

                averageScore = new AverageScore(
                    r, result.getHit(), 1, dsResultsMap,
                    result.getSearchTermFrequency());
            } else
            {
                averageScore.currentScore = ((averageScore.currentScore *
                                             averageScore.counter) + result.getHit())
                                             /
                                            (averageScore.counter + 1);

                averageScore.counter++;

                averageScore.dataSourceResults.put(sourceName, result);
                
                result.getSearchTermFrequency();
            
                averageScore.frequency += (float)result.getSearchTermFrequency();
            }

            map.put(logName.intern(), averageScore);
        }

        it = map.values().iterator();

        List resultList = new ArrayList();

        while (it.hasNext())
        {
            AverageScore as = (AverageScore) it.next();

            Collection dsResults = as.dataSourceResults.values();

            LogSearchResult[] allResults = (LogSearchResult[]) dsResults
                    .toArray(new LogSearchResult[dsResults.size()]);

            as.result.setDataSources(allResults);
            
            as.result.setHit(as.currentScore);

            as.result.setSearchTermFrequency((long) as.frequency);

            resultList.add(as.result);
        }

        return resultList;
    }
    
    /**
     * Sorts by start time and folds every result into one. That result copies the identity fields
     * of the earliest result and holds all results as its over-time entries. The caller only
     * passes a non-empty list.
     */
    private List mergeLogSearchResults(List list)
    {
        List resultList = new ArrayList();

        Collections.sort(list, logSearchResultComparator);
        
        LogSearchResult result = null;
        LogSearchResult tmp = null;
        
        for (int i = 0; i < list.size(); i++)
        {
            tmp = (LogSearchResult)list.get(i);
            
            if (result == null)
            {
                result = new LogSearchResult();
                
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());

                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());            
            }
            
            result.addLogSearchResultOverTime(tmp);
        }
        
        resultList.add(result);
        
        return resultList;
    }
    
    /**
     * Orders by start time alone. Equal times compare as 0, and Collections.sort is stable, so
     * their input order is kept.
     */
    private static Comparator logSearchResultComparator = new Comparator()
    {
        public int compare(Object arg0, Object arg1)
        {
            LogSearchResult result0 = (LogSearchResult) arg0;
            LogSearchResult result1 = (LogSearchResult) arg1;

            if (result0.getStartTime() < result1.getStartTime())
            {
                return -1;
            } else if (result0.getStartTime() > result1.getStartTime())
            {
                return 1;
            } else
            {
                return 0;
            }
        }
    };

    /**
     * Parsed form of a stored uid: the file name, already mapped to the last indexing version, and
     * the reference key.
     */
    static class UID
    {
        String fileName;
        String refKey;

        UID(String fileName, String refKey, int version)
        {
            this.fileName = fileName;
            this.refKey   = refKey;
        }
    }
    
    /**
     * Parses a uid of the form fileName@refKey or fileName@refKey@version. Example: app.log@K1@2
     * gives refKey K1 and the name the mapper assigns to app.log of version 2; without a version
     * part, or without a mapper, the name is used as stored. The text must contain at least one
     * '@'; the second one, if present, ends the reference key.
     */
    protected UID getUidFromString(String uid)
    {
        if (uid == null)
        {
            return null;
        }
        
        int firstSepIndex = uid.indexOf("@");
        
        int secondSepIndex = 
            uid.indexOf("@", firstSepIndex+1);
        
        if (secondSepIndex == -1)
        {
            secondSepIndex = uid.length();
        }
        
        String fileName  = uid.substring(0, firstSepIndex);
        String refKey    = uid.substring(firstSepIndex+1, secondSepIndex);
        
        int fileNameVersion = 0;
        
        if (secondSepIndex < uid.length())
        {
            String versionStr = 
                uid.substring(secondSepIndex+1);
            
            fileNameVersion = Integer.parseInt(versionStr);
            
            if (fileNamesMapper != null)
            {
                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(
                        fileName, fileNameVersion);
            }
        }
        
        return new UID(fileName, refKey, fileNameVersion);
    }

    /**
     * Turns one hit document into a LogSearchResult. It reads the stored fields, works out the
     * time window the hit counts in for over-time searches, resolves the file it came from to a
     * live data source name, and builds start and end references in the data source's format. It
     * returns null when the document starts before the query start, its file cannot be resolved,
     * or no start reference can be built. Results with a window are also merged into
     * resultsOverTime by window start.
     */
    private LogSearchResult createLogSearchResult(Document doc, int docId,
            String searchString, float score, long frequency, long indexDate,
            HashMap dsNamesMap, HashMap resultsOverTime,
            LinearBrowsingManager lbm,
            boolean searchEngineSearch, LinearDataSource lds, 
            int searchTermType, long[] lastWindow)
    {
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        
        String path = doc.get("path");
        String fileName = doc.get("fileName");
        String startRefKey = doc.get("startRefKey");
        String endRefKey = doc.get("lastRefKey");
        String length = doc.get("length");
        String startTimeStr = doc.get("startTimeLong");
        String stepsStr = doc.get("steps"); 
                
        long startTimeLong = -1;
        
        long startTimeByStep = -1;
        
        long endTimeByStep = -1;        
        
        long steps = lsq.getSteps();
        
        // An absent, empty or -1 start time, or unparsable text, leaves it at -1, meaning unknown.
        if (startTimeStr != null && !startTimeStr.equals("-1") && startTimeStr.length() > 0)
        {
            try
            {
                startTimeLong = Long.parseLong(startTimeStr);
            } catch(Exception e)
            {                
            }
        }
        
        
        // Windows apply to search-engine searches and to search mode 1 when over-time results are
        // requested; otherwise the window start and end stay -1.
        if (searchEngineSearch || lsq.getSearchMode() == 1)
        {
            if (lsq.isGetOverTimeResults())
            {
                // lastWindow holds the window of the previous hit in this conversion, and a hit
                // inside it reuses that window without recomputation. It starts as -1 to -1, so
                // the first hit always computes its own window.
                if (startTimeLong >= lastWindow[0] &&
                    startTimeLong < lastWindow[1])
                {
                    startTimeByStep = lastWindow[0];
                    endTimeByStep = lastWindow[1];
                } else
                {
                    // Known start times before the query start are dropped; unknown ones pass.
                    if (startTimeLong != -1 && startTimeLong < queryStartTime)
                        return null;
                    
                    // Without a query range, fixed-size windows come from the query's steps or
                    // else the document's stored steps; with neither, no window is set.
                    if (queryStartTime == -1 && queryEndTime == -1)
                    {
                        if (steps == -1 && 
                            stepsStr != null && 
                            !stepsStr.equals("-1") && 
                            stepsStr.length() > 0)
                        {
                            try
                            {
                                steps = Long.parseLong(stepsStr);
                            } catch(Exception e)
                            {                
                            }
                        }
                        
                        if (steps != -1)
                        {
                            startTimeByStep = DateUtil.getStartTimeByStep(
                                    startTimeLong, steps);
                            endTimeByStep = startTimeByStep + steps;
                        }
                    } else
                    {
                        // Steps missing from the query are derived from the query range; a value
                        // the query gives is used as is.
                        if (steps == -1)
                        {
                            steps = DateUtil.getSteps(
                                    queryStartTime, queryEndTime);
                    
                            // steps longer than 14 days are counted in months
                            if (steps > 1209600000L)
                            {
                                // Windows start at month boundaries and advance until the one
                                // holding the document start. The divisor, 2592000000 ms, is 30
                                // days, so a 60-day step advances 2 months at a time, a 20-day step 1.
                                startTimeByStep = DateUtil.getMonthStartTime(queryStartTime);
                                
                                int monthsToAdd = Math.max(1, (int)(steps/2592000000L));
                                
                                long nextStartTime = DateUtil.getMonthStartTime(
                                    startTimeByStep, monthsToAdd);
                                
                                while (nextStartTime < startTimeLong)
                                {
                                    startTimeByStep = nextStartTime;
                                    
                                    nextStartTime = DateUtil.getMonthStartTime(
                                        startTimeByStep, monthsToAdd);                
                                }

                                // steps is replaced by the actual length of the chosen month
                                // window, which varies with the months involved, and this length
                                // is what gets stored on the result.
                                steps = nextStartTime-startTimeByStep;
                    
                            } else
                            {
                                startTimeByStep = DateUtil.getStartTimeByStep(
                                    queryStartTime, startTimeLong, steps);
                            }
                        } else
                        {
                            startTimeByStep = DateUtil.getStartTimeByStep(
                                    queryStartTime, startTimeLong, steps);
                        }
                        
                        // The window is clipped to the query range. Example: a range from 10:00 to
                        // 10:30 with a one-hour window starting at 10:00 gives 10:00 to 10:30.
                        endTimeByStep = startTimeByStep + steps;
                        
                        if (startTimeByStep < queryStartTime)
                        {
                            startTimeByStep = queryStartTime;
                        }
                        
                        if (endTimeByStep > queryEndTime)
                        {
                            endTimeByStep = queryEndTime;
                        }
                    }

                    // The window is remembered for the next hit, clipped bounds included.
                    lastWindow[0] = startTimeByStep;
                    lastWindow[1] = endTimeByStep;
                }
            }
        }

        // Documents indexed under an older file name version are mapped to the name used by the
        // latest indexing version; an unparsable version is only logged.
        String fileNameVersionStr = doc.get("fileNameVersion");

        if (fileNameVersionStr != null && fileNameVersionStr.length() > 0)
        {
            try
            {
                int fileNameVersion = Integer.parseInt(fileNameVersionStr);

                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(
                        fileName, fileNameVersion);
            } catch (Exception e)
            {
                log.error("Failed to parse file name version", e);
            }
        }

        DataReference endRef = null;
        DataReference ref = null;

        // For multi-file sources, the file's current name is resolved once per file and cached in
        // dsNamesMap, and later hits on the same file read the cache.
        if (lds instanceof MultiFilesDataSource)
        {
            MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
            String currentDsFileName =
                (String)dsNamesMap.get(fileName);
            
            if (currentDsFileName == null)
            {
                
                // SSH-media, dynamic and force-check sources match the file through its .meta file
                // in the index directory, tried first under the name with special characters
                // replaced and then under the raw name. Without a .meta file the name stays null,
                // nothing is cached, and the hit yields null.
                if (mfds instanceof SshMediaMultiFilesDataSource || 
                    mfds.isDynamicFile() ||
                    mfds.isForceMetaDataCheck())
                {
                    String directory = 
                        DefaultIndexingHelper.getIndexDirectory(lbm.getId());
                    
                    File file = new File(directory, 
                            ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
                    boolean exists = file.exists(); 
                    if (!exists)
                    {
                        file = new File(directory, 
                                        fileName + ".meta");
                    
                        exists = file.exists();
                    }
                    
                    if (exists)
                    {
                        FileDataSourceMetaData meta = 
                            (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
                        
                        if (meta == null)
                            return null;
                        
                        // Runs the one-time data source update check before the first lookup
                        // against lmdsm.
                        updateDataSourceIfNeeded(mfds, searchTermType);    
                        
                        DataSource ds = getDataSource(meta);
                        
                        if (ds != null)
                        {
                            // A matching file data source supplies its current file name; a match
                            // of another data source type leaves the name null, so the hit yields
                            // null.
                            if (ds instanceof FileDataSource)
                            {
                                currentDsFileName = ((FileDataSource)ds).getFile().getName();
                                
                                dsNamesMap.put(fileName, currentDsFileName);
                            }
                        } else
                        {
                            // Without a match the hit is dropped, unless allowNullDs permits
                            // keeping the name recorded in the metadata.
                            if (!allowNullDs(searchEngineSearch, lds))
                            {
                                return null;
                            }
                            
                            currentDsFileName = meta.getFileName();
                            
                            dsNamesMap.put(fileName, currentDsFileName);
                        }
                    }
                } else
                {
                    // Other multi-file sources check the stored path directly, and if it exists
                    // the stored name is kept.
                    File f = new File(path);
                    
                    if (f.exists())
                    {
                        currentDsFileName = fileName;
                        
                        dsNamesMap.put(fileName, currentDsFileName);
                    } else
                    {
                        if (USE_ACUTAL_LBM_PATH)
                        {
                            ArrayList locations = 
                                LogAdminHelper.getLogLocations(lds);
                            
                            if (locations != null)
                            {
                                // check if file exists in any folder
                                String fn = fileName;
                                
                                int ind = -1;
                                
                                // Only the part before a '?' in the file name is looked up on
                                // disk, while the full name is kept for the reference.
                                if ((ind = fn.indexOf("?")) != -1)
                                {
                                    fn = fn.substring(0, ind);
                                }
                                
                                boolean exists = false;
                                
                                for (int i = 0; i < locations.size(); i++)
                                {
                                    MultiFileLocationInfo location = 
                                        (MultiFileLocationInfo)locations.get(i);

                                    if (location != null)
                                    {
                                        File dir = location.getDir();

                                        f = new File(dir, fn);
                                        
                                        if (f.exists())
                                        {
                                            currentDsFileName = fileName;

                                            dsNamesMap.put(fileName, currentDsFileName);

                                            exists = true;
                                        }
                                    }
                                }
                                
                                // A file found in no location is cached as missing and the hit is
                                // dropped. With no locations list at all, the name stays null and
                                // the hit yields null without caching.
                                if (!exists)
                                {
                                    currentDsFileName = DOES_NOT_EXIST_STR;
                                    
                                    dsNamesMap.put(fileName, currentDsFileName);
                                                 
                                    return null;
                                }                                
                            }                            
                        } else
                        {                        
                            currentDsFileName = DOES_NOT_EXIST_STR;
                            
                            dsNamesMap.put(fileName, currentDsFileName);
                                         
                            return null;
                        }
                    }
                }
            } else if (currentDsFileName.equals(DOES_NOT_EXIST_STR))
            {
                // A file cached as missing drops every later hit on it.
                return null;
            }
            
            fileName = currentDsFileName;

            // The start reference comes from the stored start key; the end uses the stored last
            // key if there is one, otherwise the start plus the stored length.
            ref = createFileDataReference(startRefKey, fileName, -1);

            if (endRefKey != null && !endRefKey.equals(""))
            {
                endRef = createFileDataReference(endRefKey, fileName, -1);
            } else
            {
                // A missing or non-numeric length throws here, which ends the leaf search with
                // null.
                endRef = createFileDataReference(startRefKey, fileName,
                        Integer.parseInt(length));
            }
        } else if (lds instanceof WinEventDataSource)
        {
            // Windows event references: the end either comes from the last key or is the start
            // with its event id advanced by the stored length.
            ref = createWinEventDataReference(startRefKey, -1);

            if (endRefKey != null && !endRefKey.equals(""))
            {
                endRef = createWinEventDataReference(endRefKey, -1);
            } else
            {
                endRef = createWinEventDataReference(startRefKey, Integer
                        .parseInt(length));
            }
        } else if (lds instanceof OnlineDBDataSource)
        {
            // Online database references have no length-based end; without a last key the result
            // has only a start.
            ref = createOnlineDbDataReference(startRefKey);
            
            if (endRefKey == null || endRefKey.length() == 0)
            {
                endRefKey = doc.get("lastRefKey");
            }

            if (endRefKey != null && !endRefKey.equals(""))
            {
                endRef = createOnlineDbDataReference(endRefKey);
            } else
            {
                endRef = null;
            }
        } else
        {
            // Without a known source type, references are decoded straight from their keys.
            ref = DataReference.createInstanceFromKey(startRefKey);
            
            if (endRefKey != null && endRefKey.length() > 0)
            {
        		endRef = DataReference.createInstanceFromKey(endRefKey);
            }
        }

        LogSearchResult result = null;

        if (ref != null)
        {
            if (endRef != null)
            {
                result = new LogSearchResult(ref, endRef);
            } else
            {
                result = new LogSearchResult(ref);
            }
        
            result.setHit(score);
            result.setSourceName(fileName);
            result.setLogName(lbm.getName());
            result.setLogId(lbm.getId());
            result.setIndexingDate(indexDate);
            result.setStartTimeOfBlockLong(startTimeLong);
            result.setSearchTermFrequency(frequency);
            result.setSteps(steps);
            result.setStartTime(startTimeByStep);
            result.setEndTime(endTimeByStep);

            
            // Only results with a positive window start are collected by window, plus, for
            // over-time requests, hits of logs whose record mask has no date column. A result
            // whose window start is already present is merged into the earlier one, and the merged
            // object is returned.
            boolean addResult = startTimeByStep > 0;
            
            if (!addResult)
            {
                if (lsq.isGetOverTimeResults())
                {
                    addResult = lbm.getRecordMask() == null ? false :
                            (lbm.getRecordMask().getDateColumnIndex() == -1);
                }
            }
            
            if (addResult)
            {
                LogSearchResult r = (LogSearchResult) resultsOverTime.get(
                        String.valueOf(startTimeByStep));
            
                if (r != null)
                {
                    r.mergeLogSearchResult(result);
                
                    result = r;
                }

                resultsOverTime.put(String.valueOf(startTimeByStep), result);
            } 
        }

        return result;
    }
    
    /**
     * Runs the update check at most once until reset(). After an update the data source manager is
     * read again, so later metadata lookups use the refreshed list. A failed update is logged and
     * the search goes on with the old state.
     */
    protected void updateDataSourceIfNeeded(
        MultiFilesDataSource ds, int searchTermType)
    {
        if (!isDataSourceNeedUpdateChecked)
        {            
            isDataSourceNeedUpdateChecked = true;
            
            if (isDataSourceNeedsUpdate(ds, searchTermType))
            {
               try
               {
                 ds.update();
                 lmdsm = ds.getDataSourceManager();            
               } catch(Exception e)
               {
                   log.error("Cannot execute ds.update()", e);
               }                 
            }
        }
    }
    
    /**
     * SSH-media sources need an update for every term type except search-engine terms;
     * dynamic-file sources need one unless they already update on init.
     */
    protected boolean isDataSourceNeedsUpdate(
            MultiFilesDataSource ds, int searchTermType)
    {
        boolean datasourceNeedsUpdate = false;
        
        if (ds instanceof SshMediaMultiFilesDataSource && 
            searchTermType != SearchTerm.SEARCH_ENGINE_TERM_TYPE)
        {
            datasourceNeedsUpdate = true;
        } else if (ds.isDynamicFile() && !ds.isDoUpdateOnInit())
        {
            datasourceNeedsUpdate = true;
        }
        
        return datasourceNeedsUpdate;
    }

    /**
     * Builds a multi-file reference for one file from a stored key. With a length, a file
     * reference becomes an end reference: its pointer moves forward by the length and its line
     * number becomes -1, so pointer 1000 and length 250 give 1250. A key that already decodes to a
     * multi-file reference is returned as it is, ignoring the file. A null key or file, or a key
     * that decodes to null, gives null.
     */
    public static MultiFilesDataReference createFileDataReference(String refKey,
            String file, int len)
    {
        
    	if (refKey == null || file == null)
            return null;

        MultiFilesDataReference ref = null;

        DataReference sourceRef = DataReference.createInstanceFromKey(refKey);

        if (len != -1 &&
        		sourceRef instanceof FileDataReference)
        {
            FileDataReference fdRef = (FileDataReference)sourceRef;            
            fdRef.setLineNumber(-1);
            fdRef.setPointer((fdRef.getPointer()+len));
        } else if (sourceRef instanceof MultiFilesDataReference) 
        {
            return (MultiFilesDataReference)sourceRef;
        }
        
        if (sourceRef != null) 
        {
            ref = new MultiFilesDataReference(file);
            ref.addDataReference(sourceRef);
        }

        return ref;
    }
    
    /**
     * Returns the decoded reference only when the key decodes to an online database reference;
     * otherwise null.
     */
    public static OnlineDBDataReference createOnlineDbDataReference(
            String refKey)
    {
        if (refKey == null)
            return null;

        DataReference sourceRef = DataReference.createInstanceFromKey(refKey);

        
        if (sourceRef instanceof OnlineDBDataReference)
        {
            OnlineDBDataReference wRef = 
                (OnlineDBDataReference)sourceRef;
            return wRef;
        }

        return null;
        
    }
    
    /**
     * Returns null unless the key decodes to a Windows event reference. A length turns it into an
     * end reference by adding the length to the event id and setting the line number to -1.
     */
    public static WinEventDataReference createWinEventDataReference(
            String refKey, int len)
    {
        if (refKey == null)
            return null;

        DataReference sourceRef = DataReference.createInstanceFromKey(refKey);

        
        if (sourceRef instanceof WinEventDataReference)
        {
            WinEventDataReference wRef = 
                (WinEventDataReference)sourceRef;
            if (len != -1)
            {
                wRef.setLineNumber(-1);
                wRef.setEventID(wRef.getEventID()+len);
            }
            
            return wRef;
        }

        return null;
        
    }
    
    /**
     * Finds the live data source whose metadata matches: first the one registered under the
     * metadata's data source name, then every other source in order. Returns null when none
     * matches; lmdsm must be set.
     */
    private DataSource getDataSource(DataSourceMetaData meta)
    {
    	int fileDsCount = lmdsm.getDataSourceCount();
    	
    	int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());

    	if (index >= 0 )
    	{
    		DataSource ds = lmdsm.getDataSourceAt(index);
    		
    		if (ds instanceof FileDataSource &&
    			((FileDataSource)ds).metaDataMatches(meta))
    		{
    			return ds;    				
    		}
    	}
    			
        for (int i = 0; i < fileDsCount; i++)
        {
            if (index >= 0 && i == index)
            {
                continue;
            }
            
            DataSource ds = lmdsm.getDataSourceAt(i);
            
            if (ds instanceof FileDataSource)
            {
                if (ds instanceof FileDataSource &&
                    ((FileDataSource)ds).metaDataMatches(meta))
                {
                    return ds;
                }
            }
        }
        
        return null;
    }

    /**
     * Resolves the log type from the object, then from its module member, then from a temporary
     * browsing manager that is disposed afterwards. Merged and proxy logs delegate; every other
     * type asks the index helper.
     */
    public boolean isIndexed(IndexedObject o)
    {
        String type = o.getType();

        if (type == null)
        {
            try
            {
                ModuleMember member = SiteManagment.getInstance().getModuleMember(o.getId());

                if (member != null)
                {
                    type = member.getLogType();
                }
            } catch(Exception e)
            {
                log.error("Failed to get module member " + o.getId(), e);
            }
            
            if (type == null)
            {
                LinearBrowsingManager lbm = null;
                
                try
                {
                    lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId(), true, false);

                    if (lbm != null)
                    {
                        type = lbm.getType();
                    }
                } catch(Exception e)
                {
                    log.error("Failed to get log browsing manager " + o.getId(), e);
                } finally
                {
                    if (lbm != null)
                    {
                        lbm.dispose();
                    }
                }
            }
        }

        if (type != null && type.equals("MergeLog"))
        {
            return isMergeIndexed(o);
        }
        
        if (type != null && type.equals("PROXY_LOG_TYPE"))
        {
            return isProxyIndexed(o);
        }
        
        return DefaultIndexingHelper.isIndexed(o);
    }
    
    /**
     * A merged log counts as indexed when any of its child logs is. Children are checked through
     * isIndexed, so nested merged logs recurse. Any failure, including a manager of another type,
     * is logged and answers false.
     */
    protected boolean isMergeIndexed(IndexedObject o)
    {
        try
        {
            MergedLogBrowserManager lbm = 
                (MergedLogBrowserManager)SiteManagment.getInstance()
                    .getLogBrowserManager(o.getId(), true);
        
            String[] lbmsIds = lbm.getMergeBrowserInfo().getLogBrowsingIds();
        
            for (int i = 0; i < lbmsIds.length; i++)
            {
                boolean result = isIndexed(new IndexedObject(lbmsIds[i]));
            
                if (result)
                {
                    return result;
                }
            }
        } catch(Exception e)
        {
            log.error("Failed to get merge log " + o.getId(), e);
        }
        
        return false;
    }

    /**
     * Asks the remote side whether the proxied log is indexed; failures answer false.
     */
    protected boolean isProxyIndexed(IndexedObject o)
    {
        try
        {
            ProxyLogBrowser lbm = 
                (ProxyLogBrowser)SiteManagment.getInstance()
                    .getLogBrowserManager(o.getId(), true);
        
            ProxyDataBuilder builder = (ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
            ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
                    builder.getComMgr(), builder.getRemoteLogId());
            return searcher.isIndexed(new IndexedObject(lbm.getLogBrowsingManager()));
        } catch(Exception e)
        {
            log.error("Failed to get proxy log " + o.getId(), e);
        }
        
        return false;        
    }
    
    /**
     * Loads the indexMaxRef properties file of the log's index directory. Returns null when the
     * file is absent or cannot be read; the stream is closed on every path.
     */
    protected Properties getIndexProprties(String lbmId)
    {
        Properties prop = new Properties();
        
        FileInputStream in = null;
        
        try
        {
            File indexMaxRefFile = new File(
                    DefaultIndexingHelper.getIndexDirectory(lbmId), 
                    "indexMaxRef");
            
            if (!indexMaxRefFile.exists())
                return null;

            in = new FileInputStream(indexMaxRefFile);
            prop.load(in);
        } catch (Exception e)
        {
            log.error("failed to read index max ref file", e);

            return null;
        } finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            } catch(Exception e)
            { }
        }
        
        return prop;
    }

    /**
     * Only the exact value true enables date search; a missing file or property answers false.
     */
    public boolean dateSearchSupported(String lbmId)
    {
        Properties prop = getIndexProprties(lbmId);
        
        if (prop == null)
            return false;
        
        String dateSearchSupported = prop.getProperty("dateSearchSupport"); 
    
        if (dateSearchSupported != null && 
            dateSearchSupported.equals("true"))
        {
            return true;
        }
        
        return false;        
    }
    
    /**
     * Index end time from the maxDate property; -1 when the file is missing, the property is
     * missing or its value is not a number.
     */
    public long getEndTime(String lbmId)
    {
        Properties prop = getIndexProprties(lbmId);
        
        long result = -1;
        
        if (prop == null)
            return result;
        
        String endTime = prop.getProperty("maxDate"); 
        
        if (endTime != null)
        {
            try
            {
                result = Long.parseLong(endTime);
            } catch(Exception e)
            {                
            }
        }
    
        return result;        
    }
    
    /**
     * Same lookup for the firstDateSupportedDocument property, also -1 when unavailable.
     */
    public long getFirstDateSupportedDocument(String lbmId)
    {
        Properties prop = getIndexProprties(lbmId);
        
        long result = -1;
        
        if (prop == null)
            return result;
        
        String time = prop.getProperty("firstDateSupportedDocument"); 
        
        if (time != null)
        {
            try
            {
                result = Long.parseLong(time);
            } catch(Exception e)
            {                
            }
        }
    
        return result;        
    }
    
    /**
     * Tells whether the given file still has a live data source. It answers false only for
     * SSH-media, dynamic or force-check multi-file sources whose .meta file exists, parses and
     * matches no data source; every other case, including an empty name, answers true.
     */
    protected boolean checkMetaData(
            String lbmId, LinearDataSource lds, String fileName)
    {
        if (fileName == null || fileName.length() == 0)
            return true;
            
        if (lds instanceof MultiFilesDataSource)
        {
            MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
            
            if (mfds instanceof SshMediaMultiFilesDataSource || 
                mfds.isDynamicFile() ||
                mfds.isForceMetaDataCheck())
            {
                String directory = 
                    DefaultIndexingHelper.getIndexDirectory(lbmId);
                    
                File file = new File(directory, 
                        ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
                
                boolean exists = file.exists(); 
                
                if (!exists)
                {
                    file = new File(directory, 
                        fileName + ".meta");
                            
                    exists = file.exists();
                }
                
                if (exists)
                {
                    FileDataSourceMetaData meta = 
                        (FileDataSourceMetaData)MetaDataReader.readMetaData(file);

                    if (meta != null)
                    {
                        DataSource ds = getDataSource(meta);
                        
                        if (ds == null)
                        {
                            return false;
                        }
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Without a data source, the metadata check in the full version is skipped.
     */
    public DataReference[] getMaxDataRefFromFile(String lbmId)
    {
        return getMaxDataRefFromFile(lbmId, null);
    }
    
    /**
     * Builds the index's maximum reference from indexMaxRef: maxRefFile names the file, maxRefKey
     * holds the reference, maxRefLength must be present, and indexingVersion maps the name to the
     * latest version. For metadata-checked sources the file must still match a live data source,
     * whose current name is used. The result holds the same reference in both slots; any missing
     * piece or failure gives null.
     */
    public DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource lds)
    {
        try
        {
            Properties prop = getIndexProprties(lbmId);
            
            if (prop == null)
                return null;
            
            String maxRefFileName      = prop.getProperty("maxRefFile"); 
            
            if (maxRefFileName == null || maxRefFileName.length() == 0)
            {
                return null;
            }
                    
            if (lds instanceof MultiFilesDataSource)
            {
                MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
                
                if (mfds instanceof SshMediaMultiFilesDataSource || 
                    mfds.isDynamicFile() ||
                    mfds.isForceMetaDataCheck())
                {
                    String directory = 
                        DefaultIndexingHelper.getIndexDirectory(lbmId);
                        
                    File file = new File(directory, 
                            ZalmerioUtil.replaceSpecialCharecters(maxRefFileName) + ".meta");
                    
                    boolean exists = file.exists(); 
                    
                    if (!exists)
                    {
                        file = new File(directory, 
                            maxRefFileName + ".meta");
                                
                        exists = file.exists();
                    }

                    if (exists)
                    {
                        FileDataSourceMetaData meta = 
                            (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
                        
                        if (meta == null)
                            return null;
                        
                        DataSource ds = getDataSource(meta);
                        
                        if (ds == null)
                        {
                            return null;
                        } else
                        {
                            if (ds instanceof FileDataSource)
                            {
                                maxRefFileName = ((FileDataSource)ds).getFile().getName();
                            }
                        }
                    }
                }
            }
            
            String maxRefKey           = prop.getProperty("maxRefKey");
            
            if (maxRefKey == null || maxRefKey.length() == 0)
            {
                return null;
            }
            
            String maxRefLength        = prop.getProperty("maxRefLength");

            if (maxRefLength == null || maxRefLength.length() == 0)
            {
                return null;
            }
            
            String maxRefFileNameVersionStr =
                prop.getProperty("indexingVersion");
    
            if (maxRefFileNameVersionStr != null && 
                maxRefFileNameVersionStr.length() > 0)
            {
                int maxRefFileNameVersion = 
                    Integer.parseInt(maxRefFileNameVersionStr);
    
                if (fileNamesMapper == null)
                {
                    String directory = 
                        DefaultIndexingHelper.getIndexDirectory(lbmId);
    
                    fileNamesMapper = new VersionFileNamesMapper(directory);
                }
    
                maxRefFileName = 
                    fileNamesMapper.getFileNameInLastIndexingVersion(
                        maxRefFileName, maxRefFileNameVersion);
            }
            
            DataReference maxRef = null;
            
            // The key text decides the reference type: Windows event and online database keys
            // contain their type name after the first character, and anything else is treated as a
            // file reference.
            if (maxRefKey != null && maxRefKey.indexOf("WinEventDataReference") > 0)
            {
                maxRef = createWinEventDataReference(maxRefKey, -1);            
            } else if (maxRefKey != null && maxRefKey.indexOf("OnlineDBDataReference") > 0)
            {
                maxRef = createOnlineDbDataReference(maxRefKey);
            } else
            {
                maxRef = DefaultSearcher.createFileDataReference(maxRefKey, maxRefFileName, -1);                
            }
            
            DataReference maxEndRef = maxRef;
    
            if (maxRef == null || maxEndRef == null)
                return null;
    
            DataReference[] result = new DataReference[2];
    
            result[0] = maxRef;
            result[1] = maxEndRef;
    
            return result;
        } catch (Exception e)
        {
            log.error("Failed to read index max ref file", e);

            return null;
        }
    }
    
    /**
     * Creates a browsing manager only for this lookup and disposes it afterwards.
     */
    public DataReference[] getMinMaxRefsByTime(String lbmId, Date minDate, 
    		Date maxDate, boolean forward) throws Exception
    {
    	LinearBrowsingManager lbm = createLbm(null, lbmId);
    	
        if (lbm == null)
        {
            return null;
        }
        
        DataReference[] result = getMinMaxRefsByTime(
            lbm, minDate, maxDate, forward);
        
        if (lbm != null)
        {
            lbm.dispose();
        }
        
        return result;    	
    }
    
    /**
     * Uses the manager's own data source.
     */
    public DataReference[] getMinMaxRefsByTime(LinearBrowsingManager lbm, Date minDate, 
    		Date maxDate, boolean forward) throws Exception
    {
        if (lbm == null)
        {
            return null;
        }
        
        LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();

        return getMinMaxRefsByTime(lbm.getId(), lds, minDate, maxDate, forward);        
    }
    
    /**
     * Dispatches on data source type; merged and proxy logs have no time lookup and give null.
     * Multi-file and XML sources set lmdsm first, because the dynamic file lookup matches .meta
     * files through it.
     */
    public DataReference[] getMinMaxRefsByTime(String logId, LinearDataSource lds, 
    		Date minDate, Date maxDate, boolean forward) throws Exception
    {
        if (lds == null)
        {
            return null;
        }
        
    	if (lds instanceof MultiLogBrowsingDataSource)
    	{
    		return null;
    	} else if (lds instanceof MultiFilesDataSource)
        {
            MultiFilesDataSource ds = (MultiFilesDataSource)lds;
            
            lmdsm = ds.getDataSourceManager();
            
            return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(), minDate, maxDate, forward);
        } else if (lds instanceof XMLElementDataSource)
        {
            MultiFilesDataSource ds = 
                ((XMLElementDataSource)lds).getDataSource();

            lmdsm = ds.getDataSourceManager();

            return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(), minDate, maxDate, forward);
    	} else if (lds instanceof ProxyLinearDataSource)
        {
            return null; 
    	} else if (lds instanceof WinEventDataSource)
    	{
    		return getMinMaxRefsByLbmAndTime(logId, false, minDate, maxDate, forward);
    	} else if (lds instanceof OnlineDBDataSource)
    	{
    		return getMinMaxRefsByLbmAndTime(logId, false, minDate, maxDate, forward);
    	}
    	
    	return null;    	
    }
    
    /**
     * Finds the references closest to a time range from the index's stored start times. If minDate
     * lies after a known index end time, the stored max reference is returned as the start with no
     * end. Otherwise all live documents are sorted by start time. The start is the last document
     * starting at or before minDate, or the first document if none does, and the end is the first
     * document starting after maxDate. Example: starts 10, 20, 30, 40 with minDate 25 and maxDate
     * 32 give the documents starting at 20 and 40.
     */
    protected DataReference[] getMinMaxRefsByLbmAndTime(
            String logId, 
            boolean isDynamicFiles,
            Date minDate, 
            Date maxDate, boolean forward) throws Exception
    {
        long endTime = getEndTime(logId);
        
        if (minDate != null && minDate.getTime() > endTime && 
            endTime != -1)
        {
            DataReference[] maxRefs = getMaxDataRefFromFile(logId);
            
            if (maxRefs == null)
                return null;
            
            DataReference[] references = new DataReference[2];
            
            references[0] = maxRefs[1];
            
            return references;
        }

        IndexReader indexReader = null;
        
        String uid = null;
        long startTime = -1;
        long length = -1;
        SearchManager.SearcherWrapper searcherWrapper = null;
        
        
        List list = new ArrayList();
        
        String minUid = null;
        String maxUid = null; 

        String directory = 
            DefaultIndexingHelper.getIndexDirectory(logId);
            
        fileNamesMapper = new VersionFileNamesMapper(directory);
        
        Directory indexDir = null;
        boolean closeReader = false;
        
        try
        {
            searcherWrapper =
                SearchEngineManager.getInstance().getDefaultSearcherWrapper(logId);
        
            if (searcherWrapper != null)
            {
                IndexSearcher searcher = 
                    (IndexSearcher)searcherWrapper.getSearcher();
                
                if (searcher != null)
                {
                    indexReader = searcher.getIndexReader();
                }
            
            }
            
            // Without an open searcher, a reader is opened on the directory without locks and
            // closed in the finally block; a reader borrowed from the searcher is left open.
            if (indexReader == null)
            {
                indexDir = FSDirectory.open(new File(directory), 
                        NoLockFactory.getNoLockFactory());
            
                boolean openReaderInReadOnly = Configuration.getInstance()
                .getPropertiesManager().getPropertyAsBoolean(
                  "index.adapters.defaultadapter.openReaderInReadOnly",
                  false);
            
                indexReader = DefaultIndexingHelper.openIndexReader(logId, indexDir, openReaderInReadOnly);
            
                closeReader = true;
            }

            int maxDoc = indexReader.maxDoc();
            
            FieldSelector selector = new MapFieldSelector(new String[] {"length","uid","startTimeLong"});

            for (int i = 0; i < maxDoc; i++)
            {
                if (indexReader.isDeleted(i))
                {
                    continue;
                }
               
                Document doc = indexReader.document(i, selector);

                Field lengthField = doc.getField("length");
                
                if (lengthField != null)
                {
                    length = Long.parseLong(lengthField.stringValue());
                }
    
                Field startTimeLongField = doc.getField("startTimeLong");

                if (startTimeLongField != null)
                {
                    startTime = Long.parseLong(startTimeLongField.stringValue());
                }

                Field uidField = doc.getField("uid");
                
                if (uidField != null)
                {
                    uid = uidField.stringValue();
                }
                
                list.add(new UidWrapper(length, startTime, uid));
            }
            
            // Equal start times compare as 0, so the stable sort keeps their order from the index
            // scan.
            Collections.sort(
                list, 
                new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        UidWrapper w1 = (UidWrapper)o1;
                        UidWrapper w2 = (UidWrapper)o2;
                
                        if (w1.startTime == w2.startTime)
                            return 0;
                        else if (w1.startTime > w2.startTime)
                            return 1;
                        else 
                            return -1;                        
                    }
                    
                }
                
            );
            
        } catch(Exception e)
        {
            // A read failure is only logged; the scan below then works on whatever was read,
            // possibly nothing, which gives null references.
            log.error("Failed to read min and max dates from index reader", e);
        } finally
        {
            if (closeReader && indexReader != null)
            {
                try
                {
                    indexReader.close();
                } catch (IOException e1)
                {
                    log.error("Failed to close index reader", e1);
                }
            }
            
            if (searcherWrapper != null)
            {
                try
                {
                    SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(
                            searcherWrapper);
                } catch (Exception e2)
                {
                    log.error("Failed to release searcher for " + logId, e2);
                }
            }
        }
        
        long minTime = minDate != null ? minDate.getTime() : -1;
        long maxTime = maxDate != null ? maxDate.getTime() : -1;
        
        // A missing date counts as already found, so the loop can stop as soon as the other bound
        // is settled.
        boolean minUidFound = minDate == null;
        boolean maxUidFound = maxDate == null;
        
        for (int i = 0; i < list.size(); i++)
        {
            UidWrapper w = (UidWrapper)list.get(i);

            if (minDate != null &&
                (w.startTime <= minTime || minUid == null))
            {
                minUid = w.uid;            
            } else if (minUid != null && w.startTime > minTime)
            {
                minUidFound = true;
            }
            
            if (maxDate != null &&
                maxUid == null && w.startTime > maxTime)
            {
                maxUid = w.uid;
                maxUidFound = true;                
            }
            
            if (minUidFound && maxUidFound)
                break;
        }
        
        MultiFilesDataReference minRef = null;
        
        UID minRefUid = minUid != null ? getUidFromString(minUid) : null;
        
        if (minRefUid != null)
        {
            // For dynamic files, the uid's file name is resolved through its .meta file to the
            // current file of a live data source; if that fails the name is null, and so is the
            // reference.
            if (isDynamicFiles)
            {
                String minRefFileName = minRefUid.fileName;
                
                String actualMinRefFileName = null;

                File file = new File(directory, 
                        ZalmerioUtil.replaceSpecialCharecters(minRefFileName) + ".meta");
                
                boolean exists = file.exists(); 
                
                if (!exists)
                {
                    file = new File(directory, 
                        minRefFileName + ".meta");
                            
                    exists = file.exists();
                }
                
                if (exists)
                {
                    FileDataSourceMetaData meta = 
                        (FileDataSourceMetaData)MetaDataReader.readMetaData(file);

                    if (meta != null)
                    {
                        DataSource ds = getDataSource(meta);
                        
                        if (ds != null &&
                            (ds instanceof FileDataSource))
                        {
                            actualMinRefFileName = 
                                ((FileDataSource)ds).getFile().getName();
                        } 
                    }                    
                }
                
                minRefFileName = actualMinRefFileName;
                
                minRef = DefaultSearcher.createFileDataReference
                    (minRefUid.refKey, actualMinRefFileName, -1);                                
            } else
            {
                minRef = DefaultSearcher.createFileDataReference
                    (minRefUid.refKey, minRefUid.fileName, -1);                            
            }
        }
        
        MultiFilesDataReference maxRef = null;
        
        UID maxRefUid = maxUid != null ? getUidFromString(maxUid) : null;

        if (maxRefUid != null)
        {
            // Same resolution as for the start reference.
            if (isDynamicFiles)
            {
                String maxRefFileName = maxRefUid.fileName;
                
                String actualMaxRefFileName = null;

                File file = new File(directory, 
                        ZalmerioUtil.replaceSpecialCharecters(maxRefFileName) + ".meta");
                
                boolean exists = file.exists(); 
                
                if (!exists)
                {
                    file = new File(directory, 
                        maxRefFileName + ".meta");
                            
                    exists = file.exists();
                }
                
                if (exists)
                {
                    FileDataSourceMetaData meta = 
                        (FileDataSourceMetaData)MetaDataReader.readMetaData(file);

                    if (meta != null)
                    {
                        DataSource ds = getDataSource(meta);
                        
                        if (ds != null &&
                            (ds instanceof FileDataSource))
                        {
                            actualMaxRefFileName = 
                                ((FileDataSource)ds).getFile().getName();
                        } 
                    }                    
                }
                
                maxRefFileName = actualMaxRefFileName;
                
                maxRef = DefaultSearcher.createFileDataReference
                    (maxRefUid.refKey, actualMaxRefFileName, -1);                                
            } else
            {
                maxRef = DefaultSearcher.createFileDataReference
                    (maxRefUid.refKey, maxRefUid.fileName, -1);                            
            }
        }
        
        return new MultiFilesDataReference[] {minRef, maxRef};
    }
    
    /**
     * Start time and uid of one index document, sorted by start time in the time lookup.
     */
    static class UidWrapper
    {
        long startTime;
        String uid;

        public UidWrapper(long length, long startTime, String uid)
        {
            this.startTime = startTime;
            this.uid = uid;
        }
    }
    
    /**
     * Scans every live index document for the largest start reference under the data source's
     * comparator, where only a result of exactly 1 counts as larger, and pairs it with the end
     * reference given by start plus length. The winner is returned only while checkMetaData still
     * finds a data source for its file. Only multi-file and XML sources are supported, and an
     * index without documents gives two null references.
     */
    protected MultiFilesDataReference[] getMaxDataRef(
        LinearBrowsingManager lbm, LinearDataSource ds)
    {
        if (ds == null || 
            !(ds instanceof MultiFilesDataSource || 
              ds instanceof XMLElementDataSource))
        {
            return null;
        }
        
        Comparator comparator = ds.getDataRefComparator();
        
        String directory = 
            DefaultIndexingHelper.getIndexDirectory(lbm.getId());
        
        MultiFilesDataReference maxRef = null;
        MultiFilesDataReference maxEndRef = null;
        String maxFileName = null;
        IndexReader indexReader = null;
        Directory indexDir = null;
        boolean closeReader = false;
        SearchManager.SearcherWrapper searcherWrapper = null;
        
        try
        {
            searcherWrapper =
                SearchEngineManager.getInstance().getDefaultSearcherWrapper(
                    lbm.getId());
        
            if (searcherWrapper != null)
            {
                IndexSearcher searcher = 
                    (IndexSearcher)searcherWrapper.getSearcher();
                
                if (searcher != null)
                {
                    indexReader = searcher.getIndexReader();
                }
            
            }
            
            if (indexReader == null)
            {
                indexDir = FSDirectory.open(new File(directory), 
                        NoLockFactory.getNoLockFactory());
            
                boolean openReaderInReadOnly = Configuration.getInstance()
                .getPropertiesManager().getPropertyAsBoolean(
                  "index.adapters.defaultadapter.openReaderInReadOnly",
                  false);
            
                indexReader = DefaultIndexingHelper.openIndexReader(lbm.getId(), indexDir, openReaderInReadOnly);
            
                closeReader = true;
            }

            FieldSelector selector = new MapFieldSelector(new String[] {"uid","length"});
            
            for (int i = 0; i < indexReader.maxDoc(); i++)
            {
                if (indexReader.isDeleted(i))
                {
                    continue;
                }
               
                Document doc = indexReader.document(i, selector);

                Field field = doc.getField("uid");

                String uid = field.stringValue();

                field = doc.getField("length");

                String length = field.stringValue();

                String refKey = null;

                if (uid != null)
                {
                    int firstSepIndex = uid.indexOf("@");

                    int secondSepIndex = 
                        uid.indexOf("@", firstSepIndex+1);
                    
                    if (secondSepIndex == -1)
                    {
                        secondSepIndex = uid.length();
                    }

                    String fileName = uid.substring(0, firstSepIndex);
                    refKey          = uid.substring(firstSepIndex+1, secondSepIndex);

                    MultiFilesDataReference ref =
                        createFileDataReference(refKey, fileName, -1);

                    
                    MultiFilesDataReference endRef =
                        createFileDataReference(refKey, fileName, Integer.parseInt(length));
                    
                    if (maxRef == null || comparator.compare(ref, maxRef) == 1)
                    {
                        
                        maxRef = ref;
                        maxEndRef = endRef;
                        maxFileName = fileName;
                    }
                }
            }
        } catch (Exception e)
        {
            log.error("Failed to get max data ref from " + directory, e);
        } finally
        {
            if (closeReader && indexReader != null)
            {
                try
                {
                    indexReader.close();
                } catch (IOException e1)
                {
                    log.error("Failed to close reader for " + directory, e1);
                }
            }
            
            if (searcherWrapper != null)
            {
                try
                {
                    SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(
                            searcherWrapper);
                } catch (Exception e2)
                {
                    log.error("Failed to release searcher for " + directory, e2);
                }
            }
        }

        MultiFilesDataReference[] result = 
            checkMetaData(lbm.getId(), ds, maxFileName) ? 
                new MultiFilesDataReference[] {maxRef, maxEndRef} : null;
        
        return result;
        
    }        
    
    /**
     * Searches a merged log. For each child a helper is created, and the child's own index search
     * runs when the child is indexed; otherwise the child gets one result spanning all of it. The
     * loop then repeatedly takes the helper chosen by getNextHelper, closes a result at its
     * reference and advances it, so each result runs from the helpers' current references to the
     * chosen one. Failures are logged and return the results gathered so far.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, 
            LinearBrowsingManager lbm, MultiLogBrowsingDataSource ds)
    {
        LogSearchResults results = new LogSearchResults();
        
        boolean isAscend = lsq.isAscend();
        
        try
        {
            MergeSearchHelper[] helpers = new MergeSearchHelper[ds.getLogBrowingDataSourceCount()];

            for (int i = 0; !isCancel && i < helpers.length; i++)
            {
                helpers[i] = new MergeSearchHelper(ds.getLogBrowsingDataSourceAt(i), isAscend);

                LinearBrowsingManager childsLbm = helpers[i].lbm;

                // Each child search gets its own clone of the query, restricted to the child's id.
                LogSearchQuery tmpLsq =
                    (LogSearchQuery) lsq.clone();

                tmpLsq.setLbmsIds(new String[]
                { childsLbm.getId() });

                LogSearchResults searchResults = isIndexed(new IndexedObject(
                    childsLbm)) ? search(tmpLsq, childsLbm) : null;

                if (searchResults == null)
                {
                    searchResults = createLogSearchResults(lsq, helpers[i]);
                }

                helpers[i].setSearchResults(searchResults);
            }

            HashMap idsToHelper = new HashMap();
            for (int i = 0; i < helpers.length; i++)
            {
                helpers[i].updateData(ds, helpers);
                
                idsToHelper.put(helpers[i].lbds.getID(), helpers[i]);
            }

            LogSearchResult result = null;

            MultiLogBrowingDataReference startRef = null;
            MultiLogBrowingDataReference endRef = null;

            // Ends when canceled or when no helper has a reference left.
            while (!isCancel)
            {
                for (int i = 0; i < helpers.length; i++)
                {
                    helpers[i].updateRef();
                }

                if (isAscend)
                {
                    startRef = createMultiRef(helpers, true);
                } else
                {
                    endRef = createMultiRef(helpers, false);
                }
                
                int position = getNextHelper(helpers, isAscend);

                if (position < 0)
                {
                    break;
                }
                
                if (isAscend)
                {
                    endRef = helpers[position].mdf;                
                    endRef = updateMultiRef(endRef, idsToHelper, true);
                } else
                {
                    startRef = helpers[position].mdf;
                    startRef = updateMultiRef(startRef, idsToHelper, false);
                }                

                helpers[position].nextPosition();
                helpers[position].updateData(ds, helpers);

                result = new LogSearchResult(startRef, endRef);
                
                results.add(result);
            }

            LogSearchInfo info = createLogSearchInfo(lsq, lbm, helpers);
            results.addLogsSearchInfo(info);
        } catch (Exception e)
        {
            log.error("Failed to search on merge log", e);
        }
        
        return results;
        
    }
    
    /**
     * Fallback for a child without an index: one result from the start to the end of the child
     * data source, found by moving the source to both ends.
     */
    protected LogSearchResults createLogSearchResults(
            LogSearchQuery lsq, MergeSearchHelper helper) throws Exception
    {
        LogSearchResults results = new LogSearchResults();
                
        helper.lbds.goStart();
        DataReference startRef = helper.lbds.getRef();
        
        helper.lbds.goEnd();        
        DataReference endRef = helper.lbds.getRef();
        
        LogSearchResult result = new LogSearchResult(startRef, endRef);
        
        results.add(result);
        
        if (lsq.isUpdateSearchBlock())
        {
            LogSearchInfo info = new LogSearchInfo(helper.lbds.getID());
        
            results.addLogsSearchInfo(info);
        }
        
        return results;        
    }
    
    /**
     * Builds the merged end references from each child's stored search info: slot 0 of each
     * child's end references for the first multi-reference and slot 1 for the second.
     */
    protected LogSearchInfo createLogSearchInfo(
            LogSearchQuery lsq, LinearBrowsingManager lbm, MergeSearchHelper[] helpers)
    {
        LogSearchInfo result = new LogSearchInfo(lbm.getId());
        
        if (lsq.isUpdateSearchBlock())
        {
            MultiDataReference[] maxRefs = new MultiDataReference[] {
                createMultiRef(helpers, true, true),
                createMultiRef(helpers, false, true),
            };
            
            if (maxRefs != null)
            {
                result.setEndRefs(maxRefs);            
            }      
        }
        
        return result;        
    }
    
    /**
     * Chooses the helper whose reference is not past most other helpers' bounds. For each helper
     * with a reference, it counts the helpers j, itself included, for which its entry for j's
     * source is at or before j's end when ascending, or at or after j's start when descending; a
     * missing entry counts only when j has no bound either. The highest count wins, the first
     * helper on ties. For the winner, each other helper's start (ascending) or end (descending)
     * moves to the winner's entry when that entry lies further along. Returns -1 when no helper
     * has a reference.
     */
    protected int getNextHelper(MergeSearchHelper[] helpers, boolean isAscend)
    {
        int result = -1;

        int maxNotBigger = 0;
        
        HashMap resultMap = null;
        
        for (int i = 0; i < helpers.length; i++)
        {
            if (helpers[i].mdf == null)
                continue;
            
            HashMap map = new HashMap();
            
            for (int j = 0; j < helpers[i].mdf.getIDsCount(); j++)
            {
                map.put(helpers[i].mdf.getIDAt(j), helpers[i].mdf.getDataReferenceAt(j));
            }
            
            int notBigger = 0;
            
            for (int j = 0; j < helpers.length; j++)
            {
                if (i == j)
                {
                    notBigger++;
                    
                    continue;
                }

                DataReference df = (DataReference) map.get(helpers[j].lbds
                    .getID());
                DataReference helperDf = isAscend ? helpers[j].getEndDF() :
                                         helpers[j].getStartDF();

                if (df == null)
                {
                    if (helperDf == null)
                    {
                        notBigger++;
                    }
                } else if (isAscend)
                {
                    int compare = helperDf == null ? -1 : helpers[j].lbds
                            .getDataRefComparator().compare(df, helperDf);

                    if (compare <= 0)
                    {
                        notBigger++;
                    }
                } else
                {
                    int compare = helperDf == null ? -1 : helpers[j].lbds
                            .getDataRefComparator().compare(helperDf, df);

                    if (compare <= 0)
                    {
                        notBigger++;
                    }
                } 
            }
            
            if (notBigger > maxNotBigger) 
            {
                result = i;
                
                maxNotBigger = notBigger;
                
                resultMap = map;
            }
        }
        
        if (result >= 0)
        {
            for (int j = 0; j < helpers.length; j++)
            {
                if (result != j)
                {
                    DataReference df = (DataReference)resultMap.get(
                            helpers[j].lbds.getID());
                    
                    if (isAscend)
                    {
                        if (helpers[j].startRef != null &&
                            helpers[j].lbds.getDataRefComparator().compare(
                               df, helpers[j].startRef) > 0)
                        {
                            helpers[j].startRef = 
                                (DataReference) resultMap.get(helpers[j].lbds
                                    .getID());

                        }
                    } else
                    {
                        if (helpers[j].endRef != null &&
                            helpers[j].lbds.getDataRefComparator().compare(
                               df, helpers[j].endRef) < 0)
                        {
                            helpers[j].endRef =
                                (DataReference) resultMap.get(helpers[j].lbds
                                    .getID());
                        }
                    }
                }
            }
        }        
        
        return result;        
    }
    
    /**
     * Copies a merged reference entry by entry for sources that still have a helper. When the
     * helper has a bound on the far side, the entry is kept but not before the helper's start
     * (ascending) or after its end (descending); when it has none, the helper's own start or end
     * is used. The selected index is cleared.
     */
    protected MultiLogBrowingDataReference updateMultiRef(
            MultiLogBrowingDataReference mdf, HashMap idsToHelper, boolean isAscend)
    {
        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
        
        for (int i = 0; i < mdf.getIDsCount(); i++)
        {
            MergeSearchHelper helper =
                (MergeSearchHelper) idsToHelper.get(mdf.getIDAt(i));
            
            if (helper == null)
                continue;
            
            DataReference df = isAscend ? helper.getEndDF() : helper.getStartDF();
            
            if (df != null)
            {
                df = mdf.getDataReferenceAt(i);

                if (df != null)
                {
                    if (isAscend)
                    {
                        if (helper.lbds.getDataRefComparator().compare(
                            df, helper.getStartDF()) < 0)
                        {
                            df = helper.getStartDF(); 
                        }
                    } else
                    {
                        if (helper.lbds.getDataRefComparator().compare(
                            df, helper.getEndDF()) > 0)
                        {
                            df = helper.getEndDF(); 
                        }
                    }
                }
            } else
            {
                df = isAscend ? helper.getStartDF() : helper.getEndDF();
            }

            if (df != null)
            {
                ref.addDataReference(df);
                ref.addID(helper.lbds.getID());
            }
        }

        ref.setSelectedIndex(-1);
        
        return ref;        
    }
    
    /**
     * Variant that reads the helpers' current references rather than stored search info.
     */
    protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper[] helpers, boolean start)
    {
        return createMultiRef(helpers, start, false);
    }
    
    /**
     * Collects one reference per helper, from its current start or end, or with isInfo from slot 0
     * or 1 of its stored end references. Helpers without one are left out, so the result may cover
     * fewer sources than there are helpers.
     */
    protected MultiLogBrowingDataReference createMultiRef(
            MergeSearchHelper[] helpers, boolean start, boolean isInfo)
    {
        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();

        for (int i = 0; i < helpers.length; i++)
        {
            DataReference df = null;
            
            if (isInfo)
            {
                LogSearchInfo info = 
                    helpers[i].results.getLogSearchInfo(helpers[i].lbds.getID());
                
                if (info != null && info.getEndRefs() != null)
                {
                    df = start ? info.getEndRefs()[0] : 
                                 info.getEndRefs()[1];
                }
            } else
            {
                df = start ? helpers[i].getStartDF() : helpers[i].getEndDF();
            }

            if (df != null)
            {
                ref.addDataReference(df);
                ref.addID(helpers[i].lbds.getID());
            }
        }

        ref.setStartOfRecordDataReference(true);

        ref.setSelectedIndex(-1);
        
        ref.setDataRefsCorrolated(false);

        return ref;
    }
    
    protected LinearBrowsingManager createLbm(
    		SearchQuery searchQuery, String lbmId)
    {
    	return createLbm(searchQuery, lbmId, false);
    }
    
    /**
     * Gets a manager from site management; failures are logged and give null.
     */
    protected LinearBrowsingManager createLbm(
    		SearchQuery searchQuery, String lbmId, boolean loadDataSource)
    {
        LinearBrowsingManager result = null;

        try
        {
            result = SiteManagment.getInstance().
	            getLogBrowserManager(lbmId, false, false, true);
        } catch (Exception e)
        {
            log.error("Failed to create linear browing manager " + lbmId, e);
        }

        return result;
    }        

    /**
     * Marks every space-separated word as required: disk error becomes +disk +error. Repeated
     * spaces collapse, and empty input gives an empty string.
     */
    public String updateAllWordsSearchTerm(String searchTerm)
    {
        StringBuffer sb = new StringBuffer();
        
        StringTokenizer st = new StringTokenizer(searchTerm, " ");
        
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            
            sb.append((sb.length() == 0 ? "" : " ") + "+" + token);
        }
        
        return sb.toString();        
    }
    
    /**
     * Converts a whole collection to the Lucene term type.
     */
    public SearchTermsCollection convertSearchTermsToSearcher(
            SearchTermsCollection termsCol)
    {
        SearchTermsCollection result = 
            SearchTermsCoverter.convertSearchTerm(termsCol, SearchTerm.LUCENE_TERM_TYPE);
        
        return result;
    }
    
    /**
     * Conversion failures are logged and give null.
     */
    public SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm)
    {
        SearchTerm result = null;
        
        try
        {
            result = SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.LUCENE_TERM_TYPE);            
        } catch(Exception e)
        {
            log.error("Failed to convert term " + searchTerm);
        }
        
        return result;
    }
    
    /**
     * Expands a wildcard or regular expression into an OR of the matching contents terms of the
     * index. Plain strings are unescaped and passed through the converter's indexing preparation,
     * then matched by containment (searchIn 1), prefix (2) or suffix (3). Regular expressions are
     * anchored for modes 2 and 3 and matched with find. Each match becomes (left term right),
     * quoted for exact match. Example: matches disk and diskfull give ((disk) OR (diskfull)), a
     * single match disk gives (disk), and no match gives an empty string.
     */
    public String reformatWildcardString(
        String searchString, 
        String path,
        String leftString,
        String rightString,
        boolean exactMatch,
        boolean searchEngineSearch, 
        boolean isRegExp,
        int searchIn,
        IndexReader reader) throws Exception
    {
        if (!isRegExp)
        {        
            searchString = SearchTermConverter.removeLuceneEscapeChars(
                    searchString);
            
            searchString = SearchTermsCoverter.supportLuceneIndexing(
                    searchString, true);
        } else
        {
            // 2: match at the beginning, 3: match at the end
            if (searchIn == 2)
            {
                searchString = "\\A" + searchString;
            } else if (searchIn == 3)
            {
                searchString = searchString + "\\z"; 
            }
        }
    
        if (leftString != null && leftString.length() > 0)
            leftString = SearchTermConverter.updateLuceneSpecialChars(leftString);
        if (rightString != null && rightString.length() > 0)
            rightString = SearchTermConverter.updateLuceneSpecialChars(rightString);
            
        // Walks every term of every field in the index; only contents terms are tested.
        TermEnum terms = reader.terms();
        StringBuffer sb = new StringBuffer("");
        boolean exceeds = false;
        int count = 0;
                
        Pattern p = null;
         
        String exact = exactMatch ? "\"" : "";
        
        if (isRegExp)
        {
            p = Pattern.compile(searchString);
        }
            
        // Filter searches may expand to MAX_CLAUSE_COUNT minus 10 terms, search-engine searches
        // only to their own small cap.
        long maxClauseCount = searchEngineSearch ? 
            MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY : MAX_CLAUSE_COUNT-10;
        
        long maxSearchStringLength = searchEngineSearch ? 
            MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY : MAX_SEARCH_STRING_LENGTH;
        
        // The CPU limiter is consulted on every term and disposed on every exit. A cancel returns
        // the marker even when part of the expansion was already built.
        CPULimitation cpuLimit = 
            new CPULimitation("searchEngineSearcher");
        
        try
        {
            while (terms.next())
            {
                if (isCancel)
                    return CANCELED_STR;
                
                try
                {
                    cpuLimit.processCPU();
                } catch (InterruptedException e)
                {                        
                }
                
                Term t = terms.term();
                
                if (t.field().equals("contents"))
                {
                    boolean matches = 
                    (!isRegExp && (
                            (searchIn == 1 && t.text().indexOf(searchString) != -1) ||
                            (searchIn == 2 && t.text().startsWith(searchString)) ||
                            (searchIn == 3 && t.text().endsWith(searchString)))) || 
                            (isRegExp && p.matcher(t.text()).find());
                    if (matches)
                    {
                        if (sb.length() == 0)
                        {
                            sb.append("(");                        
                        } else
                        {
                            sb.append(" OR ");
                        }
                        
                        String s = t.text();
                        
                        // Exact matches escape embedded double quotes, and other terms go through
                        // the converter's special character escaping. '*' and '?' are escaped in
                        // both cases, so an expanded term is matched literally.
                        if (!exactMatch)
                        {
                            s = SearchTermsCoverter.updateLuceneSpecialChars(s);
                        } else
                        {
                            s = s.replaceAll("\\\"", "\\\\\"");
                        }
                        
                        s = s.replaceAll("\\*", "\\\\*");
                        s = s.replaceAll("\\?", "\\\\?");
    
                        sb.append("(" + exact + leftString + s + rightString + exact + ")");
                        
                        count++;
                        
                        // Reaching the clause or length cap stops the enumeration, with the last
                        // match included.
                        if (count >= maxClauseCount  ||
                            sb.length() > maxSearchStringLength)
                        {
                            exceeds = true;
                            break;
                        }
                    }
                }
            }
        } finally
        {
            if (cpuLimit != null)
            {
                cpuLimit.dispose();
            }
        }
        
        if (sb.length() != 0)
        {
            sb.append(")");                        
        }
        
        String s = sb.toString();
        
        // A single match drops the outer parentheses.
        if (count == 1)
        {
            s = s.substring(1, s.length()-1);
        }
        
        if (!searchEngineSearch && exceeds)
        {
            s = EXCEEDS_STR + s;
        }
        
        return s; 
    }
    
    /**
     * Counts startDate terms inside a range term of the form [from TO to]. Either side may be
     * empty or -1 for open, and an unparsable date is logged and left open. With both sides open,
     * no range, or a malformed one without " TO ", the result is null. addResultDocument(1) is
     * called once per matching term, whatever the number of documents carrying it, and a cancel
     * returns null.
     */
    public DateSearchResults searchDates(String searchString, 
            String path, boolean searchEngineSearch, IndexReader reader) 
        throws Exception
    {
        long searchDateFrom = -1;
        long searchDateTo = -1;       

        try
        {
            if (searchString.indexOf("[") != -1 &&
                searchString.indexOf("]") != -1 &&            
                searchString.indexOf("TO") != -1)
            {
                int ind0 = searchString.indexOf("[");
                int ind1 = searchString.indexOf(" TO ");
                int ind2 = searchString.indexOf("]");
                
                String fromDateStr = searchString.substring(ind0 + 1, ind1).trim();
                
                if (fromDateStr.length() > 0 && !fromDateStr.equals("-1"))
                {
                    try
                    {            
                        Date minSearchDate = ZalmerioDateTools.stringToDate(fromDateStr);
                        
                        searchDateFrom = minSearchDate.getTime();            
                    } catch (ParseException e)
                    {
                        log.error("Failed to parse date search string " + fromDateStr, e);
                    }            
                }
                
                String toDateStr = searchString.substring(ind1 + 4, ind2).trim();
                
                if (toDateStr.length() > 0 && !toDateStr.equals("-1"))
                {                
                    try
                    {                        
                        Date maxSearchDate = ZalmerioDateTools.stringToDate(toDateStr);
                     
                        searchDateTo     = maxSearchDate.getTime();
                    } catch (ParseException e)
                    {
                        log.error("Failed to parse date search string " + toDateStr, e);
                    }            
                }
            }
        } catch (Exception e)
        {
            return null;
        }
        
        if (searchDateFrom == -1 && searchDateTo == -1)
        {
            return null;
        }
        
        // The enumeration starts at the first startDate term; terms of later fields are still
        // visited but skipped, and non-numeric terms are ignored.
        TermEnum terms = reader.terms(new Term("startDate"));
        
        CPULimitation cpuLimit = 
            new CPULimitation("searchEngineSearcher");
        
        DateSearchResults dateSearchResults = new DateSearchResults();
        
        try
        {
            for (boolean more = terms.term() != null; more; more = terms.next())
            {
                if (isCancel)
                    return null;
                
                try
                {
                    cpuLimit.processCPU();
                } catch (InterruptedException e)
                {                        
                }
                
                Term t = terms.term();
                
                if (t.field().equals("startDate"))
                {
                    try
                    { 
                        long startDate = Long.parseLong(t.text());
                        
                        if ((searchDateFrom == -1 || startDate >= searchDateFrom) &&
                            (searchDateTo == -1 || startDate <= searchDateTo))
                        {
                            dateSearchResults.addResultDocument(1);
                        }
                    } catch(Exception e)
                    {                    
                    }
                }
            }
        } finally
        {
            if (cpuLimit != null)
            {
                cpuLimit.dispose();
            }
        }
        
        return dateSearchResults; 
    }
    
    /**
     * Forwards the search to the remote searcher under the remote log id, then renames results
     * that carry the remote id to this log's id and name. The query object passed in is modified;
     * the per-id search passes a clone.
     */
    protected LogSearchResults search(
            LogSearchQuery lsq, LinearBrowsingManager lbm, ProxyLinearDataSource ds)
    {
        ProxyDataBuilder builder = (ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
        ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
                builder.getComMgr(), builder.getRemoteLogId());
        lsq.setLbmsIds(new String[] {builder.getRemoteLogId()});
        LogSearchResults logSearchResults = (LogSearchResults)searcher.search(lsq);
        replaceLbmIdInRemoteLogSearchResults(logSearchResults, 
            builder.getRemoteLogId(), lbm.getId(), lbm.getName());
        return logSearchResults;        
    }
    
    /**
     * Renames remote ids across every result of the set; nothing happens without results, ids or a
     * result list.
     */
    protected void replaceLbmIdInRemoteLogSearchResults(
        LogSearchResults logSearchResults, String remoteLbmId, String lbmId, String lbmName)
    {
        if (logSearchResults == null ||
            lbmId == null || remoteLbmId == null)
            return;
        List list = logSearchResults.getAllResults();
        
        if (list == null)
            return;
        
        for (int i = 0; i < list.size(); i++)
        {
            LogSearchResult lsr = (LogSearchResult)list.get(i);
            
            replaceLbmIdInRemoteLogSearchResults(lsr, remoteLbmId, lbmId, lbmName);
        }
    }
    
    /**
     * Renames one result and, recursively, its over-time results; results of other logs are left
     * unchanged.
     */
    protected void replaceLbmIdInRemoteLogSearchResults(
        LogSearchResult logSearchResult, String remoteLbmId, String lbmId, String lbmName)
    {
        String resultId = logSearchResult.getLogId();
        
        if (resultId != null && resultId.equals(remoteLbmId))
        {
            logSearchResult.setLogId(lbmId);
            logSearchResult.setLogName(lbmName);
        }
        
        LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
        
        if (overTimeResults != null)
        {
            for (int i = 0; i < overTimeResults.length; i++)
            {
                replaceLbmIdInRemoteLogSearchResults(overTimeResults[i], remoteLbmId, lbmId, lbmName);
            }
        }
    }
    
    /**
     * Outcome of evaluating a search term: a status plus the results gathered so far. CONTINUE
     * marks a date leaf that added no results, and FAILED a parse error. TOO_MANY_CLAUSES marks a
     * term none of whose children contributed, or a filter child that failed outside an AND.
     * QUERY_NOT_SUPPORTED marks a search-engine child without a term type, and CANCELED a cancel
     * or a canceled expansion.
     */
    static class ResultWrapper
    {
        final static int OK       = 1;
        final static int FAILED   = 2;
        final static int TOO_MANY_CLAUSES = 3;
        final static int QUERY_NOT_SUPPORTED = 4;
        final static int CANCELED = 5;
        final static int CONTINUE = 6;
        
        int status;
        Set results;
        
        ResultWrapper()
        {            
        }
        
        ResultWrapper(int status, Set results)
        {
            this.status  = status;
            this.results = results;
        }
    }    
    
    /**
     * Running state of quick grouping for one log name: the grouped result, the average hit score
     * and how many hits it covers, the latest result per source name, and the summed term
     * frequency.
     */
    static class AverageScore
    {
        LogSearchResult result;
        float         currentScore;
        int           counter;
        HashMap       dataSourceResults; 
        float         frequency;

        AverageScore(
                LogSearchResult result, float currentScore, int counter,
                HashMap dataSourceResults, float frequency)
        {
            this.currentScore = currentScore;
            this.counter = counter;
            this.result = result;
            this.dataSourceResults = dataSourceResults;
            this.frequency = frequency;
        }
    }
    
    /**
     * REG_EXP_TERM_TYPE terms are regular expressions. SEARCH_ENGINE_TERM_TYPE and LUCENE_TERM_TYPE
     * terms count as one when the pattern below finds a '*' or '?'.
     */
    public static boolean isRegExp(SearchTerm searchTerm)
    {
        if (searchTerm == null)
            return false;
        
        if (searchTerm.getTermType() == SearchTerm.REG_EXP_TERM_TYPE)
        {
            return true;
        } else if (searchTerm.getTermType() == SearchTerm.SEARCH_ENGINE_TERM_TYPE ||
                   searchTerm.getTermType() == SearchTerm.LUCENE_TERM_TYPE)
        {            
            // an unescaped '*' or '?' makes it a wildcard expression
            Pattern p = Pattern.compile("[^\\\\]?[\\*\\?]");
            
            Matcher m = p.matcher(searchTerm.getTerm());
            
            return m.find();
        }
        
        return false;
    }
    
    /**
     * A leading '*' or '?' always requires expansion, as does string type NUM.
     */
    public static boolean isReformattingRequired(SearchTerm searchTerm)
    {
        // Conversion goes through whichever adapter the engine manager holds as default.
        SearchTerm luceneSearchTerm = SearchEngineManager.getInstance().getDefaultSearchAdapter().
            convertSearchTermToSearcher(searchTerm);
        
        String searchString = SearchTermConverter.getFormattedTerm(luceneSearchTerm);
        
        if (searchString.startsWith("*") || searchString.startsWith("?"))
        {
            if (searchString.indexOf(" ") == -1)
            {                
                return true;
            } else
            {
                return true;
            }
        } else
        {
            if (luceneSearchTerm.getStringType() == SearchTerm.NUM)
            {
                return true;
            }
        }
                
        return false;
    }
    
    /**
     * Collector with two modes. In doc-id mode, set by setUpdateDocIdsSet, matching ids go into
     * DateSearchResults, and with a max date only one qualifying document is kept. Otherwise hits
     * that pass the date restriction are queued as DocScore entries, and updateResultSet or
     * updateComplementaryResultSet later turn them into LogSearchResult objects through the
     * enclosing searcher's query and createLogSearchResult.
     */
    public class DefaultHitCollector extends Collector
        implements Cloneable
    {
        /**
         * Offset of the current segment, added to segment-local ids so that stored ids are
         * index-wide.
         */
        int docBase;
        /**
         * Set that results are added to. The leaf search passes its own result set, so results
         * land there directly.
         */
        Set resultSet;
        IndexSearcher searcher;
        long indexDate;
        LinearBrowsingManager lbm;
        boolean searchEngineSearch; 
        boolean updateDocIdsSet;
        String maxDateStr = null; 
        long maxDate = -1;
        LinearDataSource ds;        
        int searchTermType;
        String searchString;
        /**
         * Queued hits awaiting conversion, in collection order.
         */
        List results = new ArrayList();
        DateSearchResults dateSearchResults = null;        
        /**
         * Cache from stored file name to resolved data source name, or to the missing marker.
         */
        HashMap dsNamesMap = new HashMap();
        boolean error = false;
        String message = null;
        
        int currResults = 0;
        
        /**
         * Max-date bookkeeping: the latest start date seen, its document, and whether a document
         * ending after the bound was found.
         */
        long maxStartDate = -1;
        int maxStartDateDoc = -1;
        boolean maxStartDateDocFound = false;
        
        public DefaultHitCollector(
                Set resultSet_, IndexSearcher indexSearcher, long indexDate, 
                LinearBrowsingManager lbm,
                boolean searchEngineSearch, LinearDataSource ds,
                int searchTermType, String searchString)
        {
            this.resultSet = resultSet_;
            searcher = indexSearcher;
            this.indexDate = indexDate;
            this.lbm = lbm;
            this.searchEngineSearch = searchEngineSearch; 
            this.ds = ds;
            this.searchTermType = searchTermType;
            this.searchString = searchString;
        }

        protected long getResultSetSize()
        {
            if (resultSet != null)
            {
                return resultSet.size();
            }
            
            return -1;
        }        
        
        /**
         * Hits delivered by the search carry frequency -1.
         */
        public void collect(int docId)
        {
            collect(docId, -1);
        }
        
        public int getDocBase()
        {
            return docBase;
        }
        
        /**
         * In doc-id mode with a max date, each document's dates are read until one ends after the
         * bound; that document is added and later ones are ignored, while the latest-starting
         * document is tracked for the fallback. In normal mode the score is stored as -1, and a
         * hit is queued only if there is no date restriction or the restriction contains it;
         * filter searches pass true as the second argument of contains.
         */
        public void collect(int docId, long freq)
        {
            docId = docId + docBase;
            
            if (updateDocIdsSet)
            {
                if (maxDateStr != null)
                {
                    if (!maxStartDateDocFound)
                    {
                        try
                        {
                          Document doc = searcher.getIndexReader().document(docId, selectorDates);
                          
                          String startDate = doc.get("startDate");
                          String endDate = doc.get("endDate");    
                          
                          if (startDate != null && startDate.length() > 0)
                          {
                              long startDateLong = Long.parseLong(startDate);
                              
                              if (maxStartDate == -1 || startDateLong > maxStartDate)
                              {
                                  maxStartDate = startDateLong;
                                  maxStartDateDoc = docId;
                              }
                              
                              // maxDate stays -1 unless a numeric bound was set, and then no end
                              // date check happens.
                              if (endDate != null && 
                                  endDate.length() > 0 && maxDate > 0)
                              {
                                  long endDateLong = Long.parseLong(endDate);
                                  
                                  if (endDateLong > maxDate)
                                  {                                  
                                      dateSearchResults.addResultDocument(docId, docBase);
                                      
                                      maxStartDateDocFound = true;
                                  }
                              }
                          }
                        } catch(Exception e)
                        {
                            log.error("Failed to get document " + docId, e);
                        }
                    }
                } else                
                {
                    dateSearchResults.addResultDocument(docId, docBase);
                }
            } else
            {
                boolean addToResult = dateSearchResults == null ||
                dateSearchResults.contains(docId, !searchEngineSearch);
                
                if (addToResult)
                {
                    results.add(new DocScore(searchString, docId, -1, freq));
                }
            }
        }
        
        /**
         * Appends the hit lists of the given collectors in array order; null or empty input
         * changes nothing.
         */
        public void merge(DefaultHitCollector[] hitCollectors)
        {
            if (hitCollectors == null ||
                hitCollectors.length == 0)
            {
                return;
            }
            
            for (int i = 0; i < hitCollectors.length; i++)
            {
                results.addAll(hitCollectors[i].results);
            }
        }
        
        /**
         * Fallback after a max-date search that found no document ending after the bound. The
         * latest-starting document is added if it is the index's last document, or if the document
         * after it starts later. Example: latest-starting doc 41 at time 100 is added when doc 42
         * starts at 120, but not when it starts at 90.
         */
        public void updateDateSearchResultsForMaxDateSearch()
        {
            if (maxStartDateDoc != -1 && !maxStartDateDocFound)
            {
                IndexReader reader = 
                    searcher.getIndexReader();
                
                int maxDoc = reader.maxDoc();
                
                if (maxStartDateDoc < maxDoc-1)
                {
                  try
                  {
                      // check the next doc to decide whether the last
                      // found doc should be added
                      int docId = maxStartDateDoc+1;
                      Document doc = reader.document(docId, selectorDates);
                                      
                      if (doc != null)
                      {
                          String startDate = doc.get("startDate");
                          
                          if (startDate != null && 
                           startDate.length() > 0)
                          {
                                
                              long startDateLong = Long.parseLong(startDate);
                        
                              if (startDateLong > maxStartDate)
                              {                                  
                                  dateSearchResults.addResultDocument(maxStartDateDoc);
                              }                      
                          }
                      }
                  } catch(Exception e)
                  {
                      log.error("Failed to get document " + (maxStartDateDoc+1), e);
                  }
                } else
                {
                    dateSearchResults.addResultDocument(maxStartDateDoc);
                }
            }
        }
        
        /**
         * Converts queued hits into results. A filter search refuses with false when the current
         * set plus the queued hits exceed MAX_RESULT_DOCS_FOR_FILER_QUERY, for example 19990 held
         * plus 20 queued gives 20010 against the default 20000; a document that cannot be loaded
         * also returns false. For over-time search-engine searches the individual results are not
         * added; the per-window aggregates are added at the end instead.
         */
        protected boolean updateResultSet()
        {
            HashMap resultsOverTime = new HashMap();
            long[] lastWindow = {-1, -1};
            int totalResults = resultSet.size() + results.size();
            
            if (!searchEngineSearch && totalResults > MAX_RESULT_DOCS_FOR_FILER_QUERY)
            {
                error = true;
                message = "too many results " + totalResults +
                    ") were found (for search string " + 
                    searchString;
                return false;
            }
            
            DocScore docScore = null;
            
            Document doc = null;
            
            String searchString = null;

            // Loads only the stored fields that createLogSearchResult reads.
            FieldSelector selector = 
                new MapFieldSelector(new String[] 
                { "path", 
                  "fileName",
                  "startRefKey",
                  "lastRefKey",
                  "length",
                  "startTimeLong",
                  "steps",
                  "fileNameVersion"});
            
            for (int i = 0; i < results.size(); i++)
            {
                docScore = (DocScore)results.get(i);
                
                try
                {
                    doc = searcher.doc(docScore.docId,
                        selector);            
                } catch (Exception e)
                {
                    log.error("Failed to update result set for query " +
                            searchString + " in log " + lbm.getName() + 
                            " (" + lbm.getId() + ")", e);
                    error = true;
                    return false;
                }
                
                searchString = docScore.searchString;
                float score = docScore.score;
            
                long freq = docScore.frequency;
            
                LogSearchResult result =
                    createLogSearchResult(
                        doc, docScore.docId, searchString, score, freq, 
                        indexDate, dsNamesMap, resultsOverTime, 
                        lbm, searchEngineSearch, ds, searchTermType, lastWindow);
            
                if (result != null &&
                    (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()))
                {
                    currResults++;
                    resultSet.add(result);                
                }
            }
            
            if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults())
            {
                resultSet.addAll(resultsOverTime.values());
            }
            
            return true;
        }
        
        /**
         * Builds results for a negated leaf by walking every live document inside the date
         * restriction. A document without hits counts all its records, with score 1; one with hits
         * counts its records minus the hit frequency, so 50 records and frequency 20 give 30.
         * Documents whose count is not positive, including those without a numRecords field, yield
         * nothing. The same result cap and over-time handling as updateResultSet apply, and an
         * IOException is logged but still returns true.
         */
        protected boolean updateComplementaryResultSet()
        {
            HashMap resultsOverTime = new HashMap();
            long[] lastWindow = {-1, -1};
            
            int totalResults = resultSet.size() + results.size();
            
            if (!searchEngineSearch && totalResults > MAX_RESULT_DOCS_FOR_FILER_QUERY)
            {
                error = true;
                message = "too many results " + totalResults +
                    ") were found (for search string " + 
                    searchString;
                return false;
            }
            
            DocScore docScore = null;
            
            Document doc = null;
            
            int docId = -1;
            
            IndexReader reader = 
                searcher.getIndexReader();
            
            String numRecordsStr = null;
            
            long totalRecords = 0;
            
            try
            {
                int maxDoc = reader.maxDoc();
                
                HashMap map = new HashMap();
                
                for (int i = 0; i < results.size(); i++)
                {
                    docScore = (DocScore)results.get(i);
            
                    map.put(String.valueOf(docScore.docId), docScore);
                }
                
                for (int i = 0; i < maxDoc; i++)
                {
                    if (reader.isDeleted(i))
                        continue;
                    
                    boolean addToResult = dateSearchResults == null ||
                    dateSearchResults.contains(i, !searchEngineSearch);
                    
                    if (addToResult)
                    {
                        int numRecords = -1;
                        
                        // Loads the full document, because numRecords is read in addition to the
                        // fields createLogSearchResult needs.
                        doc = reader.document(i);
                    
                        if (doc != null)
                        {
                            numRecordsStr = doc.get("numRecords");
                            
                            if (numRecordsStr != null && numRecordsStr.length() > 0)
                            {
                                try
                                {
                                    numRecords = Integer.parseInt(numRecordsStr);
                                } catch(Throwable t)
                                {
                                    log.error("Faild to parse numRecords " + numRecordsStr, t);
                                }
                            }
                            
                            totalRecords += numRecords;
                            
                            docScore = (DocScore)map.get(String.valueOf(i));
                            
                            String searchString;
                            float score;                    
                            long freq;
                            
                            if (docScore == null)
                            {
                                searchString = "";
                                score = 1.0f;
                                freq  = numRecords;
                                docId = i;
                            } else
                            {
                                searchString = docScore.searchString;
                                score = docScore.score;
                                freq  = numRecords - docScore.frequency;
                                docId = docScore.docId;
                            }
                            
                            if (freq > 0)
                            {
                                LogSearchResult result =
                                createLogSearchResult(
                                    doc, docId, searchString, score, freq, 
                                    indexDate, dsNamesMap, resultsOverTime, 
                                    lbm, searchEngineSearch, ds, searchTermType, lastWindow);
                            
                                if (result != null &&
                                    (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()))
                                {
                                    currResults++;
                                    resultSet.add(result);
                                }
                            }        
                        }
                    }
                }
                
                if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults())
                {
                    resultSet.addAll(resultsOverTime.values());
                }
            } catch (IOException e)
            {
                log.error("Failed to get max doc for " + 
                          (lbm != null ? lbm.getName() : "NA"), e);
            }
            
            return true;
        }

        protected boolean hasError()
        {
            error = false;
            
            return error;
        }
        
        protected String getMessage()
        {
            return message;
        }
        
        /**
         * Empties the result set given at construction and clears the error state.
         */
        protected void clear()
        {
            resultSet.clear();
            error = false;
            message = null;
        }
    
        /**
         * Shallow clone for one search thread. The result set and hit list are copied, so the
         * clone collects into its own list, while the date results, searcher and file name cache
         * stay shared with the original. Returns null if cloning fails.
         */
        public Object clone()        
        {
            DefaultHitCollector result = null;
            
            try
            {
                result = (DefaultHitCollector)super.clone();
                
                result.resultSet = new HashSet(resultSet);
                result.results = new ArrayList(results);
                result.dateSearchResults = dateSearchResults;
                result.searcher = searcher;
            } catch (CloneNotSupportedException e)
            {
                log.error("Failed to clone DefaultHitCollector", e);
            }
        
            return result;
        }

        public boolean isUpdateDocIdsSet() 
        {
            return updateDocIdsSet;
        }

        /**
         * Creates a fresh DateSearchResults on every call, so call it before assigning date
         * results or searching; any date results set earlier on this collector are replaced.
         */
        public void setUpdateDocIdsSet(boolean updateDocIdsSet)
        {
            this.updateDocIdsSet = updateDocIdsSet;
            
            dateSearchResults = new DateSearchResults();
        }
        
        /**
         * The bound must be numeric text. A non-empty value enables the end date check in collect,
         * and a parse error propagates to the caller.
         */
        public void setMaxDateStr(String maxDateStr)
        {
           this.maxDateStr = maxDateStr;
           
           if (maxDateStr != null && maxDateStr.length() > 0)
           {
               maxDate = Long.parseLong(maxDateStr);
           }
        }

        /**
         * Asks for documents in increasing id order within each segment, so queued hits are in id
         * order per segment.
         */
        public boolean acceptsDocsOutOfOrder() 
        {
            return false;
        }

        /**
         * Called at the start of each segment; only the offset is kept.
         */
        public void setNextReader(IndexReader reader, int docBase) 
        throws IOException
        {
            this.docBase = docBase;
        }

        /**
         * Scores are not used; queued hits always carry -1.
         */
        public void setScorer(Scorer scorer) throws IOException 
        {            
        }
    }
    
    /**
     * Returns the term frequency of the first document at or after docId that contains the exact
     * text in contents, or -1 on an I/O error.
     */
    protected long getFrequency(IndexReader reader, int docId, String searchString)
    {
        try
        {
            TermDocs termDocs = reader.termDocs(new Term("contents", searchString));
            termDocs.skipTo(docId);
            return termDocs.freq();
        } catch(IOException e)
        {
            log.error("Failed to get term docs for search string " + 
                    searchString + " in document " + docId);            
        }
        
        return -1;
    }
    
    /**
     * Queued hit of the collector: search string, index-wide document id, score and frequency.
     */
    static class DocScore
    {
        protected String searchString;
        
        protected int docId;
        
        protected float score;
        
        protected HashSet matchedRecords;
        
        protected long frequency;
        
        protected long startTime;
        
        protected long endTime;
        
        public DocScore(String searchString, int docId, float score, long frequency)
        {
            this.searchString = searchString; 
            this.docId = docId;
            this.score = score;
            this.frequency = frequency;
        }

        public String getSearchString()
        {
            return searchString;
        }

        public void setSearchString(String searchString)
        {
            this.searchString = searchString;
        }

        public float getScore()
        {
            return score;
        }

        public void setScore(float score)
        {
            this.score = score;
        }

        public long getFrequency()
        {
            return frequency;
        }

        public void setFrequency(long frequency)
        {
            this.frequency = frequency;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public void setEndTime(long endTime)
        {
            this.endTime = endTime;
        }

        public HashSet getMatchedRecords()
        {
            return matchedRecords;
        }

        public void setMatchedRecords(HashSet matchedRecords)
        {
            this.matchedRecords = matchedRecords;
        }
    }    

}

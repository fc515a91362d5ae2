/*
 * Holds the state behind one search screen and runs searches in the background. UI setters write a
 * new value into the current SearchContext after copying the old one into previousContext.
 * updateModel then compares the two contexts and, if the time window, search term or context
 * filter differ, starts a SearchRunner thread that reports back through the update methods and
 * fills a fresh SearchResult. Paging counters and per-log LogBrowsingManager objects, kept open
 * for reuse and closed by a lazily started disposer thread, are also held here and shared with
 * those threads.
 */
package zalmerio.eye.search;

import zalmerio.eye.search.resources.SearchedLbm;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;

public class SearchModel {
	protected static final Logger log = Logger.getLogger(SearchModel.class);
	//properties
	public final boolean KEEP_SEARCHED_LBMS_OPEN = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.keepSearchedLbmsOpen", true);
	/**
	 * Like the flag above, these finals are instance fields. Each one is read from configuration
	 * once, when a model is constructed, and a missing property falls back to the default given in
	 * the call.
	 */
	public final boolean PROCESS_KNOWLEDGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.processKnowledge", true);
	public final int MAX_RECORDS_TO_FETCH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.maxRecordsToFetch", 100);
	public final boolean SORT_FROM_NEWEST_TO_OLDEST = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.sortFromNewestToOldest", true);
	public final boolean SORT_NO_DATE_FIRST = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.merge.sortNoDateFirst", true);
	/**
	 * A comma-separated list of page-size choices, kept as the raw string.
	 */
	public final String RECORDS_PER_PAGE_VALUES = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.merge.recordsPerPageValues", "10,25,50,100");
	public final int DEFAULT_RECORDS_PER_PAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.defaultRecordsPerPage", 25);

	public static final String ACTION_SEARCH = "search";
	public static final String ACTION_STOP_SEARCH = "stopSearch";
	public static final String ACTION_LOAD_DATA = "loadData";
	public static final String ACTION_REFRESH_DATA = "refreshData";

	//view
	public static final String ACTION_CHANGE_VIEW_BY = "changeViewBy";
	public static final String ACTION_CHANGE_VIEW_TYPE = "changeViewType";
	public static final String ACTION_CHANGE_VIEW_GROUP_TYPE = "changeViewGroupType";
	public static final String ACTION_TOGGLE_DASHBOARD_ANALYSIS = "toggleDashboardAnalysis";
	public static final String ACTION_TOGGLE_EVENTS_COLLAPSED = "toggleEventsCollapsed";
	public static final String ACTION_SET_CURRENT_NODE = "setCurrentNode";
	public static final String ACTION_ZOOM_IN_CALENDAR = "zoomInCalendar";
	public static final String ACTION_ZOOM_OUT_CALENDAR = "zoomOutCalendar";
	public static final String ACTION_CHANGE_FIXED_INTERVAL = "changeFixedInterval";
	public static final String ACTION_CHANGE_CALENDAR = "changeCalendar";
	public static final String ACTION_ZOOM_IN_GRAPH = "zoomInGraph";
	public static final String ACTION_ZOOM_OUT_GRAPH = "zoomOutGraph";
	public static final String ACTION_PREVIOUS_GRAPH_TIME = "previousGraphTime";
	public static final String ACTION_NEXT_GRAPH_TIME = "nextGraphTime";
	public static final String ACTION_CHANGE_RECORDS_PER_PAGE = "changeRecordsPerPage";
	public static final String ACTION_SELECT_MAIN_TABLE_NODE = "selectMainTableNode";
	public static final String ACTION_UNSELECT_MAIN_TABLE_NODE = "unselectMainTableNode";
	public static final String ACTION_ZOOM_INTO_ELEMENT = "zoomIntoElement";
	public static final String ACTION_ZOOM_OUT_OF_ELEMENT = "zoomOutOfElement";
	public static final String ACTION_SHOW_PREV_RESULTS_GROUP = "showPrevResultsGroup";
	public static final String ACTION_SHOW_PREV_RESULTS = "showPrevResults";
	public static final String ACTION_SHOW_NEXT_RESULTS = "showNextResults";
	public static final String ACTION_SHOW_NEXT_RESULTS_GROUP = "showNextResultsGroup";
	public static final String ACTION_SHOW_PAGE_RESULTS = "showPageResults";
	public static final String ACTION_ACTIVATE_FILTER_BY = "activateFilterBy";
	public static final String ACTION_CLEAR_FILTER_BY = "clearFilterBy";
		
	/* counter */
	private static int COUNTER = 0;
	
	//model members
	protected SearchHistoryManager searchHistoryManager;
	protected boolean addSearchesToHistory = false;
	
	/**
	 * context holds the settings now in force. previousContext holds the values they had before
	 * the last setter call and is only compared against, in needToSearch.
	 */
	protected SearchContext context;
	protected SearchContext previousContext;
	
	protected SearchResult currentResult;
	
	protected int recordsPerPage;
	protected int maxPagingLinks;
	protected int currentRecordsPage;
	protected int currentRecordsPageGroup;
	protected boolean pagingNext;
	/**
	 * Stays -1 until updatePagingData runs. While it is -1, setCurrentRecordsPage rejects every
	 * page.
	 */
	protected int numberOfPages;
	protected long maxRecordsToFetch;
	protected boolean sortFromNewestToOldest;
	protected boolean sortNoDateFirst;
	
	protected Thread searchRunnerThread;
	protected SearchRunner searchRunner;
	
	/**
	 * Maps log id to SearchedLbm. The map itself is the lock for every read and write of it and of
	 * the disposer fields.
	 */
	protected HashMap searchedLbms;
	protected Thread searchedLbmsDisposerThread;
	protected SearchedLbmsDisposer searchedLbmsDisposer;
	
	protected SearchResult searchResult;
	
	protected SearchResourcesManager resourceMgr = null;

	protected JobStatus status;
	
	public SearchModel() {		
		this(false);
	}
	
	public SearchModel(boolean addSearchesToHistory) {		
		context = new SearchContext();
		// The model starts with two fresh contexts, so before any setter call both hold the same
		// defaults.
		previousContext = new SearchContext();

		currentResult = null;
		recordsPerPage = DEFAULT_RECORDS_PER_PAGE;
		maxPagingLinks = 10;
		currentRecordsPage = 0;
		currentRecordsPageGroup = 0;
		pagingNext = true;
		numberOfPages = -1;
		maxRecordsToFetch = -1;		
		sortFromNewestToOldest = SORT_FROM_NEWEST_TO_OLDEST;
		sortNoDateFirst = SORT_NO_DATE_FIRST;
		
		searchRunnerThread = null;
		searchRunner = null;
		 
		searchedLbms = new HashMap();
		searchedLbmsDisposerThread = null;
		searchedLbmsDisposer = null;

		searchResult = null;
		
		resourceMgr = null;

		status = new JobStatus();
		
		// init runs last because it writes the engine's configured view and interval into the
		// context created above.
		init(addSearchesToHistory);			
	}
	
	protected void init(boolean addSearchesToHistory) {
		SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
		context.setViewBy(searchEngineConfiguration.getViewBy());
		context.setViewType(searchEngineConfiguration.getViewType());
		// The interval is applied with min-time rounding on.
		context.setFixedInterval(searchEngineConfiguration.getTimeInterval(), true);

		searchHistoryManager = SearchHistoryManager.getInstance();
		this.addSearchesToHistory = addSearchesToHistory;
	}
	
	@Override
	public void finalize() {
		if (searchedLbmsDisposer != null) {
			searchedLbmsDisposer.stop();
		}
		if (searchedLbmsDisposerThread != null) {
			searchedLbmsDisposerThread.interrupt();
		}
		disposeAllSearchedLbms();
		
		if (resourceMgr != null) {
			resourceMgr.dispose();
		}
	}
	
	public void reset() {
		context.reset();
		previousContext.reset();
		
		currentRecordsPage = 0;
		currentRecordsPageGroup = 0;
		pagingNext = true;
		numberOfPages = -1;
		
		// Clearing both contexts makes them equal, so a later updateModel starts no search until a
		// setter changes something.
		stopCurrentSearch();
	}
	
	public void dispose() {
		reset();
		if (searchResult != null) {
			// Only the table model of the last result is released. The result itself stays
			// reachable through getCurrentResult.
			searchResult.getTableDataModel().dispose();
		}
	}

	public boolean updateModel(String action, UserContext userContext) {
		return updateModel(new SearchModelRequest(action, userContext));
	}
	
	public boolean updateModel(SearchModelRequest request) {		
		// The search is skipped when nothing relevant changed. Either way the method returns true.
		if (needToSearch()) {
			// Fixed intervals are recomputed before the search, so the query uses the window as it
			// is at call time.
			updateTimeByFixedIntervalIfNeeded();
			doSearch(request);
		}
		
		return true;
	}
	
	protected boolean needToSearch() {
		// Checks run in order and stop at the first change found. Only time, term and context
		// filter can start a search; view type, grouping and node changes cannot.
		if (timeSettingsHaveChanged()) {
			return true;
		} 
		
		if (searchTermHasChanged()) {
			return true;
		}
		
		if (contextFilterByHasChanged()) {
			return true;
		}
		
		return false;

	}

	protected boolean timeSettingsHaveChanged() {			
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		
		long prevStartTime = previousContext.getStartTime();
		long prevEndTime = previousContext.getEndTime();
		
		boolean startTimeChanged = false, endTimeChanged = false;
		
		if (prevStartTime != startTime) {
			startTimeChanged = true;
		}
		
		if (prevEndTime != endTime) {
			endTimeChanged = true;
		}
		
		// True when the window grew at either end or its step count differs. The check below also
		// catches a window that only shrank, so any change to either bound ends up returning true.
		if (prevStartTime > startTime || prevEndTime < endTime || filterStepHasChanged()) {
			return true;
		}
		
		if (startTimeChanged || endTimeChanged) {
			return true;
		}	

		return false;
	}
	
	private boolean filterStepHasChanged() {
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		// The current step count comes from ReportHelper and the previous one from DateUtil, and
		// the two counts are compared directly.
		long steps = ReportHelper.getSteps(startTime, endTime);
		long prevStartTime = previousContext.getStartTime();
		long prevEndTime = previousContext.getEndTime();
		long prevSteps = DateUtil.getSteps(prevStartTime, prevEndTime);
		
		if (steps != prevSteps) {
			return true;
		}
		
		return false;
	}
	
	public boolean searchTermHasChanged() {
		String searchTerm = context == null ? null : context.getSearchTerm();
		String prevSearchTerm = previousContext != null ? previousContext.getSearchTerm() : null;
		
		// When a previous term exists, an empty or null current term counts as a change. For
		// example, previous "" and current "" gives true. When there is no previous term, only a
		// non-empty current term counts.
		if (prevSearchTerm != null) {
			if (searchTerm == null || searchTerm.length() == 0) {
				return true;
			}

			if (!searchTerm.equals(prevSearchTerm)) {
				return true;
			}
		} else {
			if (searchTerm != null && searchTerm.length() > 0) {
				return true;
			}
		}
		
		return false;
	}
	
	protected boolean contextFilterByHasChanged() {
		SearchContextFilter contextFilter = context == null ? null : context.getContextFilter();
		SearchContextFilter prevContextFilter = previousContext != null ? previousContext.getContextFilter() : null;
		
		if (prevContextFilter != null) {
			if (contextFilter == null) {
				return true;
			}
			
			// Equality here is whatever SearchContextFilter.equals defines.
			if (!contextFilter.equals(prevContextFilter)) {
				return true;
			}
		} else {
			if (contextFilter != null) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void updateTimeByFixedIntervalIfNeeded() {
		String fixedInterval = getFixedInterval();
		// "allData" and "custom" are not recomputed here. Any other non-null interval name is.
		boolean isFixedInterval = fixedInterval != null && !fixedInterval.equals("allData") && !fixedInterval.equals("custom");
		if (isFixedInterval) {
			boolean roundMinTimeToZero = false;
			DateFilter dateFilter = getTimeFilter();
			if (dateFilter != null) {
				// If the current filter starts exactly at the beginning of a day, the interval is
				// reapplied with the minimum time rounded to zero, so a day-aligned window stays
				// day-aligned.
				roundMinTimeToZero = DateUtil.isBeginningOfDay(dateFilter.getMinDate());
			}
			setFixedInterval(fixedInterval, roundMinTimeToZero);
		}
	}
	
	protected void doSearch(SearchModelRequest request) {
		// The old runner is stopped before a new one is made. A new JobStatus is created, so
		// anyone holding the old status object no longer sees updates.
		stopCurrentSearch();
		resetPaging();
		status = new JobStatus();

		searchRunner = createSearchRunner(request);
		// On a query error no thread starts. The error details stay readable through
		// getErrorTitle, getErrorMessage and getErrorQuery, because searchRunner now points at the
		// failed runner.
		if (!searchRunner.isErrorQuery()) {
			String searchTerm = getSearchTerm();
			// History gets only non-empty terms, and only when the history flag is on.
			if (searchTerm != null && searchTerm.length() > 0 && isAddSearchesToHistory()) {
				searchHistoryManager.addSearchTerm(request.getUserContext(), searchTerm);
			}
			SearchRunnerQuery runnerQuery = createRunnerQuery();
			// createRunnerQuery returns null only if building the query threw. In that case the
			// old search is already stopped and nothing replaces it.
			if (runnerQuery != null) {
				searchRunner.setDoRunOverTime(request.isDoRunOverTime());
				searchRunner.setDoRunLogsResults(request.isDoRunLogsResults());
				// The result is created before the thread starts, because updateLogResult,
				// updateSearchResultRecord and the other callbacks use getCurrentResult() without
				// a null check.
				createSearchResult(getCurrentNode());
				searchRunner.setQuery(runnerQuery);
				//set search runner running mode
				if (searchRunner.isDoRunOverTime()) {
					searchRunner.setOverTimeRunning(true);
				}
				if (searchRunner.isDoRunLogsResults()) {
					searchRunner.setLogsResultsRunning(true);
				}
				searchRunnerThread = new Thread(searchRunner);
				searchRunnerThread.start();		
			}
		}
	}

	/**
	 * Stops and interrupts but keeps both references. Running-mode and error getters go on
	 * reporting the stopped runner, and handlePaging can restart it.
	 */
	public void stopCurrentSearch() {
		if (searchRunner != null) {
			searchRunner.stop();
		}
		if (searchRunnerThread != null) {
			searchRunnerThread.interrupt();
		}
	}
	
	protected void createSearchResult(SearchNode searchNode) {
		// Builds an empty result rooted at the given node. Its root element and the result itself
		// take start, end and steps from the context, and the first page view is built from the
		// current paging fields.
		searchResult = new SearchResult();
		searchResult.setRootNode(searchNode);

		SearchResultElement rootNodeResultElement = new SearchResultElement();
		rootNodeResultElement.setId(searchNode.getId());
		rootNodeResultElement.setName(searchNode.getName());
		rootNodeResultElement.setType(searchNode.getType());
		rootNodeResultElement.setSteps(context.getSteps());
		rootNodeResultElement.setStartTime(context.getStartTime());
		rootNodeResultElement.setEndTime(context.getEndTime());
		rootNodeResultElement.updateStartTimesBySlots();
		
		searchResult.setRootNodeResultElement(rootNodeResultElement);

		searchResult.setStartTime(context.getStartTime());
		searchResult.setEndTime(context.getEndTime());
		searchResult.setSteps(context.getSteps());
		searchResult.updateCurrentPageRecords(recordsPerPage, maxPagingLinks, currentRecordsPage, currentRecordsPageGroup, pagingNext, isEventsCollapsed());	
		searchResult.setProcessKnowledge(PROCESS_KNOWLEDGE);
	}
	
	protected void createResourceManager() {
		resourceMgr = new SearchResourcesManager();
		resourceMgr.init();
	}
	
	protected SearchRunner createSearchRunner(SearchModelRequest request) {
		// The resource manager is created once, on the first search, and then handed to every
		// runner.
		if (resourceMgr == null) {
			createResourceManager();
		}
		
		SearchRunner searchRunner = new SearchRunner(this);
		
		UserSearch userSearch = new UserSearch();
		userSearch.setSearchString(context.getSearchTerm());
		if (context.getTimeFilter() != null) {
			// The max date is moved on the object returned by clone(), not on the context's own
			// filter. For example, a max of 00:00:00.000 becomes 23:59:59.999 of the day before,
			// so the end bound is exclusive.
			DateFilter df = (DateFilter)(context.getTimeFilter().clone());			
			long newMaxDate = df.getMaxDate().getTime();
			//end one millisecond before the max date
			newMaxDate -= 1;
			df.setMaxDate(new Date(newMaxDate), false);
			SearchTerm dateFilterSearchTerm = df.getFilterEntriesAsSearchTerm();
			if (dateFilterSearchTerm != null) {
				userSearch.setDateSearch(dateFilterSearchTerm);
			}
		}
		userSearch.setUserContext(request.getUserContext());
		userSearch.setOnlyIndexed(true);
		userSearch.setFindAllWords(false);
		userSearch.setMatchWholeWordsOnly(true);
		userSearch.setQuickGroupByLogs(false);
		// These fixed options make every search an indexed search with whole-word matching that
		// needs any word, not all words.
		userSearch.setSearchMode(1);
		userSearch.setUseQueryFilterParser(true);
		// Runs after all the fields above are set.
		userSearch.updateSourcesToQueries();
		
		searchRunner.setUserSearch(userSearch);
			
		searchRunner.setResourceMgr(getResourceMgr());
		
		return searchRunner;
	}
	
	protected SearchRunnerQuery createRunnerQuery() {
		SearchRunnerQuery runnerQuery = null;
		try {
			runnerQuery = new SearchRunnerQuery(); 
			runnerQuery.setSearchTerm(context.getSearchTerm());
			runnerQuery.setTimeFilter(context.getTimeFilter());			
		} catch (Exception e) {
			log.error("Failed to get index logs", e);
		}
		
		return runnerQuery;
	}
	
	public int getRunningMode() {
		if (searchRunner != null) {
			return searchRunner.getRunningMode();
		} 
		
		// With no runner yet, the mode is 0 and both running flags are false.
		return 0;
	}
	
	public boolean isOverTimeRunning() {
		if (searchRunner != null) {
			return searchRunner.isOverTimeRunning();
		} 
		
		return false;
	}
	
	public boolean isLogsResultsRunning() {
		if (searchRunner != null) {
			return searchRunner.isLogsResultsRunning();
		} 
		
		return false;
	}
	
	public SearchResult getCurrentResult() {
		return searchResult;
	}
	
	public void updateSearchTime(float searchTime) {
		getCurrentResult().setSearchTime(searchTime);		
	}
			
	public void updateResultTimes(long startTime, long endTime, long steps) {
		getCurrentResult().updateResultTimes(startTime, endTime, steps);
	}
	
	public void updateLogResult(LogSearchResult logSearchResult, String searchString) {
		//update current result
		getCurrentResult().updateLogSearchResult(logSearchResult, searchString);
		getCurrentResult().updateCurrentPageRecords(recordsPerPage, maxPagingLinks, currentRecordsPage, currentRecordsPageGroup, pagingNext, isEventsCollapsed());
	}
	
	public void updatePagingData() {
		SearchResultElement rootNodeResultElement = getCurrentResult().getRootNodeResultElement();
		// The page count is taken from the root element's term frequency.
		long searchTermFrequency = rootNodeResultElement.getSearchTermFrequency();
		updatePagingData(searchTermFrequency);
	}
	
	public void updatePagingData(long numberOfResults) {
		// Rounds up so a partial last page counts. For example, 53 results at 25 per page gives
		// ceil(2.12) = 3 pages.
		numberOfPages = (int)Math.ceil((double)numberOfResults / recordsPerPage);
	}
	
	public void updateSearchResultRecord(SearchResultRecord searchResultRecord) {
		// New records take the current collapse state before they are added.
		searchResultRecord.setCollapsed(isEventsCollapsed());
		getCurrentResult().addSearchResultRecord(searchResultRecord);
		getCurrentResult().updateCurrentPageRecords(recordsPerPage, maxPagingLinks, currentRecordsPage, currentRecordsPageGroup, pagingNext, isEventsCollapsed());
	}
	
	/* method to update result model upon model update */
	public void updateCurrentResult(String action, UserContext userContext) {
		getCurrentResult().updateCurrentPageRecords(recordsPerPage, maxPagingLinks, currentRecordsPage, currentRecordsPageGroup, pagingNext, isEventsCollapsed());
		// Moving to another page group restarts the runner, because only the pages in view are
		// fetched. Single-page moves only rebuild the view.
		if (action.equals(ACTION_SHOW_PREV_RESULTS_GROUP) || action.equals(ACTION_SHOW_NEXT_RESULTS_GROUP)) {
			handlePaging();
		}
	}

	protected void handlePaging() {
		stopCurrentSearch();
		
		// The same runner object is restarted in logs-only mode, so the over-time part of the
		// search is not run again.
		searchRunner.setDoRunOverTime(false);
		searchRunner.setDoRunLogsResults(true);
		
		searchRunner.setLogsResultsRunning(true);
		
		searchRunnerThread = new Thread(searchRunner);
		searchRunnerThread.start();		
	}
	
	public static synchronized long getCounter() {
		// Cycles through 1, 2, ... 999, 0, 1. The first call returns 1 and the thousandth returns
		// 0. The method is synchronized, so concurrent callers never get the same step.
		COUNTER = (COUNTER + 1) % 1000;
		return COUNTER;
	}
	
	public boolean isAddSearchesToHistory() {
		return addSearchesToHistory;
	}

	public void setAddSearchesToHistory(boolean addSearchesToHistory) {
		this.addSearchesToHistory = addSearchesToHistory;
	}

	public SearchContext getContext() {
		return context;
	}

	public void setContext(SearchContext context) {
		this.context = context;
	}

	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
		// With no result yet, only the size is stored. Otherwise the page count is rebuilt and
		// paging goes back to the first page.
		if (getCurrentResult() != null) {			
			SearchUITableDataModel uiTableModel = getCurrentResult().getTableDataModel();
			if (uiTableModel == null) {
				updatePagingData();
			} else {
				SearchResultDataModel resultModel = uiTableModel.getDataModel();
				if (resultModel instanceof SearchResultTableDataModel) {
					// The table model's row count is used when rows exist. For example, 53 rows at
					// 10 per page gives 6 pages. Otherwise the term frequency is used.
					List rows = ((SearchResultTableDataModel)resultModel).getRows();
					if (rows != null) {
						updatePagingData(rows.size());
						resetPaging();
						return;
					} else {
						updatePagingData();
					}
				} else {				
					updatePagingData();
				}
			}
			resetPaging();
		}			
	}

	public int getMaxPagingLinks() {
		return maxPagingLinks;
	}

	public int getCurrentRecordsPage() {
		return currentRecordsPage;
	}

	public void setCurrentRecordsPage(int currentRecordsPage) {
		// Values outside 0 to numberOfPages-1 are ignored, not clamped.
		if (currentRecordsPage >= 0 && currentRecordsPage < numberOfPages) {
			this.currentRecordsPage = currentRecordsPage;
		}
	}

	public int getCurrentRecordsPageGroup() {
		return currentRecordsPageGroup;
	}

	public void decreaseCurrentRecordsPageGroup() {
		if (currentRecordsPageGroup > 0) {
			currentRecordsPageGroup--;
			pagingNext = false;
			// Jumps to the first page of the previous group. With maxPagingLinks 10 and page 23,
			// this gives 23 - 10 - 3 = 10. If the result is negative, for example from page 5, the
			// group still goes down but the page stays where it is.
			int newRecordsPage = currentRecordsPage - maxPagingLinks - (currentRecordsPage % maxPagingLinks);
			if (newRecordsPage >= 0) {
				currentRecordsPage = newRecordsPage;
			}
		}
	}

	public void decreaseCurrentRecordsPage() {
		if (currentRecordsPage > 0) {
			currentRecordsPage--;
		}
	}
	
	public void increaseCurrentRecordsPage() {
		// No upper bound is checked here.
		currentRecordsPage++;
	}
	
	public void increaseCurrentRecordsPageGroup() {
		currentRecordsPageGroup++;
		pagingNext = true;
		// Jumps to the first page of the next group. With 10 links and page 23, this gives 23 + 10
		// - 3 = 30. That is then clamped to the last page, for example 26 when there are 27 pages.
		int newRecordsPage = currentRecordsPage + maxPagingLinks - (currentRecordsPage % maxPagingLinks);
		currentRecordsPage = newRecordsPage;
		if (currentRecordsPage >= numberOfPages) {
			currentRecordsPage = numberOfPages - 1;
		}
	}

	public boolean isPagingNext() {
		return pagingNext;
	}
	
	/**
	 * Page and group go back to 0 and the direction to forward, but numberOfPages is left as it
	 * is.
	 */
	protected void resetPaging() {
		currentRecordsPage = 0;
		currentRecordsPageGroup = 0;
		pagingNext = true;
	}
	
	public int getNumberOfPages() {
		return numberOfPages;
	}

	protected HashMap getSearchedLbms() {
		synchronized (searchedLbms) {
			// Returns a snapshot, so callers can iterate it while other threads add or remove
			// entries.
			return (HashMap)searchedLbms.clone();
		}
	}
	
	protected HashMap getDisposerSearchedLbms() {
		synchronized (searchedLbms) {
			HashMap result = (HashMap)searchedLbms.clone();
			// When the map is empty, the disposer is told to stop and both references are dropped
			// inside the same lock. The next addSearchedLbm then starts a new disposer.
			if (result.isEmpty()) {
				searchedLbmsDisposer.setStop(true);
				searchedLbmsDisposer = null;
				searchedLbmsDisposerThread = null;
			}
			
			return result;
		}
	}
	
	protected SearchedLbm getSearchedLbm(String logId) {
		synchronized (searchedLbms) {
			return (SearchedLbm) searchedLbms.get(logId);
		}
	}

	protected LogBrowsingManager getSearchedLbmObject(String logId) {
		// Java locks are reentrant, so calling getSearchedLbm while already holding the lock is
		// fine.
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				return searchedLbm.getLbm();
			}
			
			return null;
		}
	}
	
	protected void addSearchedLbm(SearchedLbm searchedLbm) {
		synchronized (searchedLbms) {
			// An entry with the same log id replaces the old one. The replaced manager is not
			// disposed here.
			searchedLbms.put(searchedLbm.getLogId(), searchedLbm);
			// The disposer thread starts only on the first add while none is running, and only
			// when searched managers are kept open.
			if (searchedLbmsDisposer == null && KEEP_SEARCHED_LBMS_OPEN) {
				searchedLbmsDisposer = new SearchedLbmsDisposer(this);
				searchedLbmsDisposerThread = new Thread(searchedLbmsDisposer);
				searchedLbmsDisposerThread.start();
			}
		}		
	}
	
	protected void updateSearchedLbmLastUsageTimestamp(String logId, long timestamp) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				searchedLbm.setLastUsageTimestamp(timestamp);
			}
		}
	}
	
	protected void disposeSearchedLbm(String logId, long checkForIterval) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				// A positive interval keeps managers used recently. For example, with 60000 ms and
				// a last use 30 s ago, the manager stays. Zero or a negative value, such as the -1
				// from disposeAllSearchedLbms, forces disposal.
				if (checkForIterval > 0 && (System.currentTimeMillis() - searchedLbm.getLastUsageTimestamp() <= checkForIterval)) {
					return;
				}
				LogBrowsingManager lbm = searchedLbm.getLbm();
				if (lbm != null) {
					lbm.dispose();
				}
				searchedLbms.remove(logId);			
			}
		}
	}
		
	protected void disposeAllSearchedLbms() {
		if (searchedLbms != null) {
			synchronized (searchedLbms) {			
				// Iterates a snapshot because disposeSearchedLbm removes entries from the live
				// map. Removing from the map being iterated would throw
				// ConcurrentModificationException.
				Iterator it = getSearchedLbms().keySet().iterator();
				String logId = null;
				while (it.hasNext()) {
					logId = (String)it.next();
					disposeSearchedLbm(logId, -1);
				}
				
				searchedLbms.clear();
			}
		}
	}
	
	protected void clearDisposer() {
		synchronized (searchedLbms) {			
			// Only the disposer thread itself can clear these fields. A call from any other thread
			// leaves them alone.
			if (searchedLbmsDisposerThread != null && searchedLbmsDisposerThread == Thread.currentThread()) {
				searchedLbmsDisposerThread = null;
				searchedLbmsDisposer = null;
			} 
		}		
	}

	public long getMaxRecordsToFetch() {
		return maxRecordsToFetch;
	}

	public void setMaxRecordsToFetch(long maxRecordsToFetch) {
		// maxRecordsToFetch starts at -1 and only changes here.
		this.maxRecordsToFetch = maxRecordsToFetch;
	}

	public boolean isSortFromNewestToOldest() {
		return sortFromNewestToOldest;
	}

	public void setSortFromNewestToOldest(boolean sortFromNewestToOldest) {
		this.sortFromNewestToOldest = sortFromNewestToOldest;
	}

	public boolean isSortNoDateFirst() {
		return sortNoDateFirst;
	}

	public void setSortNoDateFirst(boolean sortNoDateFirst) {
		this.sortNoDateFirst = sortNoDateFirst;
	}

	//error handling
	
	public boolean isErrorQuery() {
		if (searchRunner != null && searchRunner.isErrorQuery()) {
			return true;
		} 
		
		return false;
	}
	
	public String getErrorTitle() {
		// With no runner, all three error getters return "".
		return (searchRunner != null ? searchRunner.getErrorTitle() : "");
	}
	
	public String getErrorMessage() {
		return (searchRunner != null ? searchRunner.getErrorMessage() : "");
	}
	
	public String getErrorQuery() {
		return (searchRunner != null ? searchRunner.getErrorQuery() : "");
	}
	
	//view
	public String getViewBy() {
		return context.getViewBy();
	}
	public void setViewBy(String viewBy) {
		// Setters in this section copy the old value into previousContext and then set the new
		// one. Changes to view settings and nodes never start a search by themselves.
		previousContext.setViewBy(context.getViewBy());
		context.setViewBy(viewBy);
		resetPaging();
	}
	public String getViewType() {
		return context.getViewType();
	}
	public void setViewType(String viewType) {
		previousContext.setViewType(context.getViewType());
		context.setViewType(viewType);
		resetPaging();
	}
	
	public String getViewGroupType() {
		return context.getViewGroupType();
	}
	public void setViewGroupType(String viewGroupType) {
		// Unlike view by and view type, changing the group type keeps the current page.
		previousContext.setViewGroupType(context.getViewGroupType());		
		context.setViewGroupType(viewGroupType);
	}
	
	public boolean isDashboardAnalysisActive() {
		return context.isDashboardAnalysisActive();
	}
	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		previousContext.setDashboardAnalysisActive(context.isDashboardAnalysisActive());
		context.setDashboardAnalysisActive(dashboardAnalysisActive);
		// Cached HTML is cleared on every record, so each record renders again under the new
		// dashboard mode.
		clearRecordsDisplayHtml();
	}
	protected void clearRecordsDisplayHtml() {
		SearchResult searchResult = getCurrentResult();
		if (searchResult != null) {
			List searchResultRecords = searchResult.getSearchResultRecords();
			if (searchResultRecords != null && searchResultRecords.size() > 0) {
				SearchResultRecord searchResultRecord = null;
				for (int i = 0; i < searchResultRecords.size(); i++) {
					searchResultRecord = (SearchResultRecord)searchResultRecords.get(i);
					searchResultRecord.clearRecordDisplayHtml();
				}
			}
		}
	}
	
	public boolean isEventsCollapsed() {
		return context.isEventsCollapsed();
	}
	public void setEventsCollapsed(boolean eventsCollapsed) {
		previousContext.setEventsCollapsed(context.isEventsCollapsed());		
		context.setEventsCollapsed(eventsCollapsed);
		SearchResult currentResult = getCurrentResult();
		if (currentResult != null) {
			// Only records on the current page are changed here. Records added later get the state
			// through updateSearchResultRecord.
			List currentPageRecords = currentResult.getCurrentPageRecords();
			if (currentPageRecords != null && currentPageRecords.size() > 0) {
				SearchResultRecord resultRecord = null;
				for (int i = 0; i < currentPageRecords.size(); i++) {
					resultRecord = (SearchResultRecord)currentPageRecords.get(i);
					resultRecord.setCollapsed(eventsCollapsed);
				}
			}
		}
	}

	protected void updateVisibleResultElements() {
	}
	
	//visibility/navigation
	public List getNodesList() {
		return context.getNodesList();
	}
	public boolean isRootNode() {
		return context.isRootNode();
	}
	public SearchNode getCurrentNode() {
		return context.getCurrentNode();
	}
	public String getCurrentNodeName() {
		return context.getCurrentNodeName();
	}
	public void addNode(SearchNode node) {
		// previousContext receives the same list object that getNodesList returns before the
		// change.
		previousContext.setNodesList(context.getNodesList());
		context.addNode(node);
		resetPaging();
	}
	public void setCurrentNode(String nodeId) {
		previousContext.setNodesList(context.getNodesList());
		context.setCurrentNode(nodeId);
		resetPaging();
	}
	public SearchNode removeLastNode() {
		previousContext.setNodesList(context.getNodesList());
		SearchNode lastNode = context.removeLastNode();
		resetPaging();
		return lastNode;
	}	
	public void resetNodesList() {
		previousContext.setNodesList(context.getNodesList());
		context.resetNodesList();
	}
	public void addSelectedNode(String id, String type) {
		setNodeVisibility(id, type, true);
	}
	public void removeSelectedNode(String id, String type) {
		setNodeVisibility(id, type, false);
	}
	protected void setNodeVisibility(String id, String type, boolean isSelected) {
	}
	public int getNumberOfVisibleNodes() {
		return 0;
	}
	public SearchNode getCurrentModuleNode() {
		return context.getCurrentModuleNode();
	}
	public SearchNode getServerNode() {
		return context.getServerNode();
	}
	public List getApplicationNodes() {
		return context.getApplicationNodes();
	}
	public SearchNode getCurrentApplicationNode() {
		return context.getCurrentApplicationNode();
	}
	public SearchNode getLogNode() {
		return context.getLogNode();
	}
	public SearchContextFilter getContextFilter() {
		return context.getContextFilter();
	}
	public void setContextFilter(SearchContextFilter contextFilter) {
		previousContext.setContextFilter(context.getContextFilter());
		// A different filter, compared with equals, makes the next updateModel search again.
		context.setContextFilter(contextFilter);
		resetPaging();
	}

	//search
	public String getSearchTerm() {
		return context.getSearchTerm();
	}
	public void setSearchTerm(String searchTerm) {
		// searchTerm must not be null, since equals is called on it. An unchanged term leaves
		// previousContext and paging as they are.
		if (!searchTerm.equals(context.getSearchTerm())) {
			previousContext.setSearchTerm(context.getSearchTerm());
			context.setSearchTerm(searchTerm);
			resetPaging();
		}
	}
			
	//time
	public long getMsToRound() {
		return context.getMsToRound();
	}
	public String[] getFixedIntervals() {
		return context.getFixedIntervals();
	}
	public String[] getFixedIntervalsNames() {
		return context.getFixedIntervalsNames();
	}
	public String getFixedIntervalByIndex(int index) {
		return context.getFixedIntervalByIndex(index);
	}
	public String getFixedIntervalName() {
		return context.getFixedIntervalName();
	}
	public String getFixedInterval() {
		return context.getFixedInterval();
	}
	public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
		// The whole time context is copied to previousContext before the change, so
		// timeSettingsHaveChanged can compare both bounds.
		previousContext.setTimeContext(context.getTimeContext());
		context.setFixedInterval(fixedInterval, roundMinTimeToZero);
		resetPaging();
		// A new fixed interval or a typed time filter also clears the stack of graph zoom-in
		// filters. Calendar and graph zooms keep it.
		clearZoomInDateFilters();
	}
	public boolean allowZoomInCalendar() {
		return context.allowZoomInCalendar();
	}	
	public void zoomInCalendar() {
		previousContext.setTimeContext(context.getTimeContext());
		context.zoomInCalendar();
		resetPaging();
	}
	public boolean allowZoomOutCalendar() {
		return context.allowZoomOutCalendar();
	}
	public void zoomOutCalendar() {
		previousContext.setTimeContext(context.getTimeContext());
		context.zoomOutCalendar();
		resetPaging();
	}
	public DateFilter getTimeFilter() {
		return context.getTimeFilter();
	}
	public void setTimeFilter(DateFilter timeFilter) {
		previousContext.setTimeContext(context.getTimeContext());
		context.setTimeFilter(timeFilter);
		resetPaging();
	}
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
		// By default, evenIfNull is false.
		updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
	}
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {
		previousContext.setTimeContext(context.getTimeContext());
		context.updateTimeFilter(dateFormat, minDateStr, maxDateStr, evenIfNull);
		resetPaging();
		clearZoomInDateFilters();
	}
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		previousContext.setTimeContext(context.getTimeContext());
		context.updateDefaultCustomTimeFilter(minDate, maxDate, evenIfNull);
		resetPaging();		
	}
	public void zoomInGraph(String startTimeStr, String endTimeStr) {
		previousContext.setTimeContext(context.getTimeContext());
		context.zoomInGraph(startTimeStr, endTimeStr);
		resetPaging();
	}
	public void zoomOutGraph() {
		previousContext.setTimeContext(context.getTimeContext());
		context.zoomOutGraph();
		resetPaging();
	}
	public List getZoomInDateFilters() {
		return context.getZoomInDateFilters();
	}
	public DateFilter getLastZoomInDateFilter() {
		return context.getLastZoomInDateFilter();
	}
	public void clearZoomInDateFilters() {		
		context.clearZoomInDateFilters();
	}
	public void previousGraphTime() {
		previousContext.setTimeContext(context.getTimeContext());
		// Unlike the other time changes, stepping the graph window back or forward keeps the
		// current page.
		context.previousGraphTime();
	}	
	public void nextGraphTime() { 
		previousContext.setTimeContext(context.getTimeContext());
		context.nextGraphTime();
	}

	//user context
	public UserContext getUserContext() {
		return context.getUserContext();
	}
	public void setUserContext(UserContext userContext) {
		// Sets the user context directly, without recording the old one in previousContext.
		context.setUserContext(userContext);
	}

	//resource manager
	public SearchResourcesManager getResourceMgr() {
		return resourceMgr;
	}
	/**
	 * The manager set here replaces the one createSearchRunner would otherwise create on first
	 * use.
	 */
	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
	}

	//status
	public JobStatus getStatus() {
		return status;
	}

	public String getCurrentStatus() {
		// Reads the status of the latest job only, because doSearch replaces the status object
		// each time.
		return status.getCurrentStatus();
	}
}

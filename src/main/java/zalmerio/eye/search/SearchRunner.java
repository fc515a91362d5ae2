/*
 * Runs one search on a thread of its own and fills a SearchModel in three stages: each log's hits
 * over time, then the matched records, then a page of the result table. run drives the stages.
 * readRecords orders every log's time blocks by start time in the model's sort direction and has
 * readBlockRecords page through each log's view until MAX_RECORDS_TO_READ records are added, using
 * getLbm, toLogReference, getRecordsFilter and isInTimeFilter. The user search, resources manager
 * and query are set before run. stop is called from another thread: it raises the volatile isStop
 * that every loop checks and cancels the searcher.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.resources.SearchLogsResourcesManager;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.SearchUIDataModelRunner;
import zalmerio.eye.search.ui.model.SearchUIInformation;
import zalmerio.eye.search.ui.model.SearchUIQuery;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.DateUtil;

/**
 * Runs the search of a search page on its own thread and feeds the search model as results come:
 * first the hits of each log over time (the graph and the logs tree), then the matched records
 * themselves, read from the logs block by block in time order, and the page of the result's table
 * model.
 */
public class SearchRunner implements Runnable {

	protected static final Logger log = Logger.getLogger(SearchRunner.class);

	/**
	 * Bit flags that getRunningMode combines, so a mode of 3 means both stages.
	 */
	public static final int OVER_TIME_RUNNING_MODE = 1;

	public static final int LOGS_RESULTS_RUNNING_MODE = 2;

	/**
	 * At most this many matched records are read for the records list.
	 */
	public static final int MAX_RECORDS_TO_READ = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"zalmerio.eye.search.maxRecordsToRead", 1000);

	/** the records of a result block are read through the log's view this many at a time */
	protected static final int BLOCK_PAGE_SIZE = 100;

	protected SearchModel model;

	protected UserSearch userSearch;

	protected SearchResourcesManager resourceMgr;

	protected SearchRunnerQuery query;

	/**
	 * Both stages run unless a caller clears these flags before run.
	 */
	protected boolean doRunOverTime = true;

	protected boolean doRunLogsResults = true;

	protected volatile boolean overTimeRunning = false;

	protected volatile boolean logsResultsRunning = false;

	/**
	 * Volatile because stop runs on another thread than run; every loop reads it at each step.
	 */
	protected volatile boolean isStop = false;

	public SearchRunner(SearchModel model) {
		this.model = model;
	}

	public void run() {
		// The status may be null; every use below checks it.
		JobStatus status = model.getStatus();
		try {
			// With no search, or a search string that failed to parse, the run ends at once; the
			// finally block still marks the status finished.
			if (userSearch == null || isErrorQuery()) {
				return;
			}
			if (status != null) {
				status.setCurrentStatus("Searching " + userSearch.getSearchString());
			}
			// The search runs here, on this thread, before either stage.
			userSearch.doSearch();
			SearchResults results = userSearch.getResults();
			List logResults = new ArrayList();
			// Only LogSearchResult entries are kept. With a null result set the list stays empty,
			// so the over-time stage updates no log and readRecords finds no blocks.
			for (int i = 0; results != null && i < results.length(); i++) {
				if (results.getResult(i) instanceof LogSearchResult) {
					logResults.add(results.getResult(i));
				}
			}
			if (doRunOverTime && !isStop) {
				for (int i = 0; i < logResults.size() && !isStop; i++) {
					LogSearchResult logResult = (LogSearchResult) logResults.get(i);
					// A log with no over-time data gets an empty one before the model sees it.
					if (logResult.getResultsOverTime() == null) {
						logResult.setResultsOverTime(new ArrayList());
					}
					model.updateLogResult(logResult, userSearch.getSearchString(logResult.getLogId()));
				}
				// Paging is updated once, after every log is in, not once per log.
				model.updatePagingData();
			}
			// The search time is reported even when the over-time stage is skipped or stopped.
			model.updateSearchTime(userSearch.getSearchTime());
			// Cleared before the records stage, so getRunningMode stops reporting the over-time
			// stage while records are read.
			overTimeRunning = false;
			if (doRunLogsResults && !isStop) {
				if (status != null) {
					status.setCurrentStatus("Reading the matched records");
				}
				readRecords(logResults);
				// Runs after readRecords even if that stopped early; updateTableDataModel checks
				// isStop itself.
				updateTableDataModel();
			}
		} catch (Exception e) {
			// Runnable.run cannot throw checked exceptions, so a failure is logged and marked on
			// the status instead.
			log.error("Failed to run search " + (userSearch == null ? "" : userSearch.getSearchString()), e);
			if (status != null) {
				status.setFailed(true);
			}
		} finally {
			// This block runs on every path, early return and failure included, so a poller always
			// sees both flags cleared and the status finished.
			overTimeRunning = false;
			logsResultsRunning = false;
			if (status != null) {
				status.setFinish(true);
			}
		}
	}

	/**
	 * Reads the matched records of the result blocks of all logs and adds them to the model, the
	 * latest first when the model sorts from newest to oldest, else the earliest first.
	 */
	protected void readRecords(List logResults) throws Exception {
		List blocks = new ArrayList();
		for (int i = 0; i < logResults.size(); i++) {
			LogSearchResult logResult = (LogSearchResult) logResults.get(i);
			LogSearchResult[] overTime = logResult.getResultsOverTime();
			// A log with over-time blocks contributes each block. A log without them contributes
			// itself as one block, but only when it has a start reference to read from.
			if (overTime != null && overTime.length > 0) {
				for (int j = 0; j < overTime.length; j++) {
					// A block without a log id takes its log's, so readBlockRecords can open the
					// right log.
					if (overTime[j].getLogId() == null) {
						overTime[j].setLogId(logResult.getLogId());
					}
					blocks.add(overTime[j]);
				}
			} else if (logResult.getStartRef() != null) {
				blocks.add(logResult);
			}
		}
		LogSearchResult[] sorted = (LogSearchResult[]) blocks.toArray(new LogSearchResult[blocks.size()]);
		final boolean newestFirst = model.isSortFromNewestToOldest();
		// Arrays.sort on objects is stable, so blocks with equal start times keep their log order.
		// For example, starts 100, 300 and 200 sort to 100, 200, 300, or to 300, 200, 100 when
		// newest first.
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				long t1 = ((LogSearchResult) o1).getStartTime();
				long t2 = ((LogSearchResult) o2).getStartTime();
				int result = t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
				return newestFirst ? -result : result;
			}
		});
		int count = 0;
		// Each block gets only the remaining allowance. For example, with 1000 allowed and 700
		// already added, the next block may add at most 300, and the loop ends once the count
		// reaches 1000.
		for (int i = 0; i < sorted.length && !isStop && count < MAX_RECORDS_TO_READ; i++) {
			count += readBlockRecords(sorted[i], MAX_RECORDS_TO_READ - count);
		}
	}

	/**
	 * Reads the records of one result block from its start reference, through the log's view (so
	 * under its licence check); its matched records are given by their number in the block, or
	 * else are those the log's search string accepts.
	 *
	 * @return the number of records added
	 */
	protected int readBlockRecords(LogSearchResult block, int max) throws Exception {
		String logId = block.getLogId();
		DataReference startRef = block.getStartRef();
		// A block without a log id or start reference, or with no allowance left, adds nothing.
		if (logId == null || startRef == null || max <= 0) {
			return 0;
		}
		LogBrowsingManager lbm = getLbm(logId);
		if (lbm == null) {
			return 0;
		}
		// Records are read only through the log's linear data source; a log without one adds
		// nothing.
		LinearDataBuilder dataBuilder = lbm.getDefaultLinearDataBuilder();
		LinearDataSource lds = dataBuilder == null ? null : dataBuilder.getLinearDataSource();
		if (lds == null) {
			return 0;
		}
		// The comparator decides where the block ends; when it is null the end check is never
		// made.
		Comparator comparator = lds.getDataRefComparator();
		// Both bounds are converted so that they compare with the references of the records as
		// read from the log.
		startRef = toLogReference(startRef, block, lds);
		DataReference endRef = toLogReference(block.getEndRef(), block, lds);
		HashSet matched = block.getMatchedRecord();
		// The largest matched record number bounds the loop; -1 means no numbers are known, and
		// the block is then read up to its end reference or the end of the log. For example,
		// matched {2, 5, 9} reads records 0 to 9 and keeps 2, 5 and 9.
		int maxRecord = -1;
		if (matched != null && !matched.isEmpty()) {
			for (java.util.Iterator it = matched.iterator(); it.hasNext();) {
				maxRecord = Math.max(maxRecord, ((Integer) it.next()).intValue());
			}
		}
		// -1 when the log has no record mask; then no record gets a date, and every record passes
		// the time filter.
		int dateIndex = lbm.getRecordMask() == null ? -1 : lbm.getRecordMask().getDateColumnIndex();
		// the index tells the block, and the search string tells its matching records
		AbstractQueryFilter filter = matched != null && !matched.isEmpty() ? null : getRecordsFilter(logId, lbm);
		List blockRecords = new ArrayList();
		// the records are read through the log's view, page by page from the block's start
		LinearDataQuery page = new LinearDataQuery(0, null, logId, BLOCK_PAGE_SIZE);
		// Only the first page starts from the block's start reference; each later page starts from
		// the last record read.
		page.setDataReference(startRef);
		page.setDoingUpdate(false);
		List pageRecords = new ArrayList();
		// recordNumber counts records from the block start across all pages, and matched numbers
		// refer to it; inPage indexes the current page.
		for (int recordNumber = 0, inPage = 0; !isStop && (maxRecord == -1 || recordNumber <= maxRecord); recordNumber++, inPage++) {
			// The current page is used up. On the first pass pageRecords is empty and inPage is 0,
			// so the first page is fetched here.
			if (inPage == pageRecords.size()) {
				Record last = pageRecords.isEmpty() ? null : (Record) pageRecords.get(pageRecords.size() - 1);
				if (last instanceof LinearRecord) {
					// the next page is read from the previous page's last record, which is skipped
					page.setDataReference(((LinearRecord) last).getDataReference());
				}
				pageRecords = lbm.getEntries(page).getRecResult().getRecords();
				// A new query object serves the next fetch; its start reference is set from the
				// last record just before that fetch.
				page = new LinearDataQuery(0, null, logId, BLOCK_PAGE_SIZE);
				page.setDoingUpdate(false);
				// A follow-on page begins with the previous page's last record, so reading resumes
				// at index 1. For example, with pages of 100, record number 100 is the second
				// entry of the second page.
				inPage = last instanceof LinearRecord ? 1 : 0;
			}
			Record rec = inPage < pageRecords.size() ? (Record) pageRecords.get(inPage) : null;
			// An empty page, or a follow-on page holding only the repeated record, ends the block.
			if (rec == null) {
				break;
			}
			DataReference ref = rec instanceof LinearRecord ? ((LinearRecord) rec).getDataReference() : null;
			// The end reference stops reading only when no record numbers bound the block; the end
			// record itself is excluded, because a comparison of 0 also breaks.
			if (maxRecord == -1 && endRef != null && ref != null && comparator != null && comparator.compare(ref, endRef) >= 0) {
				break;
			}
			// With record numbers, only the listed numbers are kept. Without them the parsed
			// search string decides, and when there is no filter every record is kept.
			if (matched != null && !matched.isEmpty() ? !matched.contains(new Integer(recordNumber)) : (filter != null && !filter.isRecordAccepted(rec))) {
				continue;
			}
			// A record whose date field is not a Date gets no date, so the time filter never drops
			// it.
			Date recordDate = dateIndex >= 0 && rec.getFieldAt(dateIndex) instanceof Date ? (Date) rec.getFieldAt(dateIndex) : null;
			if (!isInTimeFilter(recordDate)) {
				continue;
			}
			SearchResultRecord resultRecord = new SearchResultRecord();
			resultRecord.setLogId(logId);
			resultRecord.setLbm(lbm);
			resultRecord.setRecord(rec);
			resultRecord.setDataReference(ref);
			resultRecord.setDateColumnIndex(dateIndex);
			resultRecord.setRecordDate(recordDate);
			blockRecords.add(resultRecord);
		}
		// Within a block records are gathered in reading order; reversing them matches the
		// newest-first order that readRecords gave the blocks.
		if (model.isSortFromNewestToOldest()) {
			Collections.reverse(blockRecords);
		}
		int added = 0;
		// Only the allowance reaches the model. For example, 40 collected records with max 25 add
		// the first 25 after any reversal, and a stop ends the adding early.
		for (; added < blockRecords.size() && added < max && !isStop; added++) {
			model.updateSearchResultRecord((SearchResultRecord) blockRecords.get(added));
		}
		// The log is marked as just used wherever it is kept: in the resources manager when that
		// holds it, otherwise through the model.
		SearchedLbm searchedLbm = resourceMgr == null ? null : resourceMgr.getLogsResourcesManager().getSearchedLbm(logId);
		if (searchedLbm != null) {
			searchedLbm.setLastUsageTimestamp(System.currentTimeMillis());
		} else {
			model.updateSearchedLbmLastUsageTimestamp(logId, System.currentTimeMillis());
		}
		return added;
	}

	/**
	 * Feeds the result's table model: on a new search its data model is the result model of the
	 * query run as the search gadgets run it (the matched records, or the table of a query with
	 * functions), and its page of events is read from it at the model's paging.
	 */
	protected void updateTableDataModel() {
		SearchResult result = model.getCurrentResult();
		SearchUITableDataModel tableModel = result == null ? null : result.getTableDataModel();
		// There is nothing to feed without a table model or a query, or after a stop.
		if (tableModel == null || query == null || isStop) {
			return;
		}
		// The data model is built only while the table model has none; later calls only read a new
		// page from the existing one.
		if (tableModel.getDataModel() == null) {
			SearchDataRequest request = new SearchDataRequest();
			// A null search term runs as an empty query.
			request.setQuery(query.getSearchTerm() == null ? "" : query.getSearchTerm());
			request.setUserContext(userSearch.getUserContext());
			DateFilter timeFilter = query.getTimeFilter();
			// The time range and step are set only when both bounds exist; with an open range this
			// code leaves those request fields alone.
			if (timeFilter != null && timeFilter.getMinDate() != null && timeFilter.getMaxDate() != null) {
				request.setStartTime(timeFilter.getMinDate().getTime());
				request.setEndTime(timeFilter.getMaxDate().getTime());
				request.setStep(DateUtil.getSteps(request.getStartTime(), request.getEndTime()));
			}
			request.updateComplexQuery();
			SearchQueryExecuter executer = new SearchQueryExecuter();
			executer.setDataRequest(request);
			if (resourceMgr != null) {
				executer.setResourceMgr(resourceMgr);
			}
			executer.init();
			executer.executeSearch();
			SearchDataResult dataResult = executer.getDataResult();
			// A result without a model, or a stop during execution, leaves the data model null, so
			// the next call builds it again.
			if (dataResult.getResultModel() == null || isStop) {
				return;
			}
			// Paging, fetch limit and sort order are copied from the model, so the table pages and
			// sorts as the search page does.
			SearchUIInformation uiInformation = new SearchUIInformation();
			uiInformation.setRecordsPerPage(model.getRecordsPerPage());
			uiInformation.setMaxPagingLinks(model.getMaxPagingLinks());
			uiInformation.setMaxRecordsToFetch(model.getMaxRecordsToFetch());
			uiInformation.setSortFromNewestToOldest(model.isSortFromNewestToOldest());
			tableModel.setUiInformation(uiInformation);
			tableModel.setDataResult(dataResult);
			tableModel.setDataModel(dataResult.getResultModel());
			tableModel.init();
		}
		// Runs on this thread and reads the model's current page, whether the data model was built
		// just now or earlier.
		new SearchUIDataModelRunner(tableModel, new SearchUIQuery(model.getCurrentRecordsPage())).run();
	}

	/**
	 * @return the log's browsing manager kept open by the search's resources (by the model when
	 *         the runner has none), opened and kept there when there is none
	 */
	protected LogBrowsingManager getLbm(String logId) {
		SearchLogsResourcesManager logsResources = resourceMgr == null ? null : resourceMgr.getLogsResourcesManager();
		// Opened logs are kept by the resources manager when there is one and by the model
		// otherwise; a newly opened log is stored in the same place this method looks.
		LogBrowsingManager lbm = logsResources != null ? logsResources.getSearchedLbmObject(logId) : model.getSearchedLbmObject(logId);
		if (lbm == null) {
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
			if (lbm == null) {
				log.error("Failed to open searched log " + logId);
				return null;
			}
			lbm.setUsingProxy(false);
			SearchedLbm searchedLbm = new SearchedLbm(logId, lbm);
			// Stamped at opening, so a newly opened log counts as just used.
			searchedLbm.setLastUsageTimestamp(System.currentTimeMillis());
			if (logsResources != null) {
				logsResources.addSearchedLbm(searchedLbm);
			} else {
				model.addSearchedLbm(searchedLbm);
			}
		}
		return lbm;
	}

	/**
	 * A search that loads no data source gives the references within the block's file; a log of
	 * several files needs them as references within the log.
	 */
	protected DataReference toLogReference(DataReference ref, LogSearchResult block, LinearDataSource lds) {
		// Only a plain reference from a multi-file log, with the block's source file known, is
		// converted; a null reference, another kind of source or a reference that is already
		// multi-file is returned as it is.
		if (ref != null && lds instanceof MultiFilesDataSource && !(ref instanceof MultiFilesDataReference) && block.getSourceName() != null) {
			return DefaultSearcher.createFileDataReference(ref.getKey(), block.getSourceName(), -1);
		}
		return ref;
	}

	/**
	 * @return the log's search string as a records filter, null when it cannot be parsed
	 */
	protected AbstractQueryFilter getRecordsFilter(String logId, LogBrowsingManager lbm) {
		String searchString = userSearch.getSearchString(logId);
		// A blank search string gives no filter, so readBlockRecords keeps every record of the
		// block.
		if (searchString == null || searchString.trim().length() == 0) {
			return null;
		}
		// A parse failure is logged and also gives no filter, so an unparsable string keeps every
		// record rather than none.
		try {
			AbstractQueryFilter filter = new QueryFilterParser().parseQuery(searchString, lbm.getRecordMask());
			if (filter != null) {
				filter.update();
			}
			return filter;
		} catch (Exception e) {
			log.error("Failed to parse search string " + searchString + " of log " + logId, e);
			return null;
		}
	}

	/**
	 * @return false only for a dated record outside the time filter of the query
	 */
	protected boolean isInTimeFilter(Date recordDate) {
		DateFilter timeFilter = query == null ? null : query.getTimeFilter();
		if (recordDate == null || timeFilter == null) {
			return true;
		}
		Date min = timeFilter.getMinDate();
		Date max = timeFilter.getMaxDate();
		// The range is half-open: a date equal to min passes, and one equal to max does not. For
		// example, min 10:00 and max 11:00 keep 10:00 and 10:59 but drop 11:00. A missing bound
		// leaves that side open.
		return (min == null || !recordDate.before(min)) && (max == null || recordDate.before(max));
	}

	public void stop() {
		// Setting the flag first stops the run loops at their next check; the searcher is also
		// asked to cancel its index search.
		isStop = true;
		if (userSearch != null && userSearch.getSearcher() != null) {
			userSearch.getSearcher().cancel();
		}
	}

	/**
	 * @return true when the search string could not be parsed
	 */
	public boolean isErrorQuery() {
		// Only the presence of an error message decides; the error title and query are not
		// checked.
		return userSearch != null && userSearch.getErrorMessage() != null;
	}

	public String getErrorTitle() {
		return userSearch == null ? null : userSearch.getErrorTitle();
	}

	public String getErrorMessage() {
		return userSearch == null ? null : userSearch.getErrorMessage();
	}

	public String getErrorQuery() {
		return userSearch == null ? null : userSearch.getErrorQuery();
	}

	/**
	 * @return 0 when the runner is done; else OVER_TIME_RUNNING_MODE and/or
	 *         LOGS_RESULTS_RUNNING_MODE
	 */
	public int getRunningMode() {
		// For example, with both flags set the mode is 1 | 2 = 3, and with neither it is 0.
		int mode = 0;
		if (overTimeRunning) {
			mode |= OVER_TIME_RUNNING_MODE;
		}
		if (logsResultsRunning) {
			mode |= LOGS_RESULTS_RUNNING_MODE;
		}
		return mode;
	}

	/**
	 * Set before run; run returns at once when this is null.
	 */
	public void setUserSearch(UserSearch userSearch) {
		this.userSearch = userSearch;
	}

	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
	}

	/**
	 * Without a query no time filter applies to the records, and updateTableDataModel does
	 * nothing.
	 */
	public void setQuery(SearchRunnerQuery query) {
		this.query = query;
	}

	public boolean isDoRunOverTime() {
		return doRunOverTime;
	}

	public void setDoRunOverTime(boolean doRunOverTime) {
		this.doRunOverTime = doRunOverTime;
	}

	public boolean isDoRunLogsResults() {
		return doRunLogsResults;
	}

	public void setDoRunLogsResults(boolean doRunLogsResults) {
		this.doRunLogsResults = doRunLogsResults;
	}

	public boolean isOverTimeRunning() {
		return overTimeRunning;
	}

	/**
	 * run itself only clears these flags; it never sets them.
	 */
	public void setOverTimeRunning(boolean overTimeRunning) {
		this.overTimeRunning = overTimeRunning;
	}

	public boolean isLogsResultsRunning() {
		return logsResultsRunning;
	}

	public void setLogsResultsRunning(boolean logsResultsRunning) {
		this.logsResultsRunning = logsResultsRunning;
	}
}

/*
 * Merges the records of several logs into one stream of search results that can be paged forward
 * or backward. init and updateLbms run one LbmLoader per log on a ThreadsUtilization pool; each
 * loader opens the log's browsing manager, applies the search filters, positions it and registers
 * its first record as that log's head in searchResultRecords. doOp emits the head in slot 0, pulls
 * that log's next or previous entries into it, and re-sorts the heads with the comparator, so slot
 * 0 again holds the next record in merge order. sort and limit instead gather events into
 * rowsEvents, after which doOp pages through that list by currentIndex. Positions live in a
 * SearchDataRecordsRef that goStart, goEnd and goToRef use to rebuild the heads on the next fetch.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.resources.SearchLogsResourcesManager;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * The heads array being null is what makes checkForInit run init on the first next or prev call;
 * the transient fields hold per-session state that is rebuilt from logIds and ref.
 */
public class SearchResultRecordsModel extends SearchResultDataModel {

	private static final long serialVersionUID = 667176297742030618L;

	/**
	 * Read from configuration with a default of 10; createThreadsUtilization caps it at the number
	 * of logs, and loadLbms loads nothing when it is zero or negative.
	 */
	protected int THREAD_COUNT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"zalmerio.eye.search.logLoaderThreadsCount", 10);

	/**
	 * Orders the heads array; its direction is kept equal to forward by setForward.
	 */
	protected transient SearchResultRecordsComparator recordsComparator = new SearchResultRecordsComparator();

	/**
	 * Ids of the logs being merged; getMetaData may narrow it to logs that carry a view column,
	 * and an empty array makes doOp return no events.
	 */
	protected String[] logIds;

	/**
	 * Per-log filter collections; when a log has an entry, updateFilter installs it instead of
	 * building the date and query filters, and updateAcceptedFilters tests emitted records against
	 * it.
	 */
	protected transient HashMap logIdToFilterCollection = new HashMap();

	/**
	 * One head per log, filled by loader threads in completion order and then sorted; doOp stops
	 * once slot 0 is null or holds no record.
	 */
	protected transient SearchResultRecord[] searchResultRecords;
	
	/**
	 * Rows after the first returned by a loader's initial fetch, listed under the head record they
	 * followed; doOp removes and emits the list right after that head.
	 */
	protected transient HashMap multiRecordSearchResultRecords = new HashMap();

	/**
	 * Next free slot in searchResultRecords; reset to 0 by updateLbms and advanced under the
	 * instance lock by addSearchResultRecord.
	 */
	protected int index = 0;

	protected long maxRecordsToFetch;

	protected boolean logsResultsRunning = false;

	/**
	 * Pool that runs the LbmLoader consumers for the current rebuild of the heads.
	 */
	protected transient ThreadsUtilization threadsUtilization;

	/**
	 * Direction of the next fetch; change it through setForward so the comparator follows.
	 */
	protected boolean forward = true;

	/**
	 * Assigned by each LbmLoader constructor; dispose reads KEEP_SEARCHED_LBMS_OPEN from it to
	 * decide whether managers are closed or left cached.
	 */
	protected transient SearchLogsResourcesManager slrm = null;

	/**
	 * Set by goStart, goEnd and goToRef so the next streaming doOp rebuilds the heads from the new
	 * position; cleared in updateLbms even when loading fails.
	 */
	protected boolean needToUpdateLbms = false;
	
	/**
	 * Last streaming position, holding a data reference per log; goStart and goEnd clear it so
	 * loaders begin at the first or last entry instead.
	 */
	protected transient SearchDataRecordsRef ref = null;
	
	/**
	 * Null while streaming from the logs; once sort or limit fills it, doOp and eventsCount work
	 * on this list only.
	 */
	protected transient ArrayList rowsEvents = null;
	
	/**
	 * Cursor into rowsEvents; when moving backward it points one past the next row to return.
	 */
	protected long currentIndex = 0;
	
	protected SearchDataModelRecordsMeta meta = null;
	
	/**
	 * Comparator setting captured at construction; limit compares against it before changing the
	 * comparator's no-date ordering.
	 */
	protected boolean isNoDateFirst = recordsComparator.isSortNoDateFirst();
	
	/**
	 * When set, updateFilter uses it as the date filter's minimum instead of the request start
	 * time; goToRef sets it only while rescanning.
	 */
	protected Date verifyStartTime = null;


	@Override
	public String getType() {
		return "records";
	}


	@Override
	public void cancel() {
		setCancel(true);
	}

	
	@Override
	public void close() {
		setForward(true);
	}
	
	
	/**
	 * Clears the pending extra rows, then cancels each head's manager and disposes it unless slrm
	 * keeps searched managers open, nulling every slot. Direction is reset to forward, which is
	 * why updateLbms saves and restores it around this call.
	 */
	@Override
	public void dispose() {
		setForward(true);
		if (searchResultRecords != null) {
			LogBrowsingManager lbm = null;
			int i;
			// Locked because loader threads add to this map while a rebuild runs.
			synchronized (multiRecordSearchResultRecords) {
				multiRecordSearchResultRecords.clear();
				i = 0;
			}
			for (; i < searchResultRecords.length; i++) {
				if (searchResultRecords[i] != null) {
					lbm = searchResultRecords[i].getLbm();
					if (lbm != null) {
						lbm.cancelOperation();
						if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
							lbm.dispose();
						}
					}
					searchResultRecords[i] = null;
				}
			}
		}
	}
	
	
	@Override
	public boolean allowCached() {
		return true;
	}
	
	
	/**
	 * -1 signals streaming mode, where the total is unknown; limit relies on that value.
	 */
	@Override
	public long eventsCount() {
		return rowsEvents == null ? -1 : rowsEvents.size();
	}
	
	
	/**
	 * In list mode the ref carries the list cursor; in streaming mode it is whatever updateRef
	 * last stored, and null before any record was emitted or after goStart or goEnd.
	 */
	@Override
	public SearchDataModelRef getRef() {
		if (rowsEvents != null) {
			if (ref == null) {
				ref = new SearchDataRecordsRef();
			}
			ref.setIndex(currentIndex);
		}
		return ref;
	}
	

	/**
	 * In list mode the cursor moves past the last row; in streaming mode clearing ref with forward
	 * false makes the loaders start from each log's last entry on the next fetch.
	 */
	@Override
	public void goEnd() {
		setForward(false);
		needToUpdateLbms = true;
		ref = null;
		currentIndex = rowsEvents == null ? 0 : rowsEvents.size();
	}
	
	
	@Override
	public void goStart() {
		setForward(true);
		needToUpdateLbms = true;
		ref = null;
		currentIndex = 0;
	}
	
	
	/**
	 * Restores a saved position; in list mode only the index matters. In streaming mode, for a
	 * forward ref that carries its last emitted record while fast-forward is on, the first event
	 * read after resuming must equal that record field by field, otherwise the log is rescanned
	 * and false is returned.
	 */
	@Override
	public boolean goToRef(SearchDataModelRef ref) {
		needToUpdateLbms = true;
		this.ref = (SearchDataRecordsRef)ref;
		currentIndex = this.ref.getIndex();
		boolean result = true;
		if (rowsEvents == null) {
			SearchDataRecordsRef recRef = (SearchDataRecordsRef)ref;
			if (recRef.isForward() && recRef.getValidateEvent() != null && isFastForward()) {
				SearchResultRecord rec = (SearchResultRecord)recRef.getValidateEvent();
				result = false;
				// Because needToUpdateLbms was set, pulling this event rebuilds the heads from the
				// per-log references in the restored ref.
				SearchDataModelRecordEvent event = (SearchDataModelRecordEvent)nextEvent();
				if (event != null && event.getRecResult() != null && event.getRecResult().getRecord() != null && rec.getRecord() != null) {
					SearchResultRecord eventRec = event.getRecResult();
					if (Arrays.equals(eventRec.getRecord().getAllFields(), rec.getRecord().getAllFields())) {
						result = true;
					}
				}
				if (!result) {
					// Rescan from the start among records sharing the validated record's date
					goStart();
					// verifyStartTime makes updateFilter start the date filter at the saved
					// record's date for logs without a mapped filter collection. The loop skips
					// differing events with that same date and stops at a match or at the first
					// event whose date differs or is missing; with a saved date of 10:00:00, a
					// differing event at 10:00:00 is skipped and one at 10:00:01 ends the search.
					if (rec.getRecordDate() != null) {
						verifyStartTime = rec.getRecordDate();
						event = (SearchDataModelRecordEvent)nextEvent();
						while (event != null && event.getRecResult() != null && event.getRecResult().getRecord() != null && rec.getRecord() != null) {
							SearchResultRecord eventRec = event.getRecResult();
							if (Arrays.equals(eventRec.getRecord().getAllFields(), rec.getRecord().getAllFields())) {
								result = true;
								break;
							} else if (eventRec.getRecordDate() == null || verifyStartTime.compareTo(eventRec.getRecordDate()) != 0) {
								break;	
							}
							event = (SearchDataModelRecordEvent)nextEvent();
						}
					}
					// Cleared so later loads use the request start time again; when no match was
					// found the model is left at the start.
					verifyStartTime = null;
					if (!result) {
						goStart();
					}
				}
			}
		}
		return result;
	}


	/**
	 * Sets direction and lazily initializes before doOp; prev mirrors this for backward travel.
	 */
	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		setForward(true);
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request, result);
		return result;
	}
	

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		setForward(false);
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request, result);
		return result;
	}
	
	
	/**
	 * Stores the emitted record's log id and data reference into the per-log map of ref, plus the
	 * direction and the record itself, which goToRef later compares against.
	 */
	protected void updateRef(SearchResultRecord record, boolean forward) {
		if (ref == null) {
			ref = new SearchDataRecordsRef();
		}
		ref.setRef(record.getLogId(), record.getDataReference());
		ref.setForward(forward);
		ref.setValidateEvent(record);
	}
	
	
	/**
	 * In list mode, copies up to the requested number of rows from currentIndex. Backward, the
	 * pre-decrement overshoots by one and the final increment compensates: with 5 rows, cursor 5
	 * and a request of 2, rows 4 and 3 are returned and the cursor ends at 3, so the next backward
	 * call returns 2 and 1.
	 */
	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result) {
		if (rowsEvents != null) {
			ArrayList list = new ArrayList();
			int numOfEvents = request.getNumberOfEvents();
			if (forward) {
				while (currentIndex < rowsEvents.size() && list.size() < numOfEvents) {
					list.add(rowsEvents.get((int)currentIndex));
					++currentIndex;
				}
			} else {
				while ((--currentIndex) >= 0 && list.size() < numOfEvents) {
					list.add(rowsEvents.get((int)currentIndex));
				}
				++currentIndex;
			}
			result.setDataEvents((SearchDataModelEvent[])list.toArray(new SearchDataModelEvent[list.size()]));
			return;
		}
		// A navigation call asked for new positions, so the heads are reloaded before streaming.
		if (needToUpdateLbms) {
			updateLbms();
		}

		if (logIds.length == 0) {
			return;
		}
		int count = 0;
		int maxRecs = request.getNumberOfEvents();
		RecordsMaskTableModel model = null;
		Record record = null;
		// With several logs one record is fetched per step so the heads can be re-sorted between
		// steps; a single log needs no merging and fetches in batches.
		int recodsToFetch = 1;
		if (logIds.length == 1) {
			recodsToFetch = Math.min(maxRecs, 100);
		}
		
		ArrayList list = new ArrayList();
		// count++ counts the head's emission; a request of -1 removes the bound, and the loop also
		// ends when slot 0 runs out of records or the model is cancelled.
		while (searchResultRecords[0] != null
				&& searchResultRecords[0].getRecord() != null
				&& (count++ < maxRecs || maxRecs == -1)
				&& !isCancel()) {
			
			// Removed before emitting so each extra row is sent only once, directly after its
			// head.
			ArrayList multiRecResults = getMultiRecordSearchResultRecords(searchResultRecords[0]);
			
			// The live head is overwritten by the fetch below, so the emitted event gets a clone.
			SearchResultRecord recResult = (SearchResultRecord)searchResultRecords[0].clone();
			SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(recResult);
			list.add(event);
			event.setMeta(getMetaData());
			updateAcceptedFilters(event);
			updateRef(recResult, forward);
			
			if (multiRecResults != null && multiRecResults.size() > 0) {
				for (int i = 0; i < multiRecResults.size(); i++) {
					recResult = (SearchResultRecord)multiRecResults.get(i);
					event = new SearchDataModelRecordEvent(recResult);
					list.add(event);
					event.setMeta(getMetaData());
					updateAcceptedFilters(event);
				}
			}
			
			// For a single log the batch is the remaining budget capped at 25 and at least 1: with
			// a request of 100 and count 1 it is 25, with a request of 10 and count 9 it is 1.
			if (logIds.length == 1) {
				recodsToFetch = Math.min(maxRecs - count, 25);
				if (recodsToFetch <= 0) {
					recodsToFetch = 1;
				}
			}

				if (forward) {
					model = searchResultRecords[0] != null ? searchResultRecords[0].getLbm()
							.getNextEntries(recodsToFetch)
							: null;
				} else {
					model = searchResultRecords[0] != null ? searchResultRecords[0].getLbm()
							.getPrevEntries(recodsToFetch)
							: null;
				}

				if (!isCancel() && searchResultRecords[0] != null) {
					if (model != null && model.getRowCount() > 0) {
						List records = model.getRecords();
						// Backward fetches are reversed in place so the loop walks rows in the
						// opposite order of the model; the row processed last becomes the new
						// head.
						if (!forward && records.size() > 1) {
							Collections.reverse(records);
						}
						for (int i = 0; i < model.getRowCount(); i++) {
							record = (Record)records.get(i);
							searchResultRecords[0].setRecord(record);
							Object obj = record.getFieldAt(searchResultRecords[0]
									.getDateColumnIndex());
							// A missing or non-Date value clears the head's date, which the
							// comparator then orders by its no-date setting.
							if (obj != null && obj instanceof Date) {
								searchResultRecords[0].setRecordDate((Date) obj);
							} else {
								searchResultRecords[0].setRecordDate(null);
							}
							searchResultRecords[0]
									.setDataReference(((LogRecord) record)
											.getDataReference());
							// The last fetched record stays as the current head unless the log is exhausted
							if (i < model.getRowCount() - 1 || model.getRowCount() < recodsToFetch) {
								recResult = (SearchResultRecord)searchResultRecords[0].clone();
								event = new SearchDataModelRecordEvent(recResult);
								list.add(event);
								event.setMeta(getMetaData());
								updateAcceptedFilters(event);
								++count;
								updateRef(recResult, forward);
							}
						}
						if (model.getRowCount() < recodsToFetch) {
							searchResultRecords[0].setRecord(null);
							searchResultRecords[0].setRecordDate(null);
						}
					} else {
						searchResultRecords[0].setRecord(null);
						searchResultRecords[0].setRecordDate(null);
					}
				}

				// Re-sorting moves the log whose head comes next in merge order into slot 0.
				if (logIds.length > 1) {
					Arrays.sort(searchResultRecords, recordsComparator);
				}
		}
		result.setDataEvents((SearchDataModelRecordEvent[])list.toArray(new SearchDataModelRecordEvent[list.size()]));
	}


	/**
	 * Keeps the comparator's direction in step with the fetch direction.
	 */
	protected void setForward(boolean forward) {
		this.forward = forward;
		recordsComparator.setForward(forward);
	}

	/**
	 * Falls back to a new, initialized manager when the resources manager supplies none, so each
	 * loader gets one.
	 */
	protected SearchLogsResourcesManager getSearchLogsResourcesManager() {
		SearchResourcesManager srm = getResourcesManager();
		SearchLogsResourcesManager result = null;
		if (srm != null) {
			result = srm.getLogsResourcesManager();
		}
		if (result == null) {
			result = new SearchLogsResourcesManager();
			result.init();
		}
		return result;
	}

	/**
	 * Returns true only when this call ran init.
	 */
	protected boolean checkForInit() {
		if (searchResultRecords == null) {
			init();
			return true;
		}
		return false;
	}

	/**
	 * With view columns, getMetaData both reads the log ids and drops logs lacking those columns,
	 * so it must run before the heads array is sized; otherwise the ids are read as they are.
	 */
	public void init() {
		if (getViewColumns() != null) {
			getMetaData();
		} else {
			initLogsIds();
		}
		updateLbms();
	}


	/**
	 * Runs only once; without index results the model has no logs and fetches return nothing.
	 */
	protected void initLogsIds() {
		if (logIds == null) {
			if (dataResult != null && dataResult.getIndexResults() != null) {
				logIds = dataResult.getIndexResults().getLogsIds();
			} else {
				logIds = new String[0];
			}
		}
	}
	
	
	/**
	 * Rebuilds every head from the current ref and direction. The array is sized from logIds,
	 * loaders fill it, and the result is sorted; the finally block clears the rebuild flag even on
	 * failure and releases everything if the model was cancelled meanwhile.
	 */
	protected void updateLbms() {
		boolean wasForward = forward;
		dispose();
		setForward(wasForward);
		searchResultRecords = new SearchResultRecord[logIds.length];

		index = 0;

		try {
			loadLbms();

			if (logIds.length > 1) {
				Arrays.sort(searchResultRecords, recordsComparator);
			}
		} finally {
			needToUpdateLbms = false;
			if (isCancel()) {
				dispose();
			}
		}
	}


	/**
	 * When the thread count is not positive or the model is cancelled, nothing is loaded and all
	 * heads stay null, so doOp emits no records.
	 */
	protected void loadLbms() {
		int numThreads = THREAD_COUNT;
		if (numThreads > 0) {
			threadsUtilization = createThreadsUtilization();
			if (!isCancel()) {
				threadsUtilization.run();
			}
		}
	}

	/**
	 * Queues one loader per log on a single queue, each seeded with that log's position from ref
	 * when one exists. Threads are capped at the log count: 3 logs with THREAD_COUNT 10 request 3
	 * threads.
	 */
	protected ThreadsUtilization createThreadsUtilization() {
		int numThreads = THREAD_COUNT;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		String queueId = "default";
		int numberOfLbms = 0;
		for (int i = 0; i < logIds.length; i++) {
			String id = logIds[i];
			numberOfLbms++;
			LbmLoader lbmLoader = new LbmLoader(id);
			if (ref != null) {
				lbmLoader.df = ref.getRef(id);
			}
			q.push(lbmLoader, queueId);
		}
		
		numThreads = Math.min(numThreads, numberOfLbms);
		
		ThreadsResourceRequest request = new ThreadsResourceRequest(SEARCH_LBM_LOADER_TYPE,
				numThreads);
		request.setAllocateAllResources(true);
		ThreadsUtilization threadsUtilization = new ThreadsUtilization(request,
				q);
		return threadsUtilization;
	}
	
	
	/**
	 * Synchronized because loaders run on several threads; each loader registers at most one head,
	 * so index stays within the array built for logIds.
	 */
	protected synchronized void addSearchResultRecord(SearchResultRecord searchResultRecord) {
		searchResultRecords[index++] = searchResultRecord;
	}
	
	
	/**
	 * Lists are keyed by the head record object registered by the same loader, which doOp later
	 * passes back in.
	 */
	protected void addMultiRecordSearchResultRecord(SearchResultRecord baseSearchResultRecord, SearchResultRecord searchResultRecord) {
		synchronized(multiRecordSearchResultRecords) {
			ArrayList searchResultRecords = (ArrayList)multiRecordSearchResultRecords.get(baseSearchResultRecord);
			if (searchResultRecords == null) {
				searchResultRecords = new ArrayList();
				multiRecordSearchResultRecords.put(baseSearchResultRecord, searchResultRecords);
			}
			searchResultRecords.add(searchResultRecord);
		}
	}
	

	
	/**
	 * The size check outside the lock is a quick exit; the removal itself is locked against
	 * loaders adding rows.
	 */
	protected ArrayList getMultiRecordSearchResultRecords(SearchResultRecord baseSearchResultRecord) {
		if (multiRecordSearchResultRecords.size() > 0) {
			synchronized(multiRecordSearchResultRecords) {
				return (ArrayList)multiRecordSearchResultRecords.remove(baseSearchResultRecord);	
			}
		} else {
			return null;
		}
	}

	
	/**
	 * Resource type under which the loader threads are requested.
	 */
	String SEARCH_LBM_LOADER_TYPE = "SearchLbmLoaderType";

	/**
	 * ResourceConsumer that opens one log, applies the search filters, positions it at the start,
	 * end or a saved reference, and registers the first record found as that log's head.
	 */
	class LbmLoader implements ResourceConsumer {

		/**
		 * Milliseconds between refreshes of a cached manager's data source, default 30000.
		 */
		public final int SEARCHED_LBM_UPDATE_INTERVAL = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsInt(
						"zalmerio.eye.search.searchedLbmUpdateInterval", 30000);

		
		String lbmId;
		LogBrowsingManager lbm = null;
		DataReference df = null;
		/**
		 * Becomes true once a manager is obtained and false again once a record was registered;
		 * dispose closes the manager only while it is true, so managers that produced a head stay
		 * open for doOp.
		 */
		boolean doDispose = false;

		public LbmLoader(String lbmId) {
			this.lbmId = lbmId;
			// Every loader writes the shared outer field, which dispose and stop read later.
			slrm = getSearchLogsResourcesManager();
		}

		public void dispose() {
			if (doDispose && lbm != null) {
				lbm.cancelOperation();
				if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
					lbm.dispose();
				}
			}
			lbm = null;
			lbmId = null;
		}

		/**
		 * Reuses a manager cached in slrm, refreshing its data source when the last update is
		 * older than the interval: last updated 40000 ms ago with an interval of 30000 triggers an
		 * update. Otherwise the manager comes from site management and, for SSH logs when kept
		 * open, is cached for later searches.
		 */
		public void run(ResourceConsumptionInfo info) throws Exception {

			LinearDataSource lds = null;
			try {
				SiteManagment mgmt = SiteManagment.getInstance();
				SearchedLbm seachedLbm = slrm.getSearchedLbm(lbmId);
				if (seachedLbm == null) {
					lbm = mgmt.getLogBrowserManager(lbmId);
					boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
					if (slrm.KEEP_SEARCHED_LBMS_OPEN && isSsh) {
						SearchedLbm ss = new SearchedLbm(lbmId, lbm);
						slrm.addSearchedLbm(ss);
					}
					LinearDataBuilder ldb = lbm.getLinearDataBuilder();
					if (ldb != null) {
						lds = ldb.getLinearDataSource();
					}
				} else {
					long now = System.currentTimeMillis();
					lbm = seachedLbm.getLbm();
					LinearDataBuilder ldb = lbm.getLinearDataBuilder();
					if (ldb != null) {
						lds = ldb.getLinearDataSource();
						if (lds != null && now - seachedLbm.getLastUpdateTimestamp() > SEARCHED_LBM_UPDATE_INTERVAL) {
							lds.update();
							seachedLbm.setLastUpdateTimestamp(now);
						}
					}
					seachedLbm.setLastUsageTimestamp(now);
				}
				
				doDispose = true;

				if (lbm != null && !isCancel()) {
					lbm.setUsingProxy(false);
					// The data view mode depends only on whether fast-forward is active.
					if (isFastForward()) {
						lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
					} else {
						lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(0);
					}
					updateFilter(lbm);

					RecordsMaskTableModel recordsModel = null;

					// Without a saved reference the first or last entry is read depending on
					// direction; with one, the source jumps to it and takes one step in the travel
					// direction.
					if (lds != null) {
						if (df == null) {
							if (forward) {
								recordsModel = lbm.getFirstEntries(1);
							} else {
								recordsModel = lbm.getLastEntries(1);
							}
						} else {
								lds.goToByRef(df);
								if (forward) {
									recordsModel = lbm.getNextEntries(1);
								} else {
									recordsModel = lbm.getPrevEntries(1);
								}
						}
					}

					if (recordsModel != null && recordsModel.getRowCount() > 0) {
								lbm.setOnline(false);
						Record record = null;
						SearchResultRecord baseSearchResultRecord = null;
						// The first row becomes the head for this log and any further rows are
						// stored under it for doOp to emit next.
						for (int i = 0; i < recordsModel.getRowCount(); i++) {
							record = recordsModel.getRecordAt(i);
							if (record != null) {
								SearchResultRecord sr = new SearchResultRecord();
								sr.setLogId(lbm.getId());
								sr.setRecord(record);
								sr.setLbm(lbm);
								sr.setDateColumnIndex(lbm
										.getRecordMask()
										.getDateColumnIndex());
								Object obj = record.getFieldAt(sr
										.getDateColumnIndex());
								if (obj != null && obj instanceof Date) {
									sr
											.setRecordDate((Date) obj);
								}
								sr.setDataReference(((LogRecord) record)
										.getDataReference());
								if (i == 0) {
									baseSearchResultRecord = sr;
									addSearchResultRecord(sr);	
								} else {
									addMultiRecordSearchResultRecord(baseSearchResultRecord, sr);
								}
								
								doDispose = false;
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors are logged, not rethrown, so a failing log leaves its slot null while the
				// other loaders continue; finally releases the manager unless it produced a head.
				log.error("Failed to load lbm " + lbmId, e);
			} finally {
				dispose();
			}
		}


		/**
		 * Cancels the manager's current operation and closes it unless searched managers are kept
		 * open.
		 */
		public void stop() {
			if (lbm != null) {
				lbm.cancelOperation();
				if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
					lbm.dispose();
				}
			}
		}

		public boolean allowCached() {
			return true;
		}
		

	}

	/**
	 * Looks up this log's entry in the index results by the manager's id; null without index
	 * results.
	 */
	protected SearchResultLogInfo getSearchResultLogInfo(LinearBrowsingManager lbm) {
		if (lbm != null && dataResult != null && dataResult.getIndexResults() != null) {
			return dataResult.getIndexResults().getLogInfo(lbm.getId());
		}
		return null;
	}

	/**
	 * Built once and cached. Log meta comes from the loaded heads when present, otherwise by
	 * opening each log's manager briefly; then, with view columns, logIds keeps only logs with
	 * meta matching at least one column, so logs A, B, C where only A and C match become [A, C].
	 */
	@Override
	public SearchDataModelMeta getMetaData() {
		if (meta == null) {
			meta = new SearchDataModelRecordsMeta();
			if (logIds == null) {
				initLogsIds();
			}
			if (searchResultRecords != null) {
				for (int i = 0; i < searchResultRecords.length; i++) {
					SearchResultRecord rec = searchResultRecords[i];
					if (rec != null) {
						meta.addLogMetaInfo(rec.getLbm(), getSearchResultLogInfo(rec.getLbm()));
					}
				}
			} else {
				for (int i = 0; i < logIds.length; i++) {
					String logId = logIds[i];
					// Exceptions from a log are swallowed, so that log contributes no meta and is
					// dropped by the view-column filter.
					try {
						LinearBrowsingManager lbm = SiteManagment
								.getInstance().getLogBrowserManager(logId,
										false, false, true);
						if (lbm != null) {
							meta.addLogMetaInfo(lbm, getSearchResultLogInfo(lbm));
						}
						lbm.dispose();
					} catch (Exception e) {
					}
				}
			}
			SearchComputationColumnInfo[] viewColumns = getViewColumns();
			if (viewColumns != null && viewColumns.length > 0) {
				// Keep only logs that have at least one of the view columns
				ArrayList logsIdsArr = new ArrayList();
				for (int i = 0; i < logIds.length; i++) {
					SearchDataModelMeta logMeta = meta.getLogSearchDataModelMeta(logIds[i]);
					if (logMeta != null) {
						boolean haveMatch = false;
						for (int j = 0; j < viewColumns.length; j++) {
							SearchComputationColumnInfo searchComputationColumnInfo = viewColumns[j];
							SearchDataMetaColumnInfo info = logMeta.getColumnInfoByMeta(searchComputationColumnInfo.getMetaQuery());
							if (info != null) {
								haveMatch = true;
								break;
							}
						}
						if (!haveMatch) {
							meta.removeLogSearchDataModelMeta(logIds[i]);
						} else {
							logsIdsArr.add(logIds[i]);
						}
					}
				}
				logIds = (String[])logsIdsArr.toArray(new String[logsIdsArr.size()]);
			}
		}
		return meta;
	}

	/**
	 * Replaces the meta columns with columns built from the view-only columns, skipping any that
	 * build to null; does nothing when there are none.
	 */
	@Override
	protected void updateViewOnlyColumns(SearchResultDataModel.ViewInfo info) {
		SearchDataModelMeta meta = getMetaData();
		SearchComputationColumnInfo[] viewOnlyColumns = info.viewOnlyColumns;
		if (viewOnlyColumns == null || viewOnlyColumns.length == 0) {
			return;
		}
		ArrayList newColumns = new ArrayList();
		for (int i = 0; i < viewOnlyColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];
			SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
			if (colInfo != null) {
				newColumns.add(colInfo);
			}
		}
		SearchDataMetaColumnInfo[] cols = (SearchDataMetaColumnInfo[])
		newColumns.toArray(new SearchDataMetaColumnInfo[newColumns.size()]);
		meta.setColumns(cols);
	}


	/**
	 * Hands the view columns to the meta unless there are none.
	 */
	@Override
	protected void updateViewColumns(SearchResultDataModel.ViewInfo info) {
		SearchDataModelMeta meta = getMetaData();
		SearchComputationColumnInfo[] viewColumns = info.viewColumns;
		if (viewColumns == null || viewColumns.length == 0) {
			return;
		}
		meta.updateColumns(viewColumns);
	}


	/**
	 * Builds format columns the same way and stores them only when at least one was created.
	 */
	@Override
	protected void updateFormatColumns(SearchResultDataModel.ViewInfo viewInfo) {
		SearchDataModelMeta meta = getMetaData();
		SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;
		if (formatColumns == null || formatColumns.length == 0) {
			return;
		}
		ArrayList newColumns = new ArrayList();
		for (int i = 0; i < formatColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
			SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
			if (colInfo != null) {
				newColumns.add(colInfo);
			}
		}
		SearchDataMetaColumnInfo[] cols = (SearchDataMetaColumnInfo[])
		newColumns.toArray(new SearchDataMetaColumnInfo[newColumns.size()]);
		if (cols != null && cols.length > 0) {
			((SearchDataModelRecordsMeta)meta).setColumnsFormats(cols);
		}
	}	

	
	/**
	 * Reads the whole result from the start in pages of 100 and sorts it with the view comparator
	 * into rowsEvents. The 100000 cap is checked before each page, so up to 99 more events can be
	 * read. With one or no rows rowsEvents is left as it was; an interrupt keeps the rows read so
	 * far.
	 */
	@Override
	protected void sort(SearchResultDataModel.ViewInfo viewInfo) {
		Comparator comp = viewInfo.viewSortComparator;
		if (comp == null) {
			return;
		}
		goStart();
		ArrayList list = new ArrayList();
		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(100);
		CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
		SearchDataModelOperationResponse res = next(opRequest);
		long count = 0;
		try {
			while (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0 && count < 100000) {
				cpuLimitation.processCPU();
				SearchDataModelEvent[] dataEvents = res.getDataEvents();
				if (dataEvents != null) {
					for (int j = 0; j < dataEvents.length; j++) {
						SearchDataModelEvent searchDataModelEvent = dataEvents[j];
						list.add(searchDataModelEvent);
					}
				}
				count += res.getDataEvents().length;
				res = next(opRequest);
			}
		} catch (InterruptedException e) {
		}
		SearchDataModelRecordEvent[] rowsArr = (SearchDataModelRecordEvent[])list.toArray(new SearchDataModelRecordEvent[list.size()]);
		if (rowsArr.length > 1) {
			Arrays.sort(rowsArr, comp);
			rowsEvents = new ArrayList(rowsArr.length);
			for (int i = 0; i < rowsArr.length; i++) {
				rowsEvents.add(rowsArr[i]);
			}
		} 
	}
	
	
	/**
	 * A limit of -1 means no limit, and a list already within the limit is kept. Otherwise the
	 * first or last rows are read depending on direction, after possibly changing the comparator's
	 * no-date ordering and re-sorting the heads.
	 */
	@Override
	protected void limit(SearchResultDataModel.ViewInfo viewInfo) {
		if (viewInfo.viewRowsLimit == -1) {
			return; //nothing to do
		}
		if (eventsCount() == -1 || eventsCount() > viewInfo.viewRowsLimit) {
			int limit = (int)viewInfo.viewRowsLimit;
			if (viewInfo.viewForward) {
				if (!isNoDateFirst) {
					recordsComparator.setSortNoDateFirst(isNoDateFirst);
					if (searchResultRecords != null && searchResultRecords.length > 1) {
						Arrays.sort(searchResultRecords, recordsComparator);
					}
				}
				goStart();
			} else {
				if (isNoDateFirst) {
					recordsComparator.setSortNoDateFirst(!isNoDateFirst);
					if (searchResultRecords != null && searchResultRecords.length > 1) {
						Arrays.sort(searchResultRecords, recordsComparator);
					}
				}
				goEnd();
			}
			ArrayList list = new ArrayList();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			// Pages are at most 100 and shrink to the remainder: a limit of 250 reads 100, 100,
			// then 50.
			opRequest.setNumberOfEvents(limit < 100 ? limit : 100);
			CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
			SearchDataModelOperationResponse res = viewInfo.viewForward ? next(opRequest) : prev(opRequest);
			int count = 0;
			try {
				while (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0 && count < limit) {
					cpuLimitation.processCPU();
					SearchDataModelEvent[] dataEvents = res.getDataEvents();
					if (dataEvents != null) {
						for (int j = 0; !isCancel() && j < dataEvents.length; j++) {
							SearchDataModelEvent searchDataModelEvent = dataEvents[j];
							list.add(searchDataModelEvent);
						}
					}
					count += res.getDataEvents().length;
					if (limit - count < 100) {
						opRequest.setNumberOfEvents(limit - count);
					}
					res = viewInfo.viewForward ? next(opRequest) : prev(opRequest);
				}
			} catch (InterruptedException e) {}
			if (list.size() > 1) {
				// Backward reading yields rows newest first, so the list is reversed: read as E5,
				// E4, E3 it is stored as E3, E4, E5.
				if (!viewInfo.viewForward) {//need to reverse
					rowsEvents = new ArrayList(list.size()); 
					for (int i = list.size(); --i >= 0;) {
						Object object = list.get(i);
						rowsEvents.add(object);
					}
				} else {
					rowsEvents = list; //no need to reverse
				}
			} else {
				rowsEvents = list;
			}
		}
	}

	
	public void setLogIds(String[] logIds) {
		this.logIds = logIds;
	}
	
	public String[] getSources() {
		if (logIds == null) {
			initLogsIds();
		}
		return logIds;
	}
	
	/**
	 * The new model reads only the given log and shares this model's resources and data result; it
	 * starts with its own empty per-log filter map.
	 */
	public SearchResultRecordsModel createModelBySource(String source) {
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setResourcesManager(getResourcesManager());
		model.setDataResult(getDataResult());
		model.setLogIds(new String[] {source});
		return model;
	}


	public void setLogIdToFilterCollection(HashMap logIdToFilterCollection) {
		this.logIdToFilterCollection = logIdToFilterCollection;
	}
	
	public void addLogIdToFilterCollection(String logId, FilterCollection fc) {
		this.logIdToFilterCollection.put(logId, fc);
	}
	
	/**
	 * Installs the mapped filter collection for this log when there is one. Otherwise builds a
	 * transient collection with a date filter when the request has a start or end time, and a
	 * query filter for the log's search string unless it is "*".
	 */
	public void updateFilter(LogBrowsingManager lbm) {
		FilterManager filterManager = lbm.getFilterManager();

		boolean containsLog = logIdToFilterCollection.containsKey(lbm.getId());
		FilterCollection filterCollection = null;
		if (containsLog) {
			filterCollection = (FilterCollection)logIdToFilterCollection.get(lbm.getId());
		} else {
			RecordMask recordMask = lbm.getRecordMask();
				
			FilterCollection dateFc = null;
			DateFilter d = null;
			if (dataResult.getRequest() != null 
					&& (dataResult.getRequest().getStartTime() > 0 || dataResult.getRequest().getEndTime() > 0)) {
				dateFc = new FilterCollection();
				dateFc.setName("searchPortalDateFilter");
				d = new DateFilter();
				d.setMinDate(verifyStartTime == null ? new Date(dataResult.getRequest().getStartTime()) : verifyStartTime);
				// An end time that is unset or in the future is replaced by the current time.
				Date endDate = dataResult.getRequest().getEndTime() > 0 && dataResult.getRequest().getEndTime() < System.currentTimeMillis() ? new Date(dataResult.getRequest().getEndTime()) : new Date(); 
				d.setMaxDate(endDate);
				d.setIndexing(lbm.getRecordMask());
				d.setColInd(recordMask.getDateColumnIndex());
				dateFc.addFilter(d);
				dateFc.setSearchEngineResultsOnly(true);
			}
			
			filterCollection = new FilterCollection();
			filterCollection.setName("Search portal filter");
			filterCollection.setTransientFilter(true);
			filterCollection.setSearchEngineResultsOnly(true);
			if (d != null) {
				filterCollection.addFilter(d);
			}
			String searchTerm = null;
			if (dataResult.getIndexResults() != null) {
				SearchResultLogInfo info = dataResult.getIndexResults().getLogInfo(lbm.getId());
				if (info != null) {
					searchTerm = info.getSearchString();					
				}
			}
			if (searchTerm != null) {
				boolean isAll = searchTerm.equals("*");
				if (!isAll) {
					QueryFilter queryFilter = new QueryFilter(searchTerm, recordMask);
					filterCollection.addFilter(queryFilter);
				}
			}
		}
		if (filterCollection != null) {
			filterManager.addFilterCollection(filterCollection);
		}
		
	}
	
	/**
	 * Attaches to the event, under the "Filters" key, an id and name for each filter collection
	 * that accepts its record. When the log's collection holds exactly one MultiFilter with the
	 * gadget key, the collections it references are tested instead of the log's own; with no
	 * mapped collection or no accepting one, nothing is attached.
	 */
	protected  void updateAcceptedFilters(SearchDataModelRecordEvent event) {
		if (event.getRecResult() == null) {
			return;
		}
		FilterCollection fc = (FilterCollection)logIdToFilterCollection.get(event.getRecResult().getLogId());
		if (fc == null) {
			return;
		}
		List filters = null;
		List multiFilters = fc.getByName("MultiFilter");
		if (multiFilters != null && multiFilters.size() == 1) {
			MultiFilter mf = (MultiFilter)multiFilters.get(0);
			if (mf.getKey() != null && mf.getKey().equals("LogAndFilterGadgetMultiFilterKey")) {
				List filterIds = mf.getFilterCollectionList();
				if (filterIds != null) {
					FilterManager filterManager = mf.getFman();
					if (filterManager != null) {
						String filterId = null;
						FilterCollection tmp = null;
						for (int i = 0; i < filterIds.size(); i++) {
							filterId = (String)filterIds.get(i);
							tmp = filterManager.getFilterCollectionById(filterId); 
							if (tmp != null) {
								if (filters == null) {
									filters = new ArrayList();
								}
								filters.add(tmp);
							}
						}
					}
				}
			}
		}
		if (filters == null) {
			filters = new ArrayList();
			filters.add(fc);
		}
		List result = null;
		for (int i = 0; i < filters.size(); i++) {
			fc = (FilterCollection)filters.get(i);
			if (fc.accept(event.getRecResult().getRecord())) {
				if (result == null) {
					result = new ArrayList();
				}
				SearchObjectIdentityWrapper wrapper = new SearchObjectIdentityWrapper();
				wrapper.setId(fc.getId());
				wrapper.setName(fc.getName());
				result.add(wrapper);
			}
		}
		if (result != null) {
			event.addExtData(SearchConstants.getExtDataKey("Filters"), result);
		}
	}
}

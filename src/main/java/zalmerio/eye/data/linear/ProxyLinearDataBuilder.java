/*
 * Wraps another linear builder, passes most calls to it, and caches whole result pages in an array
 * centred on currentPosition. Repeated next, previous or current requests with unchanged query
 * parameters are then served from memory. A background thread, started on the first
 * getLinearRecords call, refills empty slots through updateCaching when woken. Both paths hold
 * this object's monitor, so refills never interleave with serving. setLinearDataBuilder must be
 * called before querying, because getLinearRecords uses the wrapped builder without a null check;
 * dispose stops the thread.
 */
package zalmerio.eye.data.linear;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;

public class ProxyLinearDataBuilder extends LinearDataBuilder {
	/**
	 * Wrapped builder that does the real reads; most delegating methods return null when it is
	 * unset.
	 */
	protected LinearDataBuilder builder;

	/**
	 * Pages before currentPosition are filled with previous-page queries and pages after it with
	 * next-page queries.
	 */
	protected CachingData[] cachingList;

	protected int currentPosition;

	/**
	 * Clone of the last cacheable query; cache hits are possible only when the next query matches
	 * it.
	 */
	protected LinearDataQuery lastQuery;

	protected CachingThread thread;

	protected int cacheSize;

	public ProxyLinearDataBuilder() {
		// Three slots: one previous page, the current page and one next page.
		this(3);
	}

	public ProxyLinearDataBuilder(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	protected void initCaching() {
		cachingList = new CachingData[cacheSize];

		resetPosition();

		// The thread is created once, and its existence is what isCacheInitiliaze checks.
		thread = new CachingThread(this);
		thread.start();
	}

	protected boolean isCacheInitiliaze() {
		if (thread != null) {
			return true;
		}

		return false;
	}

	@Override
	public void setActionDebugOnly(boolean actionDebugOnly) {
		super.setActionDebugOnly(actionDebugOnly);
		if (builder != null) {
			builder.setActionDebugOnly(actionDebugOnly);
		}
	}

	/**
	 * Set the builder that supporting the default capabilitys of linear builder
	 *
	 * @param builder
	 *          the wrapped linear data builder
	 */
	public void setLinearDataBuilder(LinearDataBuilder builder) {
		this.builder = builder;
	}

	public synchronized DataReference getDataBuilderReference() throws Exception {
		return (builder == null ? null : builder.getDataBuilderReference());
	}

	public RecordsResult getRecordsFromData(Object obj) {
		return (builder == null ? null : builder.getRecordsFromData(obj));
	}

	public RecordsResult getRecordsFromStringData(String data) {
		return (builder == null ? null : builder.getRecordsFromStringData(data));
	}

	public RecordsResult getRecordsFromStringData(String data,
			zalmerio.eye.data.source.DataReference ref) {
		return (builder == null ? null : builder.getRecordsFromStringData(data, ref));
	}

	public synchronized void goToDataBuilderReference(DataReference ref) throws Exception {
		if (builder != null) {
			reset();
			builder.goToDataBuilderReference(ref);
		}
	}

	/**
	 * Get the records using the data query object parameters. This query is
	 * limited to linear data provider and including capabilitys such as,
	 * references, number of records and more...
	 *
	 * @param query
	 *          the query to process
	 * @return the result of the query as list of records
	 */
	public synchronized RecordsResult getLinearRecords(LinearDataQuery query) {
		try {
			if (isCacheInitiliaze() == false) {
				this.initCaching();
			}

			// Query types 5, 6 and 7, and queries that ignore the proxy, are never cached and also
			// clear lastQuery, so the request after them misses the cache.
			boolean updateCache = query.getType() != 6 && query.getType() != 5 && query.getType() != 7 && !query.ignoreProxy();

			RecordsResult result = null;

			int newPos = -1;

			if (isEquals(query, lastQuery)) {
				switch (query.getType()) {
					case 0:
						// next page: take the following cached entry and shift the cache backwards
						newPos = currentPosition + 1;
						// With three slots and currentPosition 1, newPos is 2; on a hit slot 2 is
						// served and the array shifts left, so that page ends up in slot 1 and
						// slot 2 is left empty for the thread; currentPosition itself never
						// changes.
						if (newPos < cachingList.length) {

							if (cachingList[newPos] != null) {
								result = cachingList[newPos].recordsResult;
								updateQueryWithCach(query, cachingList[newPos]);
								if (result != null) {
									builder.goToDataBuilderReference(cachingList[newPos].ref);
								}
							} else {
								newPos = currentPosition;
							}

							// The page being left survives the shift only if its stored
							// operationStatus is 2; otherwise it is dropped.
							if (cachingList[currentPosition] != null && cachingList[currentPosition].operationStatus != 2) {
								cachingList[currentPosition] = null;
							}

							for (int i = 1; i < cachingList.length; i++) {
								cachingList[i - 1] = cachingList[i];
							}
							cachingList[cachingList.length - 1] = null;
						}

						break;
					case 1:
						// previous page: take the preceding cached entry and shift the cache forwards
						newPos = currentPosition - 1;
						// Mirror of the next-page case: with currentPosition 1, slot 0 is served,
						// then shifted right into slot 1, leaving slot 0 empty.
						if (newPos >= 0) {
							if (cachingList[newPos] != null) {
								result = cachingList[newPos].recordsResult;
								updateQueryWithCach(query, cachingList[newPos]);
								if (result != null) {
									builder.goToDataBuilderReference(cachingList[newPos].ref);
								}
							} else {
								newPos = currentPosition;
							}

							if (cachingList[currentPosition] != null && cachingList[currentPosition].operationStatus != 2) {
								cachingList[currentPosition] = null;
							}

							for (int i = cachingList.length - 1; i >= 1; i--) {
								cachingList[i] = cachingList[i - 1];
							}

							cachingList[0] = null;
						}

						break;
					case 2:
						// current page
						newPos = currentPosition;
						// The current page is served without shifting the array.
						if (cachingList[newPos] != null) {
							result = cachingList[newPos].recordsResult;
							updateQueryWithCach(query, cachingList[newPos]);
							if (result != null) {
								builder.goToDataBuilderReference(cachingList[newPos].ref);
							}
						}
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						// These types bypass the cache, discard it and are read directly from the
						// wrapped builder.
						result = null;
						resetCachingList();
						newPos = currentPosition;
						break;
					default:
						break;
				}

			} else {
				// A changed query invalidates every cached page.
				resetCachingList();
				newPos = currentPosition;
			}

			if (updateCache) {
				// Clones the query so later changes the caller makes to its own query cannot alter
				// the basis for comparison.
				lastQuery = (LinearDataQuery) query.clone();
			} else {
				lastQuery = null;
			}

			if (result == null) {
				if (log.isDebugEnabled()) {
					log.debug("Not found result caching");
				}
				// On a miss the page is read through the wrapped builder and stored only when the
				// query finished; an unfinished read clears the cache and disables refilling.
				result = builder.getLinearRecords(query);
				if (query.isFinished()) {
					if (updateCache) {
						if (newPos >= 0 && newPos < cachingList.length) {
							// The reference is taken after the read, so a later cache hit
							// repositions the builder just past this page.
							cachingList[newPos] = new CachingData(result, getDataBuilderReference(), query);
						}
					}
				} else {
					resetCachingList();
					newPos = currentPosition;
					updateCache = false;
					lastQuery = null;

				}

			} else {
				// A cache hit skips the wrapped builder's read, so the data source update the
				// query asks for is triggered here instead.
				if (query.isDoingUpdate() && getLinearDataSource() != null) {
					getLinearDataSource().update();
				}
				if (log.isDebugEnabled()) {
					log.debug("Found result caching");
				}

			}

			if (updateCache) {
				thread.setIsUpdate(true);
				// Wakes the caching thread, which can only run updateCaching after this method
				// releases the monitor.
				notifyAll();
			} else {
				thread.setIsUpdate(false);
			}

			return result;

		} catch (Exception e) {
			log.error("Failed to get records ", e);
			// Only the message and stack trace are carried over; the original exception is not
			// attached as the cause.
			IllegalStateException il = new IllegalStateException(e.getMessage());
			il.setStackTrace(e.getStackTrace());
			throw il;
		}

	}

	/**
	 * Compare between old last query and current query, if they equlas then use
	 * Caching according to action.
	 *
	 * @param query
	 *          The current Query.
	 * @param lastQuery
	 *          The last Query stored in Caching Memory
	 * @return True if a last query is the same as the current query else false
	 */
	public boolean isEquals(LinearDataQuery query, LinearDataQuery lastQuery) {
		if (lastQuery == null)
			return false;

		// Filters match when they are the same object or lastQuery's filter equals the new one, so
		// a null old filter matches only a null new filter.
		boolean result = (query.getRecordsNumber() == lastQuery.getRecordsNumber()) && ((query.getFilter() == lastQuery.getFilter()) || ((lastQuery.getFilter() != null) && lastQuery.getFilter().equals(query.getFilter())));

		result = result && (query.isUseIndexing() == lastQuery.isUseIndexing());

		// A query carrying an explicit data reference never matches, so positioned requests always
		// go to the wrapped builder.
		result = result && ((query.getDataReference() == null));

		result = result && (query.isAddingOriginalDataToResult() == lastQuery.isAddingOriginalDataToResult());

		return result;
	}

	protected void updateQueryWithCach(LinearDataQuery query, CachingData caching) {
		// Restores the statuses captured when the page was cached, so the caller sees the same
		// status as the original read.
		query.setOperationStatus(caching.operationStatus);
		query.setQueryStatus(caching.status);
	}

	public void setConfiguration(Element configElement) {
	}

	public Element getConfiguration(Document document) {
		return null;
	}

	/**
	 * Get the instance of the data source where from this data builder is getting
	 * the data
	 *
	 */
	public DataSource getDataSource() {
		return getLinearDataSource();
	}

	public LinearDataSource getLinearDataSource() {
		return (builder == null) ? null : builder.getLinearDataSource();
	}

	/**
	 * Reset the builder to default state or before use a state
	 *
	 * @throws Exception
	 *           if reset failed
	 */
	public synchronized void reset() throws Exception {
		if (builder != null) {
			builder.reset();
		}

	}

	/**
	 * Cancel the current action of this builder if exist.
	 */
	public void cancel() {
		if (builder != null) {
			builder.cancel();
		}
	}

	/**
	 * Return the builder reference
	 *
	 */
	public synchronized DataReference getCurrentReference() throws Exception {
		return builder.getCurrentReference();
	}

	/**
	 * Picks the middle slot: size 3 gives 3/2=1, raised to 2 because 3 is odd, so currentPosition
	 * is 1; size 4 gives currentPosition 1, leaving two slots after it and one before.
	 */
	private void resetPosition() {
		int cacheSize = cachingList.length;
		int pos = (cacheSize / 2);
		if ((cacheSize % 2) == 1) {
			pos++;
		}

		currentPosition = pos - 1;
	}

	private void resetCachingList() {
		Arrays.fill(cachingList, null);
		resetPosition();

	}

	/**
	 * Clean the resources of the data builder
	 *
	 */
	public void dispose() {
		if (thread != null) {
			thread.setIsRunning(false);
			thread.setIsUpdate(false);

			try {
				// Interrupting breaks the thread out of its timed wait so the loop sees isRunning
				// false.
				thread.interrupt();
				thread = null;
			} catch (Exception e) {
			}
			log.debug("Clean Resources Caching Manager");
		}
	}

	/**
	 * Runs on the caching thread. It saves the builder's position and fills the current slot if it
	 * is empty. It then walks back from the current page with previous-page queries and forward
	 * with next-page queries, and finally restores the saved position so the caller's next read
	 * continues where it left off.
	 */
	public synchronized void updateCaching() {
		log.debug("updateCaching");
		if (currentPosition >= 0 && lastQuery.getRecordsNumber() >= 0) {
			DataReference ref = null;
			try {
				ref = getDataBuilderReference();
				LinearDataQuery query = (LinearDataQuery) lastQuery.clone();
				query.resetStatus();
				// Clears the reference and turns off data source updates, so prefetch reads
				// neither jump position nor trigger updates.
				query.setDataReference((DataReference) null);
				query.setDoingUpdate(false);
				if (cachingList[currentPosition] == null) {
					query.setType(2);
					LinearRecordsResult result = (LinearRecordsResult) builder.getLinearRecords(query);
					// An unfinished read of the current page leaves its slot empty and abandons
					// the whole refill.
					if (!query.isFinished()) {
						cachingList[currentPosition] = null;
						return;
					} else {
						cachingList[currentPosition] = new CachingData(result, getDataBuilderReference(), query);
						if (result == null) {
							return;
						}
					}
				}

				builder.goToDataBuilderReference(cachingList[currentPosition].ref);

				// fill the entries before the current position
				for (int i = currentPosition - 1; i >= 0; i--) {
					// Cached pages with zero records count as empty and are fetched again.
					if (cachingList[i] == null || cachingList[i].recordsResult.getRecords().size() == 0) {

						query.setType(1);
						query.resetStatus();
						LinearRecordsResult result = null;
						if (!query.isCanceled()) {
							query.setOperationStatus(0);
							result = (LinearRecordsResult) builder.getLinearRecords(query);
							// A result from a query canceled during the read is discarded.
							if (query.isCanceled()) {
								result = null;
							}
						}

						if (result != null && result.getRecords().size() > 0) {

							cachingList[i] = new CachingData(result, this.getDataBuilderReference(), query);
						} else {
							cachingList[i] = null;
						}
					}
				}

				builder.goToDataBuilderReference(cachingList[currentPosition].ref);
				// fill the entries after the current position
				for (int i = currentPosition + 1; i < cachingList.length; i++) {
					if (cachingList[i] == null || cachingList[i].recordsResult.getRecords().size() == 0) {
						query.setType(0);
						query.resetStatus();

						LinearRecordsResult result = null;
						if (!query.isCanceled()) {
							query.setOperationStatus(0);
							result = (LinearRecordsResult) builder.getLinearRecords(query);
							if (query.isCanceled()) {
								result = null;
							}
						}

						if (result != null && result.getRecords().size() > 0) {
							cachingList[i] = new CachingData(result, this.getDataBuilderReference(), query);
						} else {
							cachingList[i] = null;
						}
					}
				}

				builder.goToDataBuilderReference(ref);

			} catch (Exception e) {
				log.error("Failed to update Caching", e);
				// On failure the builder is returned to its saved position when one was captured.
				if (ref != null) {
					try {
						builder.goToDataBuilderReference(ref);
					} catch (Exception e2) {
						log.error("Failed to restore builder position", e2);
					}
				}
			}
		}

		// Clears the flag so the thread does not refill again until the next cacheable request
		// sets it.
		if (thread != null)
			thread.setIsUpdate(false);

	}

	/**
	 * Snapshot of one page: its records, the builder reference after reading it, and the query
	 * statuses at that moment.
	 */
	private class CachingData {
		RecordsResult recordsResult;
		DataReference ref;
		LinearQueryStatus status;
		int operationStatus;

		public CachingData(RecordsResult result, DataReference ref, LinearDataQuery query) {
			recordsResult = result;
			this.ref = ref;
			if (query != null) {
				status = query.getQueryStatus();
				operationStatus = query.getOperationStatus();
			}

		}
	}

	class CachingThread extends Thread {
		/**
		 * Sixty seconds; the thread wakes at least this often without a notify and rechecks its
		 * flags.
		 */
		static final long TIMEOUT = 1000 * 60;

		volatile boolean isRunning = true;

		boolean isUpdate = false;

		ProxyLinearDataBuilder builder;

		public CachingThread(ProxyLinearDataBuilder proxyBuilder) {
			this.builder = proxyBuilder;
		}

		public void run() {
			while (isRunning) {
				// Holds the proxy's monitor during a refill, so getLinearRecords waits until
				// prefetching ends; wait releases the monitor between rounds.
				synchronized (builder) {
					if (isUpdate) {
						builder.updateCaching();
					}

					try {
						builder.wait(TIMEOUT);
					} catch (InterruptedException e1) {
					} catch (Exception e) {
						log.error("Failed to load records");
					}
				}
			}
		}

		public void setIsRunning(boolean flag) {
			this.isRunning = flag;
		}

		public void setIsUpdate(boolean flag) {
			this.isUpdate = flag;
		}
	}

}

/*
 * Keeps LogBrowsingManager objects open between searches, keyed by log id and wrapped in
 * SearchedLbm with a last-usage timestamp. Every read and write of the map is synchronized on the
 * map object itself, which also guards the disposer fields. Adding an entry starts a background
 * SearchedLbmsDisposer thread if none is running and KEEP_SEARCHED_LBMS_OPEN is true. That thread
 * repeatedly takes snapshots through getDisposerSearchedLbms and disposes entries idle too long.
 * When it finds the map empty, it clears the disposer fields so the next add starts a fresh
 * thread.
 */
package zalmerio.eye.search.resources;

import java.util.HashMap;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

public class SearchLogsResourcesManager {
	/**
	 * Read from configuration once per instance, defaulting to true. When false, no disposer
	 * thread is started and entries stay until disposed explicitly.
	 */
	public final boolean KEEP_SEARCHED_LBMS_OPEN = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean(
					"zalmerio.eye.search.keepSearchedLbmsOpen", true);

	protected SearchLogsResourcesPolicy logsRecsourcePolicy = null;
	protected HashMap searchedLbms = new HashMap();
	protected Thread searchedLbmsDisposerThread;
	protected SearchedLbmsDisposer searchedLbmsDisposer;

	public SearchLogsResourcesManager() {

	}

	public void init() {
	}

	@Override
	public void finalize() {
		dispose();
	}

	public void dispose() {
		if (searchedLbmsDisposer != null) {
			// The stop flag is set first, and the interrupt then wakes the thread from its sleep
			// so it can see the flag.
			searchedLbmsDisposer.stop();
		}
		if (searchedLbmsDisposerThread != null) {
			searchedLbmsDisposerThread.interrupt();
		}

		disposeAllSearchedLbms();
	}

	/**
	 * Returns a shallow copy taken under the lock, so callers can iterate without holding it; the
	 * SearchedLbm values are the same objects held in the map.
	 */
	public HashMap getSearchedLbms() {
		HashMap searchedLbmsShallowClone;
		synchronized (searchedLbms) {
			searchedLbmsShallowClone = (HashMap) (searchedLbms.clone());
		}
		return searchedLbmsShallowClone;
	}
	
	/**
	 * Called by the disposer on each cycle. On an empty map it stops and forgets the disposer
	 * inside the same lock addSearchedLbm uses, so a later add always starts a new thread.
	 */
	protected HashMap getDisposerSearchedLbms() {
		HashMap searchedLbmsShallowClone;
		synchronized (searchedLbms) {
			searchedLbmsShallowClone = (HashMap) (searchedLbms.clone());
			
			if(searchedLbmsShallowClone.isEmpty()){
				//dispose disposer - for no synchronize issues with start of new disposer
				searchedLbmsDisposer.setStop(true);
				searchedLbmsDisposer = null;
				searchedLbmsDisposerThread = null;
			}
		}
		return searchedLbmsShallowClone;
	}

	public SearchedLbm getSearchedLbm(String logId) {
		SearchedLbm searchedLbm;
		synchronized (searchedLbms) {
			searchedLbm = (SearchedLbm) searchedLbms.get(logId);
		}
		return searchedLbm;
	}

	public LogBrowsingManager getSearchedLbmObject(String logId) {
		synchronized (searchedLbms) {
			// Nested locking on the same monitor is allowed because Java monitors are reentrant.
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				return searchedLbm.getLbm();
			}
			return null;
		}
	}

	public void addSearchedLbm(SearchedLbm searchedLbm) {
		synchronized (searchedLbms) {
			// Replaces any entry with the same log id.
			searchedLbms.put(searchedLbm.getLogId(), searchedLbm);

			// A null disposer field means no thread is running, so at most one disposer is started
			// per manager at a time.
			if (searchedLbmsDisposer == null && KEEP_SEARCHED_LBMS_OPEN) {
				searchedLbmsDisposer = new SearchedLbmsDisposer(this);
				searchedLbmsDisposerThread = new Thread(searchedLbmsDisposer);
				searchedLbmsDisposerThread.start();
			}
		}
	}

	public void updateSearchedLbmLastUsageTimestamp(String logId,
			long lastUsageTimestamp) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				searchedLbm.setLastUsageTimestamp(lastUsageTimestamp);
			}
		}
	}

	/**
	 * Dispose searched lbm for log specified
	 * 
	 * @param logId
	 * @param checkForIterval
	 *            milliseconds  value. If value positive dispose will be performed only if
	 *            last usage timestamp is older that check for interval milliseconds.
	 */
	public void disposeSearchedLbm(String logId, long checkForIterval) {

		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);

			if (searchedLbm != null) {
				// With checkForIterval 300000 and last use 200000 ms ago, 200000 <= 300000 and the
				// entry is kept. Zero or negative values skip the check.
				if(checkForIterval > 0 && 
						(System.currentTimeMillis()-searchedLbm.getLastUsageTimestamp())<=checkForIterval){
					return;
				}
				LogBrowsingManager searchedLbmObject = searchedLbm.getLbm();
				if (searchedLbmObject != null) {
					searchedLbmObject.dispose();
				}
				// The entry is removed even when its manager is null.
				searchedLbms.remove(logId);
			}
		}
	}

	public void disposeAllSearchedLbms() {
		if (searchedLbms != null) {
			synchronized (searchedLbms) {

				Set keys = searchedLbms.keySet();
				// Keys are copied to an array first because disposeSearchedLbm removes entries
				// from the map during the loop.
				String[] log = (String[]) keys.toArray(new String[keys.size()]);

				for (int i = 0; i < log.length; i++) {
					disposeSearchedLbm(log[i], -1);
				}
				searchedLbms.clear();
			}
		}
	}
	
	public void clearDisposer(){
		//update disposer if disposer non null and is this running
		synchronized (searchedLbms) {
			//in this moment no attempts to start new disposed thread will occur since this is synchronized call
			if(searchedLbmsDisposerThread != null && searchedLbmsDisposerThread == Thread.currentThread()){
				searchedLbmsDisposerThread = null;
				searchedLbmsDisposer = null;
			}
		}
	}
}

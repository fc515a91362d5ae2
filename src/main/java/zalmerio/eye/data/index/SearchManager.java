/*
 * Caches one searcher per lbmId inside a SearcherWrapper, creating searchers through the factory
 * registered under DEFAULT_SEARCH_ADAPTER and refreshing or retiring them as the index changes.
 * Callers take a wrapper from getDefaultSearcherWrapper, which counts a usage, and hand it back
 * through releaseDefaultSearcherWrapper(SearcherWrapper). The searchers map and searchersList hold
 * the cached wrappers under the searchers lock. searchersList keeps at most
 * maxNumberOfCachedSearchers entries ordered by maxDoc, so the smallest is evicted first. Wrappers
 * that leave the cache while still in use wait in staleSearchers until their last release closes
 * them. Adapter settings are read from and written back to SearchAdapter XML elements.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapterInfo;
import zalmerio.eye.data.index.adapters.SearcherFactory;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherFactory;
import zalmerio.eye.util.Configurator;

public class SearchManager implements XmlCofingFile {

	public static final String SEARCH_MANAGER_TAG = "SearchManager";
	public static final String DEFAULT_SEARCH_ADAPTER = "DefaultSearchAdapter";

	static Logger log = Logger.getLogger(SearchManager.class);
	
	/**
	 * Adapter settings keyed by adapter id; setConfiguration fills this map and getConfiguration
	 * writes it back out.
	 */
	protected HashMap idToSearchAdapterInfo = new HashMap();
	/**
	 * Cached wrappers keyed by lbmId; this map's monitor is also the lock taken around changes to
	 * searchersList.
	 */
	protected HashMap searchers = new HashMap();
	/**
	 * Holds the same cached wrappers as searchers. Once the limit is reached it is kept sorted
	 * ascending by maxDoc, so index 0 is the next eviction candidate; with a limit of -1 nothing
	 * is added to it.
	 */
	protected List searchersList = new ArrayList();
	/**
	 * Wrappers taken out of the cache while still in use; closeUnusedSearcher closes and forgets
	 * them once their usages count is zero.
	 */
	protected HashSet staleSearchers = new HashSet();
	protected Object updateSearcherLock = new Object();
	/**
	 * Set while a SearchersUpdater thread runs, so updateSearchers does not start another one
	 * until the thread clears it.
	 */
	protected boolean updatingSearchers = false;
	/**
	 * A value of -1 caches without limit, 0 turns caching off (see isUseSearchersCache), and any
	 * other value caps searchersList; 300 is the default handed to the property lookup.
	 */
	protected int maxNumberOfCachedSearchers = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maxNumberOfCachedSearchers", 300);
	protected static final SearcherWrapperComparator comp = new SearcherWrapperComparator();
	protected static final HashMap searcherFactories = new HashMap();
	
	static {
		searcherFactories.put(DEFAULT_SEARCH_ADAPTER, DefaultSearcherFactory.class.getName());
	}
	
	/**
	 * Returns null when the id is not registered or maps to an empty class name; otherwise creates
	 * a new factory instance by class name on every call.
	 */
	public static SearcherFactory getSearcherFactory(String id) {
		SearcherFactory searcherFactory = null;
		String clsName = (String)searcherFactories.get(id);
		if (clsName != null && clsName.length() > 0)
			searcherFactory = (SearcherFactory)Configurator.createInstance(clsName);
		return searcherFactory;
	}
	
	public static SearcherFactory getDefaultSearcherFactory() {
		return getSearcherFactory(DEFAULT_SEARCH_ADAPTER);
	}	
	
	public void init() {
	}

	/**
	 * Builds a SearchManager element with one child per configured adapter that returns a non-null
	 * element; importNode copies each adapter element into doc before it is appended.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SEARCH_MANAGER_TAG);
		for (Iterator it = idToSearchAdapterInfo.values().iterator(); it.hasNext();) {
			Element adapter = ((SearchAdapterInfo) it.next()).getConfiguration(doc);
			if (adapter != null) elem.appendChild(doc.importNode(adapter, true));
		}
		return elem;
	}

	/**
	 * Adds one entry per SearchAdapter element found at any depth, keyed by the id
	 * SearchAdapterInfo reads from it; a repeated id replaces the earlier entry, and entries from
	 * earlier calls are kept.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) return;
		
		NodeList nodes = elem.getElementsByTagName("SearchAdapter");
		Element el = null;
		SearchAdapterInfo searchAdapterInfo = null;
		for(int i=0; i < nodes.getLength(); i++) {
			el = (Element)nodes.item(i);
			searchAdapterInfo = new SearchAdapterInfo();
			searchAdapterInfo.setConfiguration(el);
			idToSearchAdapterInfo.put(searchAdapterInfo.getId(), searchAdapterInfo);
		}
	}
	
	/**
	 * Builds a new adapter from the configured info on each call and initializes it before
	 * returning it; a null id, or info that yields no adapter, gives null.
	 */
	public SearchAdapter getAdapterById(String id) {
		SearchAdapter searchAdapter = null;
		if (id != null) {
			SearchAdapterInfo adapterInfo = (SearchAdapterInfo)idToSearchAdapterInfo.get(id);
			searchAdapter = adapterInfo.createSearchAdapter();
			if (searchAdapter != null)
				searchAdapter.init();
		}
		return searchAdapter;
	}
	
	public SearcherWrapper setDefaultSearcher(String lbmId) {
		return setDefaultSearcher(lbmId, true);
	}
	
	public SearcherWrapper setDefaultSearcher(String lbmId, boolean init) {
		return setDefaultSearcher(lbmId, init, null);
	}
	
	public SearcherWrapper setDefaultSearcher(String lbmId, boolean init, IndexInformation indexInformation) {
		return setDefaultSearcher(lbmId, init, indexInformation, false);
	}
	
	/**
	 * Returns the cached wrapper if there is one; otherwise opens a searcher, records its index
	 * timestamps and, when caching is on, offers the wrapper to the cache. The map is checked
	 * again under the lock because another thread may have cached a wrapper for lbmId in between;
	 * the new searcher is then closed and the cached wrapper returned. A wrapper the cache rejects
	 * is returned uncached. useSearcher counts a usage only on the caching path.
	 */
	public SearcherWrapper setDefaultSearcher(String lbmId, boolean init, IndexInformation indexInformation, boolean useSearcher) {
		SearcherWrapper wrapper = null;
		synchronized (searchers) {
			wrapper = (SearcherWrapper)searchers.get(lbmId);
		}
		if (wrapper == null) {
			SearcherFactory searcherFactory = getDefaultSearcherFactory();
			
			Object searcher = searcherFactory.createSearcher(lbmId);
			
			if (searcher != null) {
				// Only the two timestamps the new wrapper stores are requested.
				if (indexInformation == null) {
					IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
					indexInfoQuery.disableAll();
					indexInfoQuery.setIncludeLastIndexed(true);
					indexInfoQuery.setIncludeCreatedIndexed(true);
					indexInformation = searcherFactory.getIndexInformation(lbmId, indexInfoQuery);
				}
				// -1 marks a timestamp as unknown; any later lastIndexed of 0 or more then counts
				// as newer in the update checks.
				long lastIndexed = indexInformation != null ? indexInformation.getLastIndexed() : -1;
				long createdIndexed = indexInformation != null ? indexInformation.getCreatedIndexed() : -1;
				wrapper = new SearcherWrapper(lbmId, searcher, lastIndexed, createdIndexed);
				// The factory receives the wrapper before it is put in the map, where other
				// threads can find it.
				searcherFactory.updateSearcher(wrapper);
				
				if (isUseSearchersCache()) {
					synchronized (searchers) {
						SearcherWrapper tmpWrapper = (SearcherWrapper)searchers.get(lbmId);
						if (tmpWrapper == null) {
							boolean addWrapper = addWrapperToList(wrapper);
							if (addWrapper) {
								wrapper.setCached(true);
								searchers.put(lbmId, wrapper);
							}
						} else {
							// new wrapper not needed, close its searcher
							searcherFactory.closeSearcher(lbmId, searcher);
							wrapper = tmpWrapper;
						}
						if (wrapper != null && useSearcher)
							wrapper.useSearcher();
					}
				}
			}
		}
		return wrapper;
	}
	
	/**
	 * 
	 * Adds wrapper to list of cached searchers.
	 * 
	 * Condition to have wrapper in the list: the searcher's max doc is among 
	 * maxNumberOfCachedSearchers greatest among all searchers
	 * 
	 * @param wrapper
	 * @return true if wrapper was added
	 */
	protected boolean addWrapperToList(SearcherWrapper wrapper) {
		// Unlimited mode: the wrapper is cached without entering searchersList, so no size-based
		// eviction ever picks it.
		if (maxNumberOfCachedSearchers == -1)
			return true;
		// if list smaller then max, append wrapper at end of list
		if (searchersList.size() < maxNumberOfCachedSearchers) {
			searchersList.add(wrapper);
			// Sorting starts only when the list first reaches the limit; after that every insert
			// re-sorts, keeping the smallest maxDoc at index 0.
			if (searchersList.size() >= maxNumberOfCachedSearchers) 
				Collections.sort(searchersList, comp);
			return true;
		}
		// Example with a limit of 3 and maxDocs 10, 20, 30: a new wrapper with maxDoc 15 sorts
		// into 10, 15, 20, 30 and the 10 wrapper is evicted, while one with 10 or less is rejected
		// here and stays uncached.
		SearcherWrapper firstWrapper = (SearcherWrapper)searchersList.get(0);
		// check if wrapper can be ignored
		if (wrapper.getMaxDoc() <= firstWrapper.getMaxDoc()) {
			return false;
		} else {
			// wrapper is larger than first in list, add it; to keep list small, remove first wrapper
			searchersList.add(wrapper);
			Collections.sort(searchersList, comp);
			// list greater then allowed max
			if (searchersList.size() > maxNumberOfCachedSearchers) {
				
				// The evicted wrapper leaves the map and is marked stale; closeUnusedSearcher
				// closes it now if idle, or its final release closes it later.
				SearcherWrapper w = (SearcherWrapper)searchersList.remove(0);
				
				if (wrapper == w) {
					// this should not happen
					return false;
				} else {
					// close wrapper
					removeSearcherWrapper(w.lbmId);
					addStaleWrapper(w);
					closeUnusedSearcher(w);
					return true;					
				}
			} else {// if list equals max size - the newly added wrapper
				return true;
			}
		}
		
	}	
	
	/**
	 * Drops whatever wrapper is cached for lbmId from both the map and the list without closing
	 * its searcher, and returns it or null.
	 */
	public SearcherWrapper removeSearcherWrapper(String lbmId) {
		SearcherWrapper wrapper;
		synchronized (searchers) {
			wrapper = (SearcherWrapper)searchers.remove(lbmId);
			if (wrapper != null)
				searchersList.remove(wrapper);
		}
		return wrapper;
	}
	
	/**
	 * Removes the entry only if it still maps to this exact wrapper, so a newer wrapper that
	 * replaced it stays cached; returns null otherwise.
	 */
	public SearcherWrapper removeSearcherWrapper(String lbmId, SearcherWrapper wrapper) {
		synchronized (searchers) {
			SearcherWrapper currWrapper = (SearcherWrapper)searchers.get(lbmId); 
			if (currWrapper == wrapper) {
				SearcherWrapper w = (SearcherWrapper)searchers.remove(lbmId);
				if (w != null)
					searchersList.remove(w);
				return w;
			}
		}
		return null;
	}

	/**
	 * Uses the non read-only lookup, so a usage is counted on the wrapper whose searcher is
	 * returned.
	 */
	public Object getDefaultSearcher(String lbmId) {
		SearcherWrapper wrapper = getDefaultSearcherWrapper(lbmId);
		if (wrapper == null) {
			return null;
		} else {
			return wrapper.searcher;
		}
	}
	
	public SearcherWrapper getDefaultSearcherWrapper(String lbmId) {
		return getDefaultSearcherWrapper(lbmId, false);
	}
	/**
	 * 
	 * @param lbmId
	 * @param readOnly - if true wrapper.useSearcher will be not called, returned wrapper
	 * should be only for reading data
	 * 
	 * @return
	 */
	public SearcherWrapper getDefaultSearcherWrapper(String lbmId, boolean readOnly) {
		SearcherWrapper wrapper = null;
		synchronized (searchers) {
			// getWrapper treats a wrapper whose searcher was closed as absent, so a fresh one is
			// built below instead.
			wrapper = getWrapper(lbmId);
			if (wrapper != null && !readOnly)
				wrapper.useSearcher();
		}
		if (wrapper == null) {
			// On a miss, setDefaultSearcher counts the usage itself, but only when caching is on.
			wrapper = setDefaultSearcher(lbmId, true, null, !readOnly);
		}
		return wrapper;
	}	
	
	/**
	 * Closes and removes the cached wrapper of the log if it is not in use.
	 * Returns false if the wrapper is still in use.
	 */
	public boolean releaseDefaultSearcherWrapper(String lbmId) {
		// usages is checked before and again inside the wrapper's lock, since useSearcher also
		// locks the wrapper and may raise it in between; removed keeps the searcher from being
		// closed twice.
		SearcherWrapper wrapper = getWrapper(lbmId);
		if (wrapper != null) {
			if (wrapper.usages == 0) {
				synchronized(wrapper) {
					if (wrapper.usages == 0) {
						if (!wrapper.removed) {
							SearcherFactory defaultSearcherFactory = SearchManager.getDefaultSearcherFactory();
							defaultSearcherFactory.closeSearcher(lbmId, wrapper.searcher);
							wrapper.removed = true;
						}
					}
				}
				// Drops the map entry only if it still points at this wrapper, leaving any
				// replacement in place.
				removeSearcherWrapper(lbmId, wrapper);
				wrapper = null;
			} else return false;
		}			
		// Also true when nothing is cached for lbmId.
		return true;
	}
	
	/**
	 * Lowers the usage count, then closes the searcher if the wrapper was never cached, or if it
	 * is stale and now idle; a current cached wrapper stays open.
	 */
	public boolean releaseDefaultSearcherWrapper(SearcherWrapper wrapper) {
		if (wrapper != null) {
			wrapper.releaseSearcher();
			closeUnusedSearcher(wrapper);
		}
		return true;
	}
	
	protected boolean closeUnusedSearcher(SearcherWrapper wrapper) {
		if (wrapper == null) return true;
		// The cache holds no reference to an uncached wrapper, so its searcher is closed whatever
		// its usage count.
		if (!wrapper.cached) {
			SearcherFactory defaultSearcherFactory = SearchManager.getDefaultSearcherFactory();
			defaultSearcherFactory.closeSearcher(wrapper.lbmId, wrapper.searcher);
			return true;
		}
		// A cached wrapper is closed only when it is both stale and idle; it then leaves
		// staleSearchers, and removed prevents a second close.
		boolean isStale = isStale(wrapper);
		if (wrapper.usages == 0 && isStale) {
			synchronized (wrapper) {
				if (wrapper != null) {
					if (!wrapper.removed) {
						SearcherFactory defaultSearcherFactory = SearchManager.getDefaultSearcherFactory();
						defaultSearcherFactory.closeSearcher(wrapper.lbmId, wrapper.searcher);
						wrapper.removed = true;
					}
				}
			}
			removeStaleWrapper(wrapper);
			wrapper = null;
		}	
		return true;
	}
	
	/**
	 * An idle wrapper is closed and dropped if still mapped; one still in use is taken out of the
	 * cache and marked stale, so its last release closes it.
	 */
	protected boolean closeSearcher(SearcherWrapper wrapper) {
		if (wrapper == null) return true;
		String lbmId = wrapper.lbmId;
		if (wrapper.usages == 0) {
			synchronized(wrapper) {
				if (wrapper.usages == 0) {
					if (!wrapper.removed) {
						SearcherFactory defaultSearcherFactory = SearchManager.getDefaultSearcherFactory();
						defaultSearcherFactory.closeSearcher(lbmId, wrapper.searcher);
						wrapper.removed = true;
					}
				}
			}
			removeSearcherWrapper(lbmId, wrapper);
		} else {
			removeSearcherWrapper(lbmId);
			addStaleWrapper(wrapper);
			// Closes the wrapper right away if its usages fell to zero after the check above.
			closeUnusedSearcher(wrapper);
		}
		return true;
	}	
	
	public boolean isStale(SearcherWrapper wrapper) {
		return staleSearchers.contains(wrapper);
	}
	
    /**
     * Returns null both for an unknown lbmId and for a wrapper whose searcher has been closed.
     */
    protected SearcherWrapper getWrapper(String lbmId) {
    	SearcherWrapper wrapper = null;
    	synchronized (searchers) {
			wrapper = (SearcherWrapper)searchers.get(lbmId);
			if (wrapper != null && wrapper.removed)
				return null;
			
		}
    	return wrapper;
    }	
	
	public void addStaleWrapper(SearcherWrapper wrapper) {
		synchronized (staleSearchers) {
			staleSearchers.add(wrapper);
		}
	}
	
	public void removeStaleWrapper(SearcherWrapper wrapper) {
		synchronized (staleSearchers) {
			staleSearchers.remove(wrapper);
		}
	}	
	
	/**
	 * For each id, builds or reuses a wrapper without counting a usage and lets the factory
	 * initialize it. Searchers that did not enter the cache are closed, so only cached ones stay
	 * open.
	 */
	public void updateDefaultSearchers(String[] lbmIds) {
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
	    for (int i = 0; i < lbmIds.length; i++) {
	    	SearcherWrapper wrapper = setDefaultSearcher(lbmIds[i], false);
	    	if (wrapper != null) {
	    		defaultSearcherFactory.initSearcher(wrapper);
	    		if (!wrapper.cached)
	    			defaultSearcherFactory.closeSearcher(lbmIds[i], wrapper.searcher);
	    	}
	    }
	}
	
	/**
	 * An unknown id gets a fresh wrapper, closed at once unless cached. A known one is refreshed;
	 * if that throws, the wrapper leaves the cache and is marked stale when still in use.
	 */
	public void updateDefaultSearcher(String lbmId) {
		SearcherWrapper wrapper = getWrapper(lbmId);
		if (wrapper ==  null) {
			SearcherWrapper tmp = setDefaultSearcher(lbmId);
			if (tmp != null && !tmp.cached) {
				SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
				defaultSearcherFactory.closeSearcher(lbmId, tmp.searcher);
			}
		} else {
			try {
				updateDefaultSearcher(wrapper);
			} catch (Exception e) {
				log.error("Failed to update default searcher of log " + lbmId + ", removing wrapper", e);
		    	if (wrapper.usages > 0)
			    	addStaleWrapper(wrapper);
		    	SearcherWrapper w = (SearcherWrapper)searchers.remove(lbmId);
		    	if (w != null)
		    		searchersList.remove(w);
			}
		}
	}
	
	/**
	 * Acts only when the index reports a later lastIndexed than the wrapper. An in-use wrapper is
	 * marked stale and replaced by a new wrapper. An idle one keeps its place in the cache, and
	 * only its searcher and lastIndexed are swapped; maxDoc and createdIndex stay as they were.
	 * usages is read while the searchers lock is held.
	 */
	public void updateDefaultSearcher(SearcherWrapper wrapper) throws Exception {
		if (wrapper == null) return;
		String lbmId = wrapper.lbmId;
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();		
		
		IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
		indexInfoQuery.disableAll();
		indexInfoQuery.setIncludeLastIndexed(true);
		// Fetched outside the searchers lock; only the comparison and the swap below run under it.
		IndexInformation indexInfo = defaultSearcherFactory.getIndexInformation(lbmId, indexInfoQuery);
		
		synchronized (searchers) {
			int usages = wrapper.getUsages();
			if (indexInfo != null && indexInfo.getLastIndexed() > wrapper.lastIndexed) {
				if (usages > 0) {
					// searcher is in use, mark it stale and create a new one
					addStaleWrapper(wrapper);
					// removeWrapper from searchers
					SearcherWrapper w = (SearcherWrapper)searchers.remove(lbmId);
					if (w != null) {
						searchersList.remove(w);
					}
					// setDefaultSearcher re-enters the searchers lock already held here, which
					// Java monitors allow, and reuses indexInfo instead of querying the index
					// again.
					SearcherWrapper tmp = setDefaultSearcher(lbmId, true, indexInfo);
					if (tmp != null && !tmp.cached) {
						defaultSearcherFactory.closeSearcher(lbmId, tmp.searcher);
					}
				} else {
					// update searcher
					defaultSearcherFactory.closeSearcher(lbmId, wrapper.searcher);
					Object searcher = defaultSearcherFactory.createSearcher(lbmId);
					
					// The old searcher was closed above; the exception makes both callers take
					// this wrapper out of the cache.
					if (searcher == null) {
						throw new Exception("Searcher is null for log " + lbmId);
					}
		    		long lastIndexed = indexInfo != null ? indexInfo.getLastIndexed() : -1;
					
		    		wrapper.searcher = searcher;
		    		wrapper.lastIndexed = lastIndexed;
				}
			}				
		}
			
	}
	
	/**
	 * Starts updateSearchers0 on a new thread and returns at once; calls made while an update is
	 * running do nothing.
	 */
	protected void updateSearchers() {
		synchronized (updateSearcherLock) {
			if (!updatingSearchers) {
				updatingSearchers = true;
				// call in separate thread
				SearchersUpdater updaterThread = new SearchersUpdater();
				updaterThread.start();
			}
		}		
	}	
	
	/**
	 * Works on a copy of the cached wrappers, so the index queries run without the searchers lock.
	 * Wrappers whose index is marked for deletion are retired first. Those whose index reports a
	 * later lastIndexed are refreshed next, and any refresh that throws is retired as well.
	 */
	protected void updateSearchers0() {
		// update searchers that have changed in index
		// get searchers with last indexed value greater than wrapper.lastIndexed
		SearcherWrapper wrapper;
		String lbmId;
		
		HashSet wrappersToRemove = new HashSet();
		HashSet set = null;
		synchronized (searchers) {
			set = new HashSet(searchers.values());
		}
		HashSet tmp = new HashSet();
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
		IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
		indexInfoQuery.disableAll();
		indexInfoQuery.setIncludeMarkedForDeletion(true);
		indexInfoQuery.setIncludeLastIndexed(true);
		for (Iterator it = set.iterator(); it.hasNext();) {
			wrapper = (SearcherWrapper)it.next();
			
			lbmId = wrapper.lbmId;
			if (lbmId != null) {
				IndexInformation indexInfo = defaultSearcherFactory.getIndexInformation(lbmId, indexInfoQuery);
				
				if (indexInfo != null) {
					if (indexInfo.isMarkedForDeletion()) {
						wrappersToRemove.add(wrapper);
					} else if (indexInfo.getLastIndexed() > wrapper.lastIndexed) {
						tmp.add(wrapper);
					}
				}
			}
		}
		
		
		if (!wrappersToRemove.isEmpty()) {
			for (Iterator it = wrappersToRemove.iterator(); it.hasNext();) {
				wrapper = (SearcherWrapper)it.next();
				// closeSearcher closes an idle wrapper now and defers one in use to its last
				// release.
				closeSearcher(wrapper);
			}
			wrappersToRemove.clear();
		}
		
		for (Iterator it = tmp.iterator(); it.hasNext();) {
			wrapper = (SearcherWrapper)it.next();
			try {
				updateDefaultSearcher(wrapper);
			} catch (Exception e) {
				log.error("Failed to update default searcher of log " + wrapper.lbmId + ", removing wrapper", e);
				wrappersToRemove.add(wrapper);
			}
		}
		
		if (!wrappersToRemove.isEmpty()) {
			for (Iterator it = wrappersToRemove.iterator(); it.hasNext();) {
				wrapper = (SearcherWrapper)it.next();
				closeSearcher(wrapper);
			}
		}	
	}
	
	class SearchersUpdater extends Thread {
		public void run() {
			try {
				updateSearchers0();
			} finally {
				// Cleared in finally, so an exception during the update does not stop every later
				// update from starting.
				updatingSearchers = false;
			}
		}	
	}	
	
	/**
	 * One searcher with its usage count and index timestamps; in the code here, only the
	 * synchronized useSearcher and releaseSearcher change usages.
	 */
	public static class SearcherWrapper {
		String lbmId;
		Object searcher;
		/**
		 * -1 until set; the eviction order in searchersList is based on this value.
		 */
		int maxDoc = -1;
		/**
		 * The index's lastIndexed when the searcher was opened or swapped; a larger value from the
		 * index means the searcher is out of date.
		 */
		long lastIndexed;
		long lastAccessed;
		long createdIndex;
		int usages = 0;
		protected boolean pendingOptimize = false;
		/**
		 * Set under the wrapper's lock once the searcher is closed; getWrapper then reports the
		 * wrapper as absent.
		 */
		protected boolean removed = false;
		/**
		 * Set when setDefaultSearcher puts the wrapper in the map; release paths close the
		 * searcher at once when it is false.
		 */
		protected boolean cached = false;
		
		
		public SearcherWrapper(String lbmId, Object searcher, long lastIndexed, long createdIndex) {
			this.lbmId = lbmId;
			this.searcher = searcher;
			this.lastIndexed = lastIndexed;
			this.createdIndex = createdIndex;
		}
		
		public synchronized void useSearcher() {
			lastAccessed = System.currentTimeMillis();
			usages++;
		}
		
		public synchronized void releaseSearcher() {
			usages--;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return "Wrapper " + lbmId + ", maxDoc = " + maxDoc + ", usages = " + usages + ", last Indexed = " + new Date(lastIndexed);
		}
		
		public synchronized int getUsages() {
			return usages;
		}
		
		public Object getSearcher() {
			return searcher;
		}
		/**
		 * @param searcher The searcher to set.
		 */
		public void setSearcher(Object searcher) {
			this.searcher = searcher;
		}
		/**
		 * @return Returns the pendingOptimize.
		 */
		public boolean isPendingOptimize() {
			return pendingOptimize;
		}
		/**
		 * @param pendingOptimize The pendingOptimize to set.
		 */
		public void setPendingOptimize(boolean pendingOptimize) {
			this.pendingOptimize = pendingOptimize;
		}
		/**
		 * @return Returns the maxDoc.
		 */
		public int getMaxDoc() {
			return maxDoc;
		}
		/**
		 * @param maxDoc The maxDoc to set.
		 */
		public void setMaxDoc(int maxDoc) {
			this.maxDoc = maxDoc;
		}
		
		/**
		 * @return Returns the cached.
		 */
		public boolean isCached() {
			return cached;
		}
		/**
		 * @param cached The cached to set.
		 */
		public void setCached(boolean cached) {
			this.cached = cached;
		}
		/**
		 * @return Returns the lastIndexed.
		 */
		public long getLastIndexed() {
			return lastIndexed;
		}
		/**
		 * @param lastIndexed The lastIndexed to set.
		 */
		public void setLastIndexed(long lastIndexed) {
			this.lastIndexed = lastIndexed;
		}
		/**
		 * @return Returns the createdIndex.
		 */
		public long getCreatedIndex() {
			return createdIndex;
		}
		/**
		 * @param createdIndex The createdIndex to set.
		 */
		public void setCreatedIndex(long createdIndex) {
			this.createdIndex = createdIndex;
		}
		
		
	}
	
	static class SearcherWrapperComparator implements Comparator {
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object arg0, Object arg1) {
			if (arg0 == arg1) return 0;
			if (arg0 == null) return -1;
			if (arg1 == null) return 1;
			
			SearcherWrapper sw0 = (SearcherWrapper)arg0;
			SearcherWrapper sw1 = (SearcherWrapper)arg1;
			
			int diff = sw0.getMaxDoc() - sw1.getMaxDoc();
			if (diff > 0)
				return 1;
			else if (diff < 0)
				return -1;
			
			return 0;
		}
	}
	
	class SearcherThread extends Thread {
		SearcherFactory factory;
		SearcherWrapper wrapper;
		
		public SearcherThread(SearcherFactory factory, SearcherWrapper wrapper) {
			this.factory = factory;
			this.wrapper = wrapper;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			if (factory != null && wrapper != null) {
				factory.initSearcher(wrapper);
				if (isUseSearchersCache()) {
					boolean addWrapper = addWrapperToList(wrapper);
					if (addWrapper) 
						searchers.put(wrapper.lbmId, wrapper);				
				}
			}
		}		
	}

	/**
	 * @return true unless searcher caching is disabled (maxNumberOfCachedSearchers is 0)
	 */
	public boolean isUseSearchersCache() {
		if (maxNumberOfCachedSearchers != 0)
			return true;
		return false;
	}


}

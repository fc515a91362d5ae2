package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.comparators.StringComparator;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Manages zalmerio/eye/data/filters/FilterCollection. Can contain more than
 * one filter collection. Only one filter collection is active in a record
 * filter manager.
 */
public class FilterManager implements RecordFilter {
    
    private static final long serialVersionUID = 5918544242821963942L;

    /**
     * FilterCollection comparator. Use FilterCollection name to compare.
     */
    public static final Comparator FILTER_ASCENDING_IGNORE_CASE_COMPARATOR =
      new FilterCollectionComparator(true, true);
    
    /**
     * FilterCollection comparator. Use FilterCollection name to compare.
     */
    public static final Comparator FILTER_DESCENDING_IGNORE_CASE_COMPARATOR =
      new FilterCollectionComparator(false, true);
    
    /**
     * FilterCollection comparator. Use FilterCollection name to compare.
     */
    public static final Comparator FILTER_ASCENDING_COMPARATOR =
      new FilterCollectionComparator(true, false);
    
    /**
     * FilterCollection comparator. Use FilterCollection name to compare.
     */
    public static final Comparator FILTER_DESCENDING_COMPARATOR =
      new FilterCollectionComparator(false, false);

    /**
     * Contains mapping between FilterCollection ID and FilterCollection.
     */
    protected HashMap idToFilterCollection = null;

    /**
     * Contains the currently active FilterCollection ID.
     */
    public String activeFilterId = null;

    /**
     * Current timezone, the FilterManager is used in.
     */
    protected TimeZone timezone = null;

    /**
     * To create pseudo-random FilterCollection IDs.
     */
    protected final static Random rand = new Random(System.currentTimeMillis());
    
    
    protected RecordMask mask;
    
    //used for global use of filters
    protected boolean useGlobal = true;

    /**
     * XML tag of the FilterManager configuration.
     */
    public static final String FILTER_MANAGER_TAG = "FilterManager";
    
    protected HashMap idToGlobalFilterCollection = null;
    
    
    /**
     * Create new FilterManager.
     * 
     */
    public FilterManager() {
        super();
        idToFilterCollection = new HashMap();
    }

    /**
     * Set TimeZone, the FilterCollections are used in.
     * @param tz FilterCollections TimeZone.
     */
    public void setTimeZone(final TimeZone tz) {
        timezone = tz;
    }

    /**
     * Get the TimeZone, the FilterCollections are used in.
     * @return FilterCollections TimeZone.
     */
    public TimeZone getTimeZone() {
        return timezone;
    }

    /**
     * Add a new FilterCollection. If a FilterCollection with same ID already
     * exists, replaces existing one. If id is null, create new unique ID for 
     * this FilterCollection. FilterCollection is automatically set to active.
     * 
     * @param filterc FilterCollection to add.
     */
    public void addFilterCollection(final FilterCollection filterc) {
        if (filterc == null) {
            return;
        }
        String id = filterc.getId();
        if (id == null) {
            id = buildFilterCollectionID(filterc.getName());
            filterc.setId(id);
            if (filterc.haveDefUnits()) {
                filterc.setLastRiskUpdate(System.currentTimeMillis());
            }
        } else {
            //check if defunits changed
            FilterCollection fc = this.getFilterCollectionById(id);
            if (fc != null) {
                // The risk update is stamped when def units appear or disappear, when both sides
                // have def units but the collections differ, or whenever the def-units maps
                // differ. The last test applies even when neither side has def units.
                if (   (fc.haveDefUnits() && !filterc.haveDefUnits()) 
                    || (!fc.haveDefUnits() && filterc.haveDefUnits())
                    || (fc.haveDefUnits() && filterc.haveDefUnits() && !filterc.equals(fc))
                    || !filterc.getDefUnitsMap().equals(fc.getDefUnitsMap())) {
                    filterc.setLastRiskUpdate(System.currentTimeMillis());
                }
            } 
        }
        // An existing collection with the same ID is replaced, and the added collection always
        // becomes the active one.
        idToFilterCollection.put(id, filterc);
        activeFilterId = id;
    }

    /**
     * Build new filter collection ID.
     * 
     * @param name 
     *          Name of the FilterCollection for which to build ID.
     * @return 
     *          New FilterCollection ID.
     */
    private String buildFilterCollectionID(String name) {
        // The name argument is not used: the ID is a random int as text, for example
        // "-1482733109", and it is not checked against existing keys, so the put below would
        // replace any collection already stored under the same ID.
        return String.valueOf(rand.nextInt());
    }

    /**
     * Get currently active FilterCollection ID.
     * @return currently active FilterCollection ID.
     */
    public String getActiveFilterId() {
        return this.activeFilterId;
    }
    
    /**
     * Rebuilds the global map from scratch for the current mask, dropping entries a previous mask
     * had selected.
     */
    public void initateGlobalMap() {
        idToGlobalFilterCollection = new HashMap();
        GlobalFilters gbf = GlobalFilters.getInstance();     
        List l = gbf.getFilterCollectionByMask(mask);
        for (int i=0; i < l.size(); i++) {
            FilterCollection fc = (FilterCollection) l.get(i);
            idToGlobalFilterCollection.put(fc.getId(), fc);
        }
    }

    /**
     * Find FilterCollection by ID.
     * @param filterId ID of desired FilterCollection.
     * @return FilterCollection with given ID. NULL if filterId is null or no
     *         FilterCollection with given ID exists.
     */
    public FilterCollection getFilterCollectionById(final String filterId) {
        return getFilterCollectionById(filterId, false);
    }
    /**
     * Find FilterCollection by ID.
     * @param filterId ID of desired FilterCollection.
     * @param searchGlobal force search in globals
     * @return FilterCollection with given ID. NULL if filterId is null or no
     *         FilterCollection with given ID exists.
     */
    public FilterCollection getFilterCollectionById(final String filterId, boolean searchGlobal) {
        if (filterId == null) {
            return null;
        }
        FilterCollection filterc =
                (FilterCollection) idToFilterCollection.get(filterId);
        //look in globals
        if (filterc == null && (useGlobal || searchGlobal)) {            
            // The global map is built lazily on first use when setMask has not been called.
            if (idToGlobalFilterCollection == null) {
                initateGlobalMap();
            }            
            filterc =
                (FilterCollection) idToGlobalFilterCollection.get(filterId);            
            if (filterc == null) {
                // This fallback searches all global collections regardless of the mask. A result
                // found here is not added to idToGlobalFilterCollection, so the next lookup asks
                // GlobalFilters again.
                GlobalFilters gbf = GlobalFilters.getInstance();
                filterc = gbf.getFilterCollectionById(filterId);
                if (filterc == null) {
                    return null;
                }
            }
        }
                
        return filterc;
    }

    /**
     * Set the FilterCollection with the given filterId as the new active 
     * FilterCollection. If no FilterCollection with given ID exists, do not
     * change anything. If filterId is null, no FilterCollection is set to 
     * active. 
     * @param filterId 
     *          ID of the FilterCollection to activate.
     */
    public void setActiveFilterId(final String filterId) {
        // There is no return here. The lookup of a null ID returns null, so the method returns
        // just below with activeFilterId already cleared.
        if (filterId == null) {
            activeFilterId = null;
        }
        // The lookup includes global collections, so a global ID can become active even though it
        // is not in idToFilterCollection.
        FilterCollection filc = getFilterCollectionById(filterId);
        if (filc == null) {
            //not existing
            return;
        }
          
        activeFilterId = filterId;
    }

    /**
     * Remove FilterCollection with given ID. If no such FilterCollection 
     * exists, nothing happens. If the removed FilterCollection was active,
     * no FilterCollection is active afterwards.
     * @param id 
     *          ID of the FilterCollection to remove.
     */
    public void removeFilterCollection(final String id) {
        if (id == null) {
            return;
        }
        FilterCollection filterc =
            (FilterCollection) idToFilterCollection.get(id);
        if (filterc == null) {
            return;
        }
        // Only local collections are removed. A global-only ID returns above, and if that ID is
        // active it stays active.
        idToFilterCollection.remove(id);
        if ((activeFilterId != null) && activeFilterId.equals(id)) {
            activeFilterId = null;
        }
    }

    /**
     * Get all FilterCollections in the FilterManager. Sorted by 
     * FilterCollection name (local and global).
     * @return List with all FilterCollections, sorted by name.
     */
    public List getFilterCollections() {
        Collection col = idToFilterCollection.values();        
        ArrayList list = new ArrayList(col);
        
        if (useGlobal) {
            
            if (idToGlobalFilterCollection == null) {
                initateGlobalMap();
            }            
            Collection gcol = idToGlobalFilterCollection.values();
            //update global map in case global filter changed
            GlobalFilters gbf = GlobalFilters.getInstance();
            List l = gbf.getFilterCollectionByMask(mask);
            for (int i=0; i < l.size(); i++) {
                FilterCollection fc = (FilterCollection) l.get(i);
                idToGlobalFilterCollection.put(fc.getId(), fc);
            }
            
            // gcol is a view of the global map's values, so entries put by the refresh loop above
            // are included. Global entries that are no longer returned for the mask are never
            // removed.
            list.addAll(gcol);
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Null elements sort first. A collection with a null name would fail in
                // toLowerCase.
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                FilterCollection fc1 = (FilterCollection)o1;
                FilterCollection fc2 = (FilterCollection)o2;
                // This sort ignores case, unlike containsFilterCollectionName, which compares
                // names exactly.
                return fc1.getName().toLowerCase().compareTo(fc2.getName().toLowerCase());
            }
        });
        
        return list;
    }

    /**
     * Set configuration <FilterManager>. Replaces all current FilterCollections
     * with the ones found in this configuration. The active FilterCollection
     * is set to null, thus no FilterCollection is active after configuration.
     * @param elem configuration element <FilterManager>
     * @param indexing indexing
     */
    public void setConfiguration(final Element elem, final Indexing indexing) {
        // Only the local map is replaced; the global map and the mask are kept.
        idToFilterCollection = new HashMap();
        NodeList list = elem.getElementsByTagName("FilterCollection");
        FilterCollection filterc = null;
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element)list.item(i);
            filterc = new FilterCollection();
            filterc.setConfiguration(e, indexing, this);
            addFilterCollection(filterc);
        }
        // Each addFilterCollection call above made its collection active, so the active ID is
        // cleared only after the loop.
        setActiveFilterId(null);
    }

    /**
     * Get the FilterManager configuration in a XML document element.
     * @param doc document to append to.
     * @return element with FilterManager configuration.
     */
    public Element getConfiguration(final Document doc) {
        Element e = doc.createElement(FILTER_MANAGER_TAG);
        List filters = new ArrayList();
        // Only local collections are written out; global collections are never part of this
        // configuration.
        filters.addAll(idToFilterCollection.values());

        Element filterElement = null;
        FilterCollection f = null;
        for (int i = 0; (filters != null) && (i < filters.size()); i++) {
            f = (FilterCollection) filters.get(i);
            filterElement = f.getConfiguration(doc);
            if (filterElement != null) {
                e.appendChild(filterElement);
            }
        }
        return e;
    }

    /**
     * Get all Filters of the active FilterCollection with a certain name.
     * If no FilterCollection is active, return null.
     * @param name Filter name to search.
     * @return List of Filters with given name.
     */
    public List getByName(final String name) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return null;
        }
        return filter.getByName(name);
    }

    /**
     * Remove all Filters of the active FilterCollection with a certain name.
     * @param name name of Filters to remove.
     */
    public void clearAllFromName(final String name) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return;
        }
        filter.clearAllFromName(name);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.RecordFilter#addFilter(zalmerio.eye.data.filters.Filter)
     */
    public void addFilter(final Filter newFilter) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return;
        }
        filter.addFilter(newFilter);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.RecordFilter#removeFilter(zalmerio.eye.data.filters.Filter)
     */
    public void removeFilter(final Filter newFilter) {
        // The lookup includes global collections, as in addFilter.
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return;
        }
        filter.removeFilter(newFilter);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.RecordFilter#isRecordAccepted(zalmerio.eye.data.Record)
     */
    public boolean isRecordAccepted(final Record rec) {
        // With no active collection, or an active ID that no longer resolves, every record is
        // accepted.
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            //all records are accepted
            return true;
        }
        return filter.isRecordAccepted(rec);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#accept(java.lang.Object)
     */
    public boolean accept(final Object obj) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            //all Objects are accepted
            return true;
        }
        return filter.accept(obj);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#filter(java.util.List)
     */
    public List filter(final List list) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            //all Objects are accepted
            return list;
        }
        return filter.filter(list);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#setIgnoreListFilter(boolean)
     */
    public void setIgnoreListFilter(final boolean ignoreListFilter) {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return;
        }
        filter.setIgnoreListFilter(ignoreListFilter);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#clearFilters()
     */
    public void clearFilters() {
        // As in removeFilter, the lookup includes global collections.
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return;
        }
        filter.clearFilters();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if ((obj == null) || !(obj instanceof FilterManager)) {
            return false;
        }
        FilterManager manager = (FilterManager) obj;

        // Two managers with no active collection are equal whatever collections they hold.
        if ((this.getActiveFilterId() == null) &&
            (manager.getActiveFilterId() == null)) {
            return true;
        }
        if ((this.getActiveFilterId() != null) &&
            getActiveFilterId().equals(manager.getActiveFilterId())) {
            FilterCollection currenfc = getFilterCollectionById(activeFilterId);
            FilterCollection manfc = manager.getFilterCollectionById(manager.getActiveFilterId());
            // This covers both the same instance and both IDs resolving to null.
            if (currenfc == manfc) {
                return true;
            }
            // Only this side resolved to null, so the two cannot be equal.
            if (currenfc == null) {
                return false;
            }
            return currenfc.equals(manfc);
        }
        return false;
    }

    /**
     * clone facility.
     * 
     * @return cloned FilterManager
     */
    @Override
    public Object clone() {
        FilterManager manager = null;
        try {
            manager = (FilterManager)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        // Local collections are cloned one by one. The global map, mask and timezone references
        // are shared with the copy through the field copy done by super.clone.
        HashMap copiedIdToFilterCollection = new HashMap();
        if (this.idToFilterCollection != null) {
            Iterator it = this.idToFilterCollection.keySet().iterator();
            while (it.hasNext()) {
                String id = (String)it.next();
                copiedIdToFilterCollection.put(id, ((FilterCollection)this.idToFilterCollection.get(id)).clone());
            }
        }
        manager.idToFilterCollection = copiedIdToFilterCollection;
        manager.activeFilterId = this.activeFilterId;
        return manager;
    }
    
    /**
     * Create a new instance of a filter implementation.
     * @param name Name of the filter class within zalmerio.eye.data.filters.
     * 
     * @return New instance of the filter class.
     */
    public Filter createFilter(final String name) {
        Object obj;
        try {
            // The name is resolved inside this package, so "StringFilter" loads
            // zalmerio.eye.data.filters.StringFilter. Any failure to load or instantiate, or a class
            // that is not a Filter, gives null.
            obj = Class.forName("zalmerio.eye.data.filters." + name).newInstance();
            if ((obj == null) || !(obj instanceof Filter)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return (Filter)obj;
    }
    
    /**
     * Is this filter manager containing no filter collection.
     * @return true if no filter collection added
     */
    public boolean isEmpty() {
        // Global collections are not counted, so the manager can be empty while
        // getFilterCollections still returns global entries.
        return idToFilterCollection == null || idToFilterCollection.size() <= 0;
    }

    /** 
     * Get all filter terms of the active FilterCollection.
     * @return filter terms, empty if no FilterCollection is active.
     */
    public String getFilterEntries() {
        String colId = getActiveFilterId();
        if (colId != null) {
            FilterCollection fc = getFilterCollectionById(colId);
            if (fc != null) {
                return fc.getAllFilterTerms();
            }
        }
        return "";
    }
    
    /** 
     * Get all SearchTerms of the active FilterCollection.
     * If no FilterCollection is active, return null.
     * @return SearchTerm Object. NULL if non can be created.
     */
    public SearchTerm getFilterEntriesAsSearchTerm() {
        String colId = getActiveFilterId();
        
        if (colId != null) {
            FilterCollection fc = getFilterCollectionById(colId);                    
            if (fc != null) {
                return fc.getAllFilterTermsAsSearchTerms();
            }
        }
        return null;
    }
    
    
    /**
     * Is the given FilterCollection name used in this FilterManager? Use this
     * method to avoid FilterCollections with the same name.
     * 
     * @param fcName new FilterCollection name to test.
     * @return true if FilterCollection name already exists in this
     * FilterManager.
     */
    public boolean containsFilterCollectionName(final String fcName) {
        // Only local names are checked, with a case-sensitive comparison.
        Iterator it = this.idToFilterCollection.values().iterator();
        FilterCollection fc = null;
        while (it.hasNext()) {
            fc = (FilterCollection)it.next();
            if (fc.getName().equals(fcName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create String representation of this FilterManager.
     */
    @Override
    public String toString() {
        StringBuffer stbf = new StringBuffer();
        stbf.append("FilterManager: activeFilterId " + activeFilterId);
        stbf.append(" IdToFilterCol " + idToFilterCollection);
        return stbf.toString();
    }

    /**
     * FilterCollection comparator. Comparison is based on FilterCollection name.
     */
    public static class FilterCollectionComparator extends StringComparator {
        
        /**
         * Create a FilterCollection comparator used to compare names.
         * 
         * @param ascend 
         *          Should terms be compared in ascending order?
         * @param isIgnoreCase 
         *          Should case be ignored?
         */
        public FilterCollectionComparator(final boolean ascend, final boolean isIgnoreCase) {
            super(ascend, isIgnoreCase);
        }

        /* (non-Javadoc)
         * @see zalmerio.eye.util.comparators.StringComparator#doCompare(
         *      java.lang.Object, java.lang.Object
         * )
         */
        @Override
        public int doCompare(final Object o1, final Object o2) {
            return super.doCompare(((FilterCollection)o1).getName(), 
                    ((FilterCollection)o2).getName());
        }
    }
    
    
    public RecordMask getMask() {
        return mask;
    }

    
    /**
     * Changing the mask rebuilds the global map immediately so that lookups use the new mask.
     */
    public void setMask(RecordMask mask) {
        this.mask = mask;
        initateGlobalMap();
    }

    public boolean isUseGlobal() {
        return useGlobal;
    }

    
    public void setUseGlobal(boolean useGlobal) {
        this.useGlobal = useGlobal;
    }
    
    /**
     * Returns -1 when there are no collections. When useGlobal is set, global collections are
     * included, and the call refreshes the global map as a side effect.
     */
    public long getLastRiskUpdate() {
        long result = -1;
        List cols = getFilterCollections();
        for (int i = 0; cols != null && i < cols.size(); i++) {
            FilterCollection fc = (FilterCollection)(cols.get(i));
            if (fc.getLastRiskUpdate() > result) {
                result = fc.getLastRiskUpdate();
            }
        }
        return result;
    }
    
    
    public boolean isSearchEngineResultsOnly() {
        FilterCollection filter = getFilterCollectionById(activeFilterId);
        if (filter == null) {
            return false;
        }
        return filter.isSearchEngineResultsOnly();
    }
    
    
    /**
     * Create a multifilter from other filters.
     * 
     * @param name name of multi filter to create.
     * @param lbm the log browsing manager.
     * @param filters comma separated IDs of the FilterCollections to be used.
     * @return FilterCollection the multi filter.
     */
    public static FilterCollection createMultiFilter(final String name, 
            final LogBrowsingManager lbm, final String filters) {
        //split comma separated IDs
        String[] filterIds = filters.split(",");
        // The IDs are not trimmed: "a, b" yields "a" and " b", and an empty string yields a single
        // empty ID.
        LinkedList filtersList = new LinkedList();
        for (int i = 0; i < filterIds.length; i++) {
            filtersList.add(filterIds[i]);
        }
        return createMultiFilter(name, lbm, filtersList);
    }        
    
    
    /**
     * Create a multifilter from other filters.
     * 
     * @param name name of multi filter to create.
     * @param lbm the log browsing manager.
     * @param filtersList IDs of the FilterCollections to be used.
     * @return FilterCollection the multi filter, null if lbm or filtersList
     *         is null.
     */
    public static FilterCollection createMultiFilter(final String name, 
            final LogBrowsingManager lbm, final LinkedList filtersList) {
        // Without a LogBrowsingManager there is no FilterManager to resolve the IDs against.
        if (lbm == null || filtersList == null) {
            return null;
        }
        return createMultiFilter(name, lbm.getFilterManager(), filtersList);
    }
        
    
    
    /**
     * Create a multifilter from other filters.
     * 
     * @param name name of multi filter to create.
     * @param filterMgr the filter manager.
     * @param filtersList IDs of the FilterCollections to be used.
     * @return FilterCollection the multi filter.
     */
    public static FilterCollection createMultiFilter(final String name, 
            final FilterManager filterMgr, final LinkedList filtersList) {
        return createMultiFilter(name, null, filterMgr, filtersList);
    }
    
    /**
     * Create a multifilter from other filters.
     * 
     * @param name name of multi filter to create.
     * @param id id to assign to fc (null generates unique new one).
     * @param filterMgr the filter manager.
     * @param filtersList IDs of the FilterCollections to be used.
     * @return FilterCollection the multi filter.
     */
    public static FilterCollection createMultiFilter(final String name, String id, 
            final FilterManager filterMgr, final LinkedList filtersList) {
        // When id is null the collection is left without an ID, so addFilterCollection generates
        // one when it is added.
        FilterCollection fc = new FilterCollection();
        fc.setName(name);    
        if (id != null) {
            fc.setId(id);
        }
        // The collection IDs are stored as given and are not checked here against filterMgr.
        MultiFilter multiFilter = new MultiFilter(filterMgr);        
        for (int i =0; i < filtersList.size(); i++) {        
            multiFilter.addFilteCollection((String)filtersList.get(i));
        }
        multiFilter.setBooleanOpAsOR();
        multiFilter.setNegateFilter(false);
        fc.addFilter(multiFilter);
        fc.setTransientFilter(true);
        return fc;
    }
    
    public List createSearchList() {
        FilterCollection fc = this.getFilterCollectionById(this.getActiveFilterId());
        return createSearchList(fc);
    }
    
    
    /**
     * Helper method to create list of filter fields which is then used 
     * to search log files, for example
     * 
     * @param fc the FilterCollection
     * @return list with FilterField objects
     */
    public List createSearchList(FilterCollection fc) {
        List result = new LinkedList();
        List listOfFilters = new LinkedList();
        if (fc != null) {            
            // Search fields come first from the StringFilters of the collection, then from the
            // StringFilters inside its QueryFilters.
            List filters = fc.getByName("StringFilter");
            
            List queryFilters = fc.getByName("QueryFilter");
            if (queryFilters != null && queryFilters.size() > 0) {
                //collect string filters of the query filters, skipping match-all regExps
                Iterator iter = queryFilters.iterator();
                while (iter.hasNext()) {
                    QueryFilter filter = (QueryFilter)iter.next();
                    List list = filter.getMarkFilters();
                    if (list != null) {

                        for (int i = 0; i < list.size(); i++) {
                            AbstractFilter af = (AbstractFilter)list.get(i);
                            if (af instanceof StringFilter) {
                                StringFilter sf = (StringFilter)af;
                                String v = sf.getValue();
                                // A regexp of ".+" or ".*" matches every record and would not
                                // narrow the search. The same text used as a plain string is still
                                // kept.
                                if (v != null && (v.equals(".+") || v.equals(".*")) && sf.isRegExp()) {
                                    //skip these as not useful to optimize the search
                                } else {
                                    if (filters == null) {
                                        filters = new LinkedList();
                                    }
                                    filters.add(af);                                
                                }
                            }                        
                        }
                    }
                }
                
            }            
            // MultiFilter references are followed only when no usable StringFilter was found
            // above.
            if (filters == null || filters.size() == 0) {
                //try MultiFilter
                filters = new LinkedList();
                List list = fc.getByName("MultiFilter");
                if (list != null) {
                    Iterator iter = list.iterator();
                    while (iter.hasNext()) {                    
                        MultiFilter multiFilter = (MultiFilter)iter.next();
                        if (multiFilter != null) {                            
                            List filtersList = multiFilter.getFilterCollectionList();
                            Iterator it = filtersList.iterator();
                            while (it.hasNext()) {
                                String id = (String)it.next();
                                // IDs are resolved through this manager, so they can name local or
                                // global collections. IDs that no longer resolve are skipped.
                                FilterCollection multiFc = this.getFilterCollectionById(id);
                                if (multiFc != null) {
                                    List activeFilters = multiFc.getFilters();
                                    Iterator activeIter = activeFilters.iterator();
                                    while (activeIter.hasNext()) {                    
                                        Filter activeFilter = (Filter)activeIter.next();
                                        if (activeFilter != null && activeFilter instanceof StringFilter) {
                                            filters.add(activeFilter);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (filters != null && filters.size() > 0) {                            
                Iterator iter = filters.iterator();
                while (iter.hasNext()) {
                    listOfFilters = new LinkedList();
                    // Every element is cast to StringFilter, so only StringFilter instances may be
                    // collected into this list.
                    StringFilter filter = (StringFilter)iter.next();
                    if (filter != null) {                    
                        String filterValue = filter.getValue();
                        // Filters with a null or empty value contribute no fields.
                        if (filterValue != null && filterValue.length() > 0) {
                            Collection col = filter.getFilterFields();
                            Iterator i = col.iterator();
                            while (i.hasNext()) {
                                FilterField origField = (FilterField)i.next();
                                // Fresh FilterField objects are built so the returned list does
                                // not hold the filter's own fields. Only the entry, case
                                // sensitivity, regexp and whole-word flags are carried over.
                                FilterField field = 
                                    new FilterField(origField.getEntry(), 
                                        origField.isCaseSensitive(), 
                                        origField.isRegExp());
                                field.setMatchWholeWords(origField.isMatchWholeWords());
                                //always add here, ignoring the negate flag
                                result.add(field);
                            }
                        }
                    }
                }
                                                               
                return result;
            }
        }
        return result;
    }
}

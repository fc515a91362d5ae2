/*
 * Keeps one process-wide map from filter-collection id to FilterCollection and answers lookups
 * over it. Each collection is classified by its first filter only: it counts as a transaction or
 * atomic data filter when that filter is a TransactionFilter or an AtomicDataFilter, and is then
 * matched by paradigm id and by its status and display flags. Callers register collections with
 * addFilterCollection before querying, and reset drops them all.
 */
package zalmerio.logic.filters;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * The <code>DataFilterManager</code>
 */
public class DataFilterManager {
    /**
     * Eagerly created single instance returned by getInstance; the constructor is private, so no
     * other instance can be made.
     */
    private static DataFilterManager current = new DataFilterManager();
    /**
     * Keyed by FilterCollection.getId(); adding a collection whose id is already present replaces
     * the earlier one.
     */
    private HashMap filtersMap;

    private DataFilterManager() {
        filtersMap = new HashMap();
    }

    public static DataFilterManager getInstance() {
        return current;
    }

    public FilterCollection getFilterCollection(String id) {
        if (id == null) {
            return null;
        }
        return (FilterCollection) filtersMap.get(id);
    }

    public boolean containsDataFilter(String filterCollectionId) {
        return filtersMap.containsKey(filterCollectionId);
    }

    public void addFilterCollection(FilterCollection filterCollection) {
        filtersMap.put(filterCollection.getId(), filterCollection);
    }

    public void removeFilterCollection(String id) {
        if (id == null) {
            return;
        }
        filtersMap.remove(id);
    }

    /**
     * Convenience form that accepts both status and display filters.
     */
    public FilterCollection[] getDataFiltersForTransaction(String transactionParadigmId) {

        return getDataFiltersForTransaction(transactionParadigmId, true, true);
    }

    /**
     * Returns null both for a null paradigm id and when nothing matches, never an empty array.
     */
    public FilterCollection[] getDataFiltersForTransaction(String transactionParadigmId, boolean statusFilters, boolean displayFilters) {
        if (transactionParadigmId == null) {
            return null;
        }

        List list = new LinkedList();
        Iterator it = filtersMap.keySet().iterator();
        while (it.hasNext()) {
            FilterCollection fc = (FilterCollection) filtersMap.get((String) it.next());
            if (fc == null || fc.getFilters().size() == 0) {
                continue;
            }
            Filter filter = (Filter) fc.getFilters().get(0);

            // AtomicDataFilter extends TransactionFilter, so atomic filters whose transaction
            // paradigm matches are returned here too.
            if (filter instanceof TransactionFilter) {
                TransactionFilter dataFilter = (TransactionFilter) filter;
                // Flags combine as (statusFilters and a status filter) or (displayFilters and a
                // display filter); e.g. true, false keeps only status filters, and false, false
                // keeps none.
                if (dataFilter.getTransactionParadigmId().equals(transactionParadigmId) && (statusFilters && dataFilter.isStatusFilter() || displayFilters && dataFilter.isDisplayFilter)) {
                    list.add(fc);
                }
            }
        }
        if (list.isEmpty()) {
            return null;
        } else {
            return (FilterCollection[]) list.toArray(new FilterCollection[list.size()]);
        }
    }

    public FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId) {
        return getDataFiltersForAtomic(atomicParadigmId, true, true);
    }

    /**
     * An empty map gives an empty array, while a non-empty map with no match gives null, so
     * callers must handle both.
     */
    public FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId, boolean statusFiltes, boolean displayFilters) {
        if (atomicParadigmId == null) {
            return null;
        }
        if (filtersMap == null || filtersMap.isEmpty()) {
        	return new FilterCollection[0];
		}
        List list = new LinkedList();
        Iterator it = filtersMap.keySet().iterator();
        while (it.hasNext()) {
            FilterCollection fc = getFilterCollection((String) it.next());
            if (fc == null || fc.getFilters().size() == 0) {
                continue;
            }
            Filter filter = (Filter) fc.getFilters().get(0);
            if (filter instanceof AtomicDataFilter) {
                AtomicDataFilter dataFilter = (AtomicDataFilter) filter;
                // Atomic filters without an atomic paradigm id are skipped rather than compared.
                if (dataFilter.getAtomicParadigmId() == null) {
                    continue;
                }
                if (dataFilter.getAtomicParadigmId().equals(atomicParadigmId) && (statusFiltes && dataFilter.isStatusFilter() || displayFilters && dataFilter.isDisplayFilter)) {
                    list.add(fc);
                }
            }
        }
        if (list.isEmpty()) {
            return null;
        } else {
            return (FilterCollection[]) list.toArray(new FilterCollection[list.size()]);
        }
    }

    /**
     * Elements may be FilterCollection objects or collection ids looked up in the map; anything
     * else, unknown ids and empty collections are skipped. The set holds the first filter of each
     * kept collection, not the collection itself, and uses the same flag rule as
     * getDataFiltersForTransaction.
     */
    public HashSet getFiltersOfType(Collection col, boolean statusFilters, boolean displayFilters) {
        HashSet result = new HashSet();

        Iterator it = col.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            FilterCollection fc = null;
            if (obj instanceof FilterCollection)
                fc = (FilterCollection) obj;
            else if (obj instanceof String)
                fc = getFilterCollection((String) obj);
            else
                continue;
            if (fc == null || fc.getFilters().size() == 0) {
                continue;
            }
            Filter filter = (Filter) fc.getFilters().get(0);
            if (filter instanceof TransactionFilter) {
                TransactionFilter tf = (TransactionFilter) filter;
                if (statusFilters && tf.isStatusFilter() || displayFilters && tf.isDisplayFilter) {
                    result.add(filter);
                }
            }
        }

        return result;
    }

    /**
     * Drops every registered collection by installing a new empty map.
     */
    public void reset() {
        filtersMap = new HashMap();
    }

    /**
     * A collection is a system filter only when its first filter is a TransactionFilter reporting
     * so; null or empty collections are not.
     */
    public boolean isSystemFilter(FilterCollection fc) {
        if (fc == null || fc.getFilters() == null || fc.getFilters().size() == 0) {
            return false;
        }
        Filter filter = (Filter) fc.getFilters().get(0);
        if (filter instanceof TransactionFilter) {
            TransactionFilter tf = (TransactionFilter) filter;
            return tf.isSystemFilter();
        } else {
            return false;
        }
    }
}

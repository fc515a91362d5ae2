/*
 * Keeps an ordered list of filters that together accept or reject an object, an index of the same
 * filters by name, computation definitions keyed by type, and some saved settings. addFilter and
 * removeFilter keep the list and the name index in step. accept and isRecordAccepted ask all
 * filters (AND) or any one filter (OR) depending on byAll. setConfiguration rebuilds the state
 * from a FilterCollection XML element, creating filters by class name, and getConfiguration writes
 * it back unless the collection is transient. The filters can also be combined into one search
 * term for the indexing engine.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class FilterCollection implements Serializable, Cloneable {
	
	/**
	 * Orders collections by name, ignoring case, with null collections and null names after all
	 * others; for names "beta" and "Alpha" the lowered strings "alpha" and "beta" put "Alpha"
	 * first.
	 */
	public static final Comparator nameComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			FilterCollection fc1 = (FilterCollection) o1;
			FilterCollection fc2 = (FilterCollection) o2;
			if( fc1 == fc2 ) {
				return 0;
			}
			if( fc1 == null ) {
				return 1;
			}
			if( fc2 == null) {
				return -1;
			}
			String name1 = fc1.getName();
			String name2 = fc2.getName();
			if( name1 == name2 ) {
				return 0;
			}
			if( name1 == null ) {
				return 1;
			}
			if( name2 == null ) {
				return -1;
			}
			return name1.toLowerCase().compareTo( name2.toLowerCase() );
		}
	};

	protected transient Logger log = Logger.getLogger(getClass());

	private static final long serialVersionUID = 787233683467110463L;
	/**
	 * Filters in the order they were added; adding a filter that is already present moves it to
	 * the end instead of adding it twice.
	 */
	LinkedList filters = null;
	/**
	 * Maps each filter name to the list of filters with that name; a name's list can become empty
	 * while its key stays in the map.
	 */
	HashMap nameToFilter = null;

	public static final String BY_ALL_ATT = "byAll";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String USE_INDEXING_ATT = "useIndexing";
	public static final String LAST_RISK_UPDATE_ATT = "lastRiskUpdate";

	public static final String FILTER_COLLECTION_TAG = "FilterCollection";

	// a name to identify this collection
	protected String name = "";
	// a description of this collection
	protected String description = "";
	// id of a particular filter collection to identify among the filter
	protected String id = null;
	// a flag whether the filter collection should use AND (true) or OR (false) semantics
	protected boolean byAll = true;
	// a flag whether this filter collection is only transient and should not be saved
	protected boolean transientFilter = false;
	
	// true, if the search term methods should use the indexing engine
	protected boolean useIndexing = true;
	
	// the repository information for this filter collection
	protected RepositoryInfo repositoryInfo;
	
	// FilterComputationDefUnit instances by type
	protected HashMap defUnits = new HashMap();
	
	// -1 means no risk update made yet
	protected long lastRiskUpdate = -1;
	
	// true, if the filters only refer to search engine results
	// and are not regular filters
	protected boolean searchEngineResultsOnly = false;
	
	public FilterCollection() {
		filters = new LinkedList();
		nameToFilter = new HashMap();
	}

	public void setName(String _name) {
		name = _name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String _description) {
		description = _description;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public void setId(String _id) {
		id = _id;
	}

	public boolean isTransientFilter() {
		return transientFilter;
	}

	public void setTransientFilter(boolean transientFilter) {
		this.transientFilter = transientFilter;
	}

	public void setConfiguration(Element elem, Indexing indexing, FilterManager fman) {
		// Both filter structures are replaced first, so filters from earlier calls are dropped.
		filters = new LinkedList();
		nameToFilter = new HashMap();

		// Boolean.valueOf is true only for the text "true" in any case, so a missing byAll
		// attribute, read as the empty string, switches the collection to OR semantics although
		// the field defaults to true.
		byAll = Boolean.valueOf(elem.getAttribute(BY_ALL_ATT)).booleanValue();
		setId(elem.getAttribute(ID_ATT));
		setName(elem.getAttribute(NAME_ATT));
		String desc = elem.getAttribute(DESC_ATT);
		// An empty or missing description keeps the current value instead of clearing it.
		if (desc != null && desc.length() > 0) {
			setDescription(desc);
		}
		String useIndexingStr = elem.getAttribute(USE_INDEXING_ATT);
		// Only the exact text "false" switches indexing off; any other value leaves the current
		// setting as it is.
		if (useIndexingStr != null && useIndexingStr.equals("false")) {
			setUseIndexing(false);
		}
		
		Element repElement = XMLUtil.getElementByTagName(elem, "RepositoryInfo");
		// Without a RepositoryInfo element the previous repositoryInfo is kept, not cleared.
		if (repElement != null) {
			repositoryInfo = new RepositoryInfo();
			repositoryInfo.setConfiguration(repElement);
		}

		List list = XMLUtil.getChildsElementsByTagName(elem, "Filter");
		String clsname = "";
		Element e = null;
		Filter filter = null;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			clsname = e.getAttribute("class");
			filter = createFilter(clsname);
			// createFilter gives null for an unknown or unloadable class name, and that element is
			// skipped without notice.
			if (filter != null) {
				filter.setConfiguration(e, indexing, fman);
				addFilter(filter);
			}
		}
		
		// configuration of the computation definitions
		defUnits.clear();
		list = XMLUtil.getChildsElementsByTagName(elem, "ComputationDef");
		FilterComputationDefUnit defUnit;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			// Units are stored by type, so a later definition of the same type replaces an earlier
			// one.
			defUnit = (FilterComputationDefUnit) FilterComputationDefUnit.createInstance(e);
			if (defUnit != null) {
				defUnit.setConfiguration(e);
				setDefUnit(defUnit.getType(), defUnit);
			}
		}
		
		// configuration of last risk update timestamp
		setLastRiskUpdate(XMLUtil.getAttribute(elem, LAST_RISK_UPDATE_ATT, -1L));
	}

	public Element getConfiguration(Document doc) {
		// A transient collection produces no element, and callers such as FileSourceFilter skip
		// the null result.
		if (transientFilter) {
			return null;
		}
		Element e = doc.createElement(FILTER_COLLECTION_TAG);

		e.setAttribute(BY_ALL_ATT, String.valueOf(byAll));
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(NAME_ATT, getName());
		e.setAttribute(DESC_ATT, getDescription());
		e.setAttribute(USE_INDEXING_ATT, String.valueOf(isUseIndexing()));

		if (repositoryInfo != null) {
			Element repElement = repositoryInfo.getConfiguration(doc);
			if (repElement != null) {
				e.appendChild(repElement);
			}
		}
		Filter f = null;
		Element filterElement = null;
		for (int i = 0; filters != null && i < filters.size(); i++) {
			f = (Filter) filters.get(i);
			filterElement = f.getConfiguration(doc);
			if (filterElement != null) {
				e.appendChild(filterElement);
			}
		}
		
		// configuration of the computation definitions
		Element elem;
		// ComputationDef elements come out in the map's iteration order, which is not the order
		// they were read in.
		FilterComputationDefUnit[] defs = getDefUnits();
		for (int i = 0; i < defs.length; i++) {
			elem = defs[i].getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		// -1 is written when no risk update was recorded, matching the default read back by
		// setConfiguration.
		e.setAttribute(LAST_RISK_UPDATE_ATT, String.valueOf(getLastRiskUpdate()));
		
		return e;
	}

	/**
	 * Returns the list held in the index itself, so changing it changes the index; gives null for
	 * a null or unknown name.
	 */
	public List getByName(String name) {
		if (name == null || nameToFilter == null) {
			return null;
		}
		Object obj = nameToFilter.get(name);
		if (obj == null) {
			return null;
		}
		return (List) obj;
	}

	public void clearAllFromName(String name) {
		// Takes each named filter out of the main list and then empties the name's list, leaving
		// its key in the map.
		if (name == null || nameToFilter == null) {
			return;
		}
		Object obj = nameToFilter.get(name);
		if (obj == null) {
			return;
		}
		Iterator iter = ((List) obj).iterator();
		while (iter.hasNext()) {
			filters.remove(iter.next());
		}
		((List) obj).clear();
	}

	public void addFilter(Filter filter) {
		if (filter == null) {
			return;
		}
		// When the name is already known the filter is first taken out of both structures, so
		// re-adding moves it to the end; adding A, B and then A again gives the order B, A.
		Object obj = nameToFilter.get(filter.getName());
		if (obj != null) {
			filters.remove(filter);
			((List) nameToFilter.get(filter.getName())).remove(filter);
		} else {
			nameToFilter.put(filter.getName(), new LinkedList());
		}
		filters.add(filter);
		((List) nameToFilter.get(filter.getName())).add(filter);
	}

	public void removeFilter(Filter filter) {
		if (filter == null || nameToFilter == null || filters == null) {
			return;
		}
		// Works through the name index, so a filter whose name has no entry is left where it is.
		Object obj = nameToFilter.get(filter.getName());
		if (obj != null) {
			filters.remove(filter);
			((List) nameToFilter.get(filter.getName())).remove(filter);
		}
	}

	public boolean isAcceptedByAll(Object filterObject) {
		// A null object is rejected, an empty collection accepts everything, and otherwise the
		// loop stops at the first filter that rejects; entries that are not Filters are skipped.
		if (filterObject == null) {
			return false;
		}
		if (filters == null || filters.size() == 0) {
			return true;
		}
		Filter filt = null;
		Object obj = null;
		Iterator iter = filters.iterator();
		boolean ok = true;
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
				ok = ok && filt.accept(filterObject);
				if (!ok) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isAcceptedByAtLeastOne(Object filterObject) {
		// A null object or null list is rejected and, unlike isAcceptedByAll, an empty list
		// rejects too; returns true at the first filter that accepts.
		if (filterObject == null || filters == null) {
			return false;
		}
		Filter filt = null;
		Object obj = null;
		boolean ok = false;
		for (int i = 0, n = filters.size(); i < n; i++) {
			obj = filters.get(i);
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
			}
			ok = ok || filt.accept(filterObject);
			if (ok) {
				return true;
			}
		}
		return false;
	}

	public boolean isRecordAccepted(Record rec) {
		// Same choice as accept, for a Record.
		if (byAll) {
			return isAcceptedByAll(rec);
		} else {
			return isAcceptedByAtLeastOne(rec);
		}
	}

	public boolean accept(Object obj) {
		if (byAll) {
			return isAcceptedByAll(obj);
		} else {
			return isAcceptedByAtLeastOne(obj);
		}
	}

	public List filter(List list) {
		// Applies each filter in list order, feeding each one's output to the next, whatever byAll
		// says; an empty collection returns the given list itself.
		if (filters == null || filters.size() == 0) {
			return list;
		}
		Filter filt = null;
		Object obj = null;
		Iterator iter = filters.iterator();
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
				list = filt.filter(list);
			}
		}
		return list;
	}

	public void clearFilters() {
		if (filters != null) {
			filters.clear();
		}
		if (nameToFilter != null) {
			nameToFilter.clear();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only the filter lists are compared, element by element in order; name, id, byAll and the
		// other fields play no part.
		if (obj == null || !(obj instanceof FilterCollection)) {
			return false;
		}
		FilterCollection manager = (FilterCollection) obj;
		if (filters != manager.filters) {
			if (filters == null || !filters.equals(manager.filters)) {
				return false;
			}
		}
		return true;
	}

	public boolean compareByColAttributes(FilterCollection fc, RecordMask recMask, RecordMask fRecMask) {
		// Compares this collection's list with another collection's list; fc must not be null.
		return compareByColAttributes(fc.filters, recMask, fRecMask);
	}

	public boolean compareByColAttributes(LinkedList filtersList, RecordMask recMask, RecordMask fRecMask) {
		// Lists match when they have the same length and each pair in order matches by
		// matchByColumnAttributes; a null entry matches only a null entry, and each entry must be
		// an AbstractFilter or the cast fails.
		if (filtersList == filters) {
			return true;
		}
		if (filtersList == null && filters == null) {
			return true;
		}
		if (filtersList == null || filters == null) {
			return false;
		}

		ListIterator e1 = filters.listIterator();
		ListIterator e2 = filtersList.listIterator();
		AbstractFilter f1;
		AbstractFilter f2;
		for (; e1.hasNext() && e2.hasNext();) {
			f1 = (AbstractFilter) e1.next();
			f2 = (AbstractFilter) e2.next();
			if (f1 == null ? f2 != null : !f1.matchByColumnAttributes(recMask, f2, fRecMask)) {
				return false;
			}
		}
		// True only if both lists ran out together; extra entries on either side give false.
		return !(e1.hasNext() || e2.hasNext());
	}

	@Override
	public Object clone() {
		FilterCollection manager = null;
		try {
			manager = (FilterCollection) super.clone();
		} catch (Exception e) {
			log.error("Failed to clone", e);
			return null;
		}
		if (filters != null) {
			manager.filters = new LinkedList();
			manager.nameToFilter = new HashMap();
			if (filters != null) {
				for (int i = 0; i < filters.size(); i++) {
					try {
						// A child that fails to clone is logged and left out of the copy, which
						// then holds fewer filters.
						Filter f = (Filter) ((RecordFilter) filters.get(i)).clone();
						manager.addFilter(f);
					} catch (Exception e) {
						log.error("Failed to clone child filter", e);
					}
				}
			}
		}
		manager.setName(getName());
		manager.setId(getId());
		return manager;
	}

	public Filter createFilter(String name) {
		try {
			String className = name;
			// A name without a dot is taken from this package, e.g. "FileSourceFilter" becomes
			// zalmerio.eye.data.filters.FileSourceFilter. Any failure, a null name included, gives
			// null.
			if (className.indexOf(".") == -1) {
				className = "zalmerio.eye.data.filters." + name;
			}
			Object obj = Class.forName(className).newInstance();
			if (obj != null && obj instanceof Filter) {
				return (Filter) obj;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public String getAllFilterTerms() {
		// Joins each filter's non-empty entries as "+(entries)" separated by single spaces;
		// entries "a", "" and "b" give "+(a) +(b)".
		String result = "";
		Filter filt = null;
		Object obj = null;
		Iterator iter = filters.iterator();
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
				String entry = filt.getFilterEntries();
				if(entry.length() > 0) {
					result += (result.length() > 0 ? " " : "") + "+(" + entry + ")";
				}
			}
		}
		return result;
	}
	
	public SearchTerm getAllFilterTermsAsSearchTerms() {
		Filter filt = null;
		Object obj = null;
		
		// return immediately if indexing is switched off
		if (!isUseIndexing()) {
			return null;
		}
		
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(1);
		
		Iterator iter = filters.iterator();
		boolean hasDateFilter = false;
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
				SearchTerm tmp = filt.getFilterEntriesAsSearchTerm();
				if (tmp != null) {
					// remembered so that a lone DateFilter term is not returned
					if (filt instanceof DateFilter) {
						hasDateFilter = true;
					}
					try {
						// A term the SearchTerm refuses is dropped without notice.
						searchTerm.addSearchTerm(tmp);
					} catch (Exception e) {}
				}
			}
		}
		
		// the searchTerm is empty if no filter supplied a search term,
		// and a single child coming from a DateFilter is not returned either
		// -> return null in these cases
		if (searchTerm.getChildren() == null || searchTerm.getChildren().length == 0
				|| (searchTerm.getChildren().length == 1 && hasDateFilter)) {
			return null;
		}

		// a single child needs no AND group around it
		if (searchTerm.getChildren().length == 1) {
			searchTerm = searchTerm.getChildren()[0];
		}
		return searchTerm;
	}

	public boolean isEmpty() {
		// True for a null or empty filter list.
		return filters == null || filters.size() <= 0;
	}

	@Override
	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("FilterCollection Name " + getName());
		stbf.append(", Filters " + filters);
		return stbf.toString();
	}
	
	public String getSummary() {
		// Gives the empty string when indexing is off or no filter yields a search term.
		SearchTerm searchTerm = getAllFilterTermsAsSearchTerms();
		return searchTerm != null ? searchTerm.toString() : "";
	}

	public List getFilters() {
		return filters;
	}
	
	public String getFilterValue(int colIndex) {
		// Only StringFilter entries are asked; the first non-empty value for the column wins, and
		// null, not the empty string, comes back when none has one.
		Iterator it = filters.iterator();
		String result = "";
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null && obj instanceof StringFilter) {
				StringFilter sf = (StringFilter) obj;
				result = sf.getFilterEntriesForColumn(colIndex);
				if (result != null && !result.equals("")) {
					return result;
				}
			}
		}
		return null;
	}
	
	public boolean isUseIndexing() {
		return useIndexing;
	}
	
	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	/**
	 * @return true, if there exist computation definitions within this filter
	 *         collection
	 */
	public boolean haveDefUnits() {
		// False for a null or empty definition map.
		if (defUnits != null && defUnits.size() > 0) {
			return true;
		}
		return false;
	}

	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}
	
	public FilterComputationDefUnit getDefUnit(String type) {
		// Gives null when no definition of that type is stored.
		return (FilterComputationDefUnit) defUnits.get(type);
	}
	
	public void setDefUnit(String type, FilterComputationDefUnit defUnit) {
		defUnits.put(type, defUnit);
	}
	
	public void setDefUnits(HashMap defUnits) {
		// The given map is kept as is, so later setDefUnit and clear calls change the caller's
		// map.
		this.defUnits = defUnits;
	}
	
	public void clear() {
		// Clears only the computation definitions; the filters stay, unlike clearFilters.
		defUnits.clear();
	}
	
	public FilterComputationDefUnit[] getDefUnits() {
		// Builds a new array on each call, in the map's iteration order.
		Collection collection = defUnits.values();
		return (FilterComputationDefUnit[]) collection.toArray(new FilterComputationDefUnit[collection
				.size()]);
	}
	
	public HashMap getDefUnitsMap() {
		return defUnits;
	}
	
	public long getLastRiskUpdate() {
		return lastRiskUpdate;
	}

	public void setLastRiskUpdate(long lastRiskUpdate) {
		this.lastRiskUpdate = lastRiskUpdate;
	}
	
	/**
	 * Sets all child Filters ignore listFilter attribute
	 * @param ignoreListFilter
	 */
	public void setIgnoreListFilter(boolean ignoreListFilter) {
		// A null filter list leaves nothing to update; non-Filter entries are skipped.
		if (filters == null) {
			return;
		}
		Filter filt = null;
		Object obj = null;
		Iterator iter = filters.iterator();
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj != null && obj instanceof Filter) {
				filt = (Filter) obj;
				filt.setIgnoreListFilter(ignoreListFilter);
			}
		}
	}

	public boolean isSearchEngineResultsOnly() {
		return searchEngineResultsOnly;
	}

	public void setSearchEngineResultsOnly(boolean searchEngineResultsOnly) {
		this.searchEngineResultsOnly = searchEngineResultsOnly;
	}

}

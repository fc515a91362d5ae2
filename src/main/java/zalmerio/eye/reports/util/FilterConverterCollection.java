/*
 * Stores a filter collection template read from XML and rebuilds it against a live filter
 * collection. The template holds FilterReplace elements, each naming a source and a target column
 * index. updateFilter takes each filter of the given collection at a source index, clones it,
 * moves the clone to the target index and puts it where the rule element was. The edited template
 * is then parsed into a new FilterCollection. The lbmId attribute is only carried through the XML
 * round trip; nothing here reads it.
 */
package zalmerio.eye.reports.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds a filter collection configuration with replace rules that map
 * filters from one column index to another.
 */
public class FilterConverterCollection {
	public static final String FILTER_CONVERTER_COLLECTION_TAG = "FilterConverterCollection";
	public static final String FILTER_REPLACE_TAG = "FilterReplace";
	public static final String FROM_INDEX_ATT = "FromIndex";
	public static final String TO_INDEX_ATT = "ToIndex";
	public static final String LBM_ID_ATT = "lbmId";
	
	protected Element filterColElem;
	protected String lbmId;
	
	/**
	 * Keeps the first nested FilterCollection element as a live reference, not a copy. If elem has
	 * none, the stored template becomes null and updateFilter returns its input unchanged.
	 */
	public void setConfiguration(Element elem) {
		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		
		Element e = XMLUtil.getElementByTagName(elem, "FilterCollection");
		this.filterColElem = e;
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(FILTER_CONVERTER_COLLECTION_TAG);
		if (lbmId != null) {
			e.setAttribute(LBM_ID_ATT, lbmId);
		}
		if (filterColElem != null) {
			// A copy imported into doc is appended, so the stored element stays in place.
			e.appendChild(doc.importNode(filterColElem, true));
		}
		
		return e;
	}
	
	/**
	 * Returns a new filter collection built from the stored configuration,
	 * where each replace rule is filled with the matching filter of the given
	 * collection moved to the rule's target column. Returns the given collection
	 * when no configuration is stored.
	 */
	public FilterCollection updateFilter(FilterCollection col) {
		if (filterColElem == null) {
			return col;
		}
		
		// Works on a deep copy so each call starts from the untouched template; replacing rule
		// elements in place would otherwise use up the stored rules after one call.
		Element elem = (Element) filterColElem.cloneNode(true);

		// Groups rules by source column, because several rules may share one source and then one
		// filter spreads into several targets.
		HashMap map = new HashMap();
		List list = XMLUtil.getElementsByTagName(elem, FILTER_REPLACE_TAG);
		for (int i=0; i<list.size(); i++) {
			Element e = (Element) list.get(i);
			// A missing FromIndex becomes -1, so that rule can never match: filters with a
			// negative column index are skipped below.
			int fromIndex = XMLUtil.getAttribute(e, FROM_INDEX_ATT, -1);
			int toIndex = XMLUtil.getAttribute(e, TO_INDEX_ATT, -1);
			
			ArrayList arrList = (ArrayList) map.get(new Integer(fromIndex));
			if (arrList == null) {
				arrList = new ArrayList();
				map.put(new Integer(fromIndex), arrList);
			}
			
			FilterReplace filterReplace = new FilterReplace(fromIndex, toIndex, e);
			arrList.add(filterReplace);
		}
		
		// replace each rule element with the reconfigured filter
		List filterList = col.getFilters();
		for (int i=0; i<filterList.size(); i++) {
			AbstractFilter filter = (AbstractFilter) filterList.get(i);
			
			int fromIndex = filter.getColIndex();
			if (fromIndex < 0) {
				continue;
			}
			
			ArrayList arrList = (ArrayList) map.get(new Integer(fromIndex));
			if (arrList == null) {
				continue;
			}
			
			AbstractFilter original = filter;
			for (int j=0; j<arrList.size(); j++) {
				FilterReplace filterReplace = (FilterReplace) arrList.get(j);
				// Each rule gets a fresh clone of the original filter, so a column or date change
				// made for one target does not carry over to the next.
				filter = (AbstractFilter) original.clone();
				if (filterReplace == null) {
					continue;
				}
				
				filter.setColIndex(filterReplace.toIndex);
				if (filter instanceof DateFilter) {
					// The diff attribute shifts both date bounds by that many milliseconds; for
					// example, a minimum of 1000 with diff 3600000 becomes 3601000. A missing
					// bound stays null.
					long diff = XMLUtil.getAttribute(filterReplace.e, "diff", 0);
					if (diff != 0) {
						DateFilter dateFilter = (DateFilter) filter;
						Date minDate = dateFilter.getMinDate();
						if (minDate != null) {
							dateFilter.setMinDate(new Date(minDate.getTime() + diff));
						}
						Date maxDate = dateFilter.getMaxDate();
						if (maxDate != null) {
							dateFilter.setMaxDate(new Date(maxDate.getTime() + diff));
						}
					}
				}
				// The new element is created by the document that owns the rule element, so
				// replaceChild can accept it.
				Element newElem = filter.getConfiguration(filterReplace.e.getOwnerDocument());
				
				filterReplace.e.getParentNode().replaceChild(newElem, filterReplace.e);
				// Nulling the slot means that a later filter with the same source index skips this
				// rule, so only the first such filter in the list fills it.
				arrList.set(j, null);
			}
		}
		
		FilterManager fman = new FilterManager();
		
		// Maps each virtual column index to the same record index.
		Indexing indexing = new Indexing() {
			public int getRecordIndex(Record rec, int virtualIndex) {
				return virtualIndex;
			}
		};
		
		FilterCollection result = new FilterCollection();
		result.setConfiguration(elem, indexing, fman);
		return result;
	}

	public String getLbmId() {
		return lbmId;
	}
	
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * Pairs a rule's column indexes with its element in the cloned template, so the element can be
	 * swapped out later.
	 */
	class FilterReplace {
		int fromIndex = -1;
		int toIndex = -1;
		Element e;
		public FilterReplace(int fromIndex, int toIndex, Element e) {
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
			this.e = e;
		}
	}
	
}

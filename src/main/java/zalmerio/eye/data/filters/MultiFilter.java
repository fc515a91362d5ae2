/*
 * Decides whether a record or object passes by combining the verdicts of several filter
 * collections, which it holds only as ids and looks up in a FilterManager on every call, so the
 * manager must be set (via the one-argument constructor, setConfiguration or setFman) before
 * accept, isRecordAccepted or getFilterEntriesAsSearchTerm run. The collections' answers are
 * joined by OR or AND and then optionally inverted. The settings are saved to and read from an XML
 * "Filter" element that has one child tag per collection id. Ids the manager cannot resolve are
 * skipped everywhere.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.util.search.SearchTerm;

public class MultiFilter implements Filter {

	private static final long serialVersionUID = -7262791947136426941L;

	public static final String MULTI_FILTER_NAME = "MultiFilter";
	public static final String FILTER_MULTI_OP_ATT = "MultiLogicalOp";
	public static final String FILTER_COL_TAG = "MultiFilterCollection";
	public static final String FILTER_COL_ID_ATT = "MultiFilterCollectionId";
	public static final String FILTER_IS_NEGATE_ATT = "MultiIsNegate";

	/**
	 * True joins collections by OR, false by AND; the default is OR.
	 */
	boolean or = true;
	/**
	 * Collection ids as Strings, kept in insertion order; duplicates are not rejected.
	 */
	ArrayList filtersColId = null;
	FilterManager fman = null;
	/**
	 * Applied after the collections are combined, so it inverts the final verdict.
	 */
	boolean negateFilter = false;
    String key = null;

	public MultiFilter(FilterManager _fman) {
		super();
		filtersColId = new ArrayList();
		fman = _fman;
	}

	public MultiFilter() {
		filtersColId = new ArrayList();
	}

	@Override
	public String[] forMaskType() {
		return null;
	}

	/**
	 * Only the id is stored; it is resolved against the manager later, on each use.
	 */
	public void addFilteCollection(String filterColId) {
		filtersColId.add(filterColId);
	}

	public List getFilterCollectionList() {
		return filtersColId;
	}

	public void setFilterCollectionList(ArrayList filtersColId) {
		this.filtersColId = filtersColId;
	}

	/**
	 * The result can be shorter than the id list, because ids the manager does not know are
	 * dropped; with no manager the array is empty.
	 */
	public FilterCollection[] getFilterCollections() {
		if (filtersColId == null || fman == null)
			return new FilterCollection[0];
		ArrayList result = new ArrayList();
		for (int i = 0; i < filtersColId.size(); i++) {
			FilterCollection col = fman
					.getFilterCollectionById((String) filtersColId.get(i));
			if (col != null)
				result.add(col);
		}
		return (FilterCollection[]) result
				.toArray(new FilterCollection[result.size()]);
	}

	@Override
	public void setConfiguration(Element elem, Indexing indexing,
			FilterManager _fman) {
		this.fman = _fman;

		// DOM returns an empty string for a missing attribute, so only "true" selects OR; an
		// absent attribute or any other text gives AND.
		String isOr = elem.getAttribute(FILTER_MULTI_OP_ATT);
		or = Boolean.valueOf(isOr).booleanValue();

		String isNegateStr = elem.getAttribute(FILTER_IS_NEGATE_ATT);
		this.negateFilter = isNegateStr != null && isNegateStr.equals("true");

		// These ids are added to any the filter already holds rather than replacing them.
		addCollectionsFromTag(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("Filter");
		elem.setAttribute("class", getName());
		elem.setAttribute(FILTER_MULTI_OP_ATT, String.valueOf(or));
		elem.setAttribute(FILTER_IS_NEGATE_ATT, String.valueOf(negateFilter));
		Element elemCh = null;
		for (int i = 0; i < filtersColId.size(); i++) {
			elemCh = createTagForCollection(doc,
					(String) filtersColId.get(i));
			elem.appendChild(elemCh);
		}
		return elem;
	}

	protected Element createTagForCollection(Document doc,
			String colId) {
		Element elem = doc.createElement(FILTER_COL_TAG);
		elem.setAttribute(FILTER_COL_ID_ATT, colId);
		return elem;
	}

	protected void addCollectionsFromTag(Element elem) {
		// getElementsByTagName matches descendants at any depth, not just direct children.
		NodeList list = elem.getElementsByTagName(FILTER_COL_TAG);
		String colId = null;
		for (int t = 0; t < list.getLength(); t++) {
			colId = ((Element) list.item(t))
					.getAttribute(FILTER_COL_ID_ATT);
			addFilteCollection(colId);
		}
	}

	public boolean isBooleanOpOR() {
		return or;
	}

	public boolean isBooleanOpAnd() {
		return !or;
	}

	public void setBooleanOpAsOR() {
		or = true;
	}

	public void setBooleanOpAsAND() {
		or = false;
	}

	@Override
	public String getName() {
		return MULTI_FILTER_NAME;
	}

	@Override
	public boolean isRecordAccepted(Record rec) {
		// OR starts at false and stops at the first collection that accepts; AND starts at true
		// and stops at the first that rejects. With no resolvable collections the result is false
		// under OR and true under AND, before negation. Example: under AND, if A accepts and B
		// rejects the result is false, or true when negated.
		boolean temp = false;
		if (or) {
			for (int i = 0; i < filtersColId.size(); i++) {
				FilterCollection col = fman
						.getFilterCollectionById((String) filtersColId.get(i));
				if (col != null) {
					temp = temp || col.isRecordAccepted(rec);
					if (temp) {
						break;
					}
				}
			}
		} else {
			temp = true;
			for (int i = 0; i < filtersColId.size(); i++) {
				FilterCollection col = fman
						.getFilterCollectionById((String) filtersColId.get(i));
				if (col != null) {
					temp = temp && col.isRecordAccepted(rec);
					if (!temp) {
						break;
					}
				}
			}
		}

		if (!this.negateFilter)
			return temp;
		else
			return !temp;
	}

	@Override
	public boolean accept(Object obj) {
		// Same combining rules as isRecordAccepted, but each collection is asked through
		// accept(Object).
		boolean temp = false;
		if (or) {
			for (int i = 0; i < filtersColId.size(); i++) {
				FilterCollection col = fman
						.getFilterCollectionById((String) filtersColId.get(i));
				if (col != null) {
					temp = temp || col.accept(obj);
					if (temp) {
						break;
					}
				}
			}
		} else {
			temp = true;
			for (int i = 0; i < filtersColId.size(); i++) {
				FilterCollection col = fman
						.getFilterCollectionById((String) filtersColId.get(i));
				if (col != null) {
					temp = temp && col.accept(obj);
					if (!temp) {
						break;
					}
				}
			}
		}

		if (!this.negateFilter)
			return temp;
		else
			return !temp;
	}

	@Override
	public Object clone() {

		// The copy gets its own new manager that holds clones of the resolved collections, so it
		// shares no collection objects with this filter; ids that cannot be resolved or cloned are
		// left out of the copy.
		FilterManager cloneFman = new FilterManager();
		MultiFilter mf = new MultiFilter(cloneFman);

		for (int i = 0; i < filtersColId.size(); i++) {
			FilterCollection col = fman
					.getFilterCollectionById((String) filtersColId.get(i), true);
			if (col != null) {
				col = (FilterCollection) col.clone();
				if (col != null) {
					cloneFman.addFilterCollection(col);
					mf.addFilteCollection((String) filtersColId.get(i));
				}
			}
		}
		if (or)
			mf.setBooleanOpAsOR();
		else
			mf.setBooleanOpAsAND();

		mf.setNegateFilter(negateFilter);

		return mf;
	}

	@Override
	public String getFilterEntries() {
		return "";
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		// A negated filter has no search-term form and yields null.
		if (negateFilter)
			return null;

		SearchTerm result = new SearchTerm();
		// OR maps to children operator 2 and AND to 1.
		int cop = or ? 2 : 1;
		result.setChildrenOperator(cop);
		for (int i = 0; i < filtersColId.size(); i++) {
			FilterCollection col = fman
					.getFilterCollectionById((String) filtersColId.get(i));
			if (col != null) {
				SearchTerm tmp = col.getAllFilterTermsAsSearchTerms();
				if (tmp != null) {
					// If addSearchTerm throws, the exception is swallowed and that collection's
					// term is simply missing.
					try {
						result.addSearchTerm(tmp);
					} catch (Exception ex) {
					}
				} else if (or)
					return null;
			}
		}
		// No children gives null; a single child is returned on its own, without the wrapper.
		if (result.getChildren() == null || result.getChildren().length == 0)
			return null;
		if (result.getChildren().length == 1)
			return result.getChildren()[0];
		return result;
	}

	@Override
	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("appen " + super.toString());
		stbf.append(" getOptype or(true) and(false) " + isBooleanOpOR());
		stbf.append(" number of filters " + filtersColId.size());
		for (int i = 0; i < filtersColId.size(); i++) {
			stbf.append(" filter Id " + filtersColId.get(i));
			stbf.append(" filter toString "
					+ fman.getFilterCollectionById((String) filtersColId.get(i)));
		}
		return stbf.toString();
	}

	public FilterManager getFman() {
		return fman;
	}

	public void setFman(FilterManager fman) {
		this.fman = fman;
	}

	public boolean isNegateFilter() {
		return negateFilter;
	}

	public void setNegateFilter(boolean negateFilter) {
		this.negateFilter = negateFilter;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality looks at negation, the operator and the resolved collections; the key and the
		// manager instance are not compared.
		if (obj == null || !(obj instanceof MultiFilter)) {
			return false;
		}
		MultiFilter mf = (MultiFilter) obj;
		return compareByFilterCollections(mf);

	}

	public boolean matchByColumnAttributes(Filter f) {
		if (f == null || !(f instanceof MultiFilter)) {
			return false;
		}
		MultiFilter mf = (MultiFilter) f;
		return compareByFilterCollections(mf);

	}

	private boolean compareByFilterCollections(MultiFilter mf) {
		
		if (this.negateFilter != mf.negateFilter)
			return false;
		if (this.or != mf.or)
			return false;
		FilterCollection[] fcs1 = this.getFilterCollections();
		FilterCollection[] fcs2 = mf.getFilterCollections();
		
		if (fcs1 == fcs2) return true;
		if (fcs1 ==null || fcs2 ==null) return false;
		
		if (fcs1.length != fcs2.length) {
			return false;
		}
		// Each collection here must equal one in the other filter, and with equal lengths the
		// order does not matter.
		for (int i = 0; i < fcs1.length; i++) {
			FilterCollection col = fcs1[i];
			if (!filterCollectionFound(col, fcs2)) {
				return false;
			}
		}
		return true;
	}

	protected boolean filterCollectionFound(FilterCollection fcol,
			FilterCollection[] fcs) {
		if (fcol == null || fcs == null)
			return false;
		for (int i = 0; i < fcs.length; i++) {
			if (fcol.equals(fcs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Under AND without negation each collection narrows the list in turn; otherwise each
	 * element is kept when accept passes it.
	 */
	@Override
	public List filter(List list) {

		FilterCollection[] filters = getFilterCollections();

		// With no manager, getFilterCollections is empty, so the AND loop below returns the list
		// unchanged; only the OR or negated path builds a fresh list.
		if (fman != null && (or || negateFilter)) {
			List result = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				if (accept(list.get(i)))
					result.add(list.get(i));
			}
			return result;
		}

		for (int i = 0; i < filters.length; i++) {
			list = filters[i].filter(list);
		}
		return list;
	}

	@Override
	public void setIgnoreListFilter(boolean ignoreListFilter) {
		// Passed on to every collection the manager can resolve.
		FilterCollection[] filters = getFilterCollections();
		for (int i = 0; i < filters.length; i++) {
			filters[i].setIgnoreListFilter(ignoreListFilter);
		}
	}

	@Override
	public boolean isSearchEngineResultsOnly() {
		// True only when every resolved collection is; with none resolved it is true.
		FilterCollection[] fcs = getFilterCollections();
		for (int i = 0; i < fcs.length; i++) {
			if (!fcs[i].isSearchEngineResultsOnly())
				return false;
		}
		return true;
	}
	@Override
    public int getColIndex() {
        return 0;
    }

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}

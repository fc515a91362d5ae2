/*
 * Filter that carries a query string, read from and written to the "filter" attribute of an XML
 * element whose base element comes from the superclass. Equality and hash depend only on the
 * filter text, so two instances with the same query collapse into one in sets and maps.
 */
package zalmerio.eye.knowledge.common.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A filter given as a search query.
 */
public class QueryResultFilter extends KnowledgeResultFilter {

	static final long serialVersionUID = 1L;

	public static final String FILTER_ATT = "filter";

	protected String filter;

	public String getType() {
		return "query";
	}

	public void setConfiguration(Element elem) {
		// A missing attribute yields null, which getConfiguration then leaves out.
		setFilter(XMLUtil.getAttribute(elem, FILTER_ATT, null));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (filter != null)
			elem.setAttribute(FILTER_ATT, filter);
		return elem;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof QueryResultFilter))
			return false;
		QueryResultFilter f = (QueryResultFilter) obj;
		return filter == null ? f.filter == null : filter.equals(f.filter);
	}

	public int hashCode() {
		return filter == null ? 0 : filter.hashCode();
	}

	public String toString() {
		return filter;
	}
}

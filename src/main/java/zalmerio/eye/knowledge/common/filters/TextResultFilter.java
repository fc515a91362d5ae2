/*
 * Filter on record text that is either a literal string or a regular expression. It is kept as the
 * filter text plus an isRegExp flag and stored as two attributes of an XML element.
 */
package zalmerio.eye.knowledge.common.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A filter on the record text (plain or regular expression).
 */
public class TextResultFilter extends KnowledgeResultFilter {

	static final long serialVersionUID = 1L;

	public static final String FILTER_ATT = "filter";
	public static final String REG_EXP_ATT = "isRegExp";

	protected String filter;

	protected boolean isRegExp = false;

	public String getType() {
		return "text";
	}

	public void setConfiguration(Element elem) {
		setFilter(XMLUtil.getAttribute(elem, FILTER_ATT, null));
		// Without the isRegExp attribute the flag is false, so such a configuration reads as a
		// plain-text filter.
		setRegExp(XMLUtil.getAttribute(elem, REG_EXP_ATT, false));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (filter != null)
			elem.setAttribute(FILTER_ATT, filter);
		// The flag is always written, unlike the filter, so reading the element again restores it
		// exactly.
		elem.setAttribute(REG_EXP_ATT, String.valueOf(isRegExp));
		return elem;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isRegExp() {
		return isRegExp;
	}

	public void setRegExp(boolean isRegExp) {
		this.isRegExp = isRegExp;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TextResultFilter))
			return false;
		TextResultFilter f = (TextResultFilter) obj;
		// The same text with different isRegExp values counts as two different filters. hashCode
		// leaves the flag out, which still gives equal filters equal hashes.
		return isRegExp == f.isRegExp && (filter == null ? f.filter == null : filter.equals(f.filter));
	}

	public int hashCode() {
		return filter == null ? 0 : filter.hashCode();
	}

	public String toString() {
		return filter;
	}
}

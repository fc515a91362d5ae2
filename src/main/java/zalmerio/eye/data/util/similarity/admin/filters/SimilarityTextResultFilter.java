/*
 * Stores a text or regular expression and reads or writes it as the filter and isRegExp attributes
 * of a bucket filter element; two filters are equal only when both the text and the
 * regular-expression flag match.
 */
package zalmerio.eye.data.util.similarity.admin.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A text (or regular expression) the records of a similarity bucket contain.
 */
public class SimilarityTextResultFilter extends SimilarityResultsBucketFilter {
	private static final long serialVersionUID = 2616006093412960286L;

	public static final String FILTER_ATT = "filter";
	public static final String IS_REG_EXP_ATT = "isRegExp";

	protected String filter;
	protected boolean regExp = false;

	public SimilarityTextResultFilter() {
	}

	public SimilarityTextResultFilter(String filter, boolean regExp) {
		this.filter = filter;
		this.regExp = regExp;
	}

	public String getType() {
		return "text";
	}

	public void setConfiguration(Element elem) {
		filter = XMLUtil.getAttribute(elem, FILTER_ATT, null);
		// isRegExp defaults to false when the attribute is missing; only these two attributes are
		// read.
		regExp = XMLUtil.getAttribute(elem, IS_REG_EXP_ATT, false);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (filter != null)
			elem.setAttribute(FILTER_ATT, filter);
		// isRegExp is always written, while filter is left out when it is null.
		elem.setAttribute(IS_REG_EXP_ATT, String.valueOf(regExp));
		return elem;
	}

	public String getFilter() {
		return filter;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SimilarityTextResultFilter))
			return false;
		SimilarityTextResultFilter other = (SimilarityTextResultFilter) obj;
		return regExp == other.regExp && (filter == null ? other.filter == null : filter.equals(other.filter));
	}

	public int hashCode() {
		// Ignores regExp, which still keeps the equals contract: "a.b" as plain text and "a.b" as
		// an expression are unequal but share a hash.
		return filter == null ? 0 : filter.hashCode();
	}

	public String toString() {
		return filter == null ? "" : filter;
	}
}

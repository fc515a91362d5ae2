/*
 * Message pattern variant for search filters. It adds one flag saying whether the extracted filter
 * is a regular expression and writes itself under a FilterPattern element.
 */
package zalmerio.eye.knowledge.syntax;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * How a handler takes a search filter from the record text, as SyntaxMessagePattern, plus
 * isRegExp: whether the filter it gives is a regular expression.
 * &lt;FilterPattern key=".." pattern=".." useKey="false" isRegExp="false"/&gt;
 */
public class SyntaxFilterPattern extends SyntaxMessagePattern {

	public static final String REG_EXP_ATT = "isRegExp";

	protected boolean regExpFilter = false;

	public SyntaxFilterPattern() {
		// Replaces the superclass element name, which getConfiguration then uses.
		tagName = "FilterPattern";
	}

	public void setConfiguration(Element elem) {
		// The superclass reads key, pattern and useKey first. The flag defaults to false when the
		// attribute is absent.
		super.setConfiguration(elem);
		regExpFilter = XMLUtil.getAttribute(elem, REG_EXP_ATT, false);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(REG_EXP_ATT, String.valueOf(regExpFilter));
		return elem;
	}

	public boolean isRegExpFilter() {
		return regExpFilter;
	}

	public void setRegExpFilter(boolean regExpFilter) {
		this.regExpFilter = regExpFilter;
	}
}

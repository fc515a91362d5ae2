/*
 * One candidate pattern read from a ZalmerioPattern element.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One candidate pattern of a multi-pattern handler: &lt;ZalmerioPattern value="..."/&gt; (or the
 * pattern as the element's text).
 */
public class PatternInfo {

	public static final String ZALMERIO_PATTERN_ELE = "ZalmerioPattern";
	public static final String VALUE_ATT = "value";

	protected String pattern;

	public void setConfiguration(Element elem) {
		String val = XMLUtil.getAttribute(elem, VALUE_ATT, null);
		// The value attribute wins. When it is missing or empty, the element's text is used
		// instead.
		if (val == null || val.length() == 0)
			val = XMLUtil.getElementData(elem);
		setPattern(val);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ZALMERIO_PATTERN_ELE);
		// The pattern is always written as the value attribute, so a pattern read from element
		// text comes back in attribute form.
		if (pattern != null)
			elem.setAttribute(VALUE_ATT, pattern);
		return elem;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}

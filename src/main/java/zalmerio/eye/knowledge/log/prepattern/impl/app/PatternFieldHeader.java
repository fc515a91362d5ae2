/*
 * Pairs a header token with the pattern field that stands for it, read from and written to the
 * headerToken and zalmerioPattern attributes of a FieldHeader element.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A header token and the pattern field that replaces it:
 * &lt;FieldHeader headerToken="%d" zalmerioPattern="{date:Date,...}"/&gt;.
 */
public class PatternFieldHeader {

	public static final String FIELD_HEADER_ELE = "FieldHeader";
	public static final String HEADER_TOKEN_ATT = "headerToken";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";

	protected String headerToken;

	protected String zalmerioPattern;

	public void setConfiguration(Element elem) {
		// Missing attributes give null and replace any earlier values.
		setHeaderToken(XMLUtil.getAttribute(elem, HEADER_TOKEN_ATT, null));
		setZalmerioPattern(XMLUtil.getAttribute(elem, ZALMERIO_PATTERN_ATT, null));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FIELD_HEADER_ELE);
		// Null fields are left out, so reading the element back yields null again and the pair
		// round-trips.
		if (headerToken != null)
			elem.setAttribute(HEADER_TOKEN_ATT, headerToken);
		if (zalmerioPattern != null)
			elem.setAttribute(ZALMERIO_PATTERN_ATT, zalmerioPattern);
		return elem;
	}

	public String getHeaderToken() {
		return headerToken;
	}

	public void setHeaderToken(String headerToken) {
		this.headerToken = headerToken;
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}
}

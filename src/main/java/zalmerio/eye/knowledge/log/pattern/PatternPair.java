/*
 * Opening and closing strings of a block, for example "[" and "]", read from and written to a Pair
 * element. The fields are public and are also exposed by accessors.
 */
package zalmerio.eye.knowledge.log.pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * An opening and closing string of a block, e.g. "[" and "]": &lt;Pair first="[" second="]"/&gt;.
 */
public class PatternPair {

	public static final String PAIR_ELE = "Pair";
	public static final String FIRST_ATT = "first";
	public static final String SECOND_ATT = "second";

	public String first;

	public String second;

	public PatternPair() {
	}

	public PatternPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public void setConfiguration(Element elem) {
		// Missing attributes become null and replace any earlier values.
		first = XMLUtil.getAttribute(elem, FIRST_ATT, null);
		second = XMLUtil.getAttribute(elem, SECOND_ATT, null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PAIR_ELE);
		// A null side is left out, so reading the element back gives null again and the pair
		// round-trips.
		if (first != null)
			elem.setAttribute(FIRST_ATT, first);
		if (second != null)
			elem.setAttribute(SECOND_ATT, second);
		return elem;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
}

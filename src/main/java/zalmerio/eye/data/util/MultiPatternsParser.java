/*
 * Keeps an ordered list of PatternsParser objects and a cursor over it, so callers can step
 * forward and back through alternative parsers. Loading a configuration replaces the list and
 * rewinds the cursor, and reset resets every parser as well as the cursor.
 */
package zalmerio.eye.data.util;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MultiPatternsParser {
	public static final String MULTI_PATTERNS_PARSER_TAG = "MultiPatternsParser";

	protected PatternsParser[] parsers;

	/**
	 * Not range-checked; when it lies outside the list, getCurrentPatternParser returns null.
	 */
	protected int position = 0;

	public MultiPatternsParser() {
		parsers = new PatternsParser[0];
	}

	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "PatternsParser");
		PatternsParser[] newParsers = new PatternsParser[list.size()];
		for (int i = 0; i < newParsers.length; i++) {
			newParsers[i] = new PatternsParser();
			newParsers[i].setConfiguration((Element) list.get(i));
		}
		setPatternsParsers(newParsers);
		setPosition(0);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MULTI_PATTERNS_PARSER_TAG);
		for (int i = 0; i < getPatternsParsersCount(); i++) {
			elem.appendChild(getPatternsParserAt(i).getConfiguration(doc));
		}
		return elem;
	}
	
	public void setPatternsParsers(PatternsParser[] parsers) {
		this.parsers = parsers;
	}

	public int getPatternsParsersCount() {
		return parsers.length;
	}

	public PatternsParser getPatternsParserAt(int index) {
		if (index >= 0 && index < parsers.length) {
			return parsers[index];
		}
		return null;
	}

	public PatternsParser getCurrentPatternParser() {
		return getPatternsParserAt(getPosition());
	}

	public void setPosition(int pos) {
		position = pos;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Stays put and returns false at the last parser; with an empty list isLast is already true,
	 * so the cursor stays at 0.
	 */
	public boolean nextPatternParser() {
		if (!isLast()) {
			setPosition(getPosition() + 1);
			return true;
		}
		return false;
	}

	/**
	 * Steps back one place, returning false once the cursor is at 0.
	 */
	public boolean nextPrevParser() {
		if (!isFirst()) {
			setPosition(getPosition() - 1);
			return true;
		}
		return false;
	}

	public boolean isLast() {
		if (position >= getPatternsParsersCount() - 1) {
			return true;
		}
		return false;
	}

	public boolean isFirst() {
		if (position == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each parser's own reset runs before the cursor returns to the first parser.
	 */
	public void reset()
	{
		for (int i=0; i < getPatternsParsersCount(); i++)
		{
			getPatternsParserAt(i).reset();
		}
		setPosition(0);
	}
}

/*
 * Regex substitution rule read from and written to a ReplacePattern element. updatePattern applies
 * it to a string.
 */
package zalmerio.eye.knowledge.util;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A replace statement: &lt;ReplacePattern pattern="regexp" replace="replacement"/&gt;. Every match
 * of the regular expression is replaced (java.util.regex replacement syntax).
 */
public class ReplacePattern {

	public static final String REPLACE_PATTERN_ELE = "ReplacePattern";
	public static final String PATTERN_ATT = "pattern";
	public static final String REPLACE_ATT = "replace";

	protected Pattern pattern;

	/**
	 * Never null: both setConfiguration and setReplace map a missing value to "".
	 */
	protected String replace = "";

	public void setConfiguration(Element elem) {
		String pat = XMLUtil.getAttribute(elem, PATTERN_ATT, null);
		// An empty or missing pattern is stored as null, which makes updatePattern return its
		// input unchanged.
		pattern = (pat == null || pat.length() == 0) ? null : Pattern.compile(pat);
		replace = XMLUtil.getAttribute(elem, REPLACE_ATT, "");
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPLACE_PATTERN_ELE);
		if (pattern != null)
			elem.setAttribute(PATTERN_ATT, pattern.pattern());
		elem.setAttribute(REPLACE_ATT, replace);
		return elem;
	}

	/**
	 * @return str with every match replaced; str itself when null or without pattern
	 */
	public String updatePattern(String str) {
		if (str == null || pattern == null)
			return str;
		// The replacement follows Matcher rules, so "$1" inserts group 1, and a literal "$" or "\"
		// must be escaped. For example, pattern "(\d+)ms" with "$1 ms" turns "5ms" into "5 ms".
		return pattern.matcher(str).replaceAll(replace);
	}

	public String getPattern() {
		return pattern == null ? null : pattern.pattern();
	}

	public void setPattern(String pat) {
		// Unlike setConfiguration, this compiles an empty string rather than storing null. An
		// invalid regex throws PatternSyntaxException.
		pattern = pat == null ? null : Pattern.compile(pat);
	}

	public String getReplace() {
		return replace;
	}

	public void setReplace(String replace) {
		this.replace = replace == null ? "" : replace;
	}
}

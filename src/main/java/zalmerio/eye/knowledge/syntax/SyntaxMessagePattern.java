/*
 * Configurable rule for pulling a message out of record text, read from and written to an XML
 * element. verifyKey uses a case-insensitive key regex to decide which keys apply.
 * getPatternForKey yields the MULTILINE regex to search with, substituting the current key when
 * the pattern contains {key}. Subclasses change tagName to reuse the same attributes under another
 * element.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * How a handler takes a message from the record text:
 * &lt;MessagePattern key="keys regexp" pattern="regexp with group 1" useKey="false"/&gt;.
 * In the pattern, "{key}" stands for the current key (quoted). With useKey the key itself is the
 * message. The key regexp, when given, must match the current key.
 */
public class SyntaxMessagePattern {

	public static final String KEY_ATT = "key";
	public static final String PATTERN_ATT = "pattern";
	public static final String USE_KEY_ATT = "useKey";
	public static final String KEY_TOKEN = "{key}";

	protected String tagName = "MessagePattern";

	protected Pattern keyPattern;

	protected String pattern;

	protected Pattern compiled;

	protected boolean useKey = false;

	public void setConfiguration(Element elem) {
		String key = XMLUtil.getAttribute(elem, KEY_ATT, null);
		// An empty or missing key means no key regex is set, so every key passes verifyKey.
		keyPattern = (key == null || key.length() == 0) ? null : Pattern.compile(key, Pattern.CASE_INSENSITIVE);
		pattern = XMLUtil.getAttribute(elem, PATTERN_ATT, null);
		if (pattern != null && pattern.length() == 0)
			pattern = null;
		// A pattern without {key} is compiled once here. A pattern with {key} stays uncompiled
		// because it can only be built for a given key.
		compiled = (pattern == null || pattern.indexOf(KEY_TOKEN) >= 0) ? null : Pattern.compile(pattern, Pattern.MULTILINE);
		useKey = XMLUtil.getAttribute(elem, USE_KEY_ATT, false);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(tagName);
		if (keyPattern != null)
			elem.setAttribute(KEY_ATT, keyPattern.pattern());
		if (pattern != null)
			elem.setAttribute(PATTERN_ATT, pattern);
		elem.setAttribute(USE_KEY_ATT, String.valueOf(useKey));
		return elem;
	}

	/**
	 * @return true when no key regexp is set or the key matches it
	 */
	public boolean verifyKey(String key) {
		if (keyPattern == null)
			return true;
		// matches() needs the whole key to match, ignoring case. Once a key regex is set, a null
		// key fails.
		return key != null && keyPattern.matcher(key).matches();
	}

	/**
	 * @return the pattern with "{key}" replaced by the quoted key; null without pattern
	 */
	public Pattern getPatternForKey(String key) {
		if (pattern == null)
			return null;
		if (compiled != null)
			return compiled;
		String str = pattern;
		int index;
		// Quoting makes regex characters in the key literal: pattern "{key}=(\S+)" with key "a.b"
		// becomes "\Qa.b\E=(\S+)". A null key is treated as empty, and each call compiles the
		// pattern anew.
		String quoted = Pattern.quote(key == null ? "" : key);
		while ((index = str.indexOf(KEY_TOKEN)) >= 0)
			str = str.substring(0, index) + quoted + str.substring(index + KEY_TOKEN.length());
		return Pattern.compile(str, Pattern.MULTILINE);
	}

	public boolean isUseKey() {
		return useKey;
	}

	public void setUseKey(boolean useKey) {
		this.useKey = useKey;
	}
}

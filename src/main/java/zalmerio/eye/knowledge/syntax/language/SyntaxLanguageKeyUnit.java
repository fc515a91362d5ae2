/*
 * One language key read from a LanguageKey element: a phrase or MULTILINE regex, plus the
 * repository id and key it points at. The class offers only reading and getters; nothing here
 * writes it back or changes it afterwards.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One &lt;LanguageKey key=".." pat=".." repId=".." repKey=".."/&gt; of a language unit: a phrase
 * (or a regular expression, pat) that, found in the text, points at a repository result.
 */
public class SyntaxLanguageKeyUnit {

	public static final String KEY_ATT = "key";
	public static final String PAT_ATT = "pat";
	public static final String REP_ID_ATT = "repId";
	public static final String REP_KEY_ATT = "repKey";

	protected String key = "";

	protected Pattern pat;

	protected String repId = "";

	protected String repKey = "";

	public void setConfiguration(Element elem) {
		// Missing strings default to "", so the getters return "" rather than null. Only pat may
		// be null.
		key = XMLUtil.getAttribute(elem, KEY_ATT, "");
		String p = XMLUtil.getAttribute(elem, PAT_ATT, null);
		pat = (p == null || p.length() == 0) ? null : Pattern.compile(p, Pattern.MULTILINE);
		repId = XMLUtil.getAttribute(elem, REP_ID_ATT, "");
		repKey = XMLUtil.getAttribute(elem, REP_KEY_ATT, "");
	}

	public String getKey() {
		return key;
	}

	public Pattern getPat() {
		return pat;
	}

	public String getRepId() {
		return repId;
	}

	public String getRepKey() {
		return repKey;
	}
}

/*
 * Wraps a string or a pattern and derives from it a text to search records with.
 */
package zalmerio.eye.data.util.similarity.strings;

import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

/**
 * A string compared, or the common pattern of similar strings (with &lt;TEXT&gt; and
 * &lt;NUMBER&gt; place holders).
 */
public class StringsSimilarityResultObject extends SimilarityResultObject {

	public StringsSimilarityResultObject(String value) {
		super(value);
	}

	public String getString() {
		return (String) getValue();
	}

	public String getStringRepresentation() {
		// Works for any value through toString, while getString throws ClassCastException for a
		// value that is not a String.
		return value == null ? "" : value.toString();
	}

	/**
	 * @return the longest fixed part of the string (between place holders), to find the records of
	 *         the pattern with a text filter; null when the string is only place holders
	 */
	public String createFilterString() {
		String s = getString();
		if (s == null)
			return null;
		// "User <TEXT> logged in from <NUMBER>" splits into "User " and " logged in from ", so
		// "logged in from" is chosen; among parts of equal length the first one wins.
		String[] parts = s.split("\\<TEXT\\>|\\<NUMBER\\>");
		String best = null;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() > 0 && (best == null || part.length() > best.length()))
				best = part;
		}
		return best;
	}

	public String[] getFilterStrings() {
		String f = createFilterString();
		return f == null ? null : new String[] { f };
	}
}

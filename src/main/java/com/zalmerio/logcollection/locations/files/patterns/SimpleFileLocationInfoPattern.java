/*
 * A fixed text part of a file location pattern. getValue ignores the query and returns the pattern
 * itself. getFormatString quotes that text so it passes through MessageFormat unchanged.
 */
package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

/**
 * Literal piece of a file name pattern, such as "_" or ".log"; its value is its own text.
 */
public class SimpleFileLocationInfoPattern extends FileLocationInfoPattern {

	private static final long serialVersionUID = 1L;
	public final static String SIMPLE_PATTERN_TYPE = "simple";

	public SimpleFileLocationInfoPattern() {
		super();
	}

	public SimpleFileLocationInfoPattern(String pattern) {
		super(pattern);
	}

	public SimpleFileLocationInfoPattern(String pattern, boolean isRegExp, int position) {
		super(pattern, isRegExp, position);
	}

	public String getType() {
		return SIMPLE_PATTERN_TYPE;
	}

	public String getValue(FileLocationInfoQuery query) {
		return getPattern();
	}

	/**
	 * The literal text quoted for MessageFormat, so braces and single quotes in a file name stay
	 * literal. For example "a{1}" gives "'a{1}'" and "it's" gives "'it''s'".
	 */
	public String getFormatString() {
		String text = getPattern();
		// A null pattern adds nothing to the format string.
		if (text == null) {
			return "";
		}
		// Text with no braces and no quotes needs no quoting and is returned as it is, for example
		// "_x.log".
		if (text.indexOf('{') == -1 && text.indexOf('}') == -1 && text.indexOf('\'') == -1) {
			return text;
		}
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Inside a quoted section MessageFormat reads '' as a single quote, so each quote is
			// doubled; braces need no escaping once quoted.
			if (c == '\'') {
				sb.append("''");
			} else {
				sb.append(c);
			}
		}
		return sb.append("'").toString();
	}
}

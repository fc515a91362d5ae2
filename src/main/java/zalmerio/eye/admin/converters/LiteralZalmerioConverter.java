/*
 * Stores its text and keeps the data pattern equal to it. The generated pattern and the written
 * pattern quote the text in the same way, and column indexes pass straight through it to the next
 * converter.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;

/**
 * Fixed text between the fields of a pattern, such as " [" in "{date} [{priority}]". It matches
 * itself, makes no column and takes no column index.
 */
public class LiteralZalmerioConverter extends ZalmerioConverter {

	protected String literal = "";

	public LiteralZalmerioConverter() {
		super();
	}

	public LiteralZalmerioConverter(String literal) {
		super();
		setData(literal);
	}

	@Override
	public void setData(String data) {
		// Null becomes the empty string, so quote and getLiteral never see null.
		literal = data != null ? data : "";
		setDataPattern(literal);
	}

	public String getLiteral() {
		return literal;
	}

	/**
	 * The literal text; the fields after a literal keep the column index of the field before.
	 */
	@Override
	protected void setNextColumnIndex() {
		// next must already be linked when this runs, because it is called without a null check.
		next.setColumnIndex(column_index);
	}

	/**
	 * The text as the record pattern matches it: braces and quotes are quoted.
	 */
	@Override
	public String getPattern() {
		return quote(literal);
	}

	/**
	 * The text as written in a pattern: braces quoted with ' and quotes doubled.
	 */
	@Override
	public String getZalmerioPattern() {
		return quote(literal);
	}

	protected static String quote(String text) {
		// Text without braces or quotes is returned as it is, with no copy made.
		if (text.indexOf('{') == -1 && text.indexOf('}') == -1 && text.indexOf('\'') == -1) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Example: it's {x} becomes it''s '{'x'}', with the quote doubled and each brace
			// wrapped in quotes.
			if (c == '\'') {
				sb.append("''");
			} else if (c == '{' || c == '}') {
				sb.append('\'').append(c).append('\'');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public MaskColumn getMaskColumn() {
		// Null tells callers that this converter makes no column.
		return null;
	}

	@Override
	public String getType() {
		return "literal";
	}
}

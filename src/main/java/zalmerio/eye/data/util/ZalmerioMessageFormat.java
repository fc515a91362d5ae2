/*
 * Wraps MessageFormat.parse so that a match must use the whole text. The caller chooses whether a
 * mismatch or a null text throws ParseException or gives null.
 */
package zalmerio.eye.data.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A MessageFormat whose parse accepts only a text matched as a whole by the pattern (the plain
 * MessageFormat ignores text left after the last literal), and that can give null instead of
 * throwing when a text does not match.
 */
public class ZalmerioMessageFormat extends MessageFormat {
	private static final long serialVersionUID = -1212744380474744398L;

	/** whether parse throws ParseException on a text that does not match (else returns null) */
	protected boolean throwExceptions = true;

	public ZalmerioMessageFormat(String pattern) {
		super(pattern);
	}

	public ZalmerioMessageFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	public boolean isThrowExceptions() {
		return throwExceptions;
	}

	public void setThrowExceptions(boolean throwExceptions) {
		this.throwExceptions = throwExceptions;
	}

	/**
	 * @return the parsed arguments, or null (when exceptions are off) if the whole text does not
	 *         match the pattern
	 */
	public Object[] parse(String source) throws ParseException {
		if (source == null) {
			if (throwExceptions)
				throw new ParseException("MessageFormat parse error: null text", 0);
			return null;
		}
		ParsePosition pos = new ParsePosition(0);
		Object[] result = parse(source, pos);
		// A partial match counts as a failure. With pattern "{0} ms", the text "5 ms extra" stops
		// before " extra", so the index differs from the length.
		if (result == null || pos.getIndex() != source.length()) {
			if (throwExceptions) {
				// The error index is reported when parse set one, otherwise the place where
				// matching stopped.
				int index = pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex();
				throw new ParseException("MessageFormat parse error!", index);
			}
			return null;
		}
		return result;
	}
}

package zalmerio.eye.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constructor of a date pattern. Splits a value into letter and digit tokens
 * and tries to match each token against a date symbol of
 * {@link SimpleDateFormat}, building a date pattern that keeps the separators
 * between the tokens. When a token cannot be recognized as part of a date,
 * the pattern is reset.
 */
public class  DateConstructor {
	private String datePattern = "";
	/**
	 * Holds only what getDateFormat added for the current value and is cleared at its start.
	 */
	private String lastMatchedSymbols = "";
	/**
	 * Not cleared by reset(), so it carries over from one value to the next.
	 */
	private String lastMatchedLetters = "";
	private Pattern time = Pattern
			.compile("(\\d){1,2}:(\\d){1,2}:(\\d){1,2}([\\.:,](\\d){1,3})?.*?");
	/**
	 * A search starts at a given index in this array; yyyy, dd and MM repeat at the end so a
	 * search starting at the month or time index can still reach them.
	 */
	public static String[] dateSymbols = { "G", "MMM", "EEE", "a", "yyyy",
		"dd", "MM", "HH", "mm", "ss", "SSS", "z", "Z", "yyyy","dd","MM" };

	/**
	 * Index 7 is "HH" and index 6 is "MM".
	 */
	final static int FIRST_TIME_TOKEN_INDEX = 7;
	final static int FIRST_MONTH_TOKEN_INDEX = 6;

	/**
	 * @param st a single token, possibly with surrounding separators
	 * @param begin index in dateSymbols to start searching from
	 * @return the token with its value replaced by the matching date symbol,
	 *         or an empty string if no symbol fits
	 */
	public String datePattern(String st, int begin) {
		Matcher m = Pattern.compile("[[\\+-]?\\da-zA-Z]+").matcher(
				st);
		Matcher mixed = Pattern.compile(
				"([\\d].*[a-zA-Z])|([a-zA-Z].*[\\d])").matcher(st);
		// tokens mixing letters and digits are not date fields
		if (mixed.find()) {
			return "";
		}
		String s = "";
		String pref = "";
		String suffix = "";
		String sub = "";
		if (m.find()) {
			s = m.group();
			pref = st.substring(0, st.indexOf(s));
			suffix = st.substring(st.indexOf(s) + s.length(), st.length());
			// Stays empty for a one-character token.
			if (s.length() > 1)
				sub = s.substring(0, s.length() - 1);
			SimpleDateFormat sdf = new SimpleDateFormat();
			for (int i =begin; i < dateSymbols.length; i++) {
				String p = dateSymbols[i];
				sdf.applyPattern(p);
				try {
					// With a ParsePosition, parse returns null on a mismatch instead of throwing.
					if (sdf.parse(s, new ParsePosition(0)) != null) {
						// a word that is a time zone even without its last letter is not a date field
						if (Pattern.matches("[a-zA-Z]+",s) &&
							p.toUpperCase().equals("Z") &&
							sdf.parse(sub, new ParsePosition(0)) != null) {
							return "";
						}
						// symbol not yet used in the pattern, not the literal symbol itself, and value fits
						if (datePattern.indexOf(p.substring(0,1)) == -1 &&
							!dateSymbols[i].equals(s) &&
							validate(dateSymbols[i], st)) {
							lastMatchedLetters = dateSymbols[i];
							return pref + dateSymbols[i] + suffix;
						}
					}
				} catch (Exception e) {
					return "";
				}
			}
			return "";
		}
		return "";
	}

	// checks that a numeric field value fits the given date symbol
	boolean validate(String pattern, String value) {
		if (Pattern.compile(".*(\\d)+").matcher(value.trim()).matches())
			{
				int vi = Integer.parseInt(value);
				if (pattern == "dd") {
				    if (vi >=1 && vi <= 99)return true;
				    else return false;
				} else if (pattern == "MM") {
				    if (vi >= 1 && vi <= 99)return true;
				    else return false;
				} else if (pattern == "yyyy") {
				    // Years must be 1970 or later and carry no sign.
				    if (vi >= 1970 && "+-".indexOf(value.substring(0,1)) == -1)return true;
				    else return false;
				} else if (pattern == "SSS") {
					if (value.trim().length() < 4)
						return true;
					else
						return false;
				} else if (pattern == "Z") {
					// Zone offsets need exactly five characters, as in "+0200".
					if (value.length() == 5)
						return true;
					else
						return false;
				}
				if (value.length() < 5)
					return true;
				else
					return false;
			}
			// Values that are not numeric always pass.
			return true;
	}
	/**
	 * Returns the first non-empty date format found among the values.
	 * @param sf set of string values
	 */
	public String datePattern(Set sf) {
		String result = "";
		for (Iterator it = sf.iterator(); it.hasNext();) {
			String s = (String) it.next();
			result = getDateFormat(s);
			if (!result.equals(""))
				return result;
		}
		return result;
	}

	/**
	 * @param value the value to build a date pattern from
	 * @return the date pattern, or an empty string if the value is not a date
	 */
	public String getDateFormat(String value) {
		// A quote in the value ends a pattern already in progress and gives an empty result.
		if (!datePattern.equals("")
				&& value.indexOf("\"") != -1) {
			datePattern = "";
			return datePattern;
		}
		// Tokens are letter runs, one to four digits, or a signed four-digit offset such as
		// "+0200".
		Pattern p1 = Pattern.compile("[a-zA-Z]+|(\\d){1,4}|([\\+-](\\d){4})");
		Matcher m = p1.matcher(value);
		int startIndex = 0;
		int lastIndex = 0;
		lastMatchedSymbols = "";
		String g;
		while (m.find()) {//for all tokens
			startIndex = 0;
			g = m.group();
			Matcher mt = time.matcher(value);
			if (mt.find() && mt.start() == m.start()//the token starts a time string
				|| !lastMatchedSymbols.equals("")
				&& "HHmmss"//last matched symbol is a time symbol
				.indexOf(lastMatchedLetters) != -1) {
				startIndex = FIRST_TIME_TOKEN_INDEX;
			}
			// After a year the search starts at the month, overriding the time start.
			if ("yyyy".equals(lastMatchedLetters))//if last token is a year
				startIndex = FIRST_MONTH_TOKEN_INDEX;
			if (m.start() > 0) {
				String s = value.substring(lastIndex, m.start());
				// datePattern is not cleared per call, so each value extends the pattern left by
				// earlier calls until a failed token resets it.
				datePattern = datePattern + s;
				lastMatchedSymbols += value
						.substring(lastIndex, m.start());
			}
			String groupPattern = datePattern(g, startIndex);
			// One unrecognized token discards the whole pattern, including parts built by earlier
			// calls.
			if (groupPattern.equals("")) {//token is not a date field
				reset();
				return datePattern;
			} else {
				datePattern += groupPattern;
				lastMatchedSymbols += groupPattern;
			}
			lastIndex = m.end();
		}
		if (lastIndex < value.length()) {
			datePattern += value.substring(lastIndex, value
					.length());
			lastMatchedSymbols += value.substring(lastIndex, value
				.length());
		}
		return datePattern;
	}

	public boolean inDate() {
		return !datePattern.equals("");
	}

	public boolean hasDate() {
		if (datePattern.indexOf("dd") != -1)
			return true;
		return false;
	}

	public boolean hasTime() {
		if (datePattern.indexOf("HH") != -1 || datePattern.indexOf("hh") != -1)
			return true;
		return false;
	}

	public void reset() {
		datePattern = "";
		lastMatchedSymbols = "";

	}

	public void updateDatePattern(String p) {
		datePattern = datePattern.concat(p);

	}
	/**
	 * @return Returns the datePattern.
	 */
	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * @param datePattern
	 *            The datePattern to set.
	 */
	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	/**
	 * @return Returns the lastMatchedSymbols.
	 */
	public String getLastMatchedSymbols() {
		return lastMatchedSymbols;
	}

	/**
	 * @param lastMatchedSymbols
	 *            The lastMatchedSymbols to set.
	 */
	public void setLastMatchedSymbols(String lastMatchedSymbols) {
		this.lastMatchedSymbols = lastMatchedSymbols;
	}
}

/*
 * Formats values as fixed-width text and parses fixed-width fields back out of a string. format
 * pads with spaces or truncates to numChars, while parseObject reads numChars characters at the
 * parse position, optionally trims characters listed in trimChars from both ends, and advances the
 * position past the whole field. When numChars is -1 and a regex is set, parseObject first matches
 * a header in the remaining text and takes the field length from the first capturing group that
 * holds an integer. Settings are read from and written to an XML element.
 */
package zalmerio.eye.data.util.formats;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class FixCharsZalmerioFormat extends ZalmerioFormat {

	private static final long serialVersionUID = 5746005759718345917L;

	public static final String NUM_CHARS_ATT = "numChars";
	public static final String TRIM_CHARS_ATT = "trimChars";
	public static final String PATTERN_ATT = "pattern";

	/**
	 * -1 means no fixed length: format keeps the value's own length, and parseObject can only
	 * succeed if the length is read from pat.
	 */
	protected int numChars = -1;
	protected String trimChars = null;
	/**
	 * Compiled from pattern by setPattern, and only when pattern is non-empty.
	 */
	protected Pattern pat = null;
	protected String pattern = "";

	public FixCharsZalmerioFormat() {
	}

	public FixCharsZalmerioFormat(int index, int numChars) {
		super(index);
		setNumChars(numChars);
	}
	
	public FixCharsZalmerioFormat(int index, String pattern) {
		super(index);
		setPattern(pattern);
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {

		String str = obj == null ? "" : obj.toString();
		// no fixed length (the length is read from the pattern): the value is kept as it is
		int numChars = getNumChars() == -1 ? str.length() : getNumChars();

		StringBuffer buffer = new StringBuffer(numChars);

		// Example: numChars 5 and "ab" give delta 3 and "ab   "; "abcdefg" gives delta -2 and
		// "abcde".
		int delta = numChars - str.length();

		// pad with spaces up to numChars, or cut to numChars
		if (delta >= 0) {
			buffer.append(str);
			for (int i = 0; i < delta; i++) {
				buffer.append(" ");
			}

		} else {
			buffer.append(str.subSequence(0, numChars));
		}

		toAppendTo.append(buffer.toString());
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		
		int numChars = getNumChars();

		// no fixed length: read the length from the first numeric group of the pattern
		if (numChars == -1 && pat != null) {
			// find searches the whole remainder, so the match need not start at pos; patLength is
			// the match end relative to pos, and everything up to it is skipped as header.
			String str = source.substring(pos.getIndex());
			Matcher matcher = pat.matcher(str);
			int patLength = -1;
			if(matcher.find()){
				patLength = matcher.end();
				int groupCount = matcher.groupCount();
				// Groups are tried in order: unmatched (null) groups are skipped and non-numeric
				// ones are ignored through the caught exception. Example: pattern "L(\d+):" on
				// "L12:..." gives patLength 4 and numChars 12. If find fails, numChars stays -1
				// and the check below returns null.
				for(int i = 0; i < groupCount; i++){
					Object o = matcher.group(i + 1);
					if(o != null){
						try {
							numChars = Integer.parseInt(o.toString().trim());
							break;
						} catch (Exception e) {
						}
					}
				}
				
				if(numChars == -1){
					return null;
				}
				
				// The header and the field must fit within source; a field may run to the very
				// end.
				if(pos.getIndex() + numChars + patLength > source.length()){
					return null;
				}
				
				pos.setIndex(pos.getIndex() + patLength);
				
			}
		}

		// Also rejects a zero or negative length read from the header; pos is left unchanged here.
		if (numChars <= 0) {
			return null;
		}

		if (pos.getIndex() + numChars > source.length()) {
			return null;
		}

		String str = source.substring(pos.getIndex(),
				pos.getIndex() + numChars);

		// Leading trim characters are cut first, then trailing ones. Example: trimChars " 0" turns
		// "00ab 0" into "ab"; a field made only of trim characters becomes "".
		if (trimChars != null && str.length() > 0) {
			int i = 0;
			for (i = 0; i < str.length(); i++) {
				if (trimChars.indexOf(str.charAt(i)) == -1) {
					break;
				}
			}

			if (i > 0) {
				str = str.substring(i);
			}

			if (str.length() > 0) {
				for (i = str.length() - 1; i >= 0; i--) {
					if (trimChars.indexOf(str.charAt(i)) == -1) {
						break;
					}
				}

				i++;
				if (i < str.length()) {
					str = str.substring(0, i);
				}
			}
		}

		// The position moves past the full field width, including any trimmed characters.
		pos.setIndex(pos.getIndex() + numChars);
		return str;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Missing attributes give back the defaults -1 and null. An empty pattern does not replace
		// pat.
		numChars = XMLUtil.getAttribute(elem, NUM_CHARS_ATT, -1);
		trimChars = XMLUtil.getAttribute(elem, TRIM_CHARS_ATT, null);
		setPattern(XMLUtil.getAttribute(elem, PATTERN_ATT, ""));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		// Written even when it is -1, so the no-fixed-length setting reads back the same.
		e.setAttribute(NUM_CHARS_ATT, String.valueOf(numChars));
		if(trimChars != null){
			e.setAttribute(TRIM_CHARS_ATT, trimChars);
		}
		e.setAttribute(PATTERN_ATT, getPattern());
		return e;
	}

	public int getNumChars() {
		return numChars;
	}

	public void setNumChars(int numChars) {
		this.numChars = numChars;
	}

	public String getTrimChars() {
		return trimChars;
	}

	public void setTrimChars(String trimChars) {
		this.trimChars = trimChars;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		if(pattern != null && pattern.length() > 0){
			pat = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
		}
	}
}

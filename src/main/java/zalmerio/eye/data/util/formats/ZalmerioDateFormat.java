/*
 * Parses and formats dates with SimpleDateFormat, built from pattern on the first parse or format
 * call. When the pattern's run of 'S' letters is not exactly three long and follows a punctuation
 * character, init turns on millisecond reparsing. After SimpleDateFormat parses, updateDate finds
 * the fraction digits after the same number of delimiter characters, scales them to milliseconds
 * and sets them on the Date in place. The pattern must be set before first use, because dateFormat
 * is not rebuilt afterwards.
 */
package zalmerio.eye.data.util.formats;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmerioDateFormat extends ZalmerioFormat {

	private static final long serialVersionUID = -4965240898965602813L;

	public static final String PATTERN_ATT = "pattern";

	protected static DateFormatSymbols emptysymbols = new DateFormatSymbols();

	/**
	 * p reads the digit run of the fraction; msPattern finds the first run of 'S' letters in the
	 * pattern.
	 */
	protected static Pattern p = Pattern.compile("\\d+");
	protected static Pattern msPattern = Pattern.compile("S+");

	protected SimpleDateFormat dateFormat;

	protected String pattern;
	
	protected String msPrefixDelimiter;
	protected String msSuffixDelimiter;
	protected boolean patternEndsWithMs = true;
	/**
	 * How often the delimiter before the 'S' run occurs up to it, that one included. Example:
	 * "yyyy.MM.dd HH:mm:ss.S" gives 3, and updateDate skips that many occurrences to reach the
	 * fraction.
	 */
	protected int precedingMsDelimiters;

	protected boolean reparseMs = false;

	static {
		emptysymbols.setZoneStrings(new String[][] {});
	}

	public ZalmerioDateFormat() {
	}

	public ZalmerioDateFormat(int index) {
		super(index);
	}
	
	public ZalmerioDateFormat(int index, String pattern) {
		super(index);
		this.pattern = pattern;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		pattern = XMLUtil.getAttribute(elem, PATTERN_ATT, "");
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if (pattern != null) {
			e.setAttribute(PATTERN_ATT, pattern);
		}
		return e;
	}

	// when the milliseconds field is not exactly three digits, remembers its delimiters
	// so that the milliseconds can be parsed again after SimpleDateFormat
	protected void init() {
		// Exactly three 'S' letters return early, leaving reparseMs false.
		createDateFormat();

		Matcher m = msPattern.matcher(pattern);

		precedingMsDelimiters = 0;
		
		if (m.find()) {
			String ms = m.group();
			if (ms != null && ms.length() == 3) {
				return;
			}
			
			int msStrPos = m.start();
			
			if (msStrPos > 0) {
				char del = pattern.charAt(msStrPos - 1);
				if (Pattern.matches("[\\p{Punct}]", String.valueOf(del))) {
					reparseMs = true;
					msPrefixDelimiter = String.valueOf(del);
					
					for (int i = 0; i < msStrPos; i++) {
						char c = pattern.charAt(i);
						if (c == del) {
							precedingMsDelimiters++;
						}
					}
					
					int msStrEndPos = m.end();
					
					if (msStrEndPos < pattern.length()) {
						char sufDel = pattern.charAt(msStrEndPos);
						// Any non-digit after the 'S' run counts as a suffix, and updateDate then
						// keeps only the leading digits.
						if (Pattern.matches("[\\D]", String.valueOf(sufDel))) {
							msSuffixDelimiter = String.valueOf(sufDel);
						}

						return;
					}
					
					patternEndsWithMs = true;
				}
			}
		}
	}

	protected void createDateFormat() {
		dateFormat = new SimpleDateFormat(pattern);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {

		if (dateFormat == null) {
			init();
		}

		int startPos = pos.getIndex();
		ParsePosition orgPos = new ParsePosition(startPos);
		Date d = (Date) dateFormat.parseObject(source, pos);
		// precedingMsDelimiters is at least 1 whenever reparseMs is set, so a failed parse (null
		// date, empty text) returns in updateDate before the date is used.
		if (reparseMs) {
			int endPos = pos.getIndex();
			updateDate(d, source, startPos, endPos, orgPos);
		}
		return d;
	}

	protected void updateDate(Date d, String source, int startPos, int endPos,
			ParsePosition pos) {
		String s = source.substring(startPos, endPos);
		
		if (msPrefixDelimiter != null) {
			int currDelNum = 0;
			boolean delFound = false;
			while (currDelNum < precedingMsDelimiters) {
				// Each step cuts the text just after the next delimiter. Example: "HH:mm:ss.S" on
				// "12:30:45.5" leaves s as "5".
				int ind = s.indexOf(msPrefixDelimiter);
				
				if(ind == -1){
					delFound = false;
					break;
				}
				
				currDelNum++;
				s = s.substring(ind + 1);
				delFound = true;
			}
			
			if (!delFound) {
				return;
			}
			
			if (msSuffixDelimiter != null) {
				Matcher dm = p.matcher(s);
				if (!dm.lookingAt()) {
					return;
				}
				s = dm.group();
			}else if(!patternEndsWithMs){
				return;
			}

			int ms = 0;
			
			try {
				// scale the fraction to milliseconds
				if (s.length() == 1) {
					ms = Integer.parseInt(s) * 100;
				} else if (s.length() == 2) {
					ms = Integer.parseInt(s) * 10;
				} else if (s.length() == 3) {
					ms = Integer.parseInt(s);
				} else {
					// Example: "12345" keeps 123 and takes the 12345 ms the parser added back off
					// the time.
					ms = Integer.parseInt(s.substring(0, 3));
					// the lenient parser added all the digits as milliseconds
					d.setTime(d.getTime() - Long.parseLong(s) + ms);
				}

				// Only the millisecond field is set, in the default Calendar time zone.
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				cal.set(Calendar.MILLISECOND, ms);

				d.setTime(cal.getTimeInMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (dateFormat == null) {
			init();
		}
		// Formatting goes straight to SimpleDateFormat; the millisecond handling applies only to
		// parsing.
		return dateFormat.format(obj, toAppendTo, pos);
	}

	public void setPattern(String pattern) {
		// Has no effect on a dateFormat that is already built.
		this.pattern = pattern;
	}
}

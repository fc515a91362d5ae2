/*
 * Formats and parses date terms using the SimpleDateFormat patterns held by ZalmerioResolution.
 * Formatting takes a resolution and a time zone. Parsing picks the resolution from the term's
 * length and always reads the term as GMT, which matches the GMT calendar the indexer writes with.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Turns times into the index's date terms and back. A term is the time in GMT written with the
 * digits of its resolution, e.g. "200912311530" for 31/12/2009 15:30 at minute resolution, so terms
 * of one resolution sort as their times do. The length of a term tells its resolution.
 */
public class ZalmerioDateTools {

	protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private ZalmerioDateTools() {
	}

	/**
	 * @return the term of the time at the resolution, written in the calendar's time zone (GMT when
	 *         the calendar is null)
	 */
	public static String timeToString(long time, ZalmerioResolution resolution, Calendar calendar) {
		// A new format is made per call, so calls never share a SimpleDateFormat, which is not
		// safe to share between threads.
		SimpleDateFormat format = new SimpleDateFormat(resolution.getPattern());
		// Only the calendar's time zone is used, not its time.
		format.setTimeZone(calendar != null ? calendar.getTimeZone() : GMT);
		return format.format(new Date(time));
	}

	public static String timeToString(long time, ZalmerioResolution resolution) {
		return timeToString(time, resolution, null);
	}

	public static String dateToString(Date date, ZalmerioResolution resolution) {
		return timeToString(date.getTime(), resolution, null);
	}

	/**
	 * @return the time of a GMT term of any resolution
	 */
	public static Date stringToDate(String dateString) throws ParseException {
		// A null term maps to length -1, which no resolution has, so it fails with a
		// ParseException rather than a NullPointerException.
		ZalmerioResolution resolution = ZalmerioResolution.getResolutionByLength(dateString == null ? -1 : dateString.length());
		if (resolution == null) {
			throw new ParseException("Input is not valid date string: " + dateString, 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(resolution.getPattern());
		format.setTimeZone(GMT);
		// Strict parsing rejects out-of-range fields, such as month 13 in "200913".
		format.setLenient(false);
		return format.parse(dateString);
	}

	public static long stringToTime(String dateString) throws ParseException {
		return stringToDate(dateString).getTime();
	}

	/**
	 * A resolution of the date terms, known by its name (as set in the properties) and by the
	 * length of its terms.
	 */
	public static class ZalmerioResolution {

		public static final ZalmerioResolution YEAR = new ZalmerioResolution("year", "yyyy");

		public static final ZalmerioResolution MONTH = new ZalmerioResolution("month", "yyyyMM");

		public static final ZalmerioResolution DAY = new ZalmerioResolution("day", "yyyyMMdd");

		public static final ZalmerioResolution HOUR = new ZalmerioResolution("hour", "yyyyMMddHH");

		public static final ZalmerioResolution MINUTE = new ZalmerioResolution("minute", "yyyyMMddHHmm");

		public static final ZalmerioResolution SECOND = new ZalmerioResolution("second", "yyyyMMddHHmmss");

		public static final ZalmerioResolution MILLISECOND = new ZalmerioResolution("millisecond", "yyyyMMddHHmmssSSS");

		/**
		 * The pattern lengths 4, 6, 8, 10, 12, 14 and 17 are all distinct, so each term length
		 * maps to exactly one resolution.
		 */
		protected static final ZalmerioResolution[] RESOLUTIONS = {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND};

		protected String name;

		protected String pattern;

		/**
		 * An instance made outside these constants is not in RESOLUTIONS, so the lookups never
		 * return it.
		 */
		protected ZalmerioResolution(String name, String pattern) {
			this.name = name;
			this.pattern = pattern;
		}

		/**
		 * @return the resolution of the name (any case), null when there is none
		 */
		public static ZalmerioResolution getResolution(String name) {
			// The name is trimmed and compared ignoring case; for example, " Minute " gives
			// MINUTE.
			if (name == null) {
				return null;
			}
			for (int i = 0; i < RESOLUTIONS.length; i++) {
				if (RESOLUTIONS[i].name.equalsIgnoreCase(name.trim())) {
					return RESOLUTIONS[i];
				}
			}
			return null;
		}

		/**
		 * For example, a 12-char term gives MINUTE, while a length such as 5 gives null.
		 */
		protected static ZalmerioResolution getResolutionByLength(int length) {
			for (int i = 0; i < RESOLUTIONS.length; i++) {
				if (RESOLUTIONS[i].pattern.length() == length) {
					return RESOLUTIONS[i];
				}
			}
			return null;
		}

		public String getPattern() {
			return pattern;
		}

		/**
		 * The name is the form the dateTermsResolution property uses, such as its default,
		 * "minute".
		 */
		public String toString() {
			return name;
		}
	}
}

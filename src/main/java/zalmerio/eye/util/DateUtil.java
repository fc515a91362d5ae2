/*
 * Provides static time helpers: unit constants in milliseconds, formatting of durations and dates,
 * parsing of dates, alignment of timestamps to step grids, and choice of a step size for a time
 * range. The date patterns are read from Configuration while the class loads, so Configuration
 * must be usable before DateUtil is first touched. Step selection and alignment work together:
 * getSteps splits a range into about twelve slots, and getStartTimeByStep and getEndTimeByStep
 * then snap timestamps to slot bounds. Several groups of arrays are indexed together and must keep
 * the same length and order.
 */
package zalmerio.eye.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zalmerio.config.Configuration;

public class DateUtil {
	
	public static final long MS_UNIT = 1;
	public static final long SEC_UNIT = 1000;
	public static final long MIN_UNIT = 60 * SEC_UNIT;
	public static final long HOUR_UNIT = 60 * MIN_UNIT;
	public static final long DAY_UNIT = 24 * HOUR_UNIT;
	public static final long WEEK_UNIT = 7 * DAY_UNIT;
	/**
	 * MONTH_UNIT and YEAR_UNIT are fixed 30-day and 365-day lengths, so they do not track calendar
	 * months and years; the methods that need exact calendar bounds use Calendar fields instead.
	 */
	public static final long MONTH_UNIT = 30 * DAY_UNIT;
	public static final long YEAR_UNIT = 365 * DAY_UNIT;
	
	/**
	 * ALL_TIME_UNITS and ALL_TIME_DESC are parallel: getTimeUnitByDesc returns the unit at the
	 * same index as the alias row that matches.
	 */
	public static final long[] ALL_TIME_UNITS = new long[] {MS_UNIT, SEC_UNIT, MIN_UNIT, HOUR_UNIT, DAY_UNIT, WEEK_UNIT, MONTH_UNIT, YEAR_UNIT};
	public static final String[] MS_DESC = new String[] {"ms", "millisecond"};
	public static final String[] SEC_DESC = new String[] {"sec", "second", "seconds"};
	public static final String[] MIN_DESC = new String[] {"min", "minute", "minutes"};
	public static final String[] HOUR_DESC = new String[] {"hour", "hours"};
	public static final String[] DAY_DESC = new String[] {"day", "days"};
	public static final String[] WEEK_DESC = new String[] {"week", "weeks"};
	public static final String[] MONTH_DESC = new String[] {"month", "months"};
	public static final String[] YEAR_DESC = new String[] {"year", "years"};
	
	public static final String[][] ALL_TIME_DESC = new String[][] {MS_DESC, SEC_DESC, MIN_DESC, HOUR_DESC, DAY_DESC, WEEK_DESC, MONTH_DESC, YEAR_DESC};
	
	
	/**
	 * timeUnitsStr, shortTimeUnitsStr and timeUnits are parallel and ordered from smallest to
	 * largest; formatTime and getTimeKey scan them from the end, so the ascending order must be
	 * kept.
	 */
	static final String[] timeUnitsStr = {"ms", "sec", "min", "hour", "day"};
	static final String[] shortTimeUnitsStr = {"t", "s", "m", "h", "d"};
	static final long[] timeUnits = {MS_UNIT, SEC_UNIT, MIN_UNIT, HOUR_UNIT, DAY_UNIT};
	/**
	 * Shared default formatter for formatTime and getTimeKey, limited to two fraction digits, so
	 * 1500 ms in seconds prints as 1.5.
	 */
	public static final DecimalFormat decFormat = new DecimalFormat();
	static {
		decFormat.setMaximumFractionDigits(2);
	}
	
	public static final String dateFormat;
	static {
		String datePattern = "MM/dd/yyyy HH:mm:ss";
		// The property replaces the default pattern; dateFormat is used for whole-second output
		// and as the default parse pattern in transformStringToDate.
		datePattern = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", datePattern);
		dateFormat = datePattern;
	}
	
	public static final String msSeperator = (Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", "."));
	/**
	 * Used by transformDateToString when the instant has nonzero milliseconds; with the default
	 * separator this is the date pattern followed by .SSS.
	 */
	public static final String dateFormatMS = dateFormat + msSeperator + "SSS";

	public static final String timeFormat = "HH:mm:ss";
	public static final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	
	public static final String FIXED_INTERVAL_ALL_DATA = "allData";
	public static final String FIXED_INTERVAL_LAST_HOUR = "lastHour";
	public static final String FIXED_INTERVAL_LAST_12_HOURS = "last12Hours";
	public static final String FIXED_INTERVAL_LAST_24_HOURS = "last24Hours";
	public static final String FIXED_INTERVAL_LAST_3_DAYS = "last3Days";
	public static final String FIXED_INTERVAL_LAST_7_DAYS = "last7Days";
	public static final String FIXED_INTERVAL_LAST_2_WEEKS = "last2Weeks";
	public static final String FIXED_INTERVAL_LAST_3_WEEKS = "last3Weeks";
	public static final String FIXED_INTERVAL_LAST_4_WEEKS = "last4Weeks";
	public static final String FIXED_INTERVAL_LAST_3_MONTHS = "last3Months";
	public static final String FIXED_INTERVAL_LAST_6_MONTHS = "last6Months";
	public static final String FIXED_INTERVAL_LAST_12_MONTHS = "last12Months";
	public static final String FIXED_INTERVAL_CUSTOM = "custom";
	/**
	 * FIXED_INTERVALS and FIXED_INTERVALS_NAMES are parallel; getFixedIntervalName maps a key to
	 * the display name at the same index.
	 */
	public static final String[] FIXED_INTERVALS = new String[] {FIXED_INTERVAL_ALL_DATA, FIXED_INTERVAL_LAST_HOUR,
		FIXED_INTERVAL_LAST_12_HOURS, FIXED_INTERVAL_LAST_24_HOURS, FIXED_INTERVAL_LAST_3_DAYS, FIXED_INTERVAL_LAST_7_DAYS, FIXED_INTERVAL_LAST_2_WEEKS,
		FIXED_INTERVAL_LAST_3_WEEKS, FIXED_INTERVAL_LAST_4_WEEKS, FIXED_INTERVAL_LAST_3_MONTHS, FIXED_INTERVAL_LAST_6_MONTHS, FIXED_INTERVAL_LAST_12_MONTHS,
		FIXED_INTERVAL_CUSTOM};
	public static final String[] FIXED_INTERVALS_NAMES = new String[] {"All time", "Last hour", "Last 12 hours", "Last 24 hours", "Last 3 days", "Last 7 days",
		"Last 2 weeks", "Last 3 weeks", "Last 4 weeks", "Last 3 months", "Last 6 months", "Last 12 months", "Custom"};
	/**
	 * Indexed like FIXED_INTERVALS: entry i pairs a Calendar field with a negative amount, e.g.
	 * index 5 (last7Days) is DAY_OF_YEAR with -7. Index 0 (allData) keeps 0, and these arrays hold
	 * 12 entries, so index 12 (custom) has no entry.
	 */
	public static final int[] FIXED_INTERVALS_CALENDAR_FIELDS;
	public static final int[] FIXED_INTERVALS_AMOUNTS;
	static {
		FIXED_INTERVALS_CALENDAR_FIELDS = new int[12];
		FIXED_INTERVALS_CALENDAR_FIELDS[1] = Calendar.HOUR;
		FIXED_INTERVALS_CALENDAR_FIELDS[2] = Calendar.HOUR;
		FIXED_INTERVALS_CALENDAR_FIELDS[3] = Calendar.HOUR;
		FIXED_INTERVALS_CALENDAR_FIELDS[4] = Calendar.DAY_OF_YEAR;
		FIXED_INTERVALS_CALENDAR_FIELDS[5] = Calendar.DAY_OF_YEAR;
		FIXED_INTERVALS_CALENDAR_FIELDS[6] = Calendar.WEEK_OF_YEAR;
		FIXED_INTERVALS_CALENDAR_FIELDS[7] = Calendar.WEEK_OF_YEAR;
		FIXED_INTERVALS_CALENDAR_FIELDS[8] = Calendar.WEEK_OF_YEAR;
		FIXED_INTERVALS_CALENDAR_FIELDS[9] = Calendar.MONTH;
		FIXED_INTERVALS_CALENDAR_FIELDS[10] = Calendar.MONTH;
		FIXED_INTERVALS_CALENDAR_FIELDS[11] = Calendar.MONTH;

		FIXED_INTERVALS_AMOUNTS = new int[12];
		FIXED_INTERVALS_AMOUNTS[1] = -1;
		FIXED_INTERVALS_AMOUNTS[2] = -12;
		FIXED_INTERVALS_AMOUNTS[3] = -24;
		FIXED_INTERVALS_AMOUNTS[4] = -3;
		FIXED_INTERVALS_AMOUNTS[5] = -7;
		FIXED_INTERVALS_AMOUNTS[6] = -2;
		FIXED_INTERVALS_AMOUNTS[7] = -3;
		FIXED_INTERVALS_AMOUNTS[8] = -4;
		FIXED_INTERVALS_AMOUNTS[9] = -3;
		FIXED_INTERVALS_AMOUNTS[10] = -6;
		FIXED_INTERVALS_AMOUNTS[11] = -12;
	}
	
	public static long[] getTimeUnits() {
		return timeUnits;
	}
	
	/**
	 * Keeps the wall-clock reading but changes the zone: the fields of date as seen in the default
	 * zone are rebuilt in zone, so the returned instant differs from date by the offset between
	 * the two zones. Returns null if either argument is null.
	 */
	public static Calendar addTimeZone(Date date, TimeZone zone) {
		if (date == null || zone == null) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		int milli = calendar.get(Calendar.MILLISECOND);
		
		// Clearing drops every computed field, so only the copied values define the new instant.
		calendar.clear();
		calendar.setTimeZone(zone);
		calendar.set(year, month - 1, day, hour, min, sec);
		calendar.set(Calendar.MILLISECOND, milli);
		// Forces the calendar to compute its time from the set fields now, so later reads see
		// values in the new zone.
		calendar.getTime();
		
		return calendar;
	}
	
	/**
	 * Builds a new formatter on each call; a failure while formatting yields an empty string
	 * instead of an exception.
	 */
	public static String formatDate(long time, String format) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		String result;
		try {
			result = sdf.format(date);
		} catch (Exception e) {
			//ignore
			result = "";
		}
		
		return result;
	}
	
	public static String formatTime(long time) {
		return formatTime(time, decFormat);
	}
	
	/**
	 * Picks the largest unit in timeUnits, day at most, that the absolute time reaches at least
	 * once, and prints the value in that unit with its sign. E.g. 90000 holds one whole minute and
	 * prints "1.5 min"; -2000 prints "-2 sec"; 0 falls through to the ms unit and prints "0 ms".
	 */
	public static String formatTime(long time, DecimalFormat decFormat) {
		String result = time < 0 ? "-" : "";
		time = Math.abs(time);
		int i = timeUnits.length;
		while (--i >= 0) {
			final long firstUnit = time / timeUnits[i];
			if ( firstUnit > 0 || i == 0) {
				result += decFormat.format((double)time / timeUnits[i]) + " " + timeUnitsStr[i];
				break;
			}
		}
		
		return result;
	}
	
	public static String formatTime2(long time) {
		return formatTime2(time, 0);
	}
	
	/**
	 * Moves time up to the next multiple of roundByMs when that is positive, then reads it as a
	 * clock time, so only the part under one day is shown. E.g. 3723400 with roundByMs 1000
	 * becomes 3724000 and prints "01:02:04".
	 */
	public static String formatTime2(long time, long roundByMs) {
		if (roundByMs > 0) {
			time = time +  roundByMs - time % roundByMs;
		}
		// GMT keeps the duration from being shifted by the local offset.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(time));
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int mins = cal.get(Calendar.MINUTE);
		int secs = cal.get(Calendar.SECOND);
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(0);
		// Each field is padded to two digits, so 5 prints as 05.
		f.setMinimumIntegerDigits(2);
		return f.format(hours) + ":" + f.format(mins) + ":" + f.format(secs);
	}
	
	public static String getTimeKey(long time) {
		return getTimeKey(time, decFormat);
	}
	
	/**
	 * Builds a compact key from the largest unit that divides time exactly. E.g. 7200000 gives
	 * "2h"; 90000 is not a whole number of minutes, so it gives "90s". Zero divides by day first
	 * and gives "0d"; negative input returns null. DecimalFormat applies locale grouping, so 1500
	 * gives "1,500t" in an English locale.
	 */
	public static String getTimeKey(long time, DecimalFormat decFormat) {
		if (time < 0) {
			return null;
		}
		String result = "";
		time = Math.abs(time);
		int i = timeUnits.length;
		while (--i >= 0) {
			final long firstUnit = time % timeUnits[i];
			if (firstUnit == 0 || i == 0) {
				result = result + (decFormat.format((double)time / timeUnits[i]))+shortTimeUnitsStr[i];
				break;
			}
		}
		return result;
	}
	
	public static long getStartTimeByStep(long startTime, long step) {
		return DateUtil.getStartTimeByStep(startTime, step, (Calendar)null);
	}
	
	/**
	 * Snaps startTime down to the start of its step slot. Steps up to an hour use plain modulo on
	 * epoch milliseconds, so that grid follows UTC; larger steps go through a Calendar in the
	 * default or given zone, so the grid follows local midnight and month starts. A step of zero
	 * returns the input unchanged, and a given calendar is overwritten.
	 */
	public static long getStartTimeByStep(long startTime, long step, Calendar cal) {
		if (step == 0) {
			return startTime;
		}
		if (step <= HOUR_UNIT) {
			return startTime - startTime % step; //the slots are and absolute values of time, so if we have startTime which is long then this would give a time suitable for its step
		}
		// For big steps (more then 1 hour), we use calendar to increase...
		//Use the given calendar, or create one
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		cal.setTimeInMillis(startTime);
		if (step < SEC_UNIT) {
			long ms = cal.get(Calendar.MILLISECOND);
			long r = ms % step;
			int v = (int)(ms - r);
			cal.set(Calendar.MILLISECOND, v);
		} else if (step < MIN_UNIT) {
			cal.set(Calendar.MILLISECOND, 0);
			long s = cal.get(Calendar.SECOND); 
			long r = s % (step / SEC_UNIT);
			int v = (int)(s - r);
			cal.set(Calendar.SECOND, v);
		} else if (step < HOUR_UNIT) {
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			long m = cal.get(Calendar.MINUTE);
			long r = m % (step / MIN_UNIT);
			int v = (int)(m - r);
			cal.set(Calendar.MINUTE, v);
		} else if (step <= 14 * DAY_UNIT) {
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			long h = cal.get(Calendar.HOUR_OF_DAY);
			long r = h % (step / HOUR_UNIT);
			int v = (int)(h - r);
			cal.set(Calendar.HOUR_OF_DAY, v);
		} else {
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		return cal.getTimeInMillis();
	}

	/**
	 * For steps over 14 days the result is the month start of currentTime. Otherwise the grid
	 * starts at the aligned startTime, and the result is the last grid point not after
	 * currentTime, or the aligned start itself when currentTime is earlier. E.g. aligned start 0,
	 * step 300000, currentTime 1000000: 1000000/300000 = 3, so the result is 900000.
	 */
	public static long getStartTimeByStep(long startTime, long currentTime, long step) {
		if (step > 14 * DAY_UNIT) {
			return getStartTimeByStep(currentTime, step);
		}
		
		//for smaller steps, align to the step grid that starts at startTime and find the last slot not after currentTime
		long startTimeByStep = getStartTimeByStep(startTime, step);
		if (currentTime < startTimeByStep) {
			return startTimeByStep;
		}
		
		long diff = currentTime - startTimeByStep;
		startTimeByStep = startTimeByStep + diff / step * step;
		return startTimeByStep;
	}
	
	public static long getMonthStartTime(long currentTime) {
		return getMonthStartTime(currentTime, 0);
	}
	
	/**
	 * Returns local midnight on the first of the month that holds currentTime, moved by
	 * monthsToAdd months; Calendar.add carries into the year, so -1 from January gives December of
	 * the year before.
	 */
	public static long getMonthStartTime(long currentTime, int monthsToAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTime);
		
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, monthsToAdd);
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Adds step as a plain millisecond length to the aligned start, so for month-aligned steps the
	 * end is that start plus step, not the next calendar month.
	 */
	public static long getEndTimeByStep(long endTime, long step) {
		long endTimeByStep = getStartTimeByStep(endTime, step);
		return endTimeByStep + step;
	}
	
	/**
	 * Prints one 3-day slot for a sample date, showing that a 3-day step aligns to local midnight.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		Date d = sdf.parse("24/07/2009 00:00:00.000");
		long step = 3 * DAY_UNIT;
		long s = DateUtil.getStartTimeByStep(d.getTime(), step);
		long e = s + step;
		System.out.println(sdf.format(new Date(s)) + " - " + sdf.format(new Date(e)));
	}
	
	/**
	 * Returns a new Date at local midnight of the same day; a null date gives null.
	 */
	public static Date getMidnightDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE , 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Same truncation as getMidnightDate, applied to a raw millisecond value in the default zone.
	 */
	public static long getMidnightTimestamp(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE , 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	public static void roundDate(Date date, long roundMilliseconds) {
		roundDate(date, roundMilliseconds, true);
	}
	
	/**
	 * Changes date in place to a multiple of roundMilliseconds, rounding down by default or up
	 * when down is false. E.g. 1500 with 1000 gives 1000 down and 2000 up, while 2000 stays 2000
	 * either way. A value of -1, a null date or a time that is not positive leaves the date
	 * unchanged.
	 */
	public static void roundDate(Date date, long roundMilliseconds, boolean down) {
		if (roundMilliseconds == -1 || date == null) {
			return;
		}
		long time = date.getTime();
		if (time > 0) {
			long newTime = time - time % roundMilliseconds;
			if (!down) {
				if (time != newTime) {
					newTime = newTime + roundMilliseconds;
				}
			}
			date.setTime(newTime);
		}
	}
	
	/**
	 * Returns a new Date truncated to the granularity of steps in the default zone: midnight for a
	 * day or more, the whole hour for an hour or more, the whole minute for a minute or more;
	 * smaller steps keep the same instant.
	 */
	public static Date getZeroDate(Date date, long steps) {
		if (date == null) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		if (steps >= DAY_UNIT) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE , 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} else if (steps >= HOUR_UNIT) {
			calendar.set(Calendar.MINUTE , 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} else if (steps >= MIN_UNIT) {
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		
		return calendar.getTime();
	}
	
	/**
	 * getSteps divides the range by this count before it picks a step.
	 */
	protected static final int NUMBER_OF_SLOTS = 12;
	
	/**
	 * Candidate step sizes in milliseconds, rising from 5 minutes to 365 days; getSteps relies on
	 * this ascending order to return the smallest fit.
	 */
	static long[] slotsArray = new long[] {
		300000L, 600000L, 900000L, 1200000L, 1800000L, 
		3600000L, 7200000L, 10800000L, 14400000L, 21600000L, 28800000L, 43200000L, 
		86400000L, 172800000L, 259200000L, 432000000L, 604800000L, 1209600000L,
		2592000000L,5184000000L,7776000000L,15552000000L,
		31536000000L
	};
	
	public static long getSteps(long startTime, long endTime) {
		return getSteps(startTime, endTime, -1, -1);
	}
	
	/**
	 * Returns the smallest candidate step that splits the range into at most NUMBER_OF_SLOTS
	 * slots, capped at the last entry. E.g. a 24-hour range gives 86400000/12 = 7200000, which
	 * matches the 2-hour entry. If both times are -1 the result is -1; a zero or negative range
	 * yields the smallest entry.
	 */
	public static long getSteps(long startTime, long endTime, long minStep, long maxStep) {
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		
		long calStep = 0;
		long diff = endTime - startTime;
		
		calStep = diff/ NUMBER_OF_SLOTS;
		
		for( int i=0;i<slotsArray.length;i++){
			if(calStep<=slotsArray[i])
				return slotsArray[i];
		}
		
		return slotsArray[slotsArray.length-1];
	}

	/**
	 * Chooses a step by fixed tiers of range length, then clamps it to minStep and maxStep where
	 * they are not -1. E.g. a 10-day range falls in the 70-day tier and gives one day; with a
	 * minStep of a week it becomes a week.
	 */
	public static long getSteps0(long startTime, long endTime, long minStep, long maxStep) {
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		
		long calStep = 0;
		long diff = endTime - startTime;
		if (diff <= HOUR_UNIT) { //up to one hour 
			calStep = 5 * MIN_UNIT;
		} else if (diff <= DAY_UNIT) {//up to one day
			calStep = 60 * MIN_UNIT;
		} else if (diff <= 7 * 10 * DAY_UNIT) { //up to 70 days
			calStep =  DAY_UNIT; // every step is a day
		} else if (diff <= 365 * DAY_UNIT) { //up to one year
			calStep = WEEK_UNIT; // every step is a full week (not 1/52 of the period)
		} else if (diff <= 5 * 365 * DAY_UNIT) {
			calStep = 30 * DAY_UNIT;
		} else {
			calStep = 365 * DAY_UNIT;
		}
		if (minStep != -1) {
			calStep = Math.max(minStep, calStep);
		}
		if (maxStep != -1) {
			calStep = Math.min(maxStep, calStep);
		}
		return calStep;
	}
	
	/**
	 * Names only the exact tier values that getSteps0 produces; any other step, such as the 2-hour
	 * result of getSteps, returns null.
	 */
	public static String getStepsName(long calStep) {
		if (calStep == 5 * MIN_UNIT) {
			return "minutes";
		} else if (calStep == 60 * MIN_UNIT) {
			return "hours";
		} else if (calStep ==  DAY_UNIT) {
			return "days";
		} else if (calStep == WEEK_UNIT) {
			return "weeks";
		} else if (calStep ==  DAY_UNIT * 30) {
			return "months";
		} else if (calStep == 365 * DAY_UNIT) {
			return "years";
		}
		return null;
	}
	
	public static String transformDateToString(Date d) {
		return DateUtil.transformDateToString(d, 0);
	}

	/**
	 * Shifts a clone by timeDiff so the caller's Date is not changed, then formats with
	 * milliseconds only when the instant is not on a whole second, e.g. a time ending in 500 ms
	 * uses dateFormatMS.
	 */
	public static String transformDateToString(Date d, long timeDiff) {
		if (d == null) {
			return null;
		}
		if (timeDiff != 0) {
			long time = d.getTime();
			d = (Date) d.clone();
			d.setTime(time + timeDiff);
		}
		String format = "";
		if (d.getTime() % 1000 == 0) {
			format = DateUtil.dateFormat;
		} else {
			format = DateUtil.dateFormatMS;
		}
		return new SimpleDateFormat(format).format(d);
	}
	
	public static Date transformStringToDate(String dateString) {
		return DateUtil.transformStringToDate(dateString, new SimpleDateFormat(dateFormat));
	}
	
	/**
	 * Returns null instead of throwing when parsing fails, a null string included; the
	 * one-argument overload creates a new formatter on each call.
	 */
	public static Date transformStringToDate(String dateString, SimpleDateFormat sdf) {
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (Exception e) {
			//ignore
		}
		return date;
	}
	
	/**
	 * Only the hour and minute are checked, so 00:00:30 still counts as the beginning of the day.
	 */
	public static boolean isBeginningOfDay(Date date) {
		if (date == null) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Linear search over FIXED_INTERVALS; an unknown or null key gives null.
	 */
	public static String getFixedIntervalName(String fixedInterval) {
		String fixedIntervalName = null;
		for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++) {
			if (DateUtil.FIXED_INTERVALS[i].equals(fixedInterval)) {
				fixedIntervalName = DateUtil.FIXED_INTERVALS_NAMES[i];
				break;
			}
		}
		return fixedIntervalName;
	}
	
	/**
	 * GADGET_TIME_UNITS, GADGET_TIME_UNIT_VALUES and GADGET_CALENDAR_FIELDS are parallel: index i
	 * links a unit name to its millisecond length and its Calendar field.
	 */
	public static final String[] GADGET_TIME_UNITS = new String[] {"minute", "hour", "day", "week", "month", "year"};
	public static final long[] GADGET_TIME_UNIT_VALUES = new long[] {MIN_UNIT, HOUR_UNIT, DAY_UNIT, WEEK_UNIT, MONTH_UNIT, YEAR_UNIT};
	public static final int[] GADGET_CALENDAR_FIELDS = new int[] {Calendar.MINUTE, Calendar.HOUR, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_MONTH, Calendar.MONTH, Calendar.YEAR};
	
	/**
	 * Moves now by timeAmount of the named unit, then truncates that moment to the granularity
	 * getSteps picks for the range up to now. E.g. "day" with -3 gives a 3-day range, 259200000/12
	 * = 21600000, a 6-hour step, so minutes and smaller fields are zeroed. An unknown unit gives
	 * null.
	 */
	public static Date getGadgetMinDate(String timeUnit, int timeAmount) {
		Date gadgetMinDate = null;
		Calendar calendar = getGadgetCalendar(timeUnit, timeAmount);
		if (calendar != null) {
			gadgetMinDate = calendar.getTime();
			
			long steps = getSteps(calendar.getTimeInMillis(), System.currentTimeMillis());
			if (steps != -1) {
				gadgetMinDate = getZeroDate(gadgetMinDate, steps);
			}
		}
		return gadgetMinDate;
	}
	
	/**
	 * Returns a calendar at the current time moved by timeAmount of the matching field, so a
	 * negative amount reaches into the past; a null or unknown unit gives null.
	 */
	public static Calendar getGadgetCalendar(String timeUnit, int timeAmount) {
		Calendar calendar = null;
		if (timeUnit == null) {
			return calendar;
		}
		for (int i = 0; i < GADGET_TIME_UNITS.length; i++) {
			if (timeUnit.equals(GADGET_TIME_UNITS[i])) {
				calendar = Calendar.getInstance();
				calendar.add(GADGET_CALENDAR_FIELDS[i], timeAmount);
				break;
			}
		}
		return calendar;
	}
	
	/**
	 * Returns the range length in milliseconds as unit length times amount, e.g. "hour" with "3"
	 * gives 10800000. A non-numeric, zero or negative amount, or an empty or unknown unit, gives
	 * -1.
	 */
	public static long getGadgetTimeRange(String timeUnit, String timeAmountStr) {
		long result = -1;
		
		long timeAmount = -1;
		try {
			timeAmount = Long.parseLong(timeAmountStr);
		} catch (Exception e) {
			//do nothing
		}
		
		if (timeUnit == null || timeUnit.length() <=0 || timeAmount <= 0) {
			return result;
		}
		
		for (int i = 0; i < GADGET_TIME_UNITS.length; i++) {
			if (timeUnit.equals(GADGET_TIME_UNITS[i])) {
				if (i >= GADGET_TIME_UNIT_VALUES.length) {
					break;
				}
				result = GADGET_TIME_UNIT_VALUES[i] * timeAmount;
			}
		}
		return result;
	}
	
	/** Get a time unit, by a time description
	 * @param timeDesc time description
	 * @return time unit
	 */
	public static long getTimeUnitByDesc(String timeDesc) {
		// Matching ignores case and checks every alias, e.g. "Minutes" gives 60000; null or
		// unknown text gives -1.
		if (timeDesc != null) {
			for (int i=0; i<ALL_TIME_DESC.length; i++) {
				String[] timeDescArr = ALL_TIME_DESC[i];
				if (timeDescArr != null) {
					for (int j=0; j<timeDescArr.length; j++) {
						if (timeDescArr[j].equalsIgnoreCase(timeDesc)) {
							return ALL_TIME_UNITS[i];
						}
					}
				}
			}
		}
		return -1;
	}
}

/*
 * Builds DateFilter objects from parameter maps and converts between date strings, millisecond
 * values and display text. Most map values are String[] arrays whose names can carry an optional
 * "prefix" value. createDateFilter uses explicit from/to values first. Only when neither is given
 * does it check the mode flags for absolute min/max bounds or a relative time gap.
 * createFixedDateFilter turns a named interval into a range ending now, createDataFilter builds a
 * range from plain String values and can bind a clone to a LogBrowsingManager's record mask, and
 * getFromToDisplayString formats a filter's range for display.
 */
package zalmerio.eye.admin.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.util.DateUtil;

/**
 * All methods are static and keep no fields, so nothing is shared between calls except the
 * Configuration properties read while parsing.
 */
public class DateFilterHelper {

	
	/**
	 * Tries the configured input format with a milliseconds part first, then the same format
	 * without it, and shifts the result back by timeDiff. transformDateToString adds the same
	 * offset, so the two methods undo each other for equal timeDiff values.
	 */
	public static Date transformStringToDate(String dateStr, long timeDiff) throws Exception{
		
		if(dateStr == null) return null;
		String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		// The pattern becomes the base format, the configured separator and "SSS". With the
		// defaults that is "MM/dd/yyyy HH:mm:ss.SSS", so text ending in ".250" keeps its 250 ms.
		format = format + Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".") + "SSS";
		
		Date d = null;
		try{
			d = new SimpleDateFormat(format).parse(dateStr);
		}
		catch(Exception e){
			// fall back to the format without milliseconds
			try{
				// Text without a milliseconds part fails the first pattern because the separator
				// is missing, and it lands here.
				d = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss")).parse(dateStr);
			}
			catch(Exception e1){
				// A failure of the fallback pattern goes to the caller as the parse exception.
				throw e1;
			}
		}
				
		if(timeDiff != 0){
			
			long time = d.getTime();
			// The clone is shifted, not the parsed instance. With timeDiff 3600000 the result is
			// one hour earlier than the text read.
			d = (Date)d.clone();
			d.setTime(time - timeDiff);
			
		}
		return d;
	}
	
	
	/**
	 * Returns a time of day as milliseconds after midnight. For example, "01:30:00" gives 5400000.
	 * Null or empty text gives 0.
	 */
	public static long transformTimeToLong(String timeStr) throws Exception{
		
		if(timeStr == null || timeStr.length() == 0){
			return 0;
		}
		String format = "HH:mm:ss";
		Date d = null;
		
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		// Parsing in GMT stops the local zone offset from being added to the result, so only the
		// hours, minutes and seconds count.
		simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		d = simpleFormat.parse(timeStr);
		return d.getTime();
	}
	
	
	/**
	 * Adds timeDiff to a copy of the date and uses dateFormat when the value falls on a whole
	 * second and dateFormatMS otherwise. For example, a time ending in 1500 ms leaves remainder
	 * 500 and picks dateFormatMS. Null input gives null.
	 */
	public static String transformDateToString(java.util.Date d, long timeDiff, String dateFormat, String dateFormatMS){
		
		if(d == null) return null;
			        	        
        if(timeDiff != 0){
        	
        	long time = d.getTime();
        	d = (Date)d.clone();
        	d.setTime(time + timeDiff);
        	        	
        }
        String format = "";
        if(d.getTime() % 1000 == 0){
        	
        	format = dateFormat;
        }
        else{
        	format = dateFormatMS;
        }        
        return new SimpleDateFormat(format).format(d);
        
	}
	
	/**
	 * The servlet parameter map holds String[] values, which is the shape the overload below
	 * expects.
	 */
	public static DateFilter createDateFilter(HttpServletRequest request, HttpServletResponse response, RecordMask mask) throws Exception{
		
		Map parameterMap = request.getParameterMap();
		return createDateFilter(parameterMap, response, mask);
	}
	
	/**
	 * Returns null when the mask has no date column, and otherwise a filter for that column, or
	 * null when no bound or mode applies. All parameter names except "quickDateFilter" get the
	 * prefix, so several filters can share one form.
	 */
	public static DateFilter createDateFilter(Map parameterMap, HttpServletResponse response, RecordMask mask) throws Exception{
				
		String[] prefixArr = (String[])parameterMap.get("prefix");

		String prefix = prefixArr != null && prefixArr.length > 0 ? prefixArr[0] : null;
		if(prefix == null) prefix = "";
				
		final String DATE_MIN_FILTER_ACTIVE = prefix + "DateMinFilterActive";
		final String DATE_MAX_FILTER_ACTIVE = prefix + "DateMaxFilterActive";
		final String DATE_MINIMUM = prefix + "DateMinimum";
		final String DATE_MAXIMUM = prefix + "DateMaximum";
		
		final String DATE_FROM = prefix + "fromDate";
		final String DATE_TO = prefix + "toDate";										
		final String TIME_AMMOUNT = prefix + "TimeText";
		
		// IS_TIME_UNIT and IS_TIME_LIM read the same parameter. "TimeLimRadio" picks the
		// absolute-bounds branch and "TimeUnitRadio" picks the relative one. "true" or "1" always
		// matches the time-limit test first.
		final String IS_TIME_UNIT = prefix + "Dates";
		final String IS_TIME_LIM = prefix + "Dates";
		
		final String TIME_TYPE = prefix + "TimeUnit";
		
		final String TIME_UNIT_MINUTES = prefix + "minutes";
		final String TIME_UNIT_HOURS = prefix + "hours";
		final String TIME_UNIT_DAYS = prefix + "days";
		final String TIME_UNIT_WEEKS = prefix + "weeks";
		final String TIME_UNIT_MONTHS = prefix + "months";
										
		final String TIME_OP_TYPE = prefix + "TimeOpType";
		final String FROM_LAST_DAYS_AT = prefix + "fromLastDaysAt";
		
		final String TIME_WINDOW_TEXT = prefix + "TimeWindowText";
		final String TIME_WINDOW_UNIT = prefix +  "TimeWindowUnit";
		
				
		String[] minActiveArr = (String[])parameterMap.get(DATE_MIN_FILTER_ACTIVE);
		String minActive = minActiveArr != null && minActiveArr.length > 0 ? minActiveArr[0] : null;
		
		String[] maxActiveArr = (String[])parameterMap.get(DATE_MAX_FILTER_ACTIVE);
		String maxActive = maxActiveArr != null && maxActiveArr.length > 0 ? maxActiveArr[0] : null;
		
		String[] minValueArr = (String[])parameterMap.get(DATE_MINIMUM);
		String minValue = minValueArr != null && minValueArr.length > 0 ? minValueArr[0] : null;

		String[] maxValueArr = (String[])parameterMap.get(DATE_MAXIMUM);
		String maxValue = maxValueArr != null && maxValueArr.length > 0 ? maxValueArr[0] : null;
		
		String[] fromArr = (String[])parameterMap.get(DATE_FROM);
		String from = fromArr != null && fromArr.length > 0 ? fromArr[0] : null;
		
		String[] toArr = (String[])parameterMap.get(DATE_TO);
		String to = toArr != null && toArr.length > 0 ? toArr[0] : null;					
		
		String[] isTimeLimArr = (String[])parameterMap.get(IS_TIME_LIM);
		String isTimeLim = isTimeLimArr != null && isTimeLimArr.length > 0 ? isTimeLimArr[0] : null;
		
		String[] isTimeUnitArr = (String[])parameterMap.get(IS_TIME_UNIT);
		String isTimeUnit = isTimeUnitArr != null && isTimeUnitArr.length > 0 ? isTimeUnitArr[0] : null;
		
		String[] timeAmountArr = (String[])parameterMap.get(TIME_AMMOUNT);
		String timeAmount = timeAmountArr != null && timeAmountArr.length > 0 ? timeAmountArr[0] : null;
		
		String[] timeTypeArr = (String[])parameterMap.get(TIME_TYPE);	
		String timeType = timeTypeArr != null && timeTypeArr.length > 0 ? timeTypeArr[0] : null;
						
		String[] timeOpTypeArr = (String[])parameterMap.get(TIME_OP_TYPE);
		String timeOpType = timeOpTypeArr != null && timeOpTypeArr.length > 0 ? timeOpTypeArr[0] : null;
		
		String[] fromLastDaysAtArr = (String[])parameterMap.get(FROM_LAST_DAYS_AT);
		String fromLastDaysAt = fromLastDaysAtArr != null && fromLastDaysAtArr.length > 0 ? fromLastDaysAtArr[0] : null;
		
		String[] timeWindowTextArr = (String[])parameterMap.get(TIME_WINDOW_TEXT);
		String timeWindowText = timeWindowTextArr != null && timeWindowTextArr.length > 0 ? timeWindowTextArr[0] : null;
		
		String[] timeWindowUnitArr = (String[])parameterMap.get(TIME_WINDOW_UNIT);
		String timeWindowUnit = timeWindowUnitArr != null && timeWindowUnitArr.length > 0 ? timeWindowUnitArr[0] : null;	
		
		String[] isQuickArr = (String[])parameterMap.get("quickDateFilter");
		// Quick mode lets a non-empty min or max value stand in for its active flag.
		boolean isQuick = isQuickArr != null && isQuickArr.length != 0 ? isQuickArr[0].equals("true") : false;
										
		DateFilter datefilter = null;
		
		int dindex = mask.getDateColumnIndex();
		// Checked before any value is parsed, so a mask without a date column gives null even when
		// the dates are invalid.
		if(dindex < 0) return null;
						
		long fromMs = -1;
		long toMs = -1;
		
		// The value is read as raw milliseconds first. Only if that fails is it parsed as date
		// text, with no timeDiff offset. A failure of that parse goes to the caller.
		if(from != null){
			
			try{
				fromMs = Long.parseLong(from);
			}
			catch(Exception e){
													
				Date d = transformStringToDate(from.trim(), 0);
				if(d != null) fromMs = d.getTime();
			}
		}
		
		if(to != null){
			
			try{
				toMs = Long.parseLong(to);
			}
			catch(Exception e){
												
				Date d = transformStringToDate(to.trim(), 0);
				if(d != null) toMs = d.getTime();
			}
		}
		
		// -1 marks a missing bound. Any explicit from or to value skips the mode parameters below.
		if(fromMs == -1 && toMs == -1){			
			if( (isTimeLim != null && (isTimeLim.equalsIgnoreCase("true") || isTimeLim.equals("1") || isTimeLim.equalsIgnoreCase("TimeLimRadio")) ) ){
																		
				DateMask dateMask = (DateMask)mask.getMaskColumn(dindex);
				// The date column's own offset turns the entered local times into column time
				// before they are stored.
				long timeDiff = dateMask != null ? dateMask.getTimeDiff() : 0;
								
				// The min bound applies in quick mode with a non-empty value, or when the active
				// flag is "true", "1" or "ON". If the flag is set but minValue is missing, the
				// trim fails inside the try and is reported as a format error.
				if( (isQuick && minValue != null && minValue.trim().length() > 0) || (minActive != null && (minActive.equalsIgnoreCase("true") || minActive.equals("1") || minActive.equalsIgnoreCase("ON")) ) ){
					if(datefilter == null) datefilter = new DateFilter(mask, dindex);
					
					Date tempDate = null;
					try{
						
						tempDate = transformStringToDate(minValue.trim(), timeDiff);
						
					}
					catch(Exception e){
						// Any parse failure is replaced with this user-facing message, and the
						// original exception is dropped.
						throw new Exception("The 'from' date entered is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
					}
					
					datefilter.setMinDate(tempDate);										
									
				}
				
				if( (isQuick && maxValue != null && maxValue.trim().length() > 0) || (maxActive != null && (maxActive.equalsIgnoreCase("true") || maxActive.equals("1") || maxActive.equalsIgnoreCase("ON")) ) ){
					if(datefilter == null) datefilter = new DateFilter(mask, dindex);
					
					Date tempDate = null;
					try{
						
						tempDate = transformStringToDate(maxValue.trim(), timeDiff);
						
					}
					catch(Exception e){
						throw new Exception("The 'to' date filed is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
					}
					datefilter.setMaxDate(tempDate);										
				}
				
				// Equal bounds are allowed. Only a start strictly after the end is rejected.
				if(datefilter != null && datefilter.getMinDate() != null && datefilter.getMaxDate() != null && datefilter.getMinDate().getTime() > datefilter.getMaxDate().getTime()){
					throw new  Exception("The 'from' date filed is bigger than the 'to' date filed.");
				}
			}
			else if( (isTimeUnit != null && (isTimeUnit.equalsIgnoreCase("true") || isTimeUnit.equals("1") || isTimeUnit.equalsIgnoreCase("TimeUnitRadio")) ) ){
				
				if(datefilter == null) datefilter = new DateFilter(mask, dindex);
				
				// An empty amount becomes "0", which then fails the positive check, so this mode
				// needs a positive whole number.
				if(timeAmount == null || timeAmount.trim().equals("")){
					timeAmount = "0";
				}
				timeAmount = timeAmount.trim();
				
				long time = -1;				
								
				try{				
					time = Long.parseLong(timeAmount);
					// This exception is caught by the catch just below. A value of zero or less is
					// therefore reported with the "valid number" message, the same as non-numeric
					// text.
					if(time <= 0){
						throw new Exception("The time filed must be a possitive number (" + timeAmount + ")");
					}
				}
				catch(Exception e){
					throw new Exception("The time filed must be a valid number (" + timeAmount + ")");
				}
				datefilter.setTimeGap(time);
				
				if(fromLastDaysAt != null){
					// This stores the time of day as milliseconds after midnight (see
					// transformTimeToLong).
					long fromGap = DateFilterHelper.transformTimeToLong(fromLastDaysAt);
					datefilter.setFromGap(fromGap);	
				}
				
				if(timeWindowUnit != null && timeWindowText != null){
					
					// A non-numeric window text is not caught here and goes to the caller.
					long timeWindow = Long.parseLong(timeWindowText);
					
					// The unit is compared with the prefixed names. For example, "2" with
					// prefix+"hours" becomes 2 * DateUtil.HOUR_UNIT. Any other unit leaves the
					// number unscaled.
					if(timeWindowUnit.equalsIgnoreCase(TIME_UNIT_HOURS)){
						timeWindow *= DateUtil.HOUR_UNIT;
					}
					else if(timeWindowUnit.equalsIgnoreCase(TIME_UNIT_DAYS)){
						timeWindow *= DateUtil.DAY_UNIT;
					}
					
					datefilter.setTimeWindowSize(timeWindow);
				}

				
				// A TimeOpType of "0" forces days and is rewritten to 2 before it is stored below.
				// Otherwise timeType must be present, because it is used without a null check.
				if(timeOpType!= null && timeOpType.equals("0")){
					timeOpType = String.valueOf(2);
					datefilter.setTimeTypeDays();
				}
				else if(timeType.equalsIgnoreCase(TIME_UNIT_MINUTES)) datefilter.setTimeTypeMinutes();
				else if(timeType.equalsIgnoreCase(TIME_UNIT_HOURS)) datefilter.setTimeTypeHours();
				else if(timeType.equalsIgnoreCase(TIME_UNIT_DAYS)) datefilter.setTimeTypeDays();
				else if(timeType.equalsIgnoreCase(TIME_UNIT_WEEKS)) datefilter.setTimeTypeWeeks();
				else if(timeType.equalsIgnoreCase(TIME_UNIT_MONTHS)) datefilter.setTimeTypeMonths();
				
				
				try{
					
					// Op-type text that is not a number is ignored, and the filter keeps its
					// existing op type.
					if(timeOpType != null) datefilter.setTimeOpType(Integer.parseInt(timeOpType));
				}
				catch(Exception e){
					
				}
				
			}
			
		}
		else{
			
			// Explicit values are stored as they were given, without the date column's timeDiff.
			if(datefilter == null) datefilter = new DateFilter(mask, dindex);
			
			if(fromMs != -1) datefilter.setMinDate(new java.util.Date(fromMs));
			if(toMs != -1)  datefilter.setMaxDate(new java.util.Date(toMs));
			
		}
			
	
		return datefilter;
		
	}
	
	/**
	 * Returns null when there is no "timeInterval" value or it is "allData". A "custom" interval
	 * gives a filter from four date and time fields. Any other name must be in
	 * DateUtil.FIXED_INTERVALS, because its index selects the calendar field and amount used
	 * below. The filters created here use the no-argument constructor, so they are not tied to a
	 * mask column.
	 */
	public static DateFilter createFixedDateFilter(Map parameterMap) throws Exception{
		
		String[] prefixArr = (String[])parameterMap.get("prefix");
		String prefix = prefixArr != null && prefixArr.length > 0 ? prefixArr[0] : null;
		if(prefix == null) prefix = "";
		
		DateFilter dateFilter = null;
		
		String[] timeIntervalArr = (String[])parameterMap.get(prefix + "timeInterval");
		String timeInterval = timeIntervalArr != null && timeIntervalArr.length > 0 ? timeIntervalArr[0] : null;
		if(timeInterval == null) return dateFilter;
				
		int timeIntervalIndex = -1;
		// The first matching entry wins. Names with no match leave the index at -1.
		for(int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++){
			if(timeInterval.equals(DateUtil.FIXED_INTERVALS[i])){
				timeIntervalIndex = i;
				break;
			}
		}
		
		if(timeInterval.equals("allData")){
			return dateFilter;
		}
		else if(timeInterval.equals("custom")){
			
			String[] userPortalMinDateStrArr = (String[])parameterMap.get(prefix + "userPortalMinDateStr");
			String userPortalMinDateStr = userPortalMinDateStrArr != null && userPortalMinDateStrArr.length > 0 ? userPortalMinDateStrArr[0] : null;
							
			String[] userPortalMaxDateStrArr = (String[])parameterMap.get(prefix + "userPortalMaxDateStr");
			String userPortalMaxDateStr = userPortalMaxDateStrArr != null && userPortalMaxDateStrArr.length > 0 ? userPortalMaxDateStrArr[0] : null;
			
			String[] userPortalMinTimeStrArr = (String[])parameterMap.get(prefix + "userPortalMinTimeStr");
			String userPortalMinTimeStr = userPortalMinTimeStrArr != null && userPortalMinTimeStrArr.length > 0 ? userPortalMinTimeStrArr[0] : null;

			String[] userPortalMaxTimeStrStr = (String[])parameterMap.get(prefix + "userPortalMaxTimeStr");
			String userPortalMaxTimeStr = userPortalMaxTimeStrStr != null && userPortalMaxTimeStrStr.length > 0 ? userPortalMaxTimeStrStr[0] : null;
	
			// without all four date and time values no custom filter is created
			if(userPortalMinDateStr == null || userPortalMinDateStr.length() <= 0 || userPortalMaxDateStr == null || userPortalMaxDateStr.length() <= 0
					|| userPortalMinTimeStr == null ||	userPortalMinTimeStr.length() <=0 || userPortalMaxTimeStr == null ||	userPortalMaxTimeStr.length() <= 0){
				return dateFilter;
			}
					
			// Joins each date and time with a space to fit the "MM/dd/yyyy HH:mm" pattern, so
			// seconds are not read.
			userPortalMinDateStr = userPortalMinDateStr + " " + userPortalMinTimeStr;
			userPortalMaxDateStr = userPortalMaxDateStr + " " + userPortalMaxTimeStr;
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		
			// A parse failure goes to the caller. No min-before-max check is made on this path.
			Date newMinDate = sdf.parse(userPortalMinDateStr);
			Date newMaxDate = sdf.parse(userPortalMaxDateStr);
			
			dateFilter = new DateFilter();
			dateFilter.setMinDate(newMinDate);
			dateFilter.setMaxDate(newMaxDate);
			return dateFilter;
		}
				
		Calendar calendar = Calendar.getInstance();
		
		// The end is taken before the calendar is moved, so the range always ends at the current
		// time in the default zone.
		Date newMaxDate = calendar.getTime();
		// The table amount is added to now. Its sign therefore decides which side of now the start
		// falls on.
		calendar.add(DateUtil.FIXED_INTERVALS_CALENDAR_FIELDS[timeIntervalIndex], DateUtil.FIXED_INTERVALS_AMOUNTS[timeIntervalIndex]);		
		Date newMinDate = calendar.getTime();
						
		dateFilter = new DateFilter();
		dateFilter.setMinDate(newMinDate);
		dateFilter.setMaxDate(newMaxDate);
		
		return dateFilter;		
	}
	

	/**
	 * Unlike the other builders, this reads plain String values. The full date strings take
	 * priority over millisecond values. With a LogBrowsingManager, it returns a clone bound to
	 * that manager's record mask, and otherwise the unbound filter. It returns null when no date
	 * is found.
	 */
	public static DateFilter createDataFilter(Map parameters, LogBrowsingManager lbm){
		
		DateFilter df = null;

		String startTimeFullStr = (String) parameters.get("startTimeFullStr");
		String startTime = (String) parameters.get("startTime");
		String endTimeFullStr = (String)parameters.get("endTimeFullStr");
		String endTime = (String)parameters.get("endTime");

		Date startDate = null;
		Date endDate = null;
		
		long startTimeLong = -1;
		long endTimeLong = -1;
		
		if ((startTimeFullStr != null && startTimeFullStr.length() > 0) ||
				(endTimeFullStr != null && endTimeFullStr.length() > 0)) {
			if (startTimeFullStr != null) {
				startDate = DateUtil.transformStringToDate(startTimeFullStr);
			}
			if (endTimeFullStr != null) {
				endDate = DateUtil.transformStringToDate(endTimeFullStr);
			}
		} else if ((startTime != null && startTime.length() > 0) ||
				(endTime != null && endTime.length() > 0)) {
			// A parse failure ends the block silently. A start parsed before an invalid end is
			// kept. An empty endTime passes the null check but fails to parse.
			try {
				if (startTime != null && startTime.length() > 0) {
					startTimeLong = Long.parseLong(startTime);
					startDate = new Date(startTimeLong);
				}
				if (endTime != null) {
					endTimeLong = Long.parseLong(endTime);
					endDate = new Date(endTimeLong);
				}
			} catch (Exception e2) {
			}
		}

		DateFilter dateFilter = null;
		if(startDate != null || endDate != null) {
			dateFilter = new DateFilter();
			if (startDate != null) {
				dateFilter.setMinDate(startDate);
			}
			if (endDate != null) {
				dateFilter.setMaxDate(endDate);
			}
		}

		// Sets the type and gap to -1, so the filter holds only its min/max range.
		if (dateFilter != null) {
			dateFilter.updateMinTime();
			dateFilter.setTimeType(-1);
			dateFilter.setTimeGap(-1);
		}
		
		if(dateFilter != null){

			if(lbm != null){
				
				RecordMask mask = lbm.getRecordMask();
				// The clone gets the mask's date column and indexing, op type 0, and the same -1
				// settings. This leaves the unbound dateFilter unchanged.
				df = (DateFilter)dateFilter.clone();
				if(df != null){
					df.setColInd(mask.getDateColumnIndex());
					df.setIndexing(mask);
					df.updateMinTime();
					df.setTimeOpType(0);
					df.setTimeGap(-1);
					df.setTimeType(-1);
				}

			}
			else{
				df = dateFilter;
			}
		}
		
		return df;
	}
	
	
	/**
	 * Returns "All time" for a null filter. Otherwise it gives "date time - date time" without
	 * seconds, by splitting DateUtil's text at its first space. That text must contain a space,
	 * because an index of -1 would make substring throw.
	 */
	public static String getFromToDisplayString(DateFilter dateFilter){
		
		String timeDisplayStr = "";
		
		String minDateString = "";
		String minDateShortString = "";
		String minTimeString = "";
		String maxDateString = "";
		String maxDateShortString = "";
		String maxTimeString = "";
		
		if(dateFilter != null){
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();

			minDateString = DateUtil.transformDateToString(minDate);
			// For example, "date 12:30:45" is split into "date" and "12:30:45". The time has two
			// colons, so it is cut to "12:30".
			int minIndex = minDateString.indexOf(" ");
			minDateShortString = minDateString.substring(0, minIndex);
			minTimeString = minDateString.substring(minIndex + 1);

			// drop the seconds part
			if(minTimeString.indexOf(":") != minTimeString.lastIndexOf(":")){
				minTimeString = minTimeString.substring(0, minTimeString.lastIndexOf(":"));

			}

			maxDateString = DateUtil.transformDateToString(maxDate);
			int maxIndex = maxDateString.indexOf(" ");
			maxDateShortString = maxDateString.substring(0, maxIndex);
			maxTimeString = maxDateString.substring(maxIndex + 1);

			// The end time is cut the same way, and only when it has at least two colons.
			if(maxTimeString.indexOf(":") != maxTimeString.lastIndexOf(":")){
				maxTimeString = maxTimeString.substring(0, maxTimeString.lastIndexOf(":"));

			}

			timeDisplayStr = minDateShortString + " " + minTimeString + " - " +
			maxDateShortString + " " + maxTimeString;
		}
		else{
			timeDisplayStr = "All time";
		}

		return timeDisplayStr;
	}
}

/*
 * Formats time-axis tick labels with its own pattern, but switches to a second format for any date
 * at 00:00 in this format's time zone, so a day boundary gets the longer label. With no second
 * format set, it formats exactly as SimpleDateFormat does.
 */
package zalmerio.eye.site.ui.charts;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time axis label format that shows the time of day only, and the second (longer) format for
 * the ticks that fall on the start of a day, so the day shows where it changes.
 */
public class CustomDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 4319742358209415187L;
	
	protected DateFormat secondDateFormat = null;

	public CustomDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	public DateFormat getSecondDateFormat() {
		return secondDateFormat;
	}

	public void setSecondDateFormat(DateFormat secondDateFormat) {
		this.secondDateFormat = secondDateFormat;
	}

	/**
	 * Midnight is formatted with the second format (when set), any other time with this format
	 */
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		if (secondDateFormat != null) {
			// The calendar takes this format's time zone, so midnight is judged in the zone the
			// labels are printed in rather than the JVM default.
			Calendar cal = Calendar.getInstance(getTimeZone());
			cal.setTime(date);
			// Seconds and milliseconds are not checked, so 00:00:30 also takes the second format.
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
				return secondDateFormat.format(date, toAppendTo, pos);
			}
		}
		return super.format(date, toAppendTo, pos);
	}
}

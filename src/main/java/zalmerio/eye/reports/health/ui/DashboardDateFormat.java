/*
 * Formats axis dates with its own pattern, except that a time falling on the first minute of a day
 * (hour 0, minute 0) uses the second format when one is set, so the day boundary can show the
 * date. Without a second format every date uses the main pattern.
 */
package zalmerio.eye.reports.health.ui;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time axis format that shows the time of day, and the date too (with the second format) at
 * midnight, where a new day starts.
 */
public class DashboardDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 1L;

	protected SimpleDateFormat secondDateFormat;

	public DashboardDateFormat(String pattern, Locale locale)
	{
		super(pattern, locale);
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (secondDateFormat != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Seconds are not checked: 00:00:30 also takes the second format, while 00:01 does
			// not.
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0)
				return secondDateFormat.format(date, toAppendTo, pos);
		}
		return super.format(date, toAppendTo, pos);
	}

	public SimpleDateFormat getSecondDateFormat()
	{
		return secondDateFormat;
	}

	public void setSecondDateFormat(SimpleDateFormat secondDateFormat)
	{
		this.secondDateFormat = secondDateFormat;
	}
}

/*
 * Stand-in for the DateParser helper of the websina library: the parts of a date, and licence
 * dates (year-month-day) to dates.
 */
package com.websina.util;

import java.util.Calendar;
import java.util.Date;

public class DateParser
{
	protected Calendar calendar = Calendar.getInstance();

	public DateParser(Date date)
	{
		calendar.setTime(date);
	}

	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * @return the month, 1 to 12
	 */
	public int getMonth()
	{
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDayOfMonth()
	{
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @param s a date as year-month-day (e.g. 2030-1-31), '/' or '.' also separating
	 * @return the start of that day, local time
	 */
	public static Date toUtilDate(String s)
	{
		String[] parts = s.trim().split("[-/.]");
		if (parts.length != 3)
			throw new IllegalArgumentException("Not a year-month-day date: " + s);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setLenient(false);
		cal.set(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) - 1, Integer.parseInt(parts[2].trim()));
		return cal.getTime();
	}
}

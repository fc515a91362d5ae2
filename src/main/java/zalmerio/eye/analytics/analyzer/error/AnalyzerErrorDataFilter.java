/*
 * A carrier for the two filters used when loading error data. It holds no logic of its own.
 */
package zalmerio.eye.analytics.analyzer.error;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;

/**
 * Selects the analyzer error data to load: a time range and an optional text filter.
 */
public class AnalyzerErrorDataFilter
{
	/**
	 * Null until set.
	 */
	protected DateFilter dateFilter;
	/**
	 * Null until set; this class applies neither filter itself.
	 */
	protected StringFilter stringFilter;

	public DateFilter getDateFilter()
	{
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter)
	{
		this.dateFilter = dateFilter;
	}

	public StringFilter getStringFilter()
	{
		return stringFilter;
	}

	public void setStringFilter(StringFilter stringFilter)
	{
		this.stringFilter = stringFilter;
	}
}

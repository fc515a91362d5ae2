/*
 * Bundles the filters and options that narrow the loading of a report runtime. Time bounds are not
 * stored separately but are read on demand from the first date filter in the filter collection.
 * createDateFilter turns a query's range into a fresh collection bound to a log's date column.
 * clone copies the collection, so a clone can be narrowed on its own.
 */
package zalmerio.eye.reports;

import java.util.Date;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;

/**
 * Says which part of a report runtime to load: the time range and string filter (held in a filter
 * collection), the time step of the over-time data, and whether only the basic runtime data is
 * needed.
 */
public class ReportRuntimeQuery implements Cloneable
{
	/* the default type: results by time step */
	public static final int TYPE_DEFAULT = 0;

	/**
	 * Null means no filters; every date and string lookup then returns null or 0.
	 */
	protected FilterCollection fc = null;
	/* the time step in ms; -1 when not set */
	protected long steps = -1;
	protected int type = TYPE_DEFAULT;
	/* true to load only the runtime attributes */
	protected boolean basicOnly = false;

	public ReportRuntimeQuery()
	{
	}

	public ReportRuntimeQuery(boolean basicOnly, FilterCollection fc)
	{
		this.basicOnly = basicOnly;
		this.fc = fc;
	}

	public FilterCollection getFc()
	{
		return fc;
	}

	public void setFc(FilterCollection fc)
	{
		this.fc = fc;
	}

	public long getSteps()
	{
		return steps;
	}

	public void setSteps(long steps)
	{
		this.steps = steps;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isBasicOnly()
	{
		return basicOnly;
	}

	public void setBasicOnly(boolean basicOnly)
	{
		this.basicOnly = basicOnly;
	}

	/**
	 * The first date filter of the collection, or null.
	 */
	public DateFilter getDateFilter()
	{
		if (fc == null)
			return null;
		// Date filters are looked up by the fixed DateFilter name, and only the first match
		// counts.
		List list = fc.getByName(DateFilter.DATE_FILTER_NAME);
		if (list == null || list.size() == 0)
			return null;
		return (DateFilter)list.get(0);
	}

	/**
	 * The first string filter of the collection, or null.
	 */
	public StringFilter getStringFilter()
	{
		if (fc == null)
			return null;
		List filters = fc.getFilters();
		// Scans the filters in collection order and returns the first StringFilter, including any
		// subclass of it.
		for (int i = 0; filters != null && i < filters.size(); i++)
		{
			if (filters.get(i) instanceof StringFilter)
				return (StringFilter)filters.get(i);
		}
		return null;
	}

	/**
	 * The start of the date filter in ms, or 0 when there is none.
	 */
	public long getStartTime()
	{
		DateFilter df = getDateFilter();
		// 0 stands for an open bound, so an unset start cannot be told apart from the epoch
		// itself.
		if (df == null || df.getMinDate() == null)
			return 0;
		return df.getMinDate().getTime();
	}

	/**
	 * The end of the date filter in ms, or 0 when there is none.
	 */
	public long getEndTime()
	{
		DateFilter df = getDateFilter();
		if (df == null || df.getMaxDate() == null)
			return 0;
		return df.getMaxDate().getTime();
	}

	/**
	 * {start, end} of the date filter, or null when the query has no date filter.
	 */
	public long[] getStartEndTime()
	{
		// A date filter with neither bound still yields {0, 0}, while no filter at all yields
		// null.
		if (getDateFilter() == null)
			return null;
		return new long[] {getStartTime(), getEndTime()};
	}

	/**
	 * A collection with one date filter on the log's date column, over the query's time range.
	 * Null when the query has no time range.
	 */
	public static FilterCollection createDateFilter(LogBrowsingManager lbm, ReportRuntimeQuery query)
	{
		if (query == null)
			return null;
		DateFilter df = query.getDateFilter();
		// No range at all gives null rather than an empty collection.
		if (df == null || (df.getMinDate() == null && df.getMaxDate() == null))
			return null;
		// Without a manager or record mask, the filter is made with the no-argument constructor
		// and is not tied to a column.
		RecordMask mask = (lbm != null) ? lbm.getRecordMask() : null;
		DateFilter filter = (mask != null) ? new DateFilter(mask, mask.getDateColumnIndex()) : new DateFilter();
		// The bounds are copied into new Date objects, so later changes to the query's filter do
		// not reach the returned one.
		if (df.getMinDate() != null)
			filter.setMinDate(new Date(df.getMinDate().getTime()));
		if (df.getMaxDate() != null)
			filter.setMaxDate(new Date(df.getMaxDate().getTime()));
		filter.setTimeType(-1);
		filter.setTimeGap(-1L);
		FilterCollection col = new FilterCollection();
		// The id and name are fixed, so every collection built here carries the same id.
		col.setId("timeFilterFc");
		col.setName("Date Filter");
		col.addFilter(filter);
		return col;
	}

	/**
	 * The filter collection is cloned too, so a clone's date filter can be changed alone.
	 */
	public Object clone()
	{
		try
		{
			// super.clone copies fields shallowly; replacing fc with its clone stops the two
			// queries from sharing one collection. The exception cannot occur because the class
			// implements Cloneable.
			ReportRuntimeQuery q = (ReportRuntimeQuery)super.clone();
			if (fc != null)
				q.fc = (FilterCollection)fc.clone();
			return q;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
}

/*
 * Holds one memory sample of a host. update parses it in the fixed date;total;free;usage order,
 * and getAsString writes it back in that order. That layout has no id column, so the id stays the
 * type name unless a record read through an info supplies one.
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

/**
 * The memory of a host at a time: total, free and usage (percent). Its values (and its line in
 * the measurements log) are: date;total;free;usage.
 */
public class HostMemory extends HostMeasurement
{
	public static final String TYPE = "memory";
	public static final String SEP = ";";

	protected String id = TYPE;
	protected double total;
	protected double free;
	protected double usage;

	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return TYPE;
	}

	public String getAsString()
	{
		if (!isValid())
			return null;
		// Total and free are truncated to whole numbers, so 2048.9 is written as 2048.
		return getTimestampAsString() + SEP + (long) total + SEP + (long) free + SEP + usage;
	}

	public void update(Object[] values) throws Exception
	{
		setTimeStampFromObject(values[0]);
		total = Double.parseDouble(values[1].toString().trim());
		free = Double.parseDouble(values[2].toString().trim());
		usage = Double.parseDouble(values[3].toString().trim());
	}

	public void update(Object[] values, HostMeasurementUpdateInfo info) throws Exception
	{
		if (info == null)
		{
			update(values);
			return;
		}
		setTimeStampFromObject(values[info.getDateColumnIndex()]);
		// Only date, usage and id are read here; total and free keep their earlier values, which
		// are zero on a new object.
		usage = Double.parseDouble(values[info.getMeasurementValueColumnIndex()].toString().trim());
		if (info.getIdColumnIndex() >= 0 && values[info.getIdColumnIndex()] != null)
			id = values[info.getIdColumnIndex()].toString().trim();
	}

	/**
	 * Both bounds are inclusive and are tested on usage only.
	 */
	public boolean inRange(double from, double to)
	{
		return usage >= from && usage <= to;
	}

	public double getMeasurementValue()
	{
		return usage;
	}

	public double getTotal()
	{
		return total;
	}

	public double getFree()
	{
		return free;
	}
}

/*
 * Holds one CPU load sample. update parses a record in the fixed date;cpu id;load order, or from
 * the columns an info names, and getAsString writes that same order back, so the two must change
 * together.
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

/**
 * The CPU load (percent) of one CPU of a host at a time. Its values (and its line in the
 * measurements log) are: date;cpu id;load.
 */
public class HostCpu extends HostMeasurement
{
	public static final String TYPE = "cpu";
	public static final String SEP = ";";

	/**
	 * Kept when a record read through an info has no id column.
	 */
	protected String cpuId = "CPU";
	protected double load;

	public String getId()
	{
		return cpuId;
	}

	public String getType()
	{
		return TYPE;
	}

	public String getAsString()
	{
		// An invalid sample produces no line, only null.
		if (!isValid())
			return null;
		return getTimestampAsString() + SEP + cpuId + SEP + load;
	}

	public void update(Object[] values) throws Exception
	{
		setTimeStampFromObject(values[0]);
		cpuId = values[1].toString().trim();
		load = Double.parseDouble(values[2].toString().trim());
	}

	/**
	 * Reads the measurement from a record of another layout, the info giving its columns.
	 */
	public void update(Object[] values, HostMeasurementUpdateInfo info) throws Exception
	{
		if (info == null)
		{
			update(values);
			return;
		}
		setTimeStampFromObject(values[info.getDateColumnIndex()]);
		load = Double.parseDouble(values[info.getMeasurementValueColumnIndex()].toString().trim());
		// A negative id column index means the layout has no id, so the current cpuId is kept.
		if (info.getIdColumnIndex() >= 0 && values[info.getIdColumnIndex()] != null)
			cpuId = values[info.getIdColumnIndex()].toString().trim();
	}

	/**
	 * Both bounds are inclusive: with from 80 and to 100, a load of exactly 80 is in range.
	 */
	public boolean inRange(double from, double to)
	{
		return load >= from && load <= to;
	}

	public double getMeasurementValue()
	{
		return load;
	}

	public double getLoad()
	{
		return load;
	}
}

/*
 * Holds one file system's space sample. update reads the fixed column order date;file
 * system;free;total;usage;type, and getAsString writes the same order, so each can read what the
 * other produced. The info variant fills only date, usage and, optionally, the file system, and
 * leaves free, total and type as they were.
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

/**
 * The space of one file system (drive, mount point) of a host at a time: free and total bytes,
 * usage (percent) and file system type. Its values (and its line in the measurements log) are:
 * date;file system;free;total;usage;type.
 */
public class HostDiskSpace extends HostMeasurement
{
	public static final String TYPE = "diskSpace";
	public static final String SEP = ";";

	protected String fileSystem = "";
	protected double free;
	protected double total;
	protected double usage;
	protected String fileSystemType = "";

	public String getId()
	{
		return fileSystem;
	}

	public String getType()
	{
		return TYPE;
	}

	public String getAsString()
	{
		if (!isValid())
			return null;
		// Free and total are cast to long, which drops fractions, so 1024.7 is written as 1024;
		// usage keeps its decimal form.
		return getTimestampAsString() + SEP + fileSystem + SEP + (long) free + SEP + (long) total + SEP + usage + SEP + fileSystemType;
	}

	public void update(Object[] values) throws Exception
	{
		setTimeStampFromObject(values[0]);
		fileSystem = values[1].toString().trim();
		free = Double.parseDouble(values[2].toString().trim());
		total = Double.parseDouble(values[3].toString().trim());
		usage = Double.parseDouble(values[4].toString().trim());
		// The type column is optional, so five-column records still parse, with an empty type.
		fileSystemType = values.length > 5 && values[5] != null ? values[5].toString().trim() : "";
	}

	public void update(Object[] values, HostMeasurementUpdateInfo info) throws Exception
	{
		if (info == null)
		{
			update(values);
			return;
		}
		setTimeStampFromObject(values[info.getDateColumnIndex()]);
		// In this layout the single measured value is usage, not free space.
		usage = Double.parseDouble(values[info.getMeasurementValueColumnIndex()].toString().trim());
		if (info.getIdColumnIndex() >= 0 && values[info.getIdColumnIndex()] != null)
			fileSystem = values[info.getIdColumnIndex()].toString().trim();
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

	public double getFree()
	{
		return free;
	}

	public double getTotal()
	{
		return total;
	}

	public String getFileSystemType()
	{
		return fileSystemType;
	}
}

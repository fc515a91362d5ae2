/*
 * Stores a start and end time pair, where -1 in either slot means not set yet. Reads and writes
 * are synchronized and go through fresh arrays, so callers can never change the stored pair.
 */
package zalmerio.eye.util.resource;

/**
 * Consumption information of a report group's run: the time window ({start, end}) that its
 * reports' runtimes cover.
 */
public class ReportResourceInfo extends ResourceConsumptionInfo
{
	protected long[] startEndTime = new long[] { -1, -1 };

	public synchronized long[] getStartEndTime()
	{
		return new long[] { startEndTime[0], startEndTime[1] };
	}

	public synchronized void setStartEndTime(long startTime, long endTime)
	{
		startEndTime = new long[] { startTime, endTime };
	}
}

/*
 * Holds the positions of the date, value and id columns within a record's fields. Each position
 * defaults to -1 until it is set, so callers must check for -1 before indexing.
 */
package zalmerio.eye.util.hosts.measurements;

/**
 * Where a measurement's parts are in the fields of a log record it is read from: the date, the
 * measurement value and the id (device) columns. -1 means the column is not given.
 */
public class HostMeasurementUpdateInfo
{
	/**
	 * -1 marks a column as not given. The setters accept any int, so calling one with -1 resets
	 * that column to not given.
	 */
	protected int dateColumnIndex = -1;
	protected int measurementValueColumnIndex = -1;
	protected int idColumnIndex = -1;

	public int getDateColumnIndex()
	{
		return dateColumnIndex;
	}

	public void setDateColumnIndex(int dateColumnIndex)
	{
		this.dateColumnIndex = dateColumnIndex;
	}

	public int getMeasurementValueColumnIndex()
	{
		return measurementValueColumnIndex;
	}

	public void setMeasurementValueColumnIndex(int measurementValueColumnIndex)
	{
		this.measurementValueColumnIndex = measurementValueColumnIndex;
	}

	public int getIdColumnIndex()
	{
		return idColumnIndex;
	}

	public void setIdColumnIndex(int idColumnIndex)
	{
		this.idColumnIndex = idColumnIndex;
	}
}

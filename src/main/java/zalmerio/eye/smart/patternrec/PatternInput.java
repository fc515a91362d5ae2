/*
 * Wraps an array of arbitrary record objects for indexed reading; a null array becomes empty,
 * giving a count of 0.
 */
package zalmerio.eye.smart.patternrec;

/**
 * The sample records (log lines) a pattern is detected from.
 */
public class PatternInput
{
	protected Object[] records;

	public PatternInput(Object[] records)
	{
		this.records = (records == null) ? new Object[0] : records;
	}

	public int getRecordsCount()
	{
		return records.length;
	}

	public Object getRecordAt(int index)
	{
		return records[index];
	}
}

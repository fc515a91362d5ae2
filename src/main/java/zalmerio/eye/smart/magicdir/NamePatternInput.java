/*
 * Wraps an array of file names for indexed reading; a null array becomes an empty one, so the
 * count is 0.
 */
package zalmerio.eye.smart.magicdir;

/**
 * The file names a name pattern is detected from; none when the list is null.
 */
public class NamePatternInput
{
	protected String[] records;

	public NamePatternInput(String[] records)
	{
		this.records = (records == null) ? new String[0] : records;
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

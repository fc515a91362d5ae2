/*
 * A value holder for one step of a path, with three string forms: the key alone for matching
 * steps, "key@timestamp" for writing, and a readable form.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import zalmerio.eye.data.source.DataReference;

/**
 * One step of a path: the key of the record (for example the page or action), when it happened
 * and where the record is.
 */
public class PathSequenceNode
{
	public static final String WRITE_SEPERATOR = "@";

	protected String key;
	/**
	 * -1 marks a step whose time was never set.
	 */
	protected long timestamp = -1;
	protected DataReference dataReference;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public DataReference getDataReference()
	{
		return dataReference;
	}

	public void setDataReference(DataReference dataReference)
	{
		this.dataReference = dataReference;
	}

	/**
	 * The key alone; nodes with the same key are the same step of a path.
	 */
	public String toShortString()
	{
		// String.valueOf turns a null key into "null" instead of throwing.
		return String.valueOf(key);
	}

	/**
	 * The key and the timestamp, as saved: "key@timestamp".
	 */
	public String toWriteString()
	{
		// Key "login" at timestamp 1000 gives "login@1000"; with no timestamp set it gives
		// "login@-1".
		return String.valueOf(key) + WRITE_SEPERATOR + timestamp;
	}

	public String toString()
	{
		return String.valueOf(key) + " (" + timestamp + ")";
	}
}

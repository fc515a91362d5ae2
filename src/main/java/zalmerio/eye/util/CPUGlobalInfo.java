/*
 * Holds one key and a reference count that users of that key raise and lower. All reads and
 * changes of the count take this object's lock.
 */
package zalmerio.eye.util;

/**
 * What the CPU limitations of one key share: how many of them are in use, which multiplies the
 * sleep each one takes.
 */
public class CPUGlobalInfo
{
	protected String key;
	protected long counter = 0;

	public CPUGlobalInfo(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	public synchronized long getCounter()
	{
		return counter;
	}

	public synchronized void addRefCounter()
	{
		counter++;
	}

	public synchronized void removeRefCounter()
	{
		// The count stops at zero, so an extra remove is ignored rather than making it negative.
		if (counter > 0)
			counter--;
	}
}

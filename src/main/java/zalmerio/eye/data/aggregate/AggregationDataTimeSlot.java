/*
 * Represents a closed time range from startTime to endTime, with two flags, hasData and dirty,
 * that callers set and read. Equality and hashing depend only on the two bounds, so slots with the
 * same range match in hash-based collections whatever their flags hold. clone makes a
 * field-by-field copy.
 */
package zalmerio.eye.data.aggregate;

import org.apache.log4j.Logger;

public class AggregationDataTimeSlot implements Cloneable
{
	protected long startTime;
	protected long endTime;
	protected boolean hasData;
	protected boolean dirty;
	
	protected static final Logger log = Logger
			.getLogger(AggregationDataTimeSlot.class);
	
	public AggregationDataTimeSlot(long startTime,long endTime)
	{
		super();
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Both bounds are inclusive: for a slot 100-200, times 100 and 200 are accepted and 201 is
	 * not.
	 */
	public boolean accept(long time)
	{
		if (time >= startTime && time <= endTime)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * If super.clone throws, the error is logged and null is returned instead of an exception.
	 */
	@Override
	public Object clone()
	{
		AggregationDataTimeSlot query = null;
		try
		{
			query = (AggregationDataTimeSlot) super.clone();
		} catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone AggregationDataTimeQuery", e);
		}
		return query;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof AggregationDataTimeSlot)
		{
			AggregationDataTimeSlot timeSlot = (AggregationDataTimeSlot) obj;
			if (timeSlot.getStartTime() == getStartTime()
					&& timeSlot.getEndTime() == getEndTime())
			{
				return true;
			}
			return false;
		} else
		{
			return false;
		}
	}
	
	/**
	 * Hashes the same "start-end" text that toString builds, so a slot 100-200 hashes like the
	 * string "100-200". Changing a bound while the slot is a hash key changes its hash.
	 */
	public int hashCode()
	{
		return (String.valueOf(getStartTime()) + "-" + getEndTime())
				.hashCode();
	}
	
	public String toString()
	{
		return String.valueOf(getStartTime()) + "-"
				+ String.valueOf(getEndTime());
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	
	public boolean isHasData()
	{
		return hasData;
	}
	
	public void setHasData(boolean hasData)
	{
		this.hasData = hasData;
	}
	
	public boolean isDirty()
	{
		return dirty;
	}
	
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
}

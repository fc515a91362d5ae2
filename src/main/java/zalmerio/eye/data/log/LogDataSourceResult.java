/*
 * Carries one log read result on top of the generic source result. It holds a line number, a
 * position and length pair, a total position and length pair for the whole input, and an optional
 * header. Two helpers turn each pair into a percent.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;

public class LogDataSourceResult extends DataSourceResult
{
	private static final long serialVersionUID = 867048961692910502L;


	/**
	 * -1 marks the line number, position and length as not set; getPercent returns -1 while
	 * position or length is still negative.
	 */
	protected int lineNumber = -1;
	protected long position = -1;
	protected long length = -1;

	/**
	 * The totals start at 0, not -1, so getTotalPrecent returns 0.0 rather than -1 until they are
	 * set.
	 */
	protected long totalLength = 0;
	protected long totalPosition = 0;
	protected LogDataSourceHeader header;

	public LogDataSourceResult()
	{
		super();
	}

	public LogDataSourceResult(String id, DataReference dataRef, Object value, Object externalInfo)
	{
		super(id, dataRef, value, externalInfo);
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getPosition()
	{
		return position;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLength()
	{
		return this.length;
	}

	public void setTotalLength(long _totalLength)
	{
		totalLength = _totalLength;
	}

	public void setTotalPosition(long _totalPosition)
	{
		totalPosition = _totalPosition;
	}

	public long getTotalLength()
	{
		return totalLength;
	}

	public long getTotalPosition()
	{
		return totalPosition;
	}

	/**
	 * Example: totalPosition 250 and totalLength 1000 give 250 * 100 / 1000 = 25.0. A zero length
	 * returns 0.0 instead of dividing by zero, and a negative value on either side returns -1.
	 */
	public double getTotalPrecent()
	{
	    if (totalPosition < 0 || totalLength <0) {
	        return -1;
	    }
	    if (totalLength == 0) {
	        return 0.0;
	    }
	    return (double)totalPosition * 100.0 / (double)totalLength;
	}

	public double getPercent()
	{
		if (position < 0 || length < 0)
		{
			return -1;
		}
		if (length == 0)
		{
			return 0.0;
		}
		return (double)position * 100.0 / (double)length;
	}

	public LogDataSourceHeader getHeader()
	{
		return header;
	}

	public void setHeader(LogDataSourceHeader header)
	{
		this.header = header;
	}
}

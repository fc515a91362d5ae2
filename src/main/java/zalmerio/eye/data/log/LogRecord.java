/*
 * A record of one log line that extends the linear record with a line number, a read percent and
 * totals for the whole input. The percent and total values start at -1. The copy constructor
 * carries the log values over together with the data reference, raw data, source id and type mask.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.linear.LinearRecord;

public class LogRecord extends LinearRecord
{
	private static final long serialVersionUID = -6078769680306300962L;

	protected int lineNumber;

	protected double percent = -1.0;
	protected double totalPercent = -1.0;
	protected long totalLength = -1;
	protected long totalPosition = -1;
	public static final String LOG_RECORD_TYPE = "LogRecord";


	public LogRecord()
	{
	}

	public LogRecord(LogRecord record)
	{
		super(record.getAllFields());
		setLineNumber(record.getLineNumber());
		setPercent(record.getPercent());
		setTotalLength(record.getTotalLength());
		setTotalPosition(record.getTotalPosition());
		setDataReference(record.getDataReference());
		setOriginalData(record.getOriginalData());
		setSourceID(record.getSourceID());
		setSpecialType(record.getSpecialTypeMask());
		setSpecialTypeMask(record.getSpecialTypeMask());
	}

	public LogRecord(Object[] _fields)
	{
		super(_fields);
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}
	public int getLineNumber()
	{
		return lineNumber;
	}
	public void setPercent(double percent)
	{
		this.percent = percent;
	}
	public double getPercent()
	{
		return percent;
	}
	/**
	 * Relies on the superclass clone and only narrows the returned type; no field is copied again
	 * here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		LogRecord rec = (LogRecord)super.clone();
		return rec;
	}
	public long getTotalLength()
	{
		return totalLength;
	}
	public void setTotalLength(long totalLength)
	{
		this.totalLength = totalLength;
	}
	public long getTotalPosition()
	{
		return totalPosition;
	}
	public void setTotalPosition(long totalPosition)
	{
		this.totalPosition = totalPosition;
	}
	public double getTotalPercent()
	{
		return totalPercent;
	}

	public void setTotalPercent(double totalPercent)
	{
		this.totalPercent = totalPercent;
	}

	/**
	 * Lets callers tell log records apart from other linear records; MultiLogRecord overrides this
	 * with its own type text.
	 */
	@Override
	public String getType()
	{
		return LOG_RECORD_TYPE ;
	}
}

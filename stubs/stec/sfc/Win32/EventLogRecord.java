/*
 * Stand-in for the EventLogRecord class of the stec.sfc Windows DLL wrapper: one record of a
 * Windows event log, as read from the log or from an .evt file.
 */
package stec.sfc.Win32;

import java.util.Date;

public class EventLogRecord
{
	protected byte[] data;
	protected int recordNumber;
	protected long timeGenerated;
	protected long timeWritten;
	protected int eventId;
	protected int eventType;
	protected int category;
	protected String sourceName;
	protected String computerName;
	protected String userName;
	protected String[] strings;
	protected String message;
	protected String hostname;
	protected String eventlogName;
	protected boolean localMode;

	/**
	 * @param timeGenerated seconds since 1970, as the log keeps it
	 * @param timeWritten seconds since 1970
	 */
	public EventLogRecord(byte[] data, int recordNumber, long timeGenerated, long timeWritten, int eventId, int eventType,
			int category, String sourceName, String computerName, String userName, String[] strings, String message)
	{
		this.data = data;
		this.recordNumber = recordNumber;
		this.timeGenerated = timeGenerated;
		this.timeWritten = timeWritten;
		this.eventId = eventId;
		this.eventType = eventType;
		this.category = category;
		this.sourceName = sourceName;
		this.computerName = computerName;
		this.userName = userName;
		this.strings = strings;
		this.message = message;
	}

	public int getRecordNumber()
	{
		return recordNumber;
	}

	public Date getTimeGenerated()
	{
		return new Date(timeGenerated * 1000L);
	}

	public Date getTimeWritten()
	{
		return new Date(timeWritten * 1000L);
	}

	public int getEventId()
	{
		return eventId;
	}

	public int getEventType()
	{
		return eventType;
	}

	public int getCategory()
	{
		return category;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public String getComputerName()
	{
		return computerName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String[] getStrings()
	{
		return strings;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * @return the message, or the record's strings joined when no message text was formatted
	 */
	public String getMessage()
	{
		if (message != null)
			return message;
		if (strings == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strings.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(strings[i]);
		}
		return sb.toString();
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public String getEventlogName()
	{
		return eventlogName;
	}

	public void setEventlogName(String eventlogName)
	{
		this.eventlogName = eventlogName;
	}

	public boolean isLocalMode()
	{
		return localMode;
	}

	public void setLocalMode(boolean localMode)
	{
		this.localMode = localMode;
	}
}

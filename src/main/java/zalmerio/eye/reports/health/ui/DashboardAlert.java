/*
 * Carries a saved dashboard alert as display text: the object it concerns, its risk as a number
 * and as text, and the alerted span and execution times kept as strings in the alert's own
 * pattern. getStartTime, getEndTime and getExecutionTime parse those strings on each call with
 * dateFormatStr, so the pattern must be set before they return real times.
 */
package zalmerio.eye.reports.health.ui;

import java.text.SimpleDateFormat;

/**
 * A saved dashboard alert: the object it is about, its risk and the times of the alerted span and
 * of the execution, as text in the alert's date format.
 */
public class DashboardAlert
{
	protected String zalmerioObjectId;
	protected String zalmerioObjectType;
	protected String zalmerioObjectTypeDisplay;
	protected String zalmerioObjectName;
	protected double risk;
	protected String riskText;
	protected String startTimeStr;
	protected String endTimeStr;
	protected String executionTimeStr;
	protected String dateFormatStr;

	/**
	 * The time of the text in the alert's date format, or -1 when it cannot be read.
	 */
	protected long parseTime(String str)
	{
		// Without text or a pattern there is nothing to parse, so -1 is returned instead of an
		// exception.
		if (str == null || dateFormatStr == null)
			return -1;
		try
		{
			// A new SimpleDateFormat is built on every call, so no formatter instance is shared
			// between calls; unparseable text or an invalid pattern ends in the catch and gives
			// -1.
			return new SimpleDateFormat(dateFormatStr).parse(str).getTime();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public long getStartTime()
	{
		// With dateFormatStr "yyyy-MM-dd" and text "not a date", this returns -1.
		return parseTime(startTimeStr);
	}

	public long getEndTime()
	{
		return parseTime(endTimeStr);
	}

	public long getExecutionTime()
	{
		return parseTime(executionTimeStr);
	}

	public String getZalmerioObjectId()
	{
		return zalmerioObjectId;
	}

	public void setZalmerioObjectId(String zalmerioObjectId)
	{
		this.zalmerioObjectId = zalmerioObjectId;
	}

	public String getZalmerioObjectType()
	{
		return zalmerioObjectType;
	}

	public void setZalmerioObjectType(String zalmerioObjectType)
	{
		this.zalmerioObjectType = zalmerioObjectType;
	}

	public String getZalmerioObjectTypeDisplay()
	{
		return zalmerioObjectTypeDisplay;
	}

	public void setZalmerioObjectTypeDisplay(String zalmerioObjectTypeDisplay)
	{
		this.zalmerioObjectTypeDisplay = zalmerioObjectTypeDisplay;
	}

	public String getZalmerioObjectName()
	{
		return zalmerioObjectName;
	}

	public void setZalmerioObjectName(String zalmerioObjectName)
	{
		this.zalmerioObjectName = zalmerioObjectName;
	}

	public double getRisk()
	{
		return risk;
	}

	public void setRisk(double risk)
	{
		this.risk = risk;
	}

	public String getRiskText()
	{
		return riskText;
	}

	public void setRiskText(String riskText)
	{
		this.riskText = riskText;
	}

	public String getStartTimeStr()
	{
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr)
	{
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr()
	{
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr)
	{
		this.endTimeStr = endTimeStr;
	}

	public String getExecutionTimeStr()
	{
		return executionTimeStr;
	}

	public void setExecutionTimeStr(String executionTimeStr)
	{
		this.executionTimeStr = executionTimeStr;
	}

	public String getDateFormatStr()
	{
		return dateFormatStr;
	}

	public void setDateFormatStr(String dateFormatStr)
	{
		this.dateFormatStr = dateFormatStr;
	}

	public String toString()
	{
		// Null fields print as "null" in this line.
		return zalmerioObjectTypeDisplay + " " + zalmerioObjectName + ": " + riskText + " (risk " + risk + "), "
				+ startTimeStr + " - " + endTimeStr + ", executed " + executionTimeStr;
	}
}

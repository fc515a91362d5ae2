/*
 * Holds a health unit's outcome for one time frame and converts it to and from a TimeUnitResult
 * XML element, with start, end, total and status as attributes. setConfiguration reads back what
 * getConfiguration writes, so both must keep using the same attribute constants.
 */
package zalmerio.eye.reports.health.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The result of a health unit in one time frame: its times, the number of events and the status.
 */
public class HealthTimeUnitResult
{
	public static final String TIME_UNIT_RESULT_TAG = "TimeUnitResult";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String TOTAL_ATT = "total";
	public static final String STATUS_ATT = "status";

	protected long startTime = 0;
	protected long endTime = 0;
	protected long total = 0;
	protected int status = 0;

	public void setConfiguration(Element elem)
	{
		// A null element leaves the current values untouched; each attribute is read with 0 as its
		// default.
		if (elem == null)
			return;
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(TIME_UNIT_RESULT_TAG);
		// Values are written as decimal strings, a startTime of 1000 as "1000", which
		// setConfiguration parses back into the same long.
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		elem.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		elem.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
		return elem;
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

	public long getTotal()
	{
		return total;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}

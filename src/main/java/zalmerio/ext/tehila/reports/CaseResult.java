/*
 * Holds one count for a security case over a time frame. It is stored as an XML element with
 * start, end and total attributes. setConfiguration and getConfiguration are inverses, so a result
 * written by one reads back unchanged through the other.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The number of records that matched a security case in a time frame (the whole report time, or
 * one hour of it). Saved as a CaseResult element.
 */
public class CaseResult
{
	public static final String CASE_RESULT_TAG = "CaseResult";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String TOTAL_ATT = "total";

	/**
	 * Start and end stay 0 until set, whether directly or from an element.
	 */
	protected long startTime = 0;
	protected long endTime = 0;
	protected long total = 0;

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

	/**
	 * Each missing attribute falls back to 0. An element without a total therefore reads as a
	 * frame with no matches.
	 */
	public void setConfiguration(Element elem)
	{
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
	}

	/**
	 * All three attributes are always written, even when they are 0. Reading the element back
	 * through setConfiguration gives the same values.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CASE_RESULT_TAG);
		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		elem.setAttribute(TOTAL_ATT, String.valueOf(total));
		return elem;
	}
}

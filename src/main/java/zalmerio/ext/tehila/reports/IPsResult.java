/*
 * Holds a time window as two longs and an array of per-IP results, and converts them to and from a
 * DOM element tagged IPsResult. setConfiguration reads the two time attributes and builds one
 * IPResult for each IPResult child element, handing that child's parsing to IPResult.
 * getConfiguration does the reverse and appends each IPResult's own element as a child.
 */
package zalmerio.ext.tehila.reports;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class IPsResult
{
	public static final String IPS_RESULT_TAG = "IPsResult";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	
	protected long startTime;
	protected long endTime;
	protected IPResult[] ipsResults;



	
	public long getEndTime()
	{
		return endTime;
	}
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	
	@SuppressWarnings("unchecked")
	public void setConfiguration(Element elem)
	{
		// A null element leaves every field unchanged, including any existing ipsResults array.
		if (elem == null)
			return;
		
		this.setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		this.setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "IPResult");

		// The array is replaced, not merged. If there are no IPResult children, the result is an
		// empty array rather than null.
		ipsResults = new IPResult[list.size()];
		
		for (int i = 0; i < list.size(); i++)
		{
			Element ipResultElem = list.get(i);
			
			ipsResults[i] = new IPResult();
			ipsResults[i].setConfiguration(ipResultElem);
		}
	}
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(IPS_RESULT_TAG);
		
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
				
		// ipsResults stays null until it is set or read from XML; in that case the element carries
		// only the two time attributes.
		if (ipsResults != null)
		{
			for (int i = 0; i < ipsResults.length; i++)
			{
				// Every entry must be non-null, because its own getConfiguration is called on it.
				e.appendChild(ipsResults[i].getConfiguration(doc));
			}
			
			return e;
		}
		else
		{
			return e;
		}
	}
	public IPResult[] getIpsResults()
	{
		return ipsResults;
	}
	public void setIpsResults(IPResult[] ipsResults)
	{
		this.ipsResults = ipsResults;
	}
}

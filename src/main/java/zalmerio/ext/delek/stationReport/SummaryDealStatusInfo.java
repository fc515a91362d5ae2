/*
 * Holds one key with its deal count and sum, and maps them to and from an element with key, count
 * and sum attributes, the same way each summary line does.
 */
package zalmerio.ext.delek.stationReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One deal status of the deal summary status report (for example "NotValid", or "total"): the
 * number of deals and their sum. Saved as a SummaryStatusInfo element of the runtime.
 */
public class SummaryDealStatusInfo
{
	public static final String SUMMARY_STATUS_INFO_TAG = "SummaryStatusInfo";
	public static final String KEY_ATT = "key";
	public static final String COUNT_ATT = "count";
	public static final String SUM_ATT = "sum";

	protected String key;
	protected long count = 0;
	protected double sum = 0;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public double getSum()
	{
		return sum;
	}

	public void setSum(double sum)
	{
		this.sum = sum;
	}

	public void setConfiguration(Element elem)
	{
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		// The defaults 0L and 0.0 pick the long and double overloads of XMLUtil.getAttribute.
		setCount(XMLUtil.getAttribute(elem, COUNT_ATT, 0L));
		setSum(XMLUtil.getAttribute(elem, SUM_ATT, 0.0));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SUMMARY_STATUS_INFO_TAG);
		// A null key becomes an empty attribute; a sum of ten million or more is written in
		// exponent form, so 10000000.0 is stored as 1.0E7.
		elem.setAttribute(KEY_ATT, key != null ? key : "");
		elem.setAttribute(COUNT_ATT, String.valueOf(count));
		elem.setAttribute(SUM_ATT, String.valueOf(sum));
		return elem;
	}
}

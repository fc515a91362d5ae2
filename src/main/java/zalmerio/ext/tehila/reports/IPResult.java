/*
 * Holds one IP address of the security report and its count. It is stored as an IPResult element
 * whose attributes setConfiguration reads and getConfiguration writes.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One IP address of the security report with the number of times it appeared in the cases (its
 * running total). Saved as an IPResult element.
 */
public class IPResult
{
	public static final String IP_RESULT_TAG = "IPResult";
	public static final String IP_ATT = "ip";
	public static final String TOTAL_ATT = "total";

	protected String ip;
	protected long total = 0;

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public long getTotal()
	{
		return total;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}

	public void setConfiguration(Element elem)
	{
		// A missing ip attribute leaves the address null. A missing total reads as 0.
		setIp(XMLUtil.getAttribute(elem, IP_ATT, null));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(IP_RESULT_TAG);
		// The ip attribute is left out when the address is null. Reading the element back then
		// gives null again rather than an empty string.
		if (ip != null)
			elem.setAttribute(IP_ATT, ip);
		elem.setAttribute(TOTAL_ATT, String.valueOf(total));
		return elem;
	}
}

/*
 * Holds the counters and sums of one summary line and maps them to and from one XML element, with
 * one attribute per field. getConfiguration writes the same six attribute names that
 * setConfiguration reads, so an element written by one can be given to the other; a null key comes
 * back as an empty string.
 */
package zalmerio.ext.delek.stationReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One line of the deal summary report (a station or group, by key): the number and sum of its
 * product deals and of its fuel deals, and the number of all its deals. Saved as a SummaryInfo
 * element of the runtime.
 */
public class SummaryDealInfo
{
	public static final String SUMMARY_INFO_TAG = "SummaryInfo";
	public static final String KEY_ATT = "key";
	public static final String COUNT_ATT = "count";
	public static final String COUNT_PRODUCT_ATT = "countProduct";
	public static final String SUM_PRODUCT_ATT = "sumProduct";
	public static final String COUNT_FUEL_ATT = "countFuel";
	public static final String SUM_FUEL_ATT = "sumFuel";

	protected String key;
	/**
	 * Counts are long and sums double; all start at zero, so a line that is never filled reports
	 * zero everywhere.
	 */
	protected long count = 0;
	protected long countProduct = 0;
	protected double sumProduct = 0;
	protected long countFuel = 0;
	protected double sumFuel = 0;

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

	public long getCountProduct()
	{
		return countProduct;
	}

	public void setCountProduct(long countProduct)
	{
		this.countProduct = countProduct;
	}

	public double getSumProduct()
	{
		return sumProduct;
	}

	public void setSumProduct(double sumProduct)
	{
		this.sumProduct = sumProduct;
	}

	public long getCountFuel()
	{
		return countFuel;
	}

	public void setCountFuel(long countFuel)
	{
		this.countFuel = countFuel;
	}

	public double getSumFuel()
	{
		return sumFuel;
	}

	public void setSumFuel(double sumFuel)
	{
		this.sumFuel = sumFuel;
	}

	public void setConfiguration(Element elem)
	{
		// Each default has the field's own type (empty key, 0L for counts, 0.0 for sums), and that
		// type is what selects the matching overload of XMLUtil.getAttribute.
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		setCount(XMLUtil.getAttribute(elem, COUNT_ATT, 0L));
		setCountProduct(XMLUtil.getAttribute(elem, COUNT_PRODUCT_ATT, 0L));
		setSumProduct(XMLUtil.getAttribute(elem, SUM_PRODUCT_ATT, 0.0));
		setCountFuel(XMLUtil.getAttribute(elem, COUNT_FUEL_ATT, 0L));
		setSumFuel(XMLUtil.getAttribute(elem, SUM_FUEL_ATT, 0.0));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SUMMARY_INFO_TAG);
		// A null key is written as an empty attribute, so the element always carries all six
		// attributes.
		elem.setAttribute(KEY_ATT, key != null ? key : "");
		elem.setAttribute(COUNT_ATT, String.valueOf(count));
		elem.setAttribute(COUNT_PRODUCT_ATT, String.valueOf(countProduct));
		// String.valueOf prints a double in exponent form from ten million up, so a sum of
		// 12345678.0 is stored as 1.2345678E7.
		elem.setAttribute(SUM_PRODUCT_ATT, String.valueOf(sumProduct));
		elem.setAttribute(COUNT_FUEL_ATT, String.valueOf(countFuel));
		elem.setAttribute(SUM_FUEL_ATT, String.valueOf(sumFuel));
		return elem;
	}
}

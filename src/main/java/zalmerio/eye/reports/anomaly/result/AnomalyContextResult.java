/*
 * Holds one context's anomaly figures as a plain value object and converts it to and from an XML
 * element, so setConfiguration reads back what getConfiguration writes. Numbers are written as
 * String.valueOf text and read back through XMLUtil with defaults. clone gives a shallow
 * field-by-field copy, which is enough here because every field is a primitive or a String.
 */
package zalmerio.eye.reports.anomaly.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The anomaly of one context (value) of a dimension in a time unit: the value's total, how far it
 * was from its base (delta and percent) and whether it was over or under it.
 */
public class AnomalyContextResult implements Cloneable
{
	public static final String ANOMALY_CONTEXT_RESULT_TAG = "AnomalyContextResult";
	public static final String CONTEXT_ATT = "context", TOTAL_ATT = "total", DELTA_ATT = "delta", PERCENT_ATT = "percent", OVER_ATT = "over";

	protected String context;
	protected double total;
	protected double delta;
	protected double percent;
	/**
	 * Starts true, so an object built with the no-argument constructor counts as over until set
	 * otherwise. setConfiguration also falls back to true when the attribute is missing.
	 */
	protected boolean over = true;

	public AnomalyContextResult()
	{
	}

	public AnomalyContextResult(String context, double total, double delta, double percent, boolean over)
	{
		this.context = context;
		this.total = total;
		this.delta = delta;
		this.percent = percent;
		this.over = over;
	}

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setContext(XMLUtil.getAttribute(elem, CONTEXT_ATT, null));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0d));
		// A missing delta or percent reads as -1, but a missing total reads as 0. getConfiguration
		// always writes all three, so these defaults only matter for elements written elsewhere.
		setDelta(XMLUtil.getAttribute(elem, DELTA_ATT, -1d));
		setPercent(XMLUtil.getAttribute(elem, PERCENT_ATT, -1d));
		setOver(XMLUtil.getAttribute(elem, OVER_ATT, true));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ANOMALY_CONTEXT_RESULT_TAG);
		// context is the only attribute that may be left out. setConfiguration then reads it back
		// as null, which keeps null apart from an empty string across a save and reload.
		if (context != null)
			elem.setAttribute(CONTEXT_ATT, context);
		elem.setAttribute(TOTAL_ATT, String.valueOf(total));
		elem.setAttribute(DELTA_ATT, String.valueOf(delta));
		elem.setAttribute(PERCENT_ATT, String.valueOf(percent));
		elem.setAttribute(OVER_ATT, String.valueOf(over));
		return elem;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone only throws for classes that do not implement Cloneable, so this branch
			// is not reached while the class implements it.
			return null;
		}
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public double getTotal()
	{
		return total;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}

	public double getDelta()
	{
		return delta;
	}

	public void setDelta(double delta)
	{
		this.delta = delta;
	}

	public double getPercent()
	{
		return percent;
	}

	public void setPercent(double percent)
	{
		this.percent = percent;
	}

	public boolean isOver()
	{
		return over;
	}

	public void setOver(boolean over)
	{
		this.over = over;
	}
}

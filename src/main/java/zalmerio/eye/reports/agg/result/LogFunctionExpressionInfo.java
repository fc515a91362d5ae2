/*
 * Holds the display settings of one function and saves them as an XML element, with the function
 * format as an optional nested element. setConfiguration reads the attributes, then rebuilds the
 * format from the first nested format element. getConfiguration writes them back the same way.
 */
package zalmerio.eye.reports.agg.result;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * How one function of a function case is shown: its display name, its format (table, units) and
 * whether it is drawn over time.
 */
public class LogFunctionExpressionInfo
{
	public static final String FUNCTION_EXP_INFO_TAG = "FunctionExpInfo";
	public static final String FUNCTION_KEY_ATT = "functionKey";
	public static final String DISPLAY_NAME_ATT = "displayName";
	public static final String SHOW_OVER_TIME_ATT = "showOverTime";

	protected String functionKey;
	protected String displayName;
	/**
	 * True unless set otherwise; a missing attribute on read also gives true.
	 */
	protected boolean showOverTime = true;
	protected ZalmeRioFunctionFormat format;

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setFunctionKey(XMLUtil.getAttribute(elem, FUNCTION_KEY_ATT, null));
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, null));
		setShowOverTime(XMLUtil.getAttribute(elem, SHOW_OVER_TIME_ATT, true));
		List list = XMLUtil.getChildsElementsByTagName(elem, ZalmeRioFunctionFormat.FUNCTION_FORMAT_TAG);
		// The format is cleared first. So when the element has no format child, or no format can
		// be created, any format held before is dropped rather than kept.
		format = null;
		if (list.size() > 0)
		{
			// Only the first format child is used; any others are ignored.
			Element e = (Element)list.get(0);
			// The instance is built from the element and then configured from that same element; a
			// null instance leaves the format null.
			ZalmeRioFunctionFormat f = (ZalmeRioFunctionFormat)Configurator.createInstance(e);
			if (f != null)
			{
				f.setConfiguration(e);
				format = f;
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(FUNCTION_EXP_INFO_TAG);
		if (functionKey != null)
			elem.setAttribute(FUNCTION_KEY_ATT, functionKey);
		if (displayName != null)
			elem.setAttribute(DISPLAY_NAME_ATT, displayName);
		// Always written, even at its default, unlike the two string attributes, which are left
		// out when null.
		elem.setAttribute(SHOW_OVER_TIME_ATT, String.valueOf(showOverTime));
		if (format != null)
			elem.appendChild(format.getConfiguration(doc));
		return elem;
	}

	public String getFunctionKey()
	{
		return functionKey;
	}

	public void setFunctionKey(String functionKey)
	{
		this.functionKey = functionKey;
	}

	/**
	 * The display name, or the function key when none is set.
	 */
	public String getDisplayName()
	{
		// An empty display name also falls back to the key; when both are unset the result is
		// null.
		return (displayName != null && displayName.length() > 0) ? displayName : functionKey;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public boolean isShowOverTime()
	{
		return showOverTime;
	}

	public void setShowOverTime(boolean showOverTime)
	{
		this.showOverTime = showOverTime;
	}

	public ZalmeRioFunctionFormat getFormat()
	{
		return format;
	}

	public void setFormat(ZalmeRioFunctionFormat format)
	{
		this.format = format;
	}
}

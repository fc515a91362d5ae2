/*
 * Pairs a function key with its text result and stores both as attributes of one XML element.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The value of one function (by its key) of a function case, as the function's text result.
 */
public class FunctionResult
{
	public static final String FUNCTION_RESULT_TAG = "FunctionResult";
	public static final String FUNCTION_KEY_ATT = "functionKey";
	public static final String DATA_ATT = "data";

	protected String functionKey;
	protected String data;

	public FunctionResult()
	{
	}

	public FunctionResult(String functionKey, String data)
	{
		this.functionKey = functionKey;
		this.data = data;
	}

	public void setConfiguration(Element elem)
	{
		// A null element leaves both fields unchanged.
		if (elem == null)
			return;
		// A missing attribute reads as null.
		setFunctionKey(XMLUtil.getAttribute(elem, FUNCTION_KEY_ATT, null));
		setData(XMLUtil.getAttribute(elem, DATA_ATT, null));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(FUNCTION_RESULT_TAG);
		// Null fields are left out rather than written, so a null value comes back as null after a
		// save and load.
		if (functionKey != null)
			elem.setAttribute(FUNCTION_KEY_ATT, functionKey);
		if (data != null)
			elem.setAttribute(DATA_ATT, data);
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

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}

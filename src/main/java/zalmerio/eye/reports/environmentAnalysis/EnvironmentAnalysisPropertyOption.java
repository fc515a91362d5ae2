/*
 * Holds one option of a select property and converts it to and from an Option XML element, or
 * reads it from a Properties set.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One choice of a "select" environment property: the value stored and the name shown.
 */
public class EnvironmentAnalysisPropertyOption
{
	public static final String OPTION_TAG = "Option";
	public static final String VALUE_ATT = "value";
	public static final String NAME_ATT = "name";

	protected String value = "";
	protected String name = "";

	public void setConfiguration(Element elem)
	{
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		// value is read first so a missing name defaults to it. For example, an Option element
		// with value "a" and no name gets the name "a".
		setName(XMLUtil.getAttribute(elem, NAME_ATT, getValue()));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(OPTION_TAG);
		elem.setAttribute(VALUE_ATT, getValue());
		elem.setAttribute(NAME_ATT, getName());
		return elem;
	}

	/**
	 * Reads "value" and "name" (the name defaults to the value).
	 */
	public void updateFromProperties(Properties prop)
	{
		if (prop == null)
			return;
		setValue(prop.getProperty(VALUE_ATT, getValue()));
		// The fallback is the new value, not the current name. A set holding only "value"
		// therefore also replaces the previous name with that value.
		setName(prop.getProperty(NAME_ATT, getValue()));
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}

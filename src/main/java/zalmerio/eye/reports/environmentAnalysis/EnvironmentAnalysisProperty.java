/*
 * Holds one environment property with its options and converts it to and from XML, writing each
 * option as a child element. updateFromProperties applies a Properties set to the scalar fields.
 * The options list is filled only from XML or through addEnvironmentAnalysisPropertyOption, and
 * updateFromProperties never touches it.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A property of the analysed environment (for example its version or the site it belongs to): a
 * key, the name shown, its type ("text" or "select" with options), its value and the order it is
 * shown in.
 */
public class EnvironmentAnalysisProperty
{
	public static final String PROPERTY_TAG = "EnvironmentAnalysisProperty";
	public static final String KEY_ATT = "key";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String VALUE_ATT = "value";
	public static final String ORDER_ATT = "order";

	protected String key = "";
	protected String name = "";
	protected String type = "text";
	protected String value = "";
	protected int order = 0;
	/**
	 * No method of this class makes it null. setConfiguration replaces it with a new list and the
	 * add method drops nulls, so getConfiguration loops over it directly. The getter returns this
	 * same list, so changes made by callers show up here.
	 */
	protected List options = new ArrayList();

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		// key is set first so the name default can use it. An element with key "ver" and no name
		// gets the name "ver".
		setName(XMLUtil.getAttribute(elem, NAME_ATT, getKey()));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, "text"));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		setOrder(XMLUtil.getAttribute(elem, ORDER_ATT, 0));
		// Replaced rather than cleared, so reloading from XML drops options added earlier instead
		// of duplicating them.
		options = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, EnvironmentAnalysisPropertyOption.OPTION_TAG);
		for (int i = 0; i < list.size(); i++)
		{
			EnvironmentAnalysisPropertyOption option = new EnvironmentAnalysisPropertyOption();
			option.setConfiguration((Element)list.get(i));
			addEnvironmentAnalysisPropertyOption(option);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(PROPERTY_TAG);
		elem.setAttribute(KEY_ATT, getKey());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(TYPE_ATT, getType());
		elem.setAttribute(VALUE_ATT, getValue());
		elem.setAttribute(ORDER_ATT, String.valueOf(getOrder()));
		for (int i = 0; i < options.size(); i++)
			elem.appendChild(((EnvironmentAnalysisPropertyOption)options.get(i)).getConfiguration(doc));
		return elem;
	}

	/**
	 * Takes the keys present ("key", "name", "type", "value", "order").
	 */
	public void updateFromProperties(Properties prop)
	{
		if (prop == null)
			return;
		setKey(prop.getProperty(KEY_ATT, getKey()));
		// When the name key is absent, a blank current name falls back to the key set just above.
		// A set holding only "key" therefore still gives a visible name.
		setName(prop.getProperty(NAME_ATT, getName().length() > 0 ? getName() : getKey()));
		setType(prop.getProperty(TYPE_ATT, getType()));
		setValue(prop.getProperty(VALUE_ATT, getValue()));
		// A present non-numeric order makes parseInt throw after key, name, type and value have
		// already changed.
		setOrder(Integer.parseInt(prop.getProperty(ORDER_ATT, String.valueOf(getOrder()))));
	}

	public void addEnvironmentAnalysisPropertyOption(EnvironmentAnalysisPropertyOption option)
	{
		if (option != null)
			options.add(option);
	}

	public List getEnvironmentAnalysisPropertyOptions()
	{
		return options;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}
}

package zalmerio.config;

import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Controls the UI colors: the Color elements (name, value) of the ColorsConfigSection.
 */
public class ColorsManager
{
	public final String COLORS_CONF_TAG = "ColorsConfigSection";
	public final String COLOR_TAG = "Color";
	public final String NAME_ATT = "name";
	public final String VALUE_ATT = "value";

	protected Properties colors = new Properties();

	static Logger log = Logger.getLogger(ColorsManager.class);

	public void setConfiguration(Element elem)
	{
		colors = new Properties();
		try
		{
			Element cone = (Element) elem.getElementsByTagName(COLORS_CONF_TAG).item(0);
			if (cone == null)
				return;
			NodeList list = cone.getElementsByTagName(COLOR_TAG);
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				String name = e.getAttribute(NAME_ATT);
				if (name.length() > 0)
					colors.setProperty(name, e.getAttribute(VALUE_ATT));
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(COLORS_CONF_TAG);
		for (Iterator it = colors.keySet().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			Element e = doc.createElement(COLOR_TAG);
			e.setAttribute(NAME_ATT, name);
			e.setAttribute(VALUE_ATT, colors.getProperty(name));
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * @return the color of the name, or the default when it has none
	 */
	public String getColor(String name, String defaultValue)
	{
		return colors.getProperty(name, defaultValue);
	}
}

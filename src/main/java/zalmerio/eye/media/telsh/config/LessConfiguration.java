/*
 * Reads one version entry of the remote less settings from XML into a Properties object and can
 * deep-copy it; setConfiguration replaces any earlier properties instead of merging with them.
 */
package zalmerio.eye.media.telsh.config;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

/**
 * The SSH properties that apply to one version of the remote less command
 * (&lt;LessConfiguration version="..." default="..."&gt; with Property key/value children); the default
 * one applies to the versions no entry names.
 */
public class LessConfiguration implements Cloneable
{
	public static final String VERSION_ATT = "version";
	public static final String DEFAULT_ATT = "default";
	public static final String PROPERTY_TAG = "Property";
	public static final String KEY_ATT = "key";
	public static final String VALUE_ATT = "value";

	/**
	 * Version "0" and not default until configured, the same fallbacks setConfiguration uses for
	 * missing attributes.
	 */
	protected String version = "0";
	protected boolean isDefault = false;
	protected Properties properties = new Properties();

	public void setConfiguration(Element elem)
	{
		setVersion(XMLUtil.getAttribute(elem, VERSION_ATT, "0"));
		setDefault(XMLUtil.getAttribute(elem, DEFAULT_ATT, false));
		properties = new Properties();
		// getElementsByTagName searches all descendants, so Property elements at any depth are
		// collected in document order.
		NodeList list = elem.getElementsByTagName(PROPERTY_TAG);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element)list.item(i);
			String key = e.getAttribute(KEY_ATT);
			String value = e.getAttribute(VALUE_ATT);
			String prevValue = properties.getProperty(key);
			// Repeated keys are joined in order: values x then y for one key give "x" +
			// SshConfiguration.VALUES_SEP + "y".
			if (prevValue != null)
				value = prevValue + SshConfiguration.VALUES_SEP + value;
			properties.put(key, value);
		}
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public Properties getProperties()
	{
		// Returns the live object, so changes made through it alter this configuration.
		return properties;
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	/**
	 * A copy with its own properties
	 */
	public Object clone()
	{
		try
		{
			LessConfiguration copy = (LessConfiguration)super.clone();
			// super.clone copies only the reference, so the Properties are cloned too, keeping the
			// copy's edits separate.
			copy.properties = (Properties)properties.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}

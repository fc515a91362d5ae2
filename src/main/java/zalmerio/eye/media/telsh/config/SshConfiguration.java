/*
 * Holds one ssh configuration read from an XML element: an id, flat key/value properties and a
 * list of less configurations, one of which may be marked default. setConfiguration fills the
 * fields from the element, and setActiveLessConfiguration can later choose a less configuration by
 * version and fold it into the default one. The getProperty family looks in the flat properties
 * first, then in the active less configuration, and the typed getters parse that text, falling
 * back to a caller default. clone replaces the properties table and the less configurations with
 * copies in the returned instance.
 */
package zalmerio.eye.media.telsh.config;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SshConfiguration implements Cloneable
{
	static Logger log = Logger.getLogger(ClassResourceManager.class);
		
	public final String ID_ATT = "id";
	public final String PROPERTIES_TAG = "Properties";
	public final String PROPERTY_TAG = "Property";
	public final String KEY_ATT = "key";
	public final String VALUE_ATT = "value";
	public final String LESS_CONFIGURATION_TAG = "LessConfiguration";
	
	/**
	 * Joins repeated values of one key in setPropertiesConfiguration; getAllValues splits them
	 * again, so a value containing this text would be split too.
	 */
	public static final String VALUES_SEP = "*;*";
	
	private String id;
	private Properties properties;
	private LessConfiguration lessConfiguration; // active/default less configuration
	/**
	 * Every less configuration found under the element, in document order; stays null when the
	 * element has none.
	 */
	private LessConfiguration[] lessConfigurations;
	/**
	 * Position of the default entry in lessConfigurations, or -1 while no entry is marked default.
	 */
	private int defaultLessConfigurationIndex = -1;
	
	public SshConfiguration()
	{
		properties = new Properties();
	}

	/**
	 * getElementsByTagName matches descendants at any depth, so nested elements with these tag
	 * names are read too.
	 */
	public void setConfiguration(Element elem)
	{
		id = elem.getAttribute(ID_ATT);

		// properties
		Element propertiesElement = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_TAG); 
		// Without a Properties element the empty table from the constructor is kept, so
		// getProperty never meets a null table.
		if (propertiesElement != null)
		{
			properties = setPropertiesConfiguration(propertiesElement);
		}
		
		// less configurations
		NodeList list = elem.getElementsByTagName(LESS_CONFIGURATION_TAG);
		if (list != null && list.getLength() > 0)
		{
			lessConfigurations = new LessConfiguration[list.getLength()];
			setLessConfigurations(list);
		}
	}

	/**
	 * Builds a new table from the Property elements; a key seen again is appended to its earlier
	 * value, so key "k" with values "a" then "b" is stored as "a*;*b".
	 */
	private Properties setPropertiesConfiguration(Element propertiesElement)
	{
		Properties properties = new Properties();
		NodeList list = propertiesElement.getElementsByTagName(PROPERTY_TAG);
		for (int i=0;i<list.getLength();i++)
		{
			Element propertyElement = (Element)list.item(i);
			if (propertyElement != null)
			{
				String key = propertyElement.getAttribute(KEY_ATT);
				String value = propertyElement.getAttribute(VALUE_ATT);
				
				if (key != null && value != null)
				{
					String prevValue = properties.getProperty(key);
					if (prevValue != null)
					{
						value = new StringBuilder(prevValue).append(VALUES_SEP).append(value).toString();
					}
					properties.put(key,value);
				}
			}
		}
		return properties;
	}

	/**
	 * Fills the array index for index with the node list; when several entries are marked default,
	 * each later one replaces the earlier, so the last one wins.
	 */
	private void setLessConfigurations(NodeList list)
	{
		LessConfiguration lessConfiguration = null;
		for (int i=0;i<list.getLength();i++)
		{
			Element lessConfigurationElement = (Element)list.item(i);
			if (lessConfigurationElement != null)
			{
				lessConfiguration = new LessConfiguration();
				lessConfiguration.setConfiguration(lessConfigurationElement);
				lessConfigurations[i] = lessConfiguration;
				
				if (lessConfiguration.isDefault())
				{
					this.lessConfiguration = lessConfiguration;
					defaultLessConfigurationIndex = i;
				}
			}
		}
	}
	
	/**
	 * An exact version match wins; otherwise the highest version below the requested one is taken.
	 * Requested "436" with versions "394", "429", "440" gives offsets 42, 7 and -4: 42 is kept
	 * first, 7 replaces it, and 440 is ignored, so 429 is chosen. Both the request and every
	 * version must parse as integers. When nothing qualifies, the active configuration is left
	 * unchanged.
	 */
	public void setActiveLessConfiguration(String lessVersion)
	{
		LessConfiguration lessConfiguration = null;
		LessConfiguration closestVersionLessConfiguration = null;
		int versionOffset = 0;
		int i;
		
		if (lessVersion != null && lessVersion.length() != 0)
		{
			LessConfiguration currentLessConfiguration = null;
			int currentVersionOffset;
			
			for (i=0;i<lessConfigurations.length;i++)
			{
				currentLessConfiguration = lessConfigurations[i];
				currentVersionOffset = Integer.parseInt(lessVersion)-Integer.parseInt(currentLessConfiguration.getVersion());

				if (currentLessConfiguration.getVersion().equals(lessVersion))
				{
					lessConfiguration = currentLessConfiguration;
					break;
				}
				else if (currentVersionOffset > 0)
				{
					// An offset of 0 stands for "nothing chosen yet"; an equal version string has
					// already left the loop through the break.
					if (versionOffset == 0)
					{
						versionOffset = currentVersionOffset;
						closestVersionLessConfiguration = currentLessConfiguration;
					}
					else if (currentVersionOffset < versionOffset)
					{
						versionOffset = currentVersionOffset;
						closestVersionLessConfiguration = currentLessConfiguration;
					}
				}
			}
		}
		
		if (lessConfiguration == null && closestVersionLessConfiguration != null)
		{
			lessConfiguration = closestVersionLessConfiguration;
		}
		
		if (lessConfiguration != null)
		{
			// With a default present, the chosen entry's version, default flag and properties are
			// written into the default entry itself, which then becomes active; default properties
			// the chosen entry doesn't set therefore stay visible. This changes that array entry,
			// so a later lookup by version finds it under its new version.
			LessConfiguration defaultLessConfiguration = getDefaultLessConfiguration();
			if (defaultLessConfiguration != null)
			{
				Properties sourceProperties = lessConfiguration.getProperties();
				Properties destinationProperties = defaultLessConfiguration.getProperties();

				// copy attributes from source to destination
				defaultLessConfiguration.setVersion(lessConfiguration.getVersion());
				defaultLessConfiguration.setDefault(lessConfiguration.isDefault());				
				// merge properties
				mergeProperties(sourceProperties,destinationProperties);
				// swap
				this.lessConfiguration = defaultLessConfiguration;
			}
			else
			{
				// swap
				this.lessConfiguration = lessConfiguration;
			}
		}
	}
	
	private LessConfiguration getDefaultLessConfiguration()
	{
		LessConfiguration defaultLessConfiguration = null;
		if (defaultLessConfigurationIndex != -1)
		{
			defaultLessConfiguration = lessConfigurations[defaultLessConfigurationIndex];
		}
		return defaultLessConfiguration;
	}
	
	/**
	 * Copies every source entry into destination, overwriting keys both have and keeping
	 * destination keys the source lacks.
	 */
	private void mergeProperties(Properties source, Properties destination)
	{
		Enumeration sourceKeys = source.keys();
		String key = null;
		
		while (sourceKeys.hasMoreElements())
		{
			key = (String)sourceKeys.nextElement();
			destination.put(key,source.getProperty(key));
		}
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	
	public String getProperty(String key)
	{
		return getProperty(key,null);
	}
	
	/**
	 * Lookup order is own properties, then the active less configuration, then defaultValue; the
	 * one-argument form passes null.
	 */
	public String getProperty(String key, String defaultValue)
	{
		String result = properties.getProperty(key);
		if (result == null && lessConfiguration != null)
		{
			result = lessConfiguration.getProperty(key);
		}
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public int getPropertyAsInt(String key)
	{
		return getPropertyAsInt(key,-1);
	}
	
	/**
	 * A missing or empty value gives defaultValue, as does a non-integer value, which is also
	 * logged. The one-argument int, long and double forms use -1 as the default.
	 */
	public int getPropertyAsInt(String key, int defaultValue)
	{
		int result;
		String val = getProperty(key);
		if (val != null && val.length() > 0)
		{
			try
			{
				result = Integer.parseInt(val);
			}
			catch(Exception ex)
			{
				log.error(new StringBuilder("Property manager failed in parsing to integer [key=").append(key).append(" ,value=").append(val).append("]").toString());
				result = defaultValue;
			}
		}
		else
		{
			result = defaultValue;
		}
		
		return result;
	}
	
	public long getPropertyAsLong(String key)
	{
		return getPropertyAsLong(key,-1);
	}
	
	public long getPropertyAsLong(String key, long defaultValue)
	{
		long result;
		String val = getProperty(key);
		if (val != null && val.length() > 0)
		{
			try
			{
				result = Long.parseLong(val);
			}
			catch(Exception ex)
			{
				log.error(new StringBuilder("Property manager failed in parsing to long [key=").append(key).append(" ,value=").append(val).append("]").toString());
				result = defaultValue;
			}
		}
		else
		{
			result = defaultValue;
		}
		
		return result;
	}
	
	public double getPropertyAsDouble(String key)
	{
		return getPropertyAsDouble(key,-1);
	}
	
	public double getPropertyAsDouble(String key, double defaultValue)
	{
		double result;
		String val = getProperty(key);
		if (val != null && val.length() > 0)
		{
			try
			{
				result = Double.parseDouble(val);
			}
			catch(Exception ex)
			{
				log.error(new StringBuilder("Property manager failed in parsing to double [key=").append(key).append(" ,value=").append(val).append("]").toString());
				result = defaultValue;
			}
		}
		else
		{
			result = defaultValue;
		}
		
		return result;
	}
	
	public boolean getPropertyAsBoolean(String key)
	{
		return getPropertyAsBoolean(key,false);
	}
	
	/**
	 * Any present value other than "true" in any letter case, including an empty string, gives
	 * false; defaultValue applies only when no value is found.
	 */
	public boolean getPropertyAsBoolean(String key, boolean defaultValue)
	{
		boolean result;
		String val = getProperty(key);
		if (val != null)
		{
			result = val.equalsIgnoreCase("true");
		}
		else
		{
			result = defaultValue;
		}
		
		return result;
	}
	
	public LessConfiguration getLessConfiguration()
	{
		return lessConfiguration;
	}

	public void setLessConfiguration(LessConfiguration lessConfiguration)
	{
		this.lessConfiguration = lessConfiguration;
	}
	
	/**
	 * Matches the version string exactly; returns null when there is no list or no match.
	 */
	public LessConfiguration getLessConfiguration(String lessVersion)
	{
		LessConfiguration lessConfiguration = null;

		if (lessConfigurations != null)
		{
			for (int i=0;i<lessConfigurations.length;i++)
			{
				if (lessConfigurations[i].getVersion().equals(lessVersion))
				{
					lessConfiguration = lessConfigurations[i];
					break;
				}
			}
		}
		
		return lessConfiguration;
	}
	
	public LessConfiguration[] getLessConfigurations()
	{
		return lessConfigurations;
	}

	public void setLessConfigurations(LessConfiguration[] lessConfigurations)
	{
		this.lessConfigurations = lessConfigurations;
	}

	/**
	 * super.clone copies every field, including defaultLessConfigurationIndex. The properties
	 * table and the less configurations are then replaced by clones, so changing them on the copy
	 * leaves this instance alone. The class implements Cloneable, so the catch branch is not
	 * reached.
	 */
	public Object clone()
	{
		SshConfiguration sshConfiguration = null;
		
		try
		{
			sshConfiguration = (SshConfiguration)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
		
		sshConfiguration.setId(id);
		sshConfiguration.setProperties((Properties)properties.clone());
		if (lessConfiguration != null)
		{
			sshConfiguration.setLessConfiguration((LessConfiguration)lessConfiguration.clone());
		}
		if (this.lessConfigurations != null)
		{
			LessConfiguration[] lessConfigurations = new LessConfiguration[this.lessConfigurations.length];
			for (int i=0;i<this.lessConfigurations.length;i++)
			{
				lessConfigurations[i] = (LessConfiguration)this.lessConfigurations[i].clone();
			}
			sshConfiguration.setLessConfigurations(lessConfigurations);
		}
		
		return sshConfiguration;
	}
	
	/**
	 * Splits a value joined with VALUES_SEP, so "a*;*b" yields "a" and "b"; a null argument gives
	 * null.
	 */
	public static final String[] getAllValues(String valuesList)
	{
		if (valuesList != null)
		{
			return ZalmerioUtil.split(valuesList, VALUES_SEP);
		}
		return null;
	}
}

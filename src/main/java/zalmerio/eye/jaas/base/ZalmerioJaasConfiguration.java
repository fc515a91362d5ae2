/*
 * Loads and saves security configuration as XML files under Configuration.ZALMERIO_ROOT_PATH.
 * createConf parses a file and picks the class named on its root element, falling back to a
 * default instance. It then has that object read the root element. saveConf builds a new document
 * whose root is named by getRootTagName and filled by updateConfiguration.
 */
package zalmerio.eye.jaas.base;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * Base for security configuration files stored under Configuration.ZALMERIO_ROOT_PATH. Subclasses
 * read their settings in setConfiguration and write them in updateConfiguration.
 */
public abstract class ZalmerioJaasConfiguration implements SecurityFactoryConfiguration
{

	protected Logger log = Logger.getLogger(getClass());

	public static final String SECURITY_CONF_ELE = "SecurityConf";

	public void setConfiguration(Element elem)
	{		

	}

	public void updateConfiguration(Document doc, Element elem)
	{
		// Recording the runtime class lets createConf recreate the same subclass when the file is
		// read back.
		elem.setAttribute("class", getClass().getName());
	}
	
	public static ZalmerioJaasConfiguration createConf(String confPath, ZalmerioJaasConfiguration defaultConf)
	{
		// An empty path returns null rather than defaultConf.
		if (confPath == null || confPath.length() == 0)
		{
			return null;
		}
		// If the file cannot be parsed or has no first child, defaultConf is returned without
		// being configured.
		ZalmerioJaasConfiguration result = defaultConf;
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + confPath);
		if (doc != null)
		{
			Element e = (Element) doc.getFirstChild();
			if (e != null)
			{
				// the root element may name a concrete configuration class
				if (e.hasAttribute("class"))
				{
					result = (ZalmerioJaasConfiguration) ClassResourceManager
							.createObject(e.getAttribute("class"));
					// A class name that cannot be instantiated falls back to defaultConf, which is
					// then configured from the file.
					if (result == null)
					{
						result = defaultConf;
					}
				}
				result.setConfiguration(e);
			}
		}
		return result;
	}

	public void saveConf(String confPath)
	{
		try
		{
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(getRootTagName());
			// The root is filled before being attached; any failure while building or saving is
			// logged, not thrown.
			updateConfiguration(doc, elem);
			doc.appendChild(elem);			
			XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH
					+ confPath));

		}
		catch (Exception e)
		{
			log.error("Failed to save ldap conf", e);
		}
	}

	protected String getRootTagName()
	{
		return SECURITY_CONF_ELE;
	}


}

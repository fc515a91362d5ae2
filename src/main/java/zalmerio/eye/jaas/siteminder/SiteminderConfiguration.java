/*
 * SSO configuration preset for SiteMinder. The constructor sets the inherited user header key and
 * cookie name before any file is read. createSMConf fills a new instance through the base class's
 * createSSOConf from the given path, or from DEFAULT_CONF_PATH. createEmptyElement supplies the
 * SiteminderConf element name for a new element.
 */
package zalmerio.eye.jaas.siteminder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.sso.SSOConfiguration;

/**
 * The SSO configuration of a SiteMinder agent: the headers (SM_USER...) and the SMSESSION cookie.
 */
public class SiteminderConfiguration extends SSOConfiguration
{
	public static final String DEFAULT_CONF_PATH = "conf/general/security/siteminderConf.xml";
	public static final String SITEMINDER_CONF_ELE = "SiteminderConf";

	public SiteminderConfiguration()
	{
		userHeaderKey = "SM_USER";
		cookieName = "SMSESSION";
	}

	/**
	 * @param smConfPath the configuration file, relative to the product root; null for the default one
	 * @return the configuration read from the file, or null when the file cannot be read
	 */
	public static SiteminderConfiguration createSMConf(String smConfPath)
	{
		// A null or empty path selects the default SiteMinder configuration file.
		if (smConfPath == null || smConfPath.length() == 0)
			smConfPath = DEFAULT_CONF_PATH;
		return (SiteminderConfiguration) createSSOConf(smConfPath, new SiteminderConfiguration());
	}

	protected Element createEmptyElement(Document doc)
	{
		return doc.createElement(SITEMINDER_CONF_ELE);
	}
}

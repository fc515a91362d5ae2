/*
 * Holds the two settings FilePrincipalSearcher reads: the principals file path and the separator
 * between a name and its display name. Defaults apply when nothing sets them. setConfiguration
 * reads both attributes after the base class reads its own, and updateConfiguration writes both
 * back, so the same element can be read and rewritten. createFileConf loads an instance through
 * the base class's createConf, using DEFAULT_CONF_PATH when no path is given.
 */
package zalmerio.eye.jaas.fs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.base.ZalmerioJaasConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * Configuration of the file principal searcher: the principals file (relative to the product
 * root, one principal a line: name, then optionally the separator and the display name).
 */
public class FilePrincipalSearcherConfiguration extends ZalmerioJaasConfiguration
{
	public static final String DEFAULT_CONF_PATH = "conf/general/security/fileSearcherConf.xml";
	public static final String PRINCIPALS_FILE_ATT = "principalsFile";
	public static final String SEPARATOR_ATT = "separator";

	protected String principalsFile = "conf/general/security/principals.txt";
	protected String separator = "=";

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The current field is passed as the default, so a missing attribute keeps the value held
		// before the call instead of resetting it.
		principalsFile = XMLUtil.getAttribute(elem, PRINCIPALS_FILE_ATT, principalsFile);
		separator = XMLUtil.getAttribute(elem, SEPARATOR_ATT, separator);
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		elem.setAttribute(PRINCIPALS_FILE_ATT, principalsFile);
		elem.setAttribute(SEPARATOR_ATT, separator);
	}

	/**
	 * @param confPath the configuration file, relative to the product root; null for the default one
	 */
	public static FilePrincipalSearcherConfiguration createFileConf(String confPath)
	{
		// A null or empty path selects the default configuration file.
		if (confPath == null || confPath.length() == 0)
			confPath = DEFAULT_CONF_PATH;
		return (FilePrincipalSearcherConfiguration) createConf(confPath, new FilePrincipalSearcherConfiguration());
	}

	public String getPrincipalsFile()
	{
		return principalsFile;
	}

	public void setPrincipalsFile(String principalsFile)
	{
		this.principalsFile = principalsFile;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
}

/*
 * Reads an optional searcher class name and configuration path from the factory element, and
 * writes them back, treating blank values as unset. createPrincipalSearcherInstance builds a
 * searcher reflectively from the class name. Without a class name it falls back to
 * createDefaultPrincipalSearcherIndtance, which subclasses may override and which returns null
 * here.
 */
package zalmerio.eye.jaas.base;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Base of ZalmeRio's principal searcher factories. The element may name the searcher class
 * (searcherClass) and the searcher's configuration file (confPath, relative to the product root).
 */
public abstract class ZalmerioPrincipalSearcherFactory extends AbstractPrincipalSearcheFactory
{
	protected static Logger log = Logger.getLogger(ZalmerioPrincipalSearcherFactory.class);

	protected static final String SEARCHER_CLASS_ATT = "searcherClass";
	protected static final String CONF_PATH_ATT = "confPath";

	protected String searcherClass;
	protected String confPath;

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		searcherClass = XMLUtil.getAttribute(elem, SEARCHER_CLASS_ATT, "");
		// Whitespace-only values are normalized to null, so later code only needs to test for
		// null.
		if (searcherClass.trim().length() == 0)
			searcherClass = null;
		confPath = XMLUtil.getAttribute(elem, CONF_PATH_ATT, "");
		if (confPath.trim().length() == 0)
			confPath = null;
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		// searcherClass is always written, as an empty value when unset, while confPath is omitted
		// when unset. Both read back as null after a round trip.
		elem.setAttribute(SEARCHER_CLASS_ATT, searcherClass == null ? "" : searcherClass);
		if (confPath != null)
			elem.setAttribute(CONF_PATH_ATT, confPath);
	}

	/**
	 * @return an instance of the configured searcher class, or the default searcher
	 */
	protected PrincipalSearcher createPrincipalSearcherInstance()
	{
		// If the object built for the configured class is not a PrincipalSearcher (instanceof is
		// false for null too), the result is null and an error is logged. The default searcher is
		// not tried in that case.
		if (searcherClass != null)
		{
			Object obj = ClassResourceManager.createObject(searcherClass);
			if (obj instanceof PrincipalSearcher)
				return (PrincipalSearcher) obj;
			log.error("Failed to create principal searcher " + searcherClass);
			return null;
		}
		return createDefaultPrincipalSearcherIndtance();
	}

	/**
	 * @return the searcher used when no class is configured; none by default
	 */
	protected PrincipalSearcher createDefaultPrincipalSearcherIndtance()
	{
		return null;
	}

	public String getConfPath()
	{
		return confPath;
	}

	public void setConfPath(String confPath)
	{
		this.confPath = confPath;
	}

	public String getSearcherClass()
	{
		return searcherClass;
	}

	public void setSearcherClass(String searcherClass)
	{
		this.searcherClass = searcherClass;
	}

	public String toString()
	{
		return getName();
	}
}

/*
 * Abstract base of repositories. It fixes the tag name that Configurator asks for and leaves to
 * subclasses the lookups by query and by type and id, the listing of infos and the update of a
 * log.
 */
package zalmerio.eye.repository;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.util.Configurator;

/**
 * A repository of ready made objects (logs...) that wizards take their configurations from. It is
 * configured from a DataRepository element naming its class (classKey).
 */
public abstract class DataRepository extends Configurator
{
	public static final String DATA_REPOSITORY_TAG = "DataRepository";

	/**
	 * Returns the same constant for every subclass that does not override it.
	 */
	public String getTagName()
	{
		return DATA_REPOSITORY_TAG;
	}

	/**
	 * @return the object the query asks for, or null when there is none
	 */
	public abstract Object getObject(RepositoryQuery repQuery);

	/**
	 * @return the object of the given type (Log...) and id, or null
	 */
	public abstract Object getRepositoryObjectByTypeAndId(String type, String id);

	/**
	 * @return the infos of all the objects of the repository
	 */
	public abstract RepositoryInfo[] getAllInfos();

	/**
	 * Updates the log from the repository's log of the same repository info.
	 * @return the updated log
	 */
	public abstract LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, boolean overridePattern);
}

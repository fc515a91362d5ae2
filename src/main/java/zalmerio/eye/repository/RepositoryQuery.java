/*
 * Wraps a single repository info, given at construction and replaceable through the setter.
 */
package zalmerio.eye.repository;

/**
 * A query of a data repository: the repository info (type and id) of the wanted object.
 */
public class RepositoryQuery
{
	/**
	 * May be null; nothing here checks it.
	 */
	protected RepositoryInfo repInfo;

	public RepositoryQuery(RepositoryInfo repInfo)
	{
		this.repInfo = repInfo;
	}

	public RepositoryInfo getRepInfo()
	{
		return repInfo;
	}

	public void setRepInfo(RepositoryInfo repInfo)
	{
		this.repInfo = repInfo;
	}
}

/*
 * Adds the project key; getComponents and getVersions of the service take a project key as their
 * second argument.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A JIRA project (the remote bean of the JIRA SOAP service)
 */
public class RemoteProject extends RemoteDescribedEntity
{
	private static final long serialVersionUID = 1L;

	protected String key;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}
}

/*
 * Base of the named beans. The SOAP stub writes id and name from the getters and fills them back
 * through setId and setName.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A remote bean of the JIRA SOAP service with an id and a name
 */
public class RemoteEntity implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}

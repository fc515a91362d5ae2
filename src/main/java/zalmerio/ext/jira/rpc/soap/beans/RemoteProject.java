package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A JIRA project (the remote bean of the JIRA SOAP service)
 */
public class RemoteProject implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String key;
	protected String name;
	protected String description;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}

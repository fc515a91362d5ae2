/*
 * Adds only a description to the inherited id and name; replies fill it through setDescription,
 * matched by element name.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A remote bean of the JIRA SOAP service with an id, a name and a description
 */
public class RemoteDescribedEntity extends RemoteEntity
{
	private static final long serialVersionUID = 1L;

	protected String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}

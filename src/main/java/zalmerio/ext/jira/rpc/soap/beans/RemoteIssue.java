/*
 * Carries an issue into createIssue and back from createIssue and getIssue. Unlike the named
 * beans, it does not extend RemoteEntity and declares its own id. The SOAP stub writes each getter
 * as an element named after it, for example getAffectsVersions as affectsVersions, and reads reply
 * elements back through the setter of the same name, so renaming a property also changes its wire
 * name.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A JIRA issue (the remote bean of the JIRA SOAP service)
 */
public class RemoteIssue implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String key;
	protected String project;
	protected String type;
	protected String summary;
	protected String priority;
	protected String assignee;
	protected String reporter;
	protected String description;
	/**
	 * Both arrays stay null until set, and a null array is sent as a nil element.
	 */
	protected RemoteComponent[] components;
	protected RemoteVersion[] affectsVersions;
	/**
	 * Starts empty rather than null, so a new issue sends a string array of length 0 instead of a
	 * nil value.
	 */
	protected String[] attachmentNames = new String[0];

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

	public String getProject()
	{
		return project;
	}

	public void setProject(String project)
	{
		this.project = project;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public String getAssignee()
	{
		return assignee;
	}

	public void setAssignee(String assignee)
	{
		this.assignee = assignee;
	}

	public String getReporter()
	{
		return reporter;
	}

	public void setReporter(String reporter)
	{
		this.reporter = reporter;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public RemoteComponent[] getComponents()
	{
		return components;
	}

	public void setComponents(RemoteComponent[] components)
	{
		this.components = components;
	}

	public RemoteVersion[] getAffectsVersions()
	{
		return affectsVersions;
	}

	public void setAffectsVersions(RemoteVersion[] affectsVersions)
	{
		this.affectsVersions = affectsVersions;
	}

	public String[] getAttachmentNames()
	{
		return attachmentNames;
	}

	public void setAttachmentNames(String[] attachmentNames)
	{
		this.attachmentNames = attachmentNames;
	}

}

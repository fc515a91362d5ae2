/*
 * Pairs the name a file should have in the issue with its path on this server; both are plain
 * settable strings.
 */
package zalmerio.eye.issuetracking.util;

/**
 * A file attached to a new issue: its name in the issue and its full path on this server
 */
public class IssueTrackingAttachment
{
	protected String name;
	protected String fullPath;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public void setFullPath(String fullPath)
	{
		this.fullPath = fullPath;
	}
}

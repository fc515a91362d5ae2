/*
 * Carries the input of one issue tracking client action: the action type string, the form
 * elements, the attachment list and an issue key. It is a data holder. Its only rule is that
 * neither its initializer nor its setter leaves the attachments list null.
 */
package zalmerio.eye.issuetracking.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to an issue tracking client: the action (IssueTrackingClient.ACTION_TYPE_*), the UI
 * elements holding the values of the issue (the client's current elements when none are set), the
 * files to attach and, after an issue was created, its key.
 */
public class IssueTrackingClientActionRequest
{
	protected String actionType;
	/**
	 * Left null until it is set, unlike attachments.
	 */
	protected List actionElements;
	protected List attachments = new ArrayList();
	protected String issueKey;

	public String getActionType()
	{
		return actionType;
	}

	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}

	public List getActionElements()
	{
		return actionElements;
	}

	public void setActionElements(List actionElements)
	{
		this.actionElements = actionElements;
	}

	public List getAttachments()
	{
		return attachments;
	}

	public void setAttachments(List attachments)
	{
		// Null is replaced by an empty list, so callers can iterate the attachments without a null
		// check.
		this.attachments = attachments != null ? attachments : new ArrayList();
	}

	public String getIssueKey()
	{
		return issueKey;
	}

	public void setIssueKey(String issueKey)
	{
		this.issueKey = issueKey;
	}
}

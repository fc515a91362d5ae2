/*
 * Collects the outcome of one client action: a success flag, error messages, the elements to
 * display next, and, for a created issue, its key and a URL to it.
 */
package zalmerio.eye.issuetracking.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an issue tracking client's action: success (until a failure is set), the error
 * messages, the UI elements to show next, and for a created issue its key and the URL that opens it.
 */
public class IssueTrackingClientActionResult
{
	/**
	 * Starts true, so a result counts as successful until setSuccessful(false) is called. Adding
	 * an error does not change this flag.
	 */
	protected boolean successful = true;
	protected List errors = new ArrayList();
	protected List actionElements;
	protected String issueKey;
	protected String gotoURL;

	public boolean isSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean successful)
	{
		this.successful = successful;
	}

	/**
	 * Null messages are skipped. Duplicate messages are kept, in the order they were added.
	 */
	public void addError(String error)
	{
		if (error != null)
			errors.add(error);
	}

	public List getErrors()
	{
		return errors;
	}

	public List getActionElements()
	{
		return actionElements;
	}

	public void setActionElements(List actionElements)
	{
		this.actionElements = actionElements;
	}

	public String getIssueKey()
	{
		return issueKey;
	}

	public void setIssueKey(String issueKey)
	{
		this.issueKey = issueKey;
	}

	public String getGotoURL()
	{
		return gotoURL;
	}

	public void setGotoURL(String gotoURL)
	{
		this.gotoURL = gotoURL;
	}
}

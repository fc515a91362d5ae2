/*
 * Plain holder for a search request: an action string, the user's context, and two run flags,
 * doRunOverTime and doRunLogsResults, that start true. The no-argument and two-argument
 * constructors keep those defaults. Only the four-argument constructor or the setters change them.
 */
package zalmerio.eye.search;

import zalmerio.eye.site.UserContext;

/*
 * Minimize search model request objects
 */
public class SearchModelRequest
{
	protected String action = null;
	
	protected UserContext userContext = null;
	
	protected boolean doRunOverTime = true;
	
	protected boolean doRunLogsResults = true;
	
	public SearchModelRequest()
	{
		;
	}
	
	public SearchModelRequest(String action, UserContext userContext)
	{
		this.action = action;
		this.userContext = userContext;
	}
	
	/**
	 * Sets both flags explicitly; passing true for both keeps the behaviour of the shorter
	 * constructors.
	 */
	public SearchModelRequest(String action, UserContext userContext, boolean doRunOverTime, boolean doRunLogsResults)
	{
		this.action = action;
		this.userContext = userContext;
		this.doRunOverTime = doRunOverTime;
		this.doRunLogsResults = doRunLogsResults;
	}
	

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isDoRunOverTime() {
		return doRunOverTime;
	}

	public void setDoRunOverTime(boolean doRunOverTime) {
		this.doRunOverTime = doRunOverTime;
	}

	public boolean isDoRunLogsResults() {
		return doRunLogsResults;
	}

	public void setDoRunLogsResults(boolean doRunLogsResults) {
		this.doRunLogsResults = doRunLogsResults;
	}

}

/*
 * Carries the inputs of one search model request as a mutable bean whose getters and setters do no
 * checks, so null strings and unset times pass through exactly as given.
 */
package zalmerio.eye.search.ui;

import zalmerio.eye.site.UserContext;

public class SearchModelRequest {

	protected UserContext userContext;
	
	protected String searchQuery;
	
	protected String fixedInterval;
	
	/**
	 * Start and end are plain longs with no unit or ordering enforced here; both stay 0 until set.
	 */
	protected long startTime;
	
	protected long endTime;
	
	protected boolean isSavedSearchActivation;

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getFixedInterval() {
		return fixedInterval;
	}

	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isSavedSearchActivation() {
		return isSavedSearchActivation;
	}

	public void setSavedSearchActivation(boolean isSavedSearchActivation) {
		this.isSavedSearchActivation = isSavedSearchActivation;
	}
	
}

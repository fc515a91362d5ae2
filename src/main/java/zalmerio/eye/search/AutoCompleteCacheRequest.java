/*
 * A request bean of two user contexts and six flags, one per kind of entry. Every flag starts
 * true, so a new request asks for every kind and a caller turns off the ones it does not want.
 * Both contexts start null and are left for the caller to set.
 */
package zalmerio.eye.search;

import zalmerio.eye.site.UserContext;

/**
 * Which auto-complete entries to collect, for which user (and the owner whose saved searches and
 * history are used, when another user's).
 */
public class AutoCompleteCacheRequest {

	/**
	 * The requesting user; nothing here checks it for null.
	 */
	protected UserContext userContext;

	/**
	 * Null unless set; nothing here falls back to userContext when it is null.
	 */
	protected UserContext ownerUserContext;

	protected boolean includeLogs = true;

	protected boolean includeFolders = true;

	protected boolean includeApplications = true;

	protected boolean includeServers = true;

	/**
	 * These last two flags cover the kinds that the class comment ties to the owner context.
	 */
	protected boolean includeSearchHistory = true;

	protected boolean includeSavedSearches = true;

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserContext getOwnerUserContext() {
		return ownerUserContext;
	}

	public void setOwnerUserContext(UserContext ownerUserContext) {
		this.ownerUserContext = ownerUserContext;
	}

	public boolean isIncludeLogs() {
		return includeLogs;
	}

	public void setIncludeLogs(boolean includeLogs) {
		this.includeLogs = includeLogs;
	}

	public boolean isIncludeFolders() {
		return includeFolders;
	}

	public void setIncludeFolders(boolean includeFolders) {
		this.includeFolders = includeFolders;
	}

	public boolean isIncludeApplications() {
		return includeApplications;
	}

	public void setIncludeApplications(boolean includeApplications) {
		this.includeApplications = includeApplications;
	}

	public boolean isIncludeServers() {
		return includeServers;
	}

	public void setIncludeServers(boolean includeServers) {
		this.includeServers = includeServers;
	}

	public boolean isIncludeSearchHistory() {
		return includeSearchHistory;
	}

	public void setIncludeSearchHistory(boolean includeSearchHistory) {
		this.includeSearchHistory = includeSearchHistory;
	}

	public boolean isIncludeSavedSearches() {
		return includeSavedSearches;
	}

	public void setIncludeSavedSearches(boolean includeSavedSearches) {
		this.includeSavedSearches = includeSavedSearches;
	}

}

/*
 * Creates the logs resources manager on first use and drops it on dispose.
 */
package zalmerio.eye.search.resources;

/**
 * The resources one search holds (the logs it opened), released on dispose.
 */
public class SearchResourcesManager {

	protected SearchLogsResourcesManager logsResourcesManager;

	/**
	 * Does nothing once a manager exists, so repeated calls create and init only one manager.
	 */
	public void init() {
		if (logsResourcesManager == null) {
			logsResourcesManager = new SearchLogsResourcesManager();
			logsResourcesManager.init();
		}
	}

	public SearchLogsResourcesManager getLogsResourcesManager() {
		if (logsResourcesManager == null)
			init();
		return logsResourcesManager;
	}

	public void dispose() {
		if (logsResourcesManager != null) {
			logsResourcesManager.dispose();
			// Cleared after dispose, so a later getLogsResourcesManager builds and inits a fresh
			// one instead of returning the disposed one.
			logsResourcesManager = null;
		}
	}
}

/*
 * Describes one tab of the main view with its ids, name, view urls, online flag and owning user
 * context. It records when the tab was last used, so a model can order tabs by age. Ids come from
 * a class-wide counter taken under the class lock. verify always reports true and dispose does
 * nothing here; subclasses that hold data can override them.
 */
package zalmerio.eye.site.main;

import zalmerio.eye.site.UserContext;

/**
 * A tab of the user's main view: its id, the id of the data it shows (a log id, ...), its name,
 * the pages that show and remove it, and the time it was last used (see MainViewModel, which
 * drops the least recently used tabs).
 */
public class MainViewTabModel {

	/**
	 * Shared by every tab and only touched under the MainViewTabModel class lock, so concurrent
	 * constructors never get the same number.
	 */
	private static long idCounter = 0;

	protected String id;
	protected String dataId;
	protected String displayName = "";
	protected String mainViewUrl = "";
	protected String removeViewUrl = "";
	/**
	 * Set when the tab is made; only updateUseStatus moves it forward.
	 */
	protected long lastUsed = System.currentTimeMillis();
	/**
	 * A tab starts online; updateOfflineStatus and updateOnlineStatus switch it.
	 */
	protected boolean online = true;
	protected UserContext userContext;

	/**
	 * Every tab gets a unique id; a new tab counts as used when it is made, so that the model
	 * does not drop it as the least recently used one when it is added
	 */
	public MainViewTabModel() {
		synchronized (MainViewTabModel.class) {
			// The timestamp alone could repeat within one millisecond, and the counter keeps ids
			// apart: two tabs made at time 1000 get tab_1000_0 and tab_1000_1.
			id = "tab_" + System.currentTimeMillis() + "_" + (idCounter++);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMainViewUrl() {
		return mainViewUrl;
	}

	public void setMainViewUrl(String mainViewUrl) {
		this.mainViewUrl = mainViewUrl;
	}

	public String getRemoveViewUrl() {
		return removeViewUrl;
	}

	public void setRemoveViewUrl(String removeViewUrl) {
		this.removeViewUrl = removeViewUrl;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	/**
	 * Marks the tab as used now
	 */
	public void updateUseStatus() {
		lastUsed = System.currentTimeMillis();
	}

	public void updateOnlineStatus() {
		online = true;
	}

	public void updateOfflineStatus() {
		online = false;
	}

	public boolean isOnline() {
		return online;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * Returns if the data of the tab still exists; a plain tab always does
	 */
	public boolean verify() {
		return true;
	}

	/**
	 * Releases what the tab holds; a plain tab holds nothing
	 */
	public void dispose() {
	}
}

/*
 * Holds, for one application component, the page last used and the selected tab. Both are public
 * fields that start as null.
 */
package zalmerio.eye.site;

/**
 * What the user's view keeps of one application component: the page last used in it and its
 * selected tab (see ViewContext).
 */
public class AppViewContext {

	public String page = null;

	public String selectedTab = null;

	public String getPage() {
		return page;
	}

	public String getSelectedTab() {
		return selectedTab;
	}
}

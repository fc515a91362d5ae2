/*
 * Carries the context a display item is rendered with, as three independent values set one by one
 * through setters. Nothing here is checked or derived, and each value stays null until it is set,
 * so rendering code must allow for any of them being absent.
 */
package zalmerio.eye.util.ui.html;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.portal.UserPortalLbmRequest;

/**
 * What display items are rendered for: the user, the main selection of the page, and the user's
 * last portal request (whose values the items show again).
 */
public class HtmlDisplayItemRepresentationRequest
{
	protected UserContext userContext;
	protected String mainSelection;
	protected UserPortalLbmRequest lastUserPortalLbmRequest;

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	/**
	 * @return the selected value of the page's main selection item, or null
	 */
	public String getMainSelection()
	{
		return mainSelection;
	}

	public void setMainSelection(String mainSelection)
	{
		this.mainSelection = mainSelection;
	}

	public UserPortalLbmRequest getLastUserPortalLbmRequest()
	{
		return lastUserPortalLbmRequest;
	}

	public void setLastUserPortalLbmRequest(UserPortalLbmRequest lastUserPortalLbmRequest)
	{
		this.lastUserPortalLbmRequest = lastUserPortalLbmRequest;
	}
}

/*
 * Holds one wizard page as a page id plus an action flag, and both can be changed after
 * construction. Equality and hashing look only at the page id, so two pages with the same id but
 * different action flags are equal and collide in sets and maps.
 */
package zalmerio.eye.site;

/**
 * A page of a WizardUIController: its id (the page url) and whether it is an action page (a page
 * that does the work of a step and is skipped when going backward). Pages are equal by id.
 */
public class WizardUIControllerPage {

	protected String pageId;

	/**
	 * False unless the two-argument constructor or setAction sets it.
	 */
	protected boolean action = false;

	public WizardUIControllerPage(String pageId) {
		this.pageId = pageId;
	}

	public WizardUIControllerPage(String pageId, boolean action) {
		this.pageId = pageId;
		this.action = action;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isAction() {
		return action;
	}

	public void setAction(boolean action) {
		this.action = action;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof WizardUIControllerPage)) {
			return false;
		}
		String other = ((WizardUIControllerPage) obj).pageId;
		// Null-safe: two pages whose ids are both null are equal.
		return pageId == null ? other == null : pageId.equals(other);
	}

	public int hashCode() {
		// Hashes the same field that equals compares, so equal pages hash alike; a null id hashes
		// to 0.
		return pageId == null ? 0 : pageId.hashCode();
	}

	public String toString() {
		return pageId;
	}
}

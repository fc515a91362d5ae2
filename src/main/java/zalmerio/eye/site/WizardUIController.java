package zalmerio.eye.site;

import java.util.HashMap;

/**
 * This controller manages the navigation between wizard pages, including action pages, which are
 * navigated like any other wizard form page but skipped when going backward.
 */
public class WizardUIController {
	protected String type = "unknown";

	protected String cancelUrl;

	protected WizardUIControllerPage[] pages;
	/**
	 * Keyed by page object, while idsToPage is keyed by id; getPageIndex goes from id to page to
	 * index.
	 */
	protected HashMap idsToPageIndex = new HashMap();

	protected HashMap idsToPage = new HashMap();
	/**
	 * -1 means no current page; setPages resets it to 0, or to -1 when there are no pages.
	 */
	protected int position = -1;

	/**
	 * Creates a new empty WizardUIController
	 */
	public WizardUIController() {
	}

	/**
	 * Creates a new WizardUIController with pages
	 */
	public WizardUIController(WizardUIControllerPage pages[]) {
		setPages(pages);
	}

	/**
	 * Creates a new WizardUIController with pages
	 */
	public WizardUIController(WizardUIControllerPage pages[], String type) {
		setPages(pages);
		setType(type);
	}

	/**
	 * Resets all configuration and cleaning all internal datas. Returns this controller to the initial
	 * state that is equivalent to same state of a new controller.
	 * 
	 */
	public void reset() {
		type = "unknown"; //$NON-NLS-1$
		cancelUrl = null;

		pages = null;
		idsToPageIndex.clear();
		idsToPage.clear();
		position = -1;
	}

	// ***************** adding/ back/forward WizardUIControllerPage

	/**
	 * Sets all pages to the wizard. If has previous pages, they gonna be removed.
	 * 
	 * 
	 * @param pages
	 *            the wizard pages
	 */
	public void setPages(WizardUIControllerPage[] pages) {
		this.pages = pages;
		idsToPageIndex.clear();
		idsToPage.clear();
		// Replacing the pages always resets the cursor, so callers that keep a cursor must set it
		// again afterwards.
		if (pages != null && pages.length > 0) {
			position = 0;
			for (int i = 0; i < pages.length; i++) {
				initPage(pages[i], i);
			}
		} else
			position = -1;
	}

	/**
	 * Adds more wizard pages after the current position of the cursor, keeping their order. If the
	 * wizard has no pages yet, the given pages become the wizard pages.
	 * 
	 * @param pages
	 *            the pages to add to the wizard
	 */
	public void addPages(WizardUIControllerPage[] pages) {
		if (this.pages == null || this.pages.length == 0) {
			setPages(pages);
			return;
		} else {
			// Inserted in reverse because each addPage puts its page right after the cursor and
			// leaves the cursor in place. With cursor 1 and pages A, B, page B goes to index 2,
			// then A goes to 2 and pushes B to 3.
			for (int i = pages.length; --i >= 0;) {
				addPage(pages[i]);
			}
		}
	}

	protected void initPage(WizardUIControllerPage page, int index) {
		String pageId = getPageId(page);
		// Pages with a null or empty id stay in the array but can't be found by id.
		if (pageId != null && pageId.length() > 0) {
			idsToPageIndex.put(page, new Integer(index));
			idsToPage.put(pageId, page);
		}
	}

	protected String getPageId(WizardUIControllerPage page) {
		return page.getPageId();
	}

	/**
	 * @return Returns the pagesCount.
	 */
	public int getPagesCount() {
		return pages == null ? 0 : pages.length;
	}

	/**
	 * @return Returns the page at the given index, or <code>null</code> if the index is out of range.
	 */
	public WizardUIControllerPage getPageAt(int index) {
		return pages != null && index >= 0 && index < pages.length ? pages[index] : null;
	}

	/**
	 * @return Returns the current position cursor.
	 */
	public int getCurrentPosition() {
		return position;
	}

	/**
	 * sets the current position cursor.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public void updatePageId(String pageId) {
		int pos = getPageIndex(pageId);
		if (pos >= 0)
			setPosition(pos);
	}

	/**
	 * Gets the index of the page with the given id
	 * 
	 * @param pageId
	 *            identifies the page
	 * @return the page index or -1 if no such page exists
	 */
	public int getPageIndex(String pageId) {
		WizardUIControllerPage page = (WizardUIControllerPage) idsToPage.get(pageId);
		if (page == null)
			return -1;
		Integer positionInt = (Integer) idsToPageIndex.get(page);
		if (positionInt != null)
			return positionInt.intValue();
		else
			return -1;
	}

	/**
	 * Gets if a page exists on the wizard pages or not
	 * 
	 * @param pageId
	 *            the page id to search on the wizard
	 * @return <code>true</code> if a page is on the wizard with the given id or <code>false</code>
	 *         otherwise
	 */
	public boolean containsPageById(String pageId) {
		// The lookup key is a new page built from the id, so a match depends on how
		// WizardUIControllerPage defines equals and hashCode.
		return idsToPageIndex.containsKey(new WizardUIControllerPage(pageId));
	}

	/**
	 * Add a page to the wizard pages. This page is added right after the current position of the
	 * cursor. If the current position of the cursor is -1, the page is added as the first page of the
	 * wizard.
	 * 
	 * @param page
	 *            the page to be added to the wizard pages
	 */
	public void addPage(WizardUIControllerPage page) {
		String pageId = getPageId(page);
		if (pageId != null) {
			if (!containsPageById(pageId)) {
				int pos = 0;
				if (position >= 0) {
					pos = position + 1;
				}
				// creates 1 new page (+1) and copy its value
				WizardUIControllerPage newPages[] = new WizardUIControllerPage[pages.length + 1];
				// copy old pages
				System.arraycopy(pages, 0, newPages, 0, pos);
				// add new one
				newPages[pos] = page;
				// copy the rest
				System.arraycopy(pages, pos, newPages, pos + 1, pages.length - pos);
				// setPages moved the cursor to 0, so it is restored here. With cursor 2 the page
				// lands at 3 and the cursor returns to 2; with cursor -1 it lands at 0 and the
				// cursor returns to -1.
				setPages(newPages);
				// the cursor stays on the page before the added one
				setPosition(pos - 1);
			}
		}
	}

	/**
	 * Removes a page given by its id
	 * 
	 * @param pageId
	 *            the page id to remove
	 */
	public void removePageById(String pageId) {
		if (pageId != null) {
			if (containsPageById(pageId)) {
				int currPos = position;
				int pos = getPageIndex(pageId);
				if (pos >= 0) {
					// removes 1
					WizardUIControllerPage newPages[] = new WizardUIControllerPage[pages.length - 1];
					// copy old pages
					System.arraycopy(pages, 0, newPages, 0, pos);
					System.arraycopy(pages, pos + 1, newPages, pos, pages.length - pos - 1);
					setPages(newPages);
					// The cursor moves back one when the removed page was at or before it, but not
					// below 0. Cursor 3 with index 1 removed gives 2; cursor 0 with index 0
					// removed stays 0, now on the next page.
					if (currPos >= pos && currPos > 0) { // if cursor is set after removed page place
						setPosition(currPos - 1);
					} else
						setPosition(currPos);
				}
			}
		}
	}

	/**
	 * Gets the backward page id, or null if backward page doesn't exists. Action pages are ignored.
	 * 
	 * @return the backward page id or <code>null</code> if doesnt exists a backward page
	 */
	public String getBackwardPage() {
		WizardUIControllerPage p = null;
		// Walks from position - 1 down to 0. Returns null when position is 0 or less, or when
		// every earlier page is an action page.
		for (int i = 1; i <= position; i++) {
			p = getPageAt(position - i);
			if (p == null || p.isAction())
				continue; // jump the action page
			else
				return p.getPageId();
		}
		return null;
	}

	/**
	 * Gets the forward page id, or null if forward page doesn't exists
	 * 
	 * @return the forward page id or <code>null</code> if doesnt exists a forward page
	 */
	public String getForwardPage() {
		// Action pages are not skipped going forward.
		WizardUIControllerPage p = getPageAt(position + 1);
		if (p != null)
			return p.getPageId();
		return null;
	}

	/**
	 * @return Returns the cancelUrl.
	 */
	public String getCancelUrl() {
		return cancelUrl;
	}

	/**
	 * @param cancelUrl
	 *            The cancelUrl to set.
	 */
	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	// the type is not used by this class; it identifies the controller
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

}

/*
 * Holds the page of a search view to show, starting at 0.
 */
package zalmerio.eye.search.ui.model;

/**
 * Which page of a search view to show.
 */
public class SearchUIQuery {

	protected int page = 0;

	public SearchUIQuery() {
	}

	public SearchUIQuery(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}

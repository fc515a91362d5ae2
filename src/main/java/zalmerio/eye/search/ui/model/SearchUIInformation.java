/*
 * Holds a search view's paging defaults: 20 records per page, 10 paging links, no fetch limit and
 * oldest first.
 */
package zalmerio.eye.search.ui.model;

/**
 * The paging settings of a search view: records per page, paging links shown, the most records to
 * fetch (-1: no limit) and the order of the events.
 */
public class SearchUIInformation {

	protected int recordsPerPage = 20;

	protected int maxPagingLinks = 10;

	/**
	 * -1 means no limit.
	 */
	protected long maxRecordsToFetch = -1;

	/**
	 * False lists events oldest first; true lists newest first.
	 */
	protected boolean sortFromNewestToOldest = false;

	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public int getMaxPagingLinks() {
		return maxPagingLinks;
	}

	public void setMaxPagingLinks(int maxPagingLinks) {
		this.maxPagingLinks = maxPagingLinks;
	}

	public long getMaxRecordsToFetch() {
		return maxRecordsToFetch;
	}

	public void setMaxRecordsToFetch(long maxRecordsToFetch) {
		this.maxRecordsToFetch = maxRecordsToFetch;
	}

	public boolean isSortFromNewestToOldest() {
		return sortFromNewestToOldest;
	}

	public void setSortFromNewestToOldest(boolean sortFromNewestToOldest) {
		this.sortFromNewestToOldest = sortFromNewestToOldest;
	}
}

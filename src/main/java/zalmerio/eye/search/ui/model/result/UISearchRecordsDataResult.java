/*
 * Lists a search's events for an events view.
 */
package zalmerio.eye.search.ui.model.result;

/**
 * The events (records) of a search, as shown in an events view.
 */
public class UISearchRecordsDataResult extends UISearchDataResult {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the number of events held
	 */
	public int getEventsCount() {
		// A null event list counts as 0 instead of throwing.
		return getSearchResultEvents() == null ? 0 : getSearchResultEvents().size();
	}
}

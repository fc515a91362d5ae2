/*
 * Carries the events from one next/prev step.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * The events a next/prev operation over a search result model returned.
 */
public class SearchDataModelOperationResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	protected SearchDataModelEvent[] dataEvents = new SearchDataModelEvent[0];

	public SearchDataModelEvent[] getDataEvents() {
		return dataEvents;
	}

	public void setDataEvents(SearchDataModelEvent[] dataEvents) {
		// Null becomes an empty array, so getDataEvents never returns null.
		this.dataEvents = dataEvents == null ? new SearchDataModelEvent[0] : dataEvents;
	}
}

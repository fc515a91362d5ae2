/*
 * Presents the events one step returned as a single event.
 */
package zalmerio.eye.search.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several events returned by one step, seen as one event (of the first one's meta and time).
 */
public class SearchDataModelMultiRecordEvent extends SearchDataModelEvent {

	private static final long serialVersionUID = 1L;

	protected List events = new ArrayList();

	/**
	 * With null or empty input, the result has no events and keeps default meta and times.
	 * Otherwise meta, time and start come from the first event, end comes from the last, and the
	 * count is the array length. For [a(start 10, end 20), b(start 30, end 40)] the span is 10 to
	 * 40, assuming the array is in time order.
	 */
	public static SearchDataModelMultiRecordEvent createSearchDataModelMultiRecordEvent(SearchDataModelEvent[] events) {
		SearchDataModelMultiRecordEvent result = new SearchDataModelMultiRecordEvent();
		if (events != null && events.length > 0) {
			result.events.addAll(Arrays.asList(events));
			result.setMeta(events[0].getMeta());
			result.setTime(events[0].getTime());
			result.setStartTime(events[0].getStartTime());
			result.setEndTime(events[events.length - 1].getEndTime());
			result.setEventsCount(events.length);
		}
		return result;
	}

	public List getEvents() {
		return events;
	}

	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		// Delegates only to the first event; with no events it returns null.
		return events.isEmpty() ? null : ((SearchDataModelEvent) events.get(0)).getDataBySimpleMeta(metaQuery);
	}
}

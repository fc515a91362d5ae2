/*
 * Orders time-slot events by start time, then end time.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.io.Serializable;
import java.util.Comparator;

import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * Orders time-slot events by their start time (then end time).
 */
public class SearchResultOverTimeComparator implements Comparator, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(Object o1, Object o2) {
		SearchDataModelEvent e1 = (SearchDataModelEvent) o1;
		SearchDataModelEvent e2 = (SearchDataModelEvent) o2;
		// The earlier start wins. When starts are equal, the earlier end wins. For example, slots
		// (0,60) and (0,30) order (0,30) first. A result of 0 only when both times match.
		if (e1.getStartTime() != e2.getStartTime())
			return e1.getStartTime() < e2.getStartTime() ? -1 : 1;
		if (e1.getEndTime() != e2.getEndTime())
			return e1.getEndTime() < e2.getEndTime() ? -1 : 1;
		return 0;
	}
}

/*
 * Groups events by id in a map of lists. A LinkedHashSet of ids keeps the order in which each id
 * was first seen.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The events read for the detection, grouped by the id (key value) they carry, each group in the
 * order the events were registered.
 */
public class EventsRepository {

	protected HashMap idToEvents = new HashMap();

	protected LinkedHashSet ids = new LinkedHashSet();

	public void addEvent(String id, EventWrapper event) {
		List list = (List) idToEvents.get(id);
		if (list == null) {
			list = new ArrayList();
			idToEvents.put(id, list);
			// An id enters the set only with its first event, so the set and the map keys stay
			// equal until clear.
			ids.add(id);
		}
		list.add(event);
	}

	public Set getAllregisteredIds() {
		// The live set is returned, so a later clear empties it for callers holding it.
		return ids;
	}

	/**
	 * @return the events of the id, an empty list when there is none
	 */
	public List getEventsById(String id) {
		List list = (List) idToEvents.get(id);
		// The empty list is new and not stored, so adding to it registers nothing.
		return list == null ? new ArrayList() : list;
	}

	public void clear() {
		idToEvents.clear();
		ids.clear();
	}
}

/*
 * Compares two events by getTime, so sorting puts the oldest first.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders events by time, oldest first.
 */
public class SearchDataModelEventTimeComparator implements Comparator, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(Object o1, Object o2) {
		long t1 = ((SearchDataModelEvent) o1).getTime();
		long t2 = ((SearchDataModelEvent) o2).getTime();
		// Compares instead of subtracting, so no overflow occurs. For example, times 5 and 9 give
		// -1.
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}
}

/*
 * Orders search events by the value each holds for one column, for use as a sort comparator. Null
 * events and null values sort after all others, and Double NaN values sink below real numbers.
 * These placements are returned before the direction flag is applied, so they stay at the bottom
 * in descending order too. String and non-Comparable values compare case-insensitively by their
 * text, and other values use their own compareTo.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.util.Comparator;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataModelEventComparator implements Comparator {
	protected SearchComputationColumnInfo column = null;
	protected boolean forward = true;

	public SearchDataModelEventComparator() {
	}

	public SearchDataModelEventComparator(SearchComputationColumnInfo column, boolean forward){
		this.column = column;
		this.forward = forward;
	}

	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}

		if (o1 == null) {
			return 1;
		}

		if (o2 == null) {
			return -1;
		}

		SearchDataModelEvent event0 = (SearchDataModelEvent) o1;
		SearchDataModelEvent event1 = (SearchDataModelEvent) o2;

		// column must be set before comparing; the no-argument constructor leaves it null.
		Object obj0 = event0.getDataByMeta(column.getMetaQuery());
		Object obj1 = event1.getDataByMeta(column.getMetaQuery());

		if (obj0 == obj1) {
			return 0;
		}

		if (obj0 == null) {
			return 1;
		}

		if (obj1 == null) {
			return -1;
		}

		// handle NaN
		if (obj0 instanceof Double && obj1 instanceof Double) {
			boolean isNan0 = Double.isNaN((Double) obj0);
			boolean isNan1 = Double.isNaN((Double) obj1);

			if (isNan0 && isNan1) {
				return 0;
			}

			// move NaN data to the bottom of the list
			if (isNan0) {
				return 1;
			}

			// move NaN data to the bottom of the list
			if (isNan1) {
				return -1;
			}
		}

		int res = -1;

		// A Comparable obj0 compares against obj1 through its own compareTo, so both values need
		// compatible types.
		if (obj0 instanceof Comparable) {
			if (!(obj0 instanceof String)) {
				res = ((Comparable) obj0).compareTo(obj1);
			} else {
				res = obj0.toString().toLowerCase().compareTo(obj1.toString().toLowerCase());
			}
		} else {
			res = obj0.toString().toLowerCase().compareTo(obj1.toString().toLowerCase());
		}

		// A false forward flag negates the result; e.g. Integer 3 against 5 gives -1 forward and 1
		// backward.
		if (!isForward()) {
			res = -res;
		}

		return res;
	}

	public SearchComputationColumnInfo getColumn() {
		return column;
	}

	public void setColumn(SearchComputationColumnInfo column) {
		this.column = column;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}
}

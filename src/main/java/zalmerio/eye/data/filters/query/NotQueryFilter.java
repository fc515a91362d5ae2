/*
 * Inverts one nested filter: record acceptance and the search term's not flag are both flipped,
 * and update passes this filter's columns down.
 */
package zalmerio.eye.data.filters.query;

import zalmerio.eye.data.Record;
import zalmerio.eye.util.search.SearchTerm;

public class NotQueryFilter extends AbstractQueryFilter {

	private static final long serialVersionUID = -920263002049178340L;

	protected AbstractQueryFilter filter = null;

	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();
			if (result != null) {
				// The flag is toggled, not set, so a term already negated by a nested column
				// filter loses its negation.
				result.setNot(!result.isNot());
			}
		}

		return result;
	}


	public void update() {
		if (filter != null) {
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	public String toString() {
		return "(NOT " + (filter == null ? "" : (filter.toString() + ")"));
	}

	/**
	 * A missing nested filter rejects every record.
	 */
	public boolean isRecordAccepted(Record rec) {
		return filter == null ? false : (!filter.isRecordAccepted(rec));
	}

	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	/**
	 * The nested filter is cloned as well, so the copy does not share it with the original.
	 */
	protected Object clone() throws CloneNotSupportedException {
		NotQueryFilter filter = (NotQueryFilter)super.clone();
		if (this.filter != null) {
			filter.filter = (AbstractQueryFilter)this.filter.clone();
		}
		return filter;
	}
}

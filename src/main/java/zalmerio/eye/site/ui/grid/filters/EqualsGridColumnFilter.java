/*
 * A filter that accepts a value only when its text equals the filter text, using the case rule
 * inherited from the contain filter.
 */
package zalmerio.eye.site.ui.grid.filters;

import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

/**
 * The column filter of the values equal to the filter value (the contain filter's case rule and
 * link text).
 */
public class EqualsGridColumnFilter extends ContainGridColumnFilter {

	/**
	 * Checks whether object value equals the filter value
	 * 
	 * @param value
	 *            column object value
	 * @param filterData
	 *            filter data
	 * @return returns true if filter should be included
	 */
	public boolean accept(GridValue value, Object filterData) {
		// An empty cell never matches.
		if (value == null)
			return false;
		String txt = value.getGridText();
		// For link cells the packed grid text also holds the link and target, so the link name is
		// compared instead. For example, a link named 'Errors' matches the filter 'errors' when
		// the filter is not case sensitive.
		if (value instanceof LinkGridValue) {
			txt = ((LinkGridValue) value).getName();
		}
		String filter = filterData.toString();
		return caseSensitive ? txt.equals(filter) : txt.equalsIgnoreCase(filter);
	}

}

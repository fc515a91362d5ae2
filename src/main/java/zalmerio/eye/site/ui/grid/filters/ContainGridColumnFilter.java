package zalmerio.eye.site.ui.grid.filters;

import zalmerio.eye.site.ui.grid.GridColumnFilter;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

public class ContainGridColumnFilter extends GridColumnFilter {
	
	protected boolean caseSensitive = false;

	/**
	 * Checks whether object value contains filter value
	 * 
	 * @param value
	 *            column object value
	 * @param filterData
	 *            filter data
	 * @return returns true if filter should be included
	 */
	public boolean accept(GridValue value, Object filterData) {
		if (value == null)
			return false;
		String txt = value.getGridText();
		// Link values are matched on their name rather than on their grid text.
		if (value instanceof LinkGridValue) {
			txt = ((LinkGridValue) value).getName();
		}
		// filterData must not be null. An empty filter matches every value, since indexOf("") is
		// 0.
		String filter = filterData.toString();
		// Unless case sensitive, both sides are lower-cased, so the filter "bC" matches "Abc".
		if (!caseSensitive) {
			txt = txt.toLowerCase();
			filter = filter.toLowerCase();
		}
		if (txt.indexOf(filter) >= 0)
			return true;
		else
			return false;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}

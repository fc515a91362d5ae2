package zalmerio.eye.site.ui.grid.filters;

import zalmerio.eye.site.ui.grid.GridColumnFilter;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

public class EqualsGridColumnFilter extends GridColumnFilter {
	
	protected boolean caseSensitive = false;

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
		if (value == null)
			return false;
		String txt = value.getGridText();
		if (value instanceof LinkGridValue) {
			txt = ((LinkGridValue) value).getName();
		}
		String filter = filterData.toString();
		return caseSensitive ? txt.equals(filter) : txt.equalsIgnoreCase(filter);
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}

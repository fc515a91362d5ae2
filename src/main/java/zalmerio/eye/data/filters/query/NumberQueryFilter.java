/*
 * Adds numeric comparison to the string query filter. When exactly one column is resolved and
 * opType is a comparison or BETWEEN, update puts a NumberFilter on that column into the inherited
 * filter field.
 */
package zalmerio.eye.data.filters.query;

import zalmerio.eye.data.filters.NumberFilter;

public class NumberQueryFilter extends StringQueryFilter {

	private static final long serialVersionUID = 1310222057541155579L;
	
	public void update() {
		int op = getOpType();
		// Runs only while filter is still null, so the first suitable update decides which number
		// filter is used.
		if (filter == null && getFilterColumns() != null && getFilterColumns().length == 1 && op >= 4 && op <= 8) {  //<, <=, >, >=, between
			filter = createNumberFilter();
		}
	}
	
	/**
	 * Creates a number filter on the single filter column, or null if not applicable
	 */
	protected NumberFilter createNumberFilter() {
		int[] cols = getFilterColumns();
		if (cols != null && cols.length == 1) { //one column number filter
			// Maps opType 4 to 8 onto operator indexes 1 to 5, that is opType minus 3; e.g. opType
			// 6 (>) gives 3. Any other opType returns null.
			int opInd = -1;
			if (getOpType() == 4) {
				opInd = 1;
			} else if (getOpType() == 5) {
				opInd = 2;
			} else if (getOpType() == 6) {
				opInd = 3;
			} else if (getOpType() == 7) {
				opInd = 4;
			} else if (getOpType() == 8)  {
				opInd = 5;
			}
			
			if (opInd == -1) {
				return null;
			}

			return new NumberFilter(getEntry(), opInd, cols[0]);
		} else {
			return null;
		}
	}
}

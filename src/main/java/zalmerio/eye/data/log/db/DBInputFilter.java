/*
 * Holds a date range and the column it applies to; AbstractDbInputSource copies the column index
 * when the filter is set and treats it as active only with a column and at least one date.
 */
package zalmerio.eye.data.log.db;

import java.io.Serializable;
import java.util.Date;

/**
 * A date range an online database query is limited to: the date column index with the minimum
 * and maximum dates (either may be null).
 */
public class DBInputFilter implements Serializable {
	private static final long serialVersionUID = 2286785400640432385L;

	protected Date minDate;
	protected Date maxDate;
	/**
	 * -1 means no date column, which keeps the filter inactive.
	 */
	protected int dateIndex = -1;

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}
}

/*
 * Reuses the daily aggregation with a one-hour period, entry type 2 and the hourly SQL statements.
 */
package zalmerio.logic.data.aggregation;

import zalmerio.eye.media.db.DBMedia;

/**
 * The daily aggregation over one hour: the same work on the hourly statements and rows (entry
 * type 2).
 */
public class HourlyAggregationUnit extends DailyAggregationUnit {

    public HourlyAggregationUnit () {
    	super.setName ("HourlyAggregationUnit");
    }

	public long computeAggregationPeriod() {
		return 3600000; //1 hour in milisec 
	}

	protected int getEntryType() {
		return 2;
	}

	/**
	 * The hourly statement in place of the daily one the key names
	 */
	protected String getSql(DBMedia db, String key) {
		// Every occurrence of "Daily" in the key is swapped, so "xDaily" is looked up as
		// "xHourly". A key without it passes through unchanged.
		return super.getSql(db, key.replace("Daily", "Hourly"));
	}
}

/*
 * Runs the two daily-aggregation delete statements against a cutoff of the current time minus the
 * inherited keep period.
 */
package zalmerio.logic.data.cleaners;

/**
 * Deletes the daily aggregation rows (status and transaction) ended before the period to keep. The statements (SQL module "sweeper") run in one database transaction and are
 * given the time limit.
 */
public class DailyAggregationSweeper extends Sweeper
{
    protected static final String[] SQL_KEYS = { "deleteFromStatusAggDaily","deleteFromTransAggDaily" };

    public DailyAggregationSweeper()
    {
        this.className="zalmerio.logic.data.cleaners.DailyAggregationSweeper";
    }

    public void discardOldData()
    {
        deleteOlderThanTimeLimit(SQL_KEYS);
    }

    /**
     * @return the time (ms) before which data is deleted
     */
    public long computeTimeLimit()
    {
        // The cutoff moves with each run. For example, a keep period of 86,400,000 ms run at time
        // t removes what ended before t − 86,400,000.
        return System.currentTimeMillis() - getPeroidToKeep();
    }
}

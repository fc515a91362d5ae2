/*
 * Removes transactions in error and their dependent rows by running six statement keys against a
 * cutoff of the current time minus the keep period.
 */
package zalmerio.logic.data.cleaners;

/**
 * Deletes the transactions in error created before the period to keep, with their routines, edges and statuses. The statements (SQL module "sweeper") run in one database transaction and are
 * given the time limit.
 */
public class TransactionErrorSweeper extends Sweeper
{
    /**
     * Listed with the dependent tables first and the transaction table last; keep that order when
     * adding keys.
     */
    protected static final String[] SQL_KEYS = { "deleteErrorTransactions.statuses", "deleteErrorTransactions.routineStatuses", "deleteErrorTransactions.routines",
            "deleteErrorTransactions.edgeStatuses", "deleteErrorTransactions.edges", "deleteErrorTransactions" };

    public TransactionErrorSweeper()
    {
        this.className="zalmerio.logic.data.cleaners.TransactionErrorSweeper";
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
        // For example, a keep period of 604,800,000 ms run at time t removes error transactions
        // created before t − 604,800,000.
        return System.currentTimeMillis() - getPeroidToKeep();
    }
}

/*
 * Removes the transaction history and its dependent rows by running six statement keys against a
 * cutoff of the current time minus the keep period.
 */
package zalmerio.logic.data.cleaners;

/**
 * Deletes the transactions created before the period to keep, with their routines, edges and statuses. The statements (SQL module "sweeper") run in one database transaction and are
 * given the time limit.
 */
public class TransactionHistorySweeper extends Sweeper
{
    /**
     * Same shape as the error sweeper's keys: the dependent tables come first and the transaction
     * table last.
     */
    protected static final String[] SQL_KEYS = { "deleteTransactionHistory.statuses", "deleteTransactionHistory.routineStatuses", "deleteTransactionHistory.routines",
            "deleteTransactionHistory.edgeStatuses", "deleteTransactionHistory.edges", "deleteTransactionHistory" };

    public TransactionHistorySweeper()
    {
        this.className="zalmerio.logic.data.cleaners.TransactionHistorySweeper";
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
        // For example, a keep period of 259,200,000 ms run at time t removes history created
        // before t − 259,200,000.
        return System.currentTimeMillis() - getPeroidToKeep();
    }
}

package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

/**
 * Deletes the transactions created before the period to keep, with their routines, edges and statuses. The statements (SQL module "sweeper") run in one database transaction and are
 * given the time limit.
 */
public class TransactionHistorySweeper extends Sweeper
{
    protected static final String[] SQL_KEYS = { "deleteTransactionHistory" };

    public TransactionHistorySweeper()
    {
        this.className="zalmerio.logic.data.cleaners.TransactionHistorySweeper";
    }

    public void discardOldData()
    {
        DBMedia db = this.getMedia();
        if (db == null)
            return;
        try
        {
            Connection dbcon = db.getConnection();
            String time = String.valueOf(computeTimeLimit());
            dbcon.setAutoCommit(false);
            for (int i = 0; i < SQL_KEYS.length; i++)
            {
                PreparedStatement stmt = dbcon.prepareStatement(SQLManager.getInstance().getSql(db, "sweeper", SQL_KEYS[i]));
                stmt.setString(1, time);
                stmt.execute();
                stmt.close();
            }
            dbcon.commit();
            dbcon.setAutoCommit(true);
        } catch (Exception e) {
            log.error("Failed to sweep " + getClass().getName(), e);
        } finally {
            db.close();
        }
    }

    /**
     * @return the time (ms) before which data is deleted
     */
    public long computeTimeLimit()
    {
        return System.currentTimeMillis() - getPeroidToKeep();
    }
}

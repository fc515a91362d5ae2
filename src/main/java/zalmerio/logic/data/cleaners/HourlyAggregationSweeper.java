/*
 * Deletes old rows from two hourly aggregation tables when the sweeper job runs. The SQL for each
 * delete is looked up under the "sweeper" module, and the time limit is bound to it as a string.
 * Both deletes run in one transaction.
 */
package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class HourlyAggregationSweeper extends Sweeper
{

    public HourlyAggregationSweeper()
    {
        this.className="zalmerio.logic.data.cleaners.HourlyAggregationSweeper";
    }

    public void discardOldData()
    {
        DBMedia db = this.getMedia();
        try
        {
            // When no media is available, nothing is deleted, and the finally block skips close.
            if(db == null)
                return;

            Connection dbcon  = db.getConnection();
            String time=String.valueOf(computeTimeLimit());
            // Auto-commit is off, so both deletes commit together; if either throws, commit is
            // never reached and the error is only logged.
            dbcon.setAutoCommit(false);
            PreparedStatement stmt =dbcon.prepareStatement(SQLManager.getInstance().getSql(db,"sweeper","deleteFromStatusAggHourly"));
            stmt.setString(1,time);
            stmt.execute();

            PreparedStatement stmt1 =dbcon.prepareStatement(SQLManager.getInstance().getSql(db,"sweeper","deleteFromTransAggHourly"));
            stmt1.setString(1,time);
            stmt1.execute();
            dbcon.commit();
            dbcon.setAutoCommit(true);
            stmt.close();
            stmt1.close();
            dbcon.close();

        }catch (Exception e){log.error(e);}
        finally{
            if(db != null){
                db.close();
            }
        }
    }

    public long computeTimeLimit()
    {
        // This returns the period set by execute in milliseconds, not a timestamp, and the SQL
        // receives that value as is.
        return getPeroidToKeep();
    }


}

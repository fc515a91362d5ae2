package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.data.DataServiceRunner;

/**
 * Base for retention jobs. execute derives the period to keep and then calls discardOldData.
 */
public abstract class Sweeper extends DataServiceRunner
{
    Logger log = Logger.getLogger(Sweeper.class);
    public static final String HOURS_TO_KEEP_ATT="hoursToKeep"; //att to search for to compute period to sweeper offfsetby
    public static final String PERIOD_TO_KEEP="periodToKeep"; //att to search for to compute period to sweeper offfsetby
    public long peroidToKeep=-1;

    public Sweeper()
    {
        this.className="zalmerio.logic.data.cleaners.Sweeper";
    }

    public void execute(JobExecutionContext context)
    {
        JobDataMap map = context.getJobDetail().getJobDataMap();
        long time=-1;
        // The job data holds a SweeperSqlScript under "JobInfo", or, for the sweepers the data
        // cleaner server schedules, the period to keep (ms) under PERIOD_TO_KEEP.
        SweeperSqlScript info = ((SweeperSqlScript) map.get("JobInfo"));
        if (info != null) {
        this.queries = info.getStatements();
        long i = info.getHoursToKeep();
        // Long arithmetic: 24 hours gives 86,400,000 ms.
        time=i*60*60*1000;
        } else if (map.get(PERIOD_TO_KEEP) != null) {
            time = ((Long) map.get(PERIOD_TO_KEEP)).longValue();
        }
        if(time != -1){
            // The period is stored even when it is zero or negative. Those values then skip
            // discardOldData below.
            setPeroidToKeep(time);
        }
        else{
           log.error("Couldnt compute time to keep on sweeping!");
        }

        //if period kept is not positive, do nothing
        if(time  <= 0)
            return;

       discardOldData();
    }


    /**
     * Runs the statements of the SQL module "sweeper" with the given keys in one database
     * transaction, each given the time limit.
     */
    protected void deleteOlderThanTimeLimit(String[] sqlKeys)
    {
        DBMedia db = this.getMedia();
        if (db == null)
            return;
        try
        {
            Connection dbcon = db.getConnection();
            String time = String.valueOf(computeTimeLimit());
            dbcon.setAutoCommit(false);
            for (int i = 0; i < sqlKeys.length; i++)
            {
                PreparedStatement stmt = dbcon.prepareStatement(SQLManager.getInstance().getSql(db, "sweeper", sqlKeys[i]));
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

    public abstract void discardOldData();

    public abstract long computeTimeLimit();


    public long getPeroidToKeep() {
        return peroidToKeep;
    }

    public void setPeroidToKeep(long peroidToKeep) {
        this.peroidToKeep = peroidToKeep;
    }
}

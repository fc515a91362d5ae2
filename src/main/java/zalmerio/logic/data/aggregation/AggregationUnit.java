package zalmerio.logic.data.aggregation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.data.DataServicesConfiguration;

/**
 * Base Quartz job. Subclasses give the period length, the end of the last aggregated period and
 * the work for one period.
 */
public abstract class AggregationUnit implements Job {
	Logger log = Logger.getLogger(AggregationUnit.class);
	
	Connection dbcon = null;
	
	List<DBMedia> medias = new ArrayList<DBMedia>();
	
	protected String id;
	protected String name;
	
	protected JobDetail details = null;
	
	protected AggregationUnit () {
		// Opens the unit's own connection each time an instance is created. dbcon stays null if
		// the connection fails.
		initConnection();
	}
	
	public void aggregate () {
		long now = System.currentTimeMillis();
		long last = getLastAggregationTime () ;
		long period = computeAggregationPeriod();
		// Catches up in whole periods. Example: last 10:00, period 1 h, now 12:30 aggregates
		// [10:00,11:00) and [11:00,12:00), then stops because 13:00 is not before 12:30.
		while (last + period < now) {
			long end = last + period;
			aggregateForPeriod(last,end);
			last = end;
		}
		// The connections are closed after one run, so an instance isn't reused for a second
		// aggregation.
		try {
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e);
		}
		for (DBMedia media : medias) {
			media.close();
		}
		medias.clear();
	}
	
	
    protected void initConnection ( ) {
		DBAccount account = DataServicesConfiguration.getInstance().getDbDataAccount();
    	DBMedia media = new DBMedia();
    	if (!media.connect(account)) {
    		log.error ("Couldnt connect to db! "+getName()+" aggregation failed!");
    		return;
    	}
    	dbcon = media.getConnection();
    }
    
    /**
     * Connects a new media on each call. Returns null when no account is configured or the
     * connection fails.
     */
    protected DBMedia getMedia() {
    	DBMedia result = null;
    	DBAccount account = DataServicesConfiguration.getInstance().getDbDataAccount();
    	if (account != null ) {
    		result = new DBMedia();
        	if (!result.connect(account)) {
        		return null;
        	}
        	medias.add(result);
    	}
    	return result;
    }

    protected PreparedStatement createPreparedStatment (DBMedia db, String query, boolean returnGenerated) {
    	// Null for an unconnected media, so callers get no statement to use.
    	if (!db.isConnected()) return null;
    	PreparedStatement result = null;
    	try {
    		if (returnGenerated) result = db.getConnection().prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
    		else result = db.getConnection().prepareStatement(query);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
	
	/**
	 * do aggregate the data between the given time stamps. 
	 * @param start - start of the period
	 * @param end  - end of the period (exclusive)
	 */
	public abstract void aggregateForPeriod (long start,long end);
 
	/**
	 * return the  time stamp of the last observation which was aggregated.
	 * @return   end time stamp of the last aggregation process
	 */
	public abstract long getLastAggregationTime ();
	
	/**
	 * the time passed until this unit should execute.
	 */
	public abstract long computeAggregationPeriod ();
	
	/**
	 * the next possible time stamp of this unit aggregation process.
	 */
	public long computeNextAggregationTime () {
		return getLastAggregationTime()+computeAggregationPeriod();
	}

	public void execute(JobExecutionContext context) {
		details = context.getJobDetail();
		aggregate();
	}

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
}

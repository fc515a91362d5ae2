/*
 * Aggregates status data in one-day periods. For each period, it fetches the paradigm ids and
 * inserts one daily aggregation entry per paradigm. It reads that entry's id back through the
 * last-id query. Then, for each status dimension and value pair of the paradigm, it counts matches
 * and inserts a result row. All SQL text is looked up by key in the "aggregation" module. Every
 * helper opens its own medium through getMedia, and those media are closed together at the end of
 * aggregate. Some queries instead run on dbcon, the connection opened by the base constructor.
 */
package zalmerio.logic.data.aggregation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class DailyAggregationUnit extends AggregationUnit {
	protected static final String AGGREGATION_SQL_MODULE="aggregation";

    /**
     * The base constructor has already opened dbcon by the time the name is set; AggregationServer
     * uses this name as the Quartz job and trigger name.
     */
    public DailyAggregationUnit () {
    	super.setName ("DailyAggregationUnit");
    }

	/**
	 * The statement of the key in the aggregation SQL module; the keys named here are the daily
	 * ones.
	 */
	protected String getSql(DBMedia db, String key) {
		return SQLManager.getInstance().getSql(db,AGGREGATION_SQL_MODULE,key);
	}

	/**
	 * The entry type written with the unit's aggregation rows: 1 for daily ones.
	 */
	protected int getEntryType() {
		return 1;
	}

	public long computeAggregationPeriod() {
		// 24 * 3,600,000 = 86,400,000 milliseconds, which fits in an int before it is widened to
		// long.
		return 24 * 3600000; //1 day in milisec 
	}

	/**
	 * creates an aggregation entry per paradigm by calling createAggrregationEntryInDb
	 * and aggregates the paradigm's status values for the period.
	 */
	public void aggregateForPeriod(long start, long end) {
		String[] paradigm = createParadigmList();
		if (paradigm == null || paradigm.length == 0) return;
		for (int i = 0; i < paradigm.length;i++) {
			// The unit's entry type is passed (1 for daily rows). If creating the entry fails, the id is "-1"
			// and the paradigm is skipped.
			String id = createAggrregationEntryInDb(paradigm[i],start,end,getEntryType());
			if ("-1".equals(id)) continue;
			aggregateForParadigmId(id,paradigm[i],start,end);
		}
	}
	
	private void aggregateForParadigmId (String aggId, String pid,long start,long end) {
		// The status pairs are read through an open ResultSet that stays readable until its medium
		// is closed at the end of aggregate.
		ResultSet rs = getParadigmStatusDimValue(pid);
		if (rs == null) return;
		try {
			while (rs.next()) {
				int dimId = rs.getInt("statusId");
				int valId = rs.getInt("statusValueId");
				int count = getAggregationForParadigm(pid,dimId,valId,start,end);
				// A count of -1 means no row was returned or the query failed, so no result row is
				// written; a count of 0 is still inserted.
				if (count == -1) continue;
				insertAggrregationResultToDb(aggId,dimId,valId,count);
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
	
	/**
	 * 
	 * @param pid - paradigm id
	 * @param start
	 * @param end
	 * @return return the aggregarion row id on the last row in the table, if it was created, -1 for failure.
	 */
	private String createAggrregationEntryInDb (String pid,long start, long end, int type) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				// The parameter order is start, end, paradigm id, type. An unparsable pid, or a
				// null statement from a disconnected medium, throws here and leaves the result at
				// -1.
				PreparedStatement stat = createPreparedStatment(db,getSql(db,"createAggrregationDailyEntry"),false);
				stat.setLong(1,start);
				stat.setLong(2, end);
		    	stat.setLong(3,Long.parseLong(pid));
		    	stat.setInt(4,type);
		    	stat.execute();
				stat.close();
				// The new entry's id is taken to be whatever the last-id query returns right after
				// the insert.
				result = getLastAggregationId();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		} 
		// Failure comes back as the string "-1", which aggregateForPeriod checks for.
		return String.valueOf(result);
	}
	
	public int getLastAggregationId () {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				// The medium only gates the call and supplies the SQL lookup; the query itself
				// runs on dbcon. If dbcon is null, the exception is caught and -1 is returned.
				Statement st = this.dbcon.createStatement();
				ResultSet rs = st.executeQuery(getSql(db,"getLastAggregationDailyId"));
				if (rs.next()) {
					result = rs.getInt(1);
				}
				st.close();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		} 
		return result;
	}


	
	
	private boolean insertAggrregationResultToDb (String aggId, int dimId, int valId, int count) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,getSql(db,"insertStatusAggregationDaily"),false);
				stat.setLong(1, Long.parseLong(aggId));
				stat.setLong(2, dimId);
				stat.setLong(3, valId);
				stat.setLong(4, count);
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
				// Returns false only when the insert throws; when there is no medium it still
				// returns true.
				return false;
			}
		} 
		return true;
	}
	
	
	private int getAggregationForParadigm (String pid, int dimId,int valId, long start, long end) {
		int result = -1;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,getSql(db,"getAggregationForParadigm"),false);
				stat.setLong(1, Long.parseLong(pid));
				stat.setLong(2, dimId);
				stat.setLong(3, valId);
				stat.setLong(4, start);
				stat.setLong(5, end);
				ResultSet rs = stat.executeQuery();
				if (rs.next()) {
					// Reads the count from the aggregatedResult column; when the query returns no
					// row, -1 is returned.
					result = rs.getInt("aggregatedResult");
				}
				stat.close();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		} 
		return result;
	}
	
	private ResultSet getParadigmStatusDimValue (String pid) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,getSql(db,"getParadigmStatusDimValue"),false);
				stat.setLong(1, Long.parseLong(pid));
				// The statement is left open so the returned ResultSet stays readable; the caller
				// closes the set, and the connection closes with the unit's other media.
				ResultSet rs = stat.executeQuery();
				return rs;
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		} 
		return null;
	}
	
	
	// returns paradigm id list that should be aggregated this time
    private String[] createParadigmList () {
    	String[] paraIdList = null;
    	DBMedia db = getMedia();
		if (db != null) {
			try {
		    	
		    	Statement stmt = this.dbcon.createStatement();
		       	ResultSet rs = stmt.executeQuery(getSql(db,"createParadigmList"));
		    	ArrayList list = new ArrayList();
		    	while (rs.next()) {
		    		// Ids are read as ints and stored as strings, then parsed back with
		    		// Long.parseLong when they are bound.
		    		list.add(String.valueOf(rs.getInt(1)));
		    	}
				rs.close();
		    	stmt.close();
		    	// Returns an empty array when the query finds no rows, and null when there is no
		    	// medium or the query fails.
		    	paraIdList = (String[])list.toArray(new String[list.size()]);
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
    	return paraIdList;
    }
    
    
	public long getLastAggregationTime() {
		int id = getLastAggregationId();
		DBMedia media = getMedia();
		if (media != null) {
			try {
				Statement stmt = dbcon.createStatement();
				ResultSet rs = stmt.executeQuery(getSql(media,
						"getLastAggregationDailyTime")+id);
				if (rs.next()) {
					return rs.getLong("endTime");
				}
				rs.close();
		    	stmt.close();

			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		// The fallback runs when no row is found or the query fails. It returns a time one day
		// plus one second before now. For example, with now = T, last = T - 86,401,000, so last +
		// period = T - 1000. The loop in aggregate, which read its own now just before, then sees
		// one full day pending and aggregates [T - 86,401,000, T - 1000).
		return System.currentTimeMillis() - computeAggregationPeriod() - 1000;
	}
	

}

/*
 * A Quartz job that takes a SqlScript from the job's data map and runs all of its statements as
 * one JDBC batch inside a single transaction. It gets its database medium from getMedia, commits,
 * turns autocommit back on, and closes the connection. Any failure is logged, and the medium is
 * closed in the finally block whenever it was obtained.
 */
package zalmerio.logic.data;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;

public class SQLScriptExecution extends DataServiceRunner {
	Logger log = Logger.getLogger(SQLScriptExecution.class);
	
	public SQLScriptExecution() {
		className = "zalmerio.logic.data.SQLScriptExecution";
	}
	
	public void execute(JobExecutionContext context) {
		System.out.println(className+": start execute() "+System.currentTimeMillis());
		JobDataMap map = context.getJobDetail().getJobDataMap();
		// The scheduler must have stored the SqlScript under the "JobInfo" key; any other type
		// stored there causes a ClassCastException here.
		SqlScript info = (SqlScript)map.get("JobInfo");
		queries = info.getStatements();
		runSqlScript(queries);
		System.out.println(className+": end execute() "+System.currentTimeMillis());
	}
	
	public void runSqlScript(String[] statements) {
		DBMedia db = getMedia();
		try {
			if (db == null) {
				return;
			}
			Connection dbcon = db.getConnection();
			// Turning autocommit off lets the whole batch commit at once, so the statements'
			// changes become visible together.
			dbcon.setAutoCommit(false);
			Statement stmt = dbcon.createStatement();
			for (int i=0;i<statements.length;i++) 
				stmt.addBatch(statements[i]);
			stmt.executeBatch();
			stmt.close();
			dbcon.commit();
			dbcon.setAutoCommit(true);
			dbcon.close();
		} catch (Exception e) {
			log.error("failed to run sql script",e);
		} finally {
			if (db != null) db.close();
		}
	}
	
}

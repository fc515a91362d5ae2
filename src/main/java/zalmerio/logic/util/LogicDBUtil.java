/*
 * Runs single-value queries for the logic database builders, each one taken by key from an SQL
 * module. Each method prepares the SQL text that SQLManager gives for the media, module and key on
 * the media's connection, reads at most the first column of the first row and closes the
 * statement. The connection itself is left open, since it belongs to the media.
 */
package zalmerio.logic.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

/**
 * Queries shared by the logic database builders, each taken by key from an SQL module.
 */
public class LogicDBUtil {

	/**
	 * Runs the query that gives the id of the row last inserted.
	 *
	 * @return that id as a string, or null when the query gives no row
	 */
	public static String getLastId(DBMedia db, String sqlModuleName, String sqlKey) throws SQLException {
		// The SQL text depends on the media as well as the module and key, so the same key can
		// give different text for different databases.
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			ResultSet rs = stat.executeQuery();
			String result = null;
			if (rs.next()) {
				// The id is read as a long and turned into a string, so 42 gives "42"; under JDBC
				// a SQL NULL reads as 0 and gives "0".
				result = String.valueOf(rs.getLong(1));
			}
			// If executeQuery or the read throws, this close is skipped, but closing the statement
			// in finally also closes its current result set under JDBC.
			rs.close();
			return result;
		} finally {
			stat.close();
		}
	}

	/**
	 * Runs the query that gives the highest change counter of a table.
	 *
	 * @return that counter, 0 when the table is empty
	 */
	public static int getMaxCounter(DBMedia db, String sqlModuleName, String sqlKey) throws SQLException {
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			ResultSet rs = stat.executeQuery();
			int result = 0;
			if (rs.next()) {
				// A SQL NULL, as MAX gives on an empty table, reads as 0 under JDBC, the same as
				// no row.
				result = rs.getInt(1);
			}
			rs.close();
			return result;
		} finally {
			stat.close();
		}
	}

	/**
	 * Runs the query that counts the rows changed after the given counter.
	 *
	 * @return true if there is any
	 */
	public static boolean isConfigurationChanged(DBMedia db, String sqlModuleName, String sqlKey, int counter)
			throws SQLException {
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			// The counter binds the query's first parameter; with counter 17 and a count of 3 rows
			// above it, the result is true.
			stat.setInt(1, counter);
			ResultSet rs = stat.executeQuery();
			boolean result = false;
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
			rs.close();
			return result;
		} finally {
			stat.close();
		}
	}
}

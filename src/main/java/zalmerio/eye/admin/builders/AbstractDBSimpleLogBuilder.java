/*
 * Builds the record pattern of a database log from a query run on a DBMedia. With no user column
 * patterns, buildColumnsFields reads the column names and types of at most one result row.
 * createDefaultZalmerioPattern then wraps one field per column in the media's start, separator and
 * end markers. Otherwise BuildColumnsPattern wraps the user's column patterns the same way. The
 * media, account, query and column patterns are set by callers before these are used.
 */
package zalmerio.eye.admin.builders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;

/**
 * Base of the database log builders: a query run through a database account. The log's record
 * pattern follows the rows the database media writes, "(-START_DELIM-)v1(-DELIM-)v2...
 * (-END_DELIM-)", either derived from the query's columns (the default pattern) or from the
 * column patterns the user gave.
 */
public abstract class AbstractDBSimpleLogBuilder extends SimpleLogBrowserBuilder {

	public static final String BASE_QUERY = "SELECT * FROM Please choose a table";

	protected DBMedia media;
	protected DBAccount account;
	protected String query;
	protected String[] columnsPattern;
	protected ZalmerioResultSetMetaData metaData;
	protected long numRecordsToFetch = -1;

	public AbstractDBSimpleLogBuilder() {
		super();
	}

	/**
	 * True when a real query was given.
	 */
	protected boolean isInitializeQuery() {
		// A query of only whitespace counts as no query.
		return query != null && query.trim().length() > 0;
	}

	/**
	 * True when the pattern is derived from the query's columns rather than given.
	 */
	public boolean isDefaultPattern() {
		// An empty pattern array counts the same as none, so the pattern is derived from the
		// query.
		return columnsPattern == null || columnsPattern.length == 0;
	}

	/**
	 * The pattern of the query's rows: one field a column, in the media's row form.
	 */
	public String createDefaultZalmerioPattern(DBMedia media) {
		// Uses the builder's own query with the given media.
		return createDefaultZalmerioPattern(media, query);
	}

	public String createDefaultZalmerioPattern(DBMedia media, String sql) {
		String[] fields = buildColumnsFields(media, sql);
		if (fields == null || fields.length == 0) {
			// When the columns cannot be read, the whole row becomes one string field.
			return "{string}";
		}
		// For columns id INTEGER and msg VARCHAR, this gives ZALMERIO_START_SEP, "{number:id}",
		// ZALMERIO_SEP, "{string:msg}" and ZALMERIO_END_SEP, joined in that order.
		StringBuffer sb = new StringBuffer(DBMedia.ZALMERIO_START_SEP);
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(DBMedia.ZALMERIO_SEP);
			}
			sb.append(fields[i]);
		}
		sb.append(DBMedia.ZALMERIO_END_SEP);
		return sb.toString();
	}

	/**
	 * One pattern field a column of the query: its name as the column name, dates and times (which
	 * the media writes as milliseconds) as timestamps, numbers as numbers and the rest as strings.
	 */
	protected String[] buildColumnsFields(DBMedia media, String sql) {
		if (media == null || sql == null) {
			return null;
		}
		// Connects only when the media is not yet connected. This method never disconnects, so the
		// connection stays open for the media.
		boolean connected = media.isConnected();
		if (!connected && !media.connect()) {
			log.error("Failed to connect to database: " + media.getLastErrorMessage());
			return null;
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = media.getConnection();
			stmt = conn.createStatement();
			// At most one row is fetched, since only the result's metadata is needed.
			stmt.setMaxRows(1);
			rs = stmt.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			String[] fields = new String[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				// JDBC columns are numbered from 1, hence i + 1.
				String name = md.getColumnName(i + 1);
				switch (md.getColumnType(i + 1)) {
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					fields[i] = "{timestamp:" + name + ",yyyy-MM-dd HH:mm:ss}";
					break;
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
					fields[i] = "{number:" + name + "}";
					break;
				// Every other type, for example CHAR, VARCHAR or BOOLEAN, becomes a string field.
				default:
					fields[i] = "{string:" + name + "}";
				}
			}
			return fields;
		} catch (Exception e) {
			log.error("Failed to read the columns of " + sql, e);
			return null;
		} finally {
			// The result set is closed before its statement, and errors while closing are ignored.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The pattern made of the column patterns the user gave, in the media's row form.
	 */
	public String BuildColumnsPattern() {
		// Returns an empty string rather than a default when no column patterns were given.
		if (columnsPattern == null || columnsPattern.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer(DBMedia.ZALMERIO_START_SEP);
		for (int i = 0; i < columnsPattern.length; i++) {
			if (i > 0) {
				sb.append(DBMedia.ZALMERIO_SEP);
			}
			sb.append(columnsPattern[i]);
		}
		sb.append(DBMedia.ZALMERIO_END_SEP);
		return sb.toString();
	}

	/**
	 * The column names of the query's result, or an empty array.
	 */
	public String[] buildColumnNameFromQuery() {
		// Reads the columns of the builder's own media and query.
		String[] fields = buildColumnsFields(media, query);
		if (fields == null) {
			return new String[0];
		}
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			// The name runs from after the first ':' to the first ',' or to just before the
			// closing '}'. "{number:id}" gives "id", and "{timestamp:created,yyyy-MM-dd HH:mm:ss}"
			// gives "created".
			int start = f.indexOf(':') + 1;
			int end = f.indexOf(',', start);
			names[i] = f.substring(start, end != -1 ? end : f.length() - 1);
		}
		return names;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public DBMedia getMedia() {
		return media;
	}

	public void setMedia(DBMedia media) {
		this.media = media;
	}

	public DBAccount getAccount() {
		return account;
	}

	public void setAccount(DBAccount account) {
		this.account = account;
	}

	public String[] getColumnsPattern() {
		return columnsPattern;
	}

	public void setColumnsPattern(String[] columnsPattern) {
		this.columnsPattern = columnsPattern;
	}

	public long getNumRecordsToFetch() {
		return numRecordsToFetch;
	}

	public void setNumRecordsToFetch(long numRecordsToFetch) {
		this.numRecordsToFetch = numRecordsToFetch;
	}
}

/*
 * Shares the parts of a database log input that do not depend on how rows are fetched. Subclasses
 * run the query, move a cursor and hand out references; this base turns result rows into values,
 * keeps the meta data and sequence column types, finds middle references and orders references.
 * References get the execution time when created, and the comparator uses it to choose between row
 * positions (same execution) and sequence values (different executions). After a query runs,
 * updateMetaData must come before updateInfo so column types match the new result.
 */
package zalmerio.eye.data.log.db;

import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;

/**
 * Base of the inputs that read the rows of one SQL query for an online database log: a two-way
 * cursor over the query result, positioned by <code>OnlineDBDataReference</code>s.
 */
public abstract class AbstractDbInputSource {

	/**
	 * Orders OnlineDBDataReference objects: the start first, the end last, rows of the same
	 * execution by row number, other rows by their sequence column values and repeats.
	 * Nulls sort last.
	 */
	public static final Comparator OnlineDBDataSourceComparator = new OnlineDBRefComparator();

	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/** the database media the query runs on */
	protected DBMedia db;
	/** the query */
	protected String sql;
	/** the indexes of the sequence (order by) columns, or null */
	protected int[] columnIndexes;
	/** the SQL types of the sequence columns */
	protected int[] columnIndexesTypes;
	/** the maximum rows to read, -1 for no limit (rows are then read page by page) */
	protected int maxRows = -1;
	/** false when the query is read backward (its last row first) */
	protected boolean forward = true;
	/** the meta data of the last executed query */
	protected ZalmerioResultSetMetaData metaData = new ZalmerioResultSetMetaData();
	/** a date range the query is limited to, or null */
	protected DBInputFilter filter;
	/** the date column index of the filter */
	protected int dateIndex = -1;
	/** the time of the current execution; references of other executions hold another time */
	protected long executionTime = -1;
	/** how the data is viewed (see LinearDataSource) */
	protected int dataViewMode = 0;

	/**
	 * runs the query
	 * @return whether the query ran
	 */
	public abstract boolean executeQuery();

	/** @return the reference of the row next() returns */
	public abstract DataReference getRef();

	public abstract void goToByRef(DataReference ref);

	public abstract void goToEnd();

	public abstract void goToStart();

	/** @return the next row, or null at the end */
	public abstract Object[] next();

	/** @return the previous row, or null at the start */
	public abstract Object[] prev();

	/** @return the number of rows */
	public abstract long size();

	/** @return the current row position */
	public abstract long pointer();

	/**
	 * @return the reference of the row that next() returns, for a result about to be read
	 */
	public DataReference getDataRef() {
		// Same as getRef unless a subclass overrides it.
		return getRef();
	}

	/**
	 * @return the reference records should not pass when reading new records
	 */
	public DataReference getLimitRef() {
		// The current reference is the limit unless a subclass narrows it.
		return getRef();
	}

	/**
	 * drops the rows read so far
	 */
	public void clearData() {
	}

	/**
	 * @return the number of rows between the passed references, -1 when unknown
	 */
	public long count(DataReference from, DataReference to) {
		// -1 tells callers the count is unknown; nothing is counted here.
		return -1;
	}

	/**
	 * @return the line number of the current row, -1 when unknown
	 */
	public long getLineNumber() {
		// Line numbers default to the cursor position.
		return pointer();
	}

	/**
	 * @return a reference to the row in the middle of the passed references
	 */
	public DataReference getMedianRef(DataReference from, DataReference to) {
		OnlineDBDataReference fromRef = (OnlineDBDataReference) from;
		OnlineDBDataReference toRef = (OnlineDBDataReference) to;
		// A null from or a type 2 reference, which the comparator sorts first, counts as row 0; a
		// null to or a type 3 reference, sorted last, counts as size().
		long start = (fromRef == null || fromRef.getType() == 2) ? 0 : fromRef.getAbsoluteRef();
		long end = (toRef == null || toRef.getType() == 3) ? size() : toRef.getAbsoluteRef();
		// Reversed bounds are swapped, so the result does not depend on argument order.
		if (end < start) {
			long tmp = start;
			start = end;
			end = tmp;
		}
		// Rounds down: rows 0 and 10 give 5, rows 3 and 4 give 3.
		long middle = start + (end - start) / 2;
		// A range too narrow to split, such as 7 to 8, returns the from reference itself rather
		// than a new one.
		if (middle == start && fromRef != null)
			return fromRef;
		// The new reference carries the current execution time, so it is ordered by row position
		// against references of the same execution.
		OnlineDBDataReference ref = (OnlineDBDataReference) createDataReference();
		ref.setAbsoluteRef(middle);
		ref.setType(1);
		return ref;
	}

	/**
	 * releases the query result
	 */
	public void close() {
	}

	public Comparator getDataRefComparator() {
		return OnlineDBDataSourceComparator;
	}

	/**
	 * @return a new reference stamped with the current execution time
	 */
	protected DataReference createDataReference() {
		OnlineDBDataReference ref = new OnlineDBDataReference();
		// The comparator checks this stamp: equal times compare by absolute row, different times
		// by sequence values.
		ref.setExecutionTime(getExecutionTime());
		return ref;
	}

	/**
	 * @return the values of the current row of the passed result set (dates as their time in
	 *         milliseconds, the form a timestamp field reads, large texts as String)
	 */
	protected Object[] getData(ResultSet rs) throws Exception {
		// Columns are read in order; JDBC indexes start at 1, the result array at 0.
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		Object[] result = new Object[count];
		for (int i = 0; i < count; i++) {
			int type = md.getColumnType(i + 1);
			Object value;
			// Date and time columns, and type -101, become Long milliseconds; a SQL NULL stays
			// null rather than 0.
			if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME || type == -101) {
				java.sql.Timestamp ts = rs.getTimestamp(i + 1);
				value = ts == null ? null : Long.valueOf(ts.getTime());
			} else {
				value = rs.getObject(i + 1);
				// Large text objects are read out at once, so the row holds a plain String.
				if (value instanceof Clob) {
					value = readClob((Clob) value);
				}
			}
			result[i] = value;
		}
		return result;
	}

	protected String readClob(Clob clob) throws Exception {
		StringBuffer buffer = new StringBuffer();
		Reader reader = clob.getCharacterStream();
		try {
			char[] chars = new char[4096];
			int len;
			// Reads 4096 characters at a time until the stream yields none; the finally block
			// closes the reader even when reading fails.
			while ((len = reader.read(chars)) > 0) {
				buffer.append(chars, 0, len);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * keeps the meta data of the executed query
	 */
	protected void updateMetaData(ResultSetMetaData md) throws Exception {
		// Built fully before being swapped in, so a failure while reading the new meta data leaves
		// the previous one in place.
		ZalmerioResultSetMetaData newMetaData = new ZalmerioResultSetMetaData();
		newMetaData.updateWithMetaData(md);
		metaData = newMetaData;
	}

	/**
	 * updates the types of the sequence columns from the meta data
	 */
	protected void updateInfo() {
		// Without sequence columns there are no types; callers get null, not an empty array.
		if (columnIndexes == null) {
			columnIndexesTypes = null;
			return;
		}
		columnIndexesTypes = new int[columnIndexes.length];
		for (int i = 0; i < columnIndexes.length; i++) {
			// Types come from the meta data of the last executed query, so this runs after
			// updateMetaData.
			columnIndexesTypes[i] = metaData.getColumnType(columnIndexes[i]);
		}
	}

	/**
	 * @param type an SQL type (java.sql.Types)
	 * @param includeDates whether date and time types count as numbers
	 * @return whether values of the type are numbers
	 */
	protected boolean isDataTypeNumber(int type, boolean includeDates) {
		// Exact and approximate numeric types count; date types depend on includeDates, and all
		// others, text included, do not.
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return includeDates;
		default:
			return false;
		}
	}

	/**
	 * @return whether a date range limits the query
	 */
	protected boolean isDateFilter() {
		// A filter alone is not enough: it also needs a date column and at least one bound.
		return filter != null && dateIndex >= 0 && (filter.getMinDate() != null || filter.getMaxDate() != null);
	}

	public DBMedia getDb() {
		return db;
	}

	public void setDb(DBMedia db) {
		this.db = db;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int[] getColumnIndexes() {
		return columnIndexes;
	}

	public void setColumnIndexes(int[] columnIndexes) {
		this.columnIndexes = columnIndexes;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public ZalmerioResultSetMetaData getMetaData() {
		return metaData;
	}

	public DBInputFilter getFilter() {
		return filter;
	}

	public void setFilter(DBInputFilter filter) {
		this.filter = filter;
		// The column index is copied when the filter is set; later changes to the filter's index
		// are not seen here.
		this.dateIndex = filter == null ? -1 : filter.getDateIndex();
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public int getDataViewMode() {
		return dataViewMode;
	}

	public void setDataViewMode(int dataViewMode) {
		this.dataViewMode = dataViewMode;
	}

	static class OnlineDBRefComparator implements Comparator, java.io.Serializable {
		private static final long serialVersionUID = 1417470934787003170L;

		public int compare(Object o1, Object o2) {
			// The same object, or two nulls, compare equal; a null sorts after any reference.
			if (o1 == o2)
				return 0;
			if (o2 == null)
				return -1;
			if (o1 == null)
				return 1;
			OnlineDBDataReference ref1 = (OnlineDBDataReference) o1;
			OnlineDBDataReference ref2 = (OnlineDBDataReference) o2;
			int order1 = order(ref1);
			int order2 = order(ref2);
			// Type 2 references sort before all others and type 3 after all others.
			if (order1 != order2)
				return order1 < order2 ? -1 : 1;
			// Two references both of type 2, or both of type 3, are equal whatever their
			// positions.
			if (order1 != 1)
				return 0;
			String[] values1 = ref1.getDataRef();
			String[] values2 = ref2.getDataRef();
			// Sequence values decide only across different executions, and only when the first
			// reference has some; otherwise row positions decide.
			if (values1 != null && values2 != null && values1.length > 0
					&& ref1.getExecutionTime() != ref2.getExecutionTime()) {
				// Compared column by column up to the shorter array, using the first reference's
				// types for both sides.
				for (int i = 0; i < values1.length && i < values2.length; i++) {
					int diff = compareValues(values1[i], values2[i], ref1.getDataTypes(), i);
					if (diff != 0)
						return diff;
				}
				int last = values1.length - 1;
				// Equal values are told apart by the repeat count of the last value; if that ties
				// too, a type 4 reference sorts after one of another type.
				int diff = ref1.getDataRepeatAt(last) - ref2.getDataRepeatAt(last);
				if (diff == 0 && ref1.getType() != ref2.getType())
					diff = ref1.getType() == 4 ? 1 : (ref2.getType() == 4 ? -1 : 0);
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}
			// A type 4 reference counts one row past its position: type 4 at row 5 and type 1 at
			// row 6 compare equal.
			long p1 = ref1.getAbsoluteRef() + (ref1.getType() == 4 ? 1 : 0);
			long p2 = ref2.getAbsoluteRef() + (ref2.getType() == 4 ? 1 : 0);
			return p1 < p2 ? -1 : (p1 > p2 ? 1 : 0);
		}

		/**
		 * Any type other than 2 or 3 falls in the middle band.
		 */
		protected int order(OnlineDBDataReference ref) {
			if (ref.getType() == 2)
				return 0;
			if (ref.getType() == 3)
				return 2;
			return 1;
		}

		protected int compareValues(String v1, String v2, int[] types, int index) {
			// A null value compares as empty text.
			String s1 = v1 == null ? "" : v1;
			String s2 = v2 == null ? "" : v2;
			boolean number = types != null && index < types.length
					&& (types[index] == Types.TINYINT || types[index] == Types.SMALLINT || types[index] == Types.INTEGER
							|| types[index] == Types.BIGINT || types[index] == Types.FLOAT || types[index] == Types.REAL
							|| types[index] == Types.DOUBLE || types[index] == Types.NUMERIC || types[index] == Types.DECIMAL);
			// Numeric columns compare by value, so "9" comes before "10" where text order would
			// put "10" first; text that does not parse, and date columns, fall back to text order.
			if (number) {
				try {
					return Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
				} catch (NumberFormatException e) {
					// compared as text
				}
			}
			return s1.compareTo(s2);
		}
	}
}

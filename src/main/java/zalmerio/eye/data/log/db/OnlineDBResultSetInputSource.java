/*
 * Wraps the result of one SQL query in a scrollable, read-only JDBC result set and lets callers
 * walk it row by row in both directions. executeQuery() must run first: it closes any earlier
 * result, counts the rows by jumping to the last one, rewinds, and publishes the statement and
 * result set. The field pointer holds a 1-based row number that the navigation methods keep in
 * step with the cursor, and getRef() captures it so a later goToByRef() can return there. close()
 * releases both JDBC objects and resets the metadata.
 */
package zalmerio.eye.data.log.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;

public class OnlineDBResultSetInputSource extends AbstractDbInputSource {

	protected ResultSet rs = null;
	protected Statement stat = null;

	/**
	 * 1-based row number: after next() returns row n it is n+1, and after prev() returns row n it
	 * is n.
	 */
	protected long pointer = -1;

	protected long length = 0;

	protected Object executeLock = new Object();

	/**
	 * Set while a jump is pending: the cursor has not moved yet, and the next next() or prev()
	 * call positions it with absolute(pointer) first.
	 */
	protected boolean goToRow = false;

	public OnlineDBResultSetInputSource() {
		super();
	}

	public boolean executeQuery() {
		if (sql == null || sql.length() == 0 || db == null || !db.isConnected())
			return false;

		boolean result = false;

		// executeLock serialises whole query runs, while the shorter lock on this guards the swap
		// of rs and stat that close() also takes.
		synchronized (executeLock) {
			if (rs != null) {
				close();
			}
			goToRow = false;
			Connection con = db.getConnection();

			if (con != null) {
				Statement currStat = null;
				ResultSet currRs = null;
				try {
					System.out.println("use = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

					// Scroll-sensitive so that last(), beforeFirst(), absolute() and previous()
					// work; at most 100000 rows are kept.
					currStat = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
					System.out.println("fetch size = " + currStat.getFetchSize());
					currStat.setFetchSize(1000);
					currStat.setMaxRows(100000);
					System.out.println("max rows = " + currStat.getMaxRows());
					System.out.println("max field = " + currStat.getMaxFieldSize());

					System.out.println("before");
					currRs = currStat.executeQuery(sql);
					db.setQueryVerification(true);

					System.out.println("use end = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
					// The row count is the row number of the last row, e.g. 250 rows give length
					// 250; on an empty result last() finds no row and getRow() gives 0. The cursor
					// is then rewound so the first next() reads row 1.
					currRs.last();
					System.out.println("1");
					length = currRs.getRow();
					System.out.println("2");
					currRs.beforeFirst();
					pointer = 1;
					System.out.println("3");
					synchronized (this) {
						stat = currStat;
						rs = currRs;
						result = true;
						updateMetaData(rs.getMetaData());
					}

				} catch (Throwable e) {
					db.setQueryVerification(false);
					e.printStackTrace();
					if (currRs != null) {
						try {
							currRs.close();
						} catch (Exception e1) {
						}
					}
					if (currStat != null) {
						try {
							currStat.close();
						} catch (Exception e1) {
						}
					}
				}

			}
		}
		return result;
	}

	public void close() {
		super.close();
		synchronized (this) {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception e) {
				}
			}
			rs = null;
			stat = null;
			metaData = new ZalmerioResultSetMetaData();
			goToRow = false;
		}
	}

	/**
	 * Jumps are lazy for row > 1: goToRow(5) only records the target, then next() returns row 5
	 * and leaves pointer at 6, while prev() lands on row 4 with pointer 4. Row 1 or less rewinds
	 * at once.
	 */
	protected void goToRow(int row) throws Exception {
		// Reads the field once, so a concurrent close() that sets rs to null cannot change it
		// between the check and the use.
		ResultSet rs = this.rs;

		if (rs != null) {
			if (row > 1) {
				pointer = row;
				goToRow = true;
			} else {
				rs.beforeFirst();
				pointer = 1;
				goToRow = false;
			}
		}

	}

	public DataReference getRef() {
		OnlineDBDataReference ref = new OnlineDBDataReference();
		ref.setAbsoluteRef(this.pointer);
		return ref;
	}

	public void goToByRef(DataReference ref) {

		if (ref == null || !(ref instanceof OnlineDBDataReference))
			return;

		OnlineDBDataReference dbRef = (OnlineDBDataReference) ref;

		try {
			// References beyond the row count go to the end; 1 or less goes to the start.
			int p = (int) dbRef.getAbsoluteRef();
			if (p <= 1)
				goToStart();
			else if (p > length)
				goToEnd();
			else
				this.goToRow(p);
		} catch (Exception e) {

		}

	}

	public void goToEnd() {
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				rs.last();
				// Past-the-end position: for 250 rows pointer becomes 251, and for an empty result
				// it becomes 1.
				pointer = rs.getRow() + 1;
				rs.afterLast();
				goToRow = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void goToStart() {
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				rs.beforeFirst();
				pointer = 1;
				goToRow = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public Object[] next() {
		Object[] result = null;
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				if (this.goToRow) {
					rs.absolute((int) pointer);
					goToRow = false;
				} else {
					// Once past the last row, further calls return null without moving.
					if (rs.isAfterLast())
						return null;

					rs.next();
				}
				if (rs.isAfterLast()) {
					pointer = pointer + 1;
					return null;
				}
				pointer = rs.getRow() + 1;
				result = getData(rs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public Object[] prev() {
		Object[] result = null;
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				if (this.goToRow) {
					rs.absolute((int) pointer);
					goToRow = false;
				} else {
					// At the start there is nothing before, so null is returned and pointer stays
					// at 1.
					if (rs.isBeforeFirst()) {
						pointer = 1;
						return null;
					}
				}

				rs.previous();
				if (!rs.isBeforeFirst()) {
					pointer = rs.getRow();
					result = getData(rs);
				} else {
					pointer = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public long size() {
		return length;
	}

	public long pointer() {
		return pointer;
	}

}

/*
 * Pages through a database table read as a log. Pages fills an in-memory table, builds the chain
 * OnlineDBDataSource, OnlineDBRecordBuilder, LinearRecordsBuilder and DefaultLinearDataBuilder,
 * then runs ten two-record queries and prints each page's id, time and message. The test sets the
 * window and extra rows in the product properties before running Pages in a separate process.
 */
package zalmerio.eye.data.log.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.media.db.DBAccount;

/**
 * A database query as a log (hsqldb): the rows read in windows ordered by the sequence column,
 * paged forward to the end, then from the last page back to the start; the window size is the product property
 * onlineDbInputSource.unlimitMaxRows.
 */
public class DbLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Pages {
		public static void main(String[] args) throws Exception {
			Class.forName("org.hsqldb.jdbcDriver");
			Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:logs", "sa", "");
			Statement st = c.createStatement();
			st.execute("CREATE TABLE events (id INT, at TIMESTAMP, level VARCHAR(10), msg VARCHAR(100))");
			for (int i = 1; i <= 9; i++)
				st.execute("INSERT INTO events VALUES (" + i + ", '2024-01-01 10:0" + i + ":00', '"
						+ (i % 2 == 0 ? "ERROR" : "INFO") + "', 'm" + i + "')");
			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setConnectionString("jdbc:hsqldb:mem:logs");
			account.setUserName("sa");
			account.setPassword("");
			OnlineDBDataSource ds = new OnlineDBDataSource();
			ds.setDbAcc(account);
			ds.setSql("SELECT id, at, level, msg FROM events");
			// The id column (index 0) orders the rows between windows.
			ds.setSequenceIndexes("0");
			ds.setMaxRows(-1);
			// The TIMESTAMP column at index 1 is the record's date.
			ds.setDateIndex(1);
			ds.createInputSource();
			OnlineDBRecordBuilder recordBuilder = new OnlineDBRecordBuilder();
			recordBuilder.setDataSource(ds);
			LinearRecordsBuilder recordsBuilder = new LinearRecordsBuilder();
			recordsBuilder.setLinearRecordBuilder(recordBuilder);
			DefaultLinearDataBuilder builder = new DefaultLinearDataBuilder();
			builder.setLinearRecordsBuilder(recordsBuilder);
			SimpleDateFormat f = new SimpleDateFormat("HH:mm");
			StringBuilder out = new StringBuilder();
			// The ten queries give the ten pages of the expected string: five going forward from
			// the start and five going back from the last page.
			for (int type : new int[] { 4, 0, 0, 0, 0, 3, 1, 1, 1, 1 }) {
				LinearDataQuery query = new LinearDataQuery(type);
				// With two records a page, the forward pages are 1-2, 3-4, 5-6, 7-8 and then 9
				// alone; the backward pages are 8-9, 6-7, 4-5, 2-3 and then 1 alone.
				query.setRecordsNumber(2);
				out.append('|');
				for (Object o : builder.getLinearRecords(query).getRecords()) {
					Record r = (Record) o;
					out.append(r.getFieldAt(0)).append(' ').append(f.format(r.getFieldAt(1))).append(' ')
							.append(r.getFieldAt(3)).append(';');
				}
			}
			System.out.println("pages=" + out);
		}
	}

	@Test
	public void pagesThroughTheRowsInWindows() throws Exception {
		java.io.File root = TestProduct.make(tmp.getRoot());
		// Windows of three rows with one extra row, so each two-record page spans a window edge at
		// some point.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
				"onlineDbInputSource.unlimitMaxRows=3\nonlineDbInputSource.extraRows=1\n");
		String out = TestProduct.run(root, Pages.class);
		assertEquals(out, "|1 10:01 m1;2 10:02 m2;|3 10:03 m3;4 10:04 m4;|5 10:05 m5;6 10:06 m6;"
				+ "|7 10:07 m7;8 10:08 m8;|9 10:09 m9;|8 10:08 m8;9 10:09 m9;|6 10:06 m6;7 10:07 m7;"
				+ "|4 10:04 m4;5 10:05 m5;|2 10:02 m2;3 10:03 m3;|1 10:01 m1;", TestProduct.value(out, "pages"));
	}
}

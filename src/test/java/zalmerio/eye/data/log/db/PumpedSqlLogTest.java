/*
 * Pumps the rows of a query on an in-memory database into a log file, then reads that file back as
 * a log. Pump sets up the table and the SQLogPumperManager, gets an IntervalDataSource for the
 * pumped file from PumpedFtpLogTest.pumped, and parses each line with a delimiter pattern into id,
 * level and message. The test checks the parsed records and that the file exists under the product
 * root.
 */
package zalmerio.eye.data.log.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumpedFtpLogTest;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.media.db.DBAccount;

/**
 * A pumped SQL log: the result of a query on a database (hsqldb) pumped into the log's file
 * under temp/externalData, one delimited line a row, then read as the log.
 */
public class PumpedSqlLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Pump {
		public static void main(String[] args) throws Exception {
			Class.forName("org.hsqldb.jdbcDriver");
			Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:pumped", "sa", "");
			Statement st = c.createStatement();
			st.execute("CREATE TABLE events (id INT, level VARCHAR(10), msg VARCHAR(100))");
			st.execute("INSERT INTO events VALUES (1, 'INFO', 'started')");
			st.execute("INSERT INTO events VALUES (2, 'ERROR', 'failed')");
			st.execute("INSERT INTO events VALUES (3, 'INFO', 'stopped')");
			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setConnectionString("jdbc:hsqldb:mem:pumped");
			account.setUserName("sa");
			account.setPassword("");
			SQLogPumperManager pump = new SQLogPumperManager();
			pump.setAccount(account);
			// Only the INFO rows are selected, in id order, so ids 1 and 3 are expected.
			pump.setQuery("SELECT id, level, msg FROM events WHERE level = 'INFO' ORDER BY id");
			// The log id "sqllog" names the folder under temp/externalData that the file is
			// written to.
			IntervalDataSource ds = PumpedFtpLogTest.pumped(pump, "sqllog", "rows.tbl", "rows.tbl");
			PatternsParser parser = new PatternsParser();
			parser.setSubPatterns(new SubPatternParser[] {
					new SubPatternParser("(-START_DELIM-){0}(-DELIM-){1}(-DELIM-){2}(-END_DELIM-)") });
			MultiPatternsParser parsers = new MultiPatternsParser();
			parsers.setPatternsParsers(new PatternsParser[] { parser });
			LogRecordBuilder builder = new LogRecordBuilder();
			builder.setDataSource(ds);
			builder.setPatternParser(parsers);
			List<Object> rows = new ArrayList<Object>();
			Record r;
			while ((r = builder.buildNextRecord()) != null)
				rows.add(r.getFieldAt(0) + " " + r.getFieldAt(2));
			System.out.println("records=" + rows);
			System.exit(0);
		}
	}

	@Test
	public void queryResultPumpedIntoTheLogFile() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Pump.class);
		assertEquals(out, "[1 started, 3 stopped]", TestProduct.value(out, "records"));
		// The pumped file stays on disk under the log's folder after the run.
		assertEquals(true, new File(root, "temp/externalData/sqllog/Location_0/rows.tbl").exists());
	}
}

/*
 * Tests the background data services of a node against a file hsqldb database. The test copies the
 * shipped database and inserts two transactions, one two hours old and one a minute old. It writes
 * the address book, the SQL module and logicDataConf.xml with a one-hour sweeper and a marking
 * script. Services starts the services in a separate run, lets them work for 3.5 seconds and
 * prints what is left in the tables. A second run through LogicMainsTest starts the stand-alone
 * main, and further rows in scriptRuns show that the script kept firing there.
 */
package zalmerio.logic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicMainsTest;

/**
 * The background data services of a node started from conf/logic/logicDataConf.xml on hsqldb: a
 * retention sweeper deletes the transactions older than its hours to keep, with their routines
 * (SQL module "sweeper" and database as shipped), and an SQL script of the configuration runs its
 * statements, each on its cron.
 */
public class DataServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Services {
		public static void main(String[] args) throws Exception {
			// The 3.5 second wait covers more than one 2 second cron period, so both the sweeper
			// on even seconds and the script on odd seconds fire at least once before the engine
			// stops.
			ConfigMgr.getInstance().initDataServices();
			Thread.sleep(3500);
			DataServices.getInstance().exitEngine();
			Class.forName("org.hsqldb.jdbcDriver");
			// args[0] is the same file URL the test used to seed the database.
			try (Connection c = DriverManager.getConnection(args[0], "sa", ""); Statement st = c.createStatement()) {
				print(st, "SELECT id FROM transactionRuntime ORDER BY id", "KEPT");
				print(st, "SELECT transactionId FROM routineRuntime ORDER BY id", "ROUTINES KEPT");
				print(st, "SELECT COUNT(*) FROM scriptRuns", "SCRIPT RUNS");
				// Closes the database so its file state is complete before the process exits.
				st.execute("SHUTDOWN");
			}
			System.exit(0);
		}

		static void print(Statement st, String sql, String what) throws Exception {
			// Joins the first column of every row with commas, for example "2" or "1,2". With no
			// rows the line is just the label.
			StringBuilder sb = new StringBuilder();
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next())
					sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			System.out.println(what + " " + sb);
		}
	}

	@Test
	public void sweeperAndScriptRunOnTheirSchedule() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		// The database files sit under root/db/logic. The address book below points at the same
		// URL.
		String url = "jdbc:hsqldb:file:" + new File(root, "db/logic").getAbsolutePath();
		Class.forName("org.hsqldb.jdbcDriver");
		long now = System.currentTimeMillis();
		for (String ext : new String[] { "properties", "script" }) // the shipped database
			TestProduct.write(root, "db/logic." + ext, TestProduct.read(new File("product/hsqldb/xpologic." + ext)));
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			for (int i = 1; i <= 2; i++) {
				// Transaction 1 is created 7,200,000 ms (two hours) ago and transaction 2 is
				// created 60,000 ms ago. With hoursToKeep="1", only transaction 1 is past the
				// limit.
				st.execute("INSERT INTO transactionRuntime (id, createdTime, errorStatus) VALUES (" + i + ", " + (now - (i == 1 ? 2 * 3600000L : 60000L)) + ", 0)");
				st.execute("INSERT INTO routineRuntime (id, transactionId) VALUES (" + i + ", " + i + ")");
			}
			// The table the "markRun" statement inserts into. Each script run adds one row.
			st.execute("CREATE TABLE scriptRuns (runTime TIMESTAMP)");
			// the stand-alone main ends by exit, without shutting the database down
			st.execute("SET WRITE_DELAY FALSE");
			st.execute("SHUTDOWN");
		}
		// The "logicData" account that logicDataConf.xml refers to, connected to the seeded file
		// database.
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.db.DBAccount\""
				+ " id=\"logicData\" name=\"Logic data\" DriverName=\"org.hsqldb.jdbcDriver\" DriverType=\"hsql\" UserName=\"sa\""
				+ " Password=\"\" ConnectionString=\"" + url + "\"/></AddressBook>");
		// The "integrity" SQL module with the key that the "mark" job runs.
		TestProduct.write(root, "conf/db/hsql/sqls/integrity.xml",
				"<sqls><sql key=\"markRun\">INSERT INTO scriptRuns VALUES (CURRENT_TIMESTAMP)</sql></sqls>");
		// The cron expressions use the seconds field: "0/2" fires the sweeper on even seconds and
		// "1/2" fires the script on odd seconds.
		TestProduct.write(root, "conf/logic/logicDataConf.xml", "<LogicData><Account id=\"logicData\"/>"
				+ "<DataService type=\"cleaner\" name=\"Cleaner\" active=\"true\" classKey=\"zalmerio.logic.data.cleaners.DataCleanerConfiguration\">"
				+ "<Server classKey=\"zalmerio.logic.data.cleaners.DataCleanerServer\"/>"
				+ "<JobInfo id=\"history\" name=\"history\" classKey=\"zalmerio.logic.data.cleaners.SweeperSqlScript\" module=\"sweeper\" hoursToKeep=\"1\"/>"
				+ "<JobInfo id=\"mark\" name=\"mark\" classKey=\"zalmerio.logic.data.SqlScript\" module=\"integrity\"><SqlStatment key=\"markRun\"/></JobInfo>"
				+ "<Runner id=\"1\" name=\"history\" jobInfoId=\"history\" classKey=\"zalmerio.logic.data.cleaners.TransactionHistorySweeper\" cron=\"0/2 * * * * ?\"/>"
				+ "<Runner id=\"2\" name=\"mark\" jobInfoId=\"mark\" classKey=\"zalmerio.logic.data.SQLScriptExecution\" cron=\"1/2 * * * * ?\"/>"
				+ "</DataService></LogicData>");
		String out = TestProduct.run(root, Services.class, url);
		// Only id 2 may remain, so the two-hour-old transaction was deleted. The replace turns
		// "KEPT 2" into "KEPT=2" so TestProduct.value can read it.
		assertEquals(out, "2", TestProduct.value(out.replace("KEPT ", "KEPT="), "KEPT"));
		// The routine of transaction 1 went with it. Only the routine of transaction 2 is left.
		assertEquals(out, "2", TestProduct.value(out.replace("ROUTINES KEPT ", "ROUTINES KEPT="), "ROUTINES KEPT"));
		int runs = Integer.parseInt(TestProduct.value(out.replace("SCRIPT RUNS ", "SCRIPT RUNS="), "SCRIPT RUNS"));
		assertTrue(out, runs >= 1);

		// the stand-alone main starts the services in a window of their own, and closing it stops them
		String[] printed = new String[1];
		// runOnDisplay returns the run's exit status, which must be 255, and puts the run's output
		// into printed[0].
		assertEquals(255, LogicMainsTest.runOnDisplay(root, printed, LogicMainsTest.CloseWindows.class, DataServices.class.getName()));
		assertTrue(printed[0], printed[0].contains("WINDOW XpoLogic Data Services true"));
		// hsqldb.lock_file=false lets this connection open the database even if the stand-alone
		// run left its lock behind.
		try (Connection c = DriverManager.getConnection(url + ";hsqldb.lock_file=false", "sa", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM scriptRuns")) {
			rs.next();
			// More rows than the first run left show that the script ran again under the
			// stand-alone main.
			assertTrue(printed[0], rs.getInt(1) > runs);
		}
	}
}

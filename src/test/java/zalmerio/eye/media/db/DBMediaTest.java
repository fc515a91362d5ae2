/*
 * Starts an HSQLDB server on the port the test passes as the first argument and builds a DB
 * account for it from the configured hsql driver. It then connects DBMedia, creates and fills a
 * table, and writes a query result to alerts.log. The test checks which builder was chosen, the
 * connection string made from host, port and database name, and the logged rows.
 */
package zalmerio.eye.media.db;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;

/**
 * A database account built from the HSQLDB driver of conf/general/xpoDrivers.xml (its connection
 * string made from host, port and database), records written to a table over JDBC and the table
 * read back as a log file by the DB media.
 */
public class DBMediaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			org.hsqldb.Server server = new org.hsqldb.Server();
			server.setAddress("127.0.0.1");
			server.setPort(Integer.parseInt(args[0]));
			server.setDatabaseName(0, "events");
			// This is an in-memory database, published under the name events that the connection
			// string ends with.
			server.setDatabasePath(0, "mem:events");
			server.setSilent(true);
			server.start();

			XpoDriverInfo driver = null;
			// The loop keeps the last driver whose type is hsql; the factory picks the builder
			// class from it, and the test expects HsqlDbAccountBuilder.
			for (Object o : XpoDriversManager.getInstance().getAllDriversList())
				if (((XpoDriverInfo)o).getType().equals("hsql"))
					driver = (XpoDriverInfo)o;
			DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driver);
			builder.setId("db1");
			builder.setXpoName("events db");
			builder.setHost("127.0.0.1");
			builder.setPort(args[0]);
			builder.setDbName("events");
			builder.setUserName("sa");
			builder.setPassword("");
			DBAccount account = builder.updateDbAccount();
			System.out.println("builder=" + builder.getClass().getSimpleName() + "," + account.getConnectionString());

			DBMedia media = new DBMedia();
			System.out.println("connect=" + media.connect(account));
			System.out.println("update=" + media.executeUpdate(new String[] { "CREATE TABLE alerts (id INT, host VARCHAR(20), msg VARCHAR(50))",
					"INSERT INTO alerts VALUES (1, 'host1', 'disk full')", "INSERT INTO alerts VALUES (2, 'host2', 'cpu high')" }));
			File target = new File("alerts.log");
			// Each selected row becomes one line of the target file, and the ORDER BY fixes the
			// line order that the log assertion compares.
			System.out.println("rows=" + media.putQueryResultAtLocation("SELECT id, host, msg FROM alerts ORDER BY id", "alerts", target));
			System.out.println("log=" + TestProduct.read(target).trim().replace('\n', '|'));
			media.close();
			server.stop();
			System.exit(0);
		}
	}

	@Test
	public void tableIsWrittenAndReadAsALog() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		// Binding to port 0 and then closing the socket yields a free port number, which the child
		// process binds again for the database server.
		java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		String out = TestProduct.run(root, Scenario.class, String.valueOf(port));
		assertEquals("HsqlDbAccountBuilder,jdbc:hsqldb:hsql://127.0.0.1:" + port + "/events", TestProduct.value(out, "builder"));
		assertEquals("true", TestProduct.value(out, "connect"));
		assertEquals("1", TestProduct.value(out, "update"));
		assertEquals("2", TestProduct.value(out, "rows"));
		// The log holds two rows, each framed by start and end markers with a field delimiter
		// between columns, joined here by '|'.
		assertEquals("(-START_DELIM-)1(-DELIM-)host1(-DELIM-)disk full(-END_DELIM-)|(-START_DELIM-)2(-DELIM-)host2(-DELIM-)cpu high(-END_DELIM-)",
				TestProduct.value(out, "log"));
	}
}

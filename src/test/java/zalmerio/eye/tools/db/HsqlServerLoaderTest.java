/*
 * Runs HsqlServerLoader's main in a product root whose loader command starts ZalmerioHsqlDBServer
 * on a free loopback port, and whose defaultSqlDb account connects to that port. The test expects
 * the success line, the database files under hsqldb/db, and the port to be free again after exit.
 */
package zalmerio.eye.tools.db;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The loader of the embedded database: when the "defaultSqlDb" account does not answer, it starts
 * the database server process with the command of hsqldb/hsqldbLoader.xml (run from the root's
 * hsqldb folder) and waits until the account connects; at exit it shuts the server down.
 */
public class HsqlServerLoaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loaderStartsTheServerProcessUntilTheAccountConnects() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		int port;
		// Binds port 0 on loopback to get a free port, then releases it for the server process to
		// use.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		// Uses the test JVM's class path (preferring the surefire class path) so the started
		// server process can load ZalmerioHsqlDBServer and the HSQLDB classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// [JAVA_PATH] and [PING_URL] are left as placeholders in the command for the loader to
		// fill in.
		TestProduct.write(root, "hsqldb/hsqldbLoader.xml", "<HsqldbLoader><Command>[JAVA_PATH] -classpath " + cp
				+ " zalmerio.eye.tools.db.ZalmerioHsqlDBServer -database.0 db/zalmerio -dbname.0 zalmerio -address 127.0.0.1"
				+ " -port " + port + " -silent true [PING_URL]</Command></HsqldbLoader>");
		// The account's connection string uses the same port and database name as the server
		// command, so a connection succeeds only once that server is up.
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.db.DBAccount\""
				+ " id=\"defaultSqlDb\" name=\"Default database\" mediaClass=\"zalmerio.eye.tools.db.HsqlDbMedia\""
				+ " DriverName=\"org.hsqldb.jdbcDriver\" DriverType=\"hsql\" UserName=\"sa\" Password=\"\""
				+ " ConnectionString=\"jdbc:hsqldb:hsql://127.0.0.1:" + port + "/zalmerio\"/></AddressBook>");
		String out = TestProduct.run(root, HsqlServerLoader.class);
		assertTrue(out, out.contains("suc - true"));
		assertTrue(new File(root, "hsqldb/db/zalmerio.properties").exists());
		// the exit hook shut the server down
		Thread.sleep(500);
		// Binding the port succeeds only if no server is still listening on it.
		try (ServerSocket s = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")))
		{
			assertTrue(s.isBound());
		}
	}
}

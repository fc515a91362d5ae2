package zalmerio.eye.tools.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The embedded database server, started by its main as the loader starts it: it serves its
 * database on the given port (cleaning its files first, and only its own), and stops once its
 * check-alive URL no longer answers.
 */
public class ZalmerioHsqlDBServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static Connection connect(int port) throws Exception
	{
		Class.forName("org.hsqldb.jdbcDriver");
		return DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/zalmerio", "sa", "");
	}

	private static boolean answers(int port)
	{
		try
		{
			connect(port).close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void servesItsDatabaseUntilTheCheckAliveUrlStopsAnswering() throws Exception
	{
		HttpServer alive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		alive.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		alive.start();
		int port = freePort();
		File db = new File(tmp.getRoot(), "zalmerio");
		File other = new File(tmp.getRoot(), "zalmerio2.script"); // another database beside it
		other.createNewFile();
		ZalmerioHsqlDBServer.main(new String[] { "-database.0", db.getAbsolutePath(), "-dbname.0", "zalmerio", "-cleanOnLoad", "true",
				"-address", "127.0.0.1", "-port", String.valueOf(port), "-no_system_exit", "true", "-silent", "true",
				"-checkAlive.delay", "300", "-checkAlive.url",
				"http://127.0.0.1:" + alive.getAddress().getPort() + "/logeye/" });

		Connection conn = connect(port);
		Statement st = conn.createStatement();
		st.executeUpdate("CREATE TABLE T (NAME VARCHAR(20))");
		st.executeUpdate("INSERT INTO T VALUES ('row')");
		ResultSet rs = st.executeQuery("SELECT NAME FROM T");
		assertTrue(rs.next());
		assertEquals("row", rs.getString(1));
		conn.close();
		assertTrue(other.exists());

		alive.stop(0);
		long end = System.currentTimeMillis() + 10000;
		while (answers(port) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertFalse("the server stops when its connector is gone", answers(port));
	}
}

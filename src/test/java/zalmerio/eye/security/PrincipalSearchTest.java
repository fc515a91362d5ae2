package zalmerio.eye.security;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import zalmerio.eye.TestProduct;
import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;

/**
 * Directory principals searched through the configured searcher factory, as the security pages
 * look up users to add.
 */
public class PrincipalSearchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs in (args[0]/args[1]) and searches args[2] with the user's principal searcher (results by display name). */
	public static class Search
	{
		public static void main(String[] args) throws Exception
		{
			WebSecurityManager mgr = WebSecurityManager.getInstance();
			UserSecurity us = mgr.autenticate(args[0], args[1]);
			PrincipalSearchResults results = mgr.getPrincicpalSearcher(us).search(args[2]);
			StringBuilder sb = new StringBuilder();
			for (PrincipalSearchResult r : results.getResults())
				sb.append(r.getName()).append(':').append(r.getDisplayName()).append(';');
			System.out.println("found=" + sb);
		}
	}

	private File root(String searcherFactory) throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf)
				.replace("isEnabled=\"false\"", "isEnabled=\"true\"")
				.replace("<Permissions ", searcherFactory + "<Permissions "));
		return root;
	}

	@Test
	public void ldapSearcherComesFromTheUsersValidator() throws Exception
	{
		File root = root("<PrincipalSearcherFactory class=\"zalmerio.eye.jaas.base.ValidatorPrincipalSearcherFactory\"/>");
		InMemoryDirectoryServer server = LoginTest.ldap();
		try
		{
			LoginTest.useLdap(root, server.getListenPort(), "ldap");
			String out = TestProduct.run(root, Search.class, "jdoe", "secret", "j*");
			assertEquals(out, "jsmith:Jane Smith;jdoe:John Doe;", TestProduct.value(out, "found"));
			out = TestProduct.run(root, Search.class, "jdoe", "secret", "nobody");
			assertEquals(out, "", TestProduct.value(out, "found"));
		}
		finally
		{
			server.shutDown(true);
		}
	}

	@Test
	public void fileSearcherMatchesNameOrDisplayName() throws Exception
	{
		File root = root("<PrincipalSearcherFactory class=\"zalmerio.eye.jaas.fs.FilePrincipalSearcherFactory\""
				+ " confPath=\"conf/general/security/fileSearcherConf.xml\"/>");
		TestProduct.write(root, "conf/general/security/fileSearcherConf.xml",
				"<FileSearcherConf principalsFile=\"conf/general/security/principals.txt\" separator=\"=\"/>");
		TestProduct.write(root, "conf/general/security/principals.txt",
				"# name=display name\njdoe=John Doe\njsmith=Jane Smith\nops\n");
		String out = TestProduct.run(root, Search.class, "admin", "admin", "smi");
		assertEquals(out, "jsmith:Jane Smith;", TestProduct.value(out, "found"));
		out = TestProduct.run(root, Search.class, "admin", "admin", "j*n");
		assertEquals(out, "jsmith:Jane Smith;jdoe:John Doe;", TestProduct.value(out, "found"));
		out = TestProduct.run(root, Search.class, "admin", "admin", "OPS");
		assertEquals(out, "ops:ops;", TestProduct.value(out, "found"));
	}

	@Test
	public void databaseSearcherRunsItsQueryWithTheTerm() throws Exception
	{
		File root = root("<PrincipalSearcherFactory class=\"zalmerio.eye.jaas.db.DBPrincipalSearcherFactory\""
				+ " confPath=\"conf/general/security/dbSearhcerConf.xml\"/>");
		int port = LoginTest.freePort();
		org.hsqldb.Server server = LoginTest.startDatabase(root, port, "people");
		try
		{
			String url = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/people";
			Class.forName("org.hsqldb.jdbcDriver");
			try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url, "sa", ""))
			{
				conn.createStatement().executeUpdate("CREATE TABLE PEOPLE (NAME VARCHAR(20), DISPLAY VARCHAR(40))");
				conn.createStatement().executeUpdate("INSERT INTO PEOPLE VALUES ('jdoe', 'John Doe')");
				conn.createStatement().executeUpdate("INSERT INTO PEOPLE VALUES ('jsmith', 'Jane Smith')");
				conn.createStatement().executeUpdate("INSERT INTO PEOPLE VALUES ('ops', NULL)");
			}
			TestProduct.write(root, "conf/general/security/dbSearhcerConf.xml", "<DBSearcherConf"
					+ " sql=\"SELECT NAME, DISPLAY FROM PEOPLE WHERE NAME LIKE ? OR DISPLAY LIKE ?\">"
					+ "<Account name=\"people\" DriverName=\"org.hsqldb.jdbcDriver\" UserName=\"sa\" Password=\"\""
					+ " ConnectionString=\"" + url + "\"/></DBSearcherConf>");
			String out = TestProduct.run(root, Search.class, "admin", "admin", "J*");
			assertEquals(out, "jsmith:Jane Smith;jdoe:John Doe;", TestProduct.value(out, "found"));
			out = TestProduct.run(root, Search.class, "admin", "admin", "o*");
			assertEquals(out, "ops:ops;", TestProduct.value(out, "found"));
		}
		finally
		{
			server.stop();
		}
	}
}

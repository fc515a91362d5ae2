package zalmerio.eye.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hsqldb.Server;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * Log in, log out and lock out through the configured realm and validator, as the login page
 * calls WebSecurityManager, each in a product root of its own.
 */
public class LoginTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Map<String, String> map(String... kv)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Logs in with user/password as the login form posts them; prints the outcome. */
	static void login(String key, String user, String password) throws Exception
	{
		HttpServletRequest req = TestProduct.request(map("username", user, "password", password), map(), null, null,
				new HttpSession[1]);
		boolean ok = WebSecurityManager.getInstance().login(req);
		UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
		System.out.println(key + "=" + ok + "," + (us == null ? null : us.getUser().getName()));
	}

	public static class MemoryRealm
	{
		public static void main(String[] args) throws Exception
		{
			WebSecurityManager mgr = WebSecurityManager.getInstance();
			HttpSession[] session = new HttpSession[1];
			HttpServletRequest req = TestProduct.request(map("username", "admin", "password", "admin"), map(), null, null,
					session);
			System.out.println("login=" + mgr.login(req));
			UserSecurity us = mgr.getUserSecurity(req);
			System.out.println("user=" + us.getUser().getName() + "," + us.isAdmin() + "," + us.isHavePermission("EditUsers"));
			mgr.logout(req);
			System.out.println("afterLogout=" + mgr.getUserSecurity(req));
			login("wrong1", "admin", "nope");
			login("wrong2", "admin", "nope");
			System.out.println("locked=" + mgr.isUserLockedOut("admin"));
			login("rightWhileLocked", "admin", "admin");
			mgr.releaseUser("admin");
			login("afterRelease", "admin", "admin");
		}
	}

	private File root() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
				"zalmerio.eye.security.userLockout.isActive=true\n"
						+ "zalmerio.eye.security.userLockout.numberOfAllowedFailedLoginAttempts=2\n");
		return root;
	}

	@Test
	public void memoryRealmLogsInLogsOutAndLocksOut() throws Exception
	{
		File root = root();
		String out = TestProduct.run(root, MemoryRealm.class);
		assertEquals(out, "true", TestProduct.value(out, "login"));
		assertEquals(out, "admin,true,true", TestProduct.value(out, "user"));
		assertEquals(out, "null", TestProduct.value(out, "afterLogout"));
		assertEquals(out, "false,null", TestProduct.value(out, "wrong1"));
		assertEquals(out, "true", TestProduct.value(out, "locked"));
		assertEquals(out, "false,null", TestProduct.value(out, "rightWhileLocked"));
		assertEquals(out, "true,admin", TestProduct.value(out, "afterRelease"));
	}

	/** A user added, then taken out of the users file, which the realm reloads. */
	public static class DeletedUser
	{
		public static void main(String[] args) throws Exception
		{
			File users = new File("conf/general/security/users.xml");
			String before = TestProduct.read(users);
			WebSecurityManager.getInstance().setUser(null, new zalmerio.eye.entities.ZalmerioUser("bob"), "secret");
			login("bob", "bob", "secret");
			TestProduct.write(new File("."), "conf/general/security/users.xml", before);
			users.setLastModified(System.currentTimeMillis() + 10000);
			ZalmerioSecurityManager.getInstance().getZalmerioRealm().isRealmChanged(true);
			login("deleted", "bob", "secret");
		}
	}

	@Test
	public void userDeletedFromTheUsersFileCannotLogIn() throws Exception
	{
		String out = TestProduct.run(root(), DeletedUser.class);
		assertEquals(out, "true,bob", TestProduct.value(out, "bob"));
		assertEquals(out, "false,null", TestProduct.value(out, "deleted"));
	}

	/** With a password encoder: the shipped plain admin, and bob added (stored encoded) by his password and by the stored value. */
	public static class EncodedPasswords
	{
		public static void main(String[] args) throws Exception
		{
			login("admin", "admin", "admin");
			WebSecurityManager.getInstance().setUser(null, new zalmerio.eye.entities.ZalmerioUser("bob"), "secret");
			String users = TestProduct.read(new File("conf/general/security/users.xml"));
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"bob\"[^>]*password=\"([^\"]*)\"").matcher(users);
			m.find();
			System.out.println("stored=" + m.group(1));
			login("bob", "bob", "secret");
			login("byStored", "bob", m.group(1));
		}
	}

	@Test
	public void encodedPasswordIsMatchedByThePasswordNotByItself() throws Exception
	{
		File root = root();
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("(<RealmFactory [^>]*)/>",
				"$1><PasswordEncoder classKey=\"zalmerio.eye.jaas.base.PasswordEncoder\" algorithm=\"SHA-256\"/></RealmFactory>"));
		String out = TestProduct.run(root, EncodedPasswords.class);
		assertEquals(out, "true,admin", TestProduct.value(out, "admin"));
		assertTrue(out, TestProduct.value(out, "stored").matches("[0-9A-Fa-f]{64}"));
		assertEquals(out, "true,bob", TestProduct.value(out, "bob"));
		assertEquals(out, "false,null", TestProduct.value(out, "byStored"));
	}

	/** Logins at the same moment share the realm's one encoder. */
	@Test
	public void passwordsEncodedOnManyThreadsAtOnceGetTheirOwnHash() throws Exception
	{
		zalmerio.eye.jaas.base.PasswordEncoder enc = new zalmerio.eye.jaas.base.PasswordEncoder("SHA-256");
		String expected = enc.encode("secret");
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++)
					try
					{
						if (!expected.equals(enc.encode("secret")))
							wrong.incrementAndGet();
					}
					catch (RuntimeException e)
					{
						wrong.incrementAndGet();
					}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(0, wrong.get());
	}

	public static class DbRealm
	{
		public static void main(String[] args) throws Exception
		{
			login("admin", "admin", "admin");
			login("unknown", "bob", "secret");
			zalmerio.eye.entities.ZalmerioUser bob = new zalmerio.eye.entities.ZalmerioUser("bob");
			WebSecurityManager.getInstance().setUser(null, bob, "secret");
			login("bob", "bob", "secret");
		}
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
		{
			return s.getLocalPort();
		}
	}

	/** An hsqldb server on loopback holding one database under the root's db folder. */
	static Server startDatabase(File root, int port, String name)
	{
		Server server = new Server();
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setDatabaseName(0, name);
		server.setDatabasePath(0, new File(root, "db/" + name).getAbsolutePath());
		server.setSilent(true);
		server.setLogWriter(null);
		server.setErrWriter(null);
		server.setNoSystemExit(true);
		server.start();
		return server;
	}

	@Test
	public void databaseRealmReadsAndWritesItsRows() throws Exception
	{
		File root = root();
		int port = freePort();
		Server server = startDatabase(root, port, "realm");
		try
		{
			String url = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/realm";
			Class.forName("org.hsqldb.jdbcDriver");
			try (Connection conn = DriverManager.getConnection(url, "sa", ""))
			{
				conn.createStatement().executeUpdate("CREATE TABLE ZALMERIO_REALM (NAME VARCHAR(32) PRIMARY KEY, DATA LONGVARCHAR)");
				PreparedStatement ps = conn.prepareStatement("INSERT INTO ZALMERIO_REALM VALUES (?, ?)");
				for (String name : new String[] { "users", "groups", "policies" })
				{
					ps.setString(1, name);
					ps.setString(2, TestProduct.read(new File(root, "conf/general/security/" + name + ".xml")));
					ps.executeUpdate();
				}
			}
			File conf = new File(root, "conf/general/Zalmerio.xml");
			TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<RealmFactory [^>]*/>",
					"<RealmFactory class=\"zalmerio.eye.jaas.db.ZalmerioDBRealmFactory\"><Account name=\"realm\""
							+ " DriverName=\"org.hsqldb.jdbcDriver\" UserName=\"sa\" Password=\"\" ConnectionString=\"" + url
							+ "\"/></RealmFactory>"));
			String out = TestProduct.run(root, DbRealm.class);
			assertEquals(out, "true,admin", TestProduct.value(out, "admin"));
			assertEquals(out, "false,null", TestProduct.value(out, "unknown"));
			assertEquals(out, "true,bob", TestProduct.value(out, "bob"));
			try (Connection conn = DriverManager.getConnection(url, "sa", ""))
			{
				ResultSet rs = conn.createStatement().executeQuery("SELECT DATA FROM ZALMERIO_REALM WHERE NAME='users'");
				rs.next();
				assertTrue(rs.getString(1), rs.getString(1).contains("name=\"bob\""));
			}
		}
		finally
		{
			server.stop();
		}
	}

	public static class Ldap
	{
		public static void main(String[] args) throws Exception
		{
			login("jdoe", "jdoe", "secret");
			login("wrong", "jdoe", "nope");
			HttpServletRequest req = TestProduct.request(map("username", "jdoe", "password", "secret"), map(), null, null,
					new HttpSession[1]);
			WebSecurityManager.getInstance().login(req);
			UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
			System.out.println("groups=" + us.getUser().getAssociatedGroup("administrators").getName() + "," + us.isAdmin());
		}
	}

	/** An in-memory directory on loopback with jdoe (password secret) in the administrators group. */
	static InMemoryDirectoryServer ldap() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
				"sn: Doe", "userPassword: secret", "memberOf: cn=administrators,ou=groups,dc=example,dc=com");
		server.add("dn: uid=jsmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jsmith",
				"cn: Jane Smith", "sn: Smith", "userPassword: other");
		server.startListening();
		return server;
	}

	/** Points the shipped ldapConf.xml at the test's directory and selects the validator. */
	static void useLdap(File root, int port, String selected) throws Exception
	{
		File conf = new File(root, "conf/general/security/ldapConf.xml");
		TestProduct.write(root, "conf/general/security/ldapConf.xml",
				TestProduct.read(conf).replace("localhost:389", "127.0.0.1:" + port));
		conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("selectedID=\"zalmerio\"", "selectedID=\"" + selected + "\""));
	}

	@Test
	public void ldapValidatorBindsAsTheUserAndTakesItsGroups() throws Exception
	{
		File root = root();
		InMemoryDirectoryServer server = ldap();
		try
		{
			useLdap(root, server.getListenPort(), "ldap");
			String out = TestProduct.run(root, Ldap.class);
			assertEquals(out, "true,jdoe", TestProduct.value(out, "jdoe"));
			assertEquals(out, "false,null", TestProduct.value(out, "wrong"));
			assertEquals(out, "administrators,true", TestProduct.value(out, "groups"));
		}
		finally
		{
			server.shutDown(true);
		}
	}

	/**
	 * Logs in with no user name or password, the request carrying what the args say: h:NAME=VALUE
	 * (a header), c:NAME=VALUE (a cookie), r:USER (the container's user).
	 */
	public static class Sso
	{
		public static void main(String[] args) throws Exception
		{
			Map<String, String> headers = map();
			java.util.List<Cookie> cookies = new java.util.ArrayList<Cookie>();
			String remoteUser = null;
			for (String a : args)
			{
				String kv = a.substring(2);
				if (a.startsWith("h:"))
					headers.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				else if (a.startsWith("c:"))
					cookies.add(new Cookie(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1)));
				else
					remoteUser = kv;
			}
			HttpServletRequest req = TestProduct.request(map(), headers, cookies.toArray(new Cookie[0]), remoteUser,
					new HttpSession[1]);
			boolean ok = WebSecurityManager.getInstance().login(req);
			UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
			System.out.println("result=" + ok + "," + (us == null ? null : us.getUser().getName() + "," + us.isAdmin()));
		}
	}

	private String sso(String selected, String... args) throws Exception
	{
		File root = root();
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("selectedID=\"zalmerio\"", "selectedID=\"" + selected + "\""));
		return TestProduct.run(root, Sso.class, args);
	}

	@Test
	public void siteminderTakesTheUserAndGroupFromItsHeaders() throws Exception
	{
		String out = sso("siteminder", "h:SM_USER=jdoe", "h:SM_GROUPS=cn=administrators,ou=groups");
		assertEquals(out, "true,jdoe,true", TestProduct.value(out, "result"));
		out = sso("siteminder");
		assertEquals(out, "false,null", TestProduct.value(out, "result"));
	}

	@Test
	public void webSealDecryptsTheLtpaTokenCookie() throws Exception
	{
		byte[] sharedKey = "0123456789abcdefghijklmn".getBytes("UTF-8");
		byte[] pwKey = java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("ltpapw".getBytes("UTF-8")), 24);
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pwKey, "DESede"));
		String key = Base64.getEncoder().encodeToString(c.doFinal(sharedKey));
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedKey, "DESede"));
		String token = Base64.getEncoder().encodeToString(c.doFinal("jsmith%1999999999999%c2ln".getBytes("UTF-8")));

		File root = root();
		TestProduct.write(root, "conf/general/security/websealConf.xml", "<WebSealConf cookieName=\"LtpaToken\""
				+ " encryptedToken=\"true\" ltpa3DESKey=\"" + key + "\" ltpaPassword=\"ltpapw\"/>");
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("selectedID=\"zalmerio\"", "selectedID=\"webseal\""));
		String out = TestProduct.run(root, Sso.class, "c:LtpaToken=" + token);
		assertEquals(out, "true,jsmith,false", TestProduct.value(out, "result"));
		out = TestProduct.run(root, Sso.class, "c:LtpaToken=bm90IGEgdG9rZW4=");
		assertEquals(out, "false,null", TestProduct.value(out, "result"));

		// the group header is an encrypted token too: decrypted before its group id is taken
		TestProduct.write(root, "conf/general/security/websealConf.xml", "<WebSealConf cookieName=\"LtpaToken\" groupHeaderKey=\"iv-groups\""
				+ " groupIdPattern=\"{0}\" encryptedToken=\"true\" ltpa3DESKey=\"" + key + "\" ltpaPassword=\"ltpapw\"/>");
		String group = Base64.getEncoder().encodeToString(c.doFinal("administrators%1999999999999%c2ln".getBytes("UTF-8")));
		out = TestProduct.run(root, Sso.class, "c:LtpaToken=" + token, "h:iv-groups=" + group);
		assertEquals(out, "true,jsmith,true", TestProduct.value(out, "result"));
	}

	@Test
	public void containerUserIsTakenFromTheRequest() throws Exception
	{
		String out = sso("container", "r:tomcatuser");
		assertEquals(out, "true,tomcatuser,false", TestProduct.value(out, "result"));
	}
}

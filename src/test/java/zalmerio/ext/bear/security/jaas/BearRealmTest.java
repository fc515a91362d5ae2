/*
 * Checks the Bear realm factory as the security realm, with the siteminder validator reading the
 * login from request headers. The test edits Zalmerio.xml through realmFactory and writes two role
 * mapping files. Scenario runs in a child JVM: it fills an in-memory hsqldb database with roles
 * and servers, logs in two users, and prints each login result together with the user's name,
 * display name, admin flag, groups and included servers.
 */
package zalmerio.ext.bear.security.jaas;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;

/**
 * The Bear realm named as the realm factory in Zalmerio.xml, the login taken by the SiteMinder
 * validator: the user is the request's DID header, its display name the SnacsName header, its
 * role and servers read from the database (hsqldb), the role mapped to a group and a policy; a
 * user with no role gets the guest account and the servers the database allows it (an administrator's
 * server list is cleared).
 */
public class BearRealmTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		static void login(String key, String did, String name) throws Exception
		{
			Map<String, String> headers = new HashMap<String, String>();
			// SM_USER is set to a fixed value, while the user the test expects comes from the DID
			// header.
			headers.put("SM_USER", "proxy");
			headers.put("DID", did);
			if (name != null)
				headers.put("SnacsName", name);
			// The request is built from the header map alone, with empty parameters and one slot
			// for the session it creates.
			HttpServletRequest req = TestProduct.request(new HashMap<String, String>(), headers, null, null, new HttpSession[1]);
			// The session must exist before login so the user context the realm fills can be read
			// back from the same request.
			req.getSession(); // the login page's session, which keeps the user context the realm fills
			boolean ok = WebSecurityManager.getInstance().login(req);
			// us stays null when the login did not create a user security, and the line below then
			// prints null after the result.
			UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
			TreeSet<String> groups = new TreeSet<String>();
			if (us != null)
				for (Object g : us.getUser().getAssociatedGroups())
					groups.add(((ZalmerioGroup)g).getName());
			// Groups and included servers go into TreeSets so the printed order is sorted and
			// stable.
			System.out.println(key + "=" + ok + "," + (us == null ? null : us.getUser().getName() + "," + us.getUser().getDisplayName()
					+ "," + us.isAdmin() + "," + groups + "," + new TreeSet(UserEnvironment.getUserContext(req).getIncludeSet())));
		}

		public static void main(String[] args) throws Exception
		{
			Class.forName("org.hsqldb.jdbcDriver");
			// The realm's DBAccount reaches the same database through the same
			// jdbc:hsqldb:mem:bear URL within this JVM.
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:bear", "sa", ""))
			{
				c.createStatement().executeUpdate("CREATE TABLE xplog_role (SNACS_ID VARCHAR(20), ROLE VARCHAR(20))");
				c.createStatement().executeUpdate("CREATE TABLE xplog_auth (SNACS_ID VARCHAR(20), SERVER VARCHAR(20), USER_NAME VARCHAR(40))");
				// Only SNACS_ID 42 has a role. 43 has only an auth row, with one server and its
				// user name.
				c.createStatement().executeUpdate("INSERT INTO xplog_role VALUES ('42', 'trader')");
				c.createStatement().executeUpdate("INSERT INTO xplog_auth VALUES ('42', 'srv1', 'Jane Roe')");
				c.createStatement().executeUpdate("INSERT INTO xplog_auth VALUES ('42', 'srv2', 'Jane Roe')");
				c.createStatement().executeUpdate("INSERT INTO xplog_auth VALUES ('43', 'srv3', 'Bob Ray')");
			}
			login("trader", "42", "Jane R.");
			// No SnacsName header is passed for this login, so any display name must come from
			// elsewhere.
			login("noRole", "43", null);
			System.exit(0);
		}
	}

	/**
	 * Turns security on in root's Zalmerio.xml, with the validator of the id, and the realm factory
	 * of the class over the shipped memory realm files (rest: its further attributes, the tag's end
	 * and its elements).
	 */
	public static void realmFactory(File root, String validatorId, String factoryClass, String rest) throws IOException
	{
		// The rest argument supplies the tag's remaining attributes, its '>' and its child
		// elements before </RealmFactory>.
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\"")
				.replace("selectedID=\"zalmerio\"", "selectedID=\"" + validatorId + "\"")
				.replaceAll("<RealmFactory [^>]*/>", Matcher.quoteReplacement("<RealmFactory class=\"" + factoryClass + "\""
						+ " usersFile=\"conf/general/security/users.xml\" groupsFile=\"conf/general/security/groups.xml\""
						+ " policiesFile=\"conf/general/security/policies.xml\"" + rest + "</RealmFactory>")));
	}

	@Test
	public void headersAndDatabaseMakeTheUser() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		// Role trader maps to the group administrators in this file and to the policy
		// administrator in the next.
		TestProduct.write(root, "conf/bear/roleGroup.properties", "trader=administrators\n");
		TestProduct.write(root, "conf/bear/rolePolicy.properties", "trader=administrator\n");
		realmFactory(root, "siteminder", BearRealmFactory.class.getName(), " roleGroupMappingFile=\"conf/bear/roleGroup.properties\""
				+ " policyMappingFile=\"conf/bear/rolePolicy.properties\"><Account classKey=\"zalmerio.eye.media.db.DBAccount\""
				+ " id=\"bearAuth\" name=\"bearAuth\" DriverName=\"org.hsqldb.jdbcDriver\" UserName=\"sa\" Password=\"\""
				+ " ConnectionString=\"jdbc:hsqldb:mem:bear\"/>");
		String out = TestProduct.run(root, Scenario.class);
		// Jane R. comes from the SnacsName header rather than the database's Jane Roe. The trader
		// role makes the user an admin in administrators, and an admin's server list is empty.
		assertEquals(out, "true,42,Jane R.,true,[administrators],[]", TestProduct.value(out, "trader"));
		// 43 has no role, so there is no group and no admin. Bob Ray comes from the database row
		// since no header gave a name, and its servers are general, guest and its own srv3.
		assertEquals(out, "true,43,Bob Ray,false,[],[general, guest, srv3]", TestProduct.value(out, "noRole"));
	}
}

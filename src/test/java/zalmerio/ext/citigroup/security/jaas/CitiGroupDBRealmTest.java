/*
 * Runs a scenario in a separate process that seeds an in-memory hsqldb database through one realm,
 * then loads a second realm over the same account, sets its entitlement and two property mappings,
 * and prints one line per looked-up user. The test finds each line by its key and compares it
 * whole.
 */
package zalmerio.ext.citigroup.security.jaas;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.media.db.DBAccount;

/**
 * The Citigroup database realm over hsqldb: its users, groups and policies kept in the database,
 * and a user signing in for an application gets the policy of the entitlement's role, the
 * application's group, and its administration for an admin role; one the database does not know
 * signs in as a temporary user.
 */
public class CitiGroupDBRealmTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// Both realms share this account, so the second loads what the first saved; the mem:
			// database lasts as long as the scenario's JVM.
			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setConnectionString("jdbc:hsqldb:mem:cgrealm");
			account.setUserName("sa");
			account.setPassword("");
			CitiGroupDBRealm admin = new CitiGroupDBRealm(account);
			admin.load();
			// the realm's group tree hangs from the group All
			ZalmerioGroup all = new ZalmerioGroup("All");
			admin.addGroup(all);
			ZalmerioGroup apps = new ZalmerioGroup("apps1");
			apps.addAssociatedGroup(all, true);
			admin.addGroup(apps);
			admin.addPolicy(new ZalmerioPolicy("Application Admin"));
			// Only app1admin is stored, so the lookup of app1dev takes the path for a user the
			// database lacks.
			admin.addUser(new ZalmerioUser("app1admin"));
			admin.save();

			TestProduct.write(new File("."), "cg/apps.properties", "1=apps1\n");
			// The backslash keeps the space inside the properties key, so the role name
			// Application Admin maps to true.
			TestProduct.write(new File("."), "cg/admins.properties", "Application\\ Admin=true\n");
			CitiGroupDBRealm realm = new CitiGroupDBRealm(account);
			realm.load();
			realm.setCitigroupEntitlement(new CGEntitlement());
			realm.loadApplicationIdToGroup("cg/apps.properties");
			realm.loadRoleToAdminOrDev("cg/admins.properties");
			System.out.println("admin=" + describe(realm.getUser("app1admin", handler("1"))));
			System.out.println("dev=" + describe(realm.getUser("app1dev", handler("1"))));
			System.exit(0);
		}

		/**
		 * Builds a request carrying applicationID, left out when the id is null, and a handler
		 * that assumes the first callback is a RequestCallback; any other type there throws
		 * ClassCastException.
		 */
		static CallbackHandler handler(String applicationId)
		{
			Map<String, String> params = new HashMap<String, String>();
			if (applicationId != null)
				params.put("applicationID", applicationId);
			HttpServletRequest request = TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]);
			return (Callback[] callbacks) -> ((RequestCallback) callbacks[0]).setRequest(request);
		}

		static String describe(ZalmerioUser user)
		{
			List<String> assoc = new ArrayList<String>();
			for (Object g : user.getAssociatedGroups())
				assoc.add(((ZalmerioGroup) g).getName());
			List<String> admin = new ArrayList<String>();
			for (Object g : user.getAdministeredGroups())
				admin.add(((ZalmerioGroup) g).getName());
			// Prints name, temporary flag, policy name or null, then the associated and
			// administered group names, e.g. app1dev,true,null,[apps1],[].
			return user.getName() + "," + user.isTemporery() + "," + (user.getPolicy() == null ? null : user.getPolicy().getName()) + ","
					+ assoc + "," + admin;
		}
	}

	@Test
	public void usersOfTheDatabaseGetTheirApplicationsRole() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		// The stored user is not temporary and gets the admin role's policy, the groups All and
		// apps1, and administration of apps1.
		assertEquals(out, "app1admin,false,Application Admin,[All, apps1],[apps1]", TestProduct.value(out, "admin"));
		assertEquals(out, "app1dev,true,null,[apps1],[]", TestProduct.value(out, "dev"));
	}
}

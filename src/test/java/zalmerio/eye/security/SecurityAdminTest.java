/*
 * Runs the Manage main in a separate product process, with security turned on in Zalmerio.xml, and
 * checks both what it prints and what the security XML files hold afterwards. Manage signs in as
 * admin and then creates a policy, a group that uses it and a user in that group through
 * WebSecurityManager. It then signs in as that user and prints the permission checks as key=value
 * lines, which TestProduct.value reads back. The order of the calls matters: the policy must exist
 * before the group names it, and the group must exist before the user joins it.
 */
package zalmerio.eye.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;

/**
 * Users, groups and policies managed as the security pages do it, kept in the memory realm's
 * files, and the permissions they give.
 */
public class SecurityAdminTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Manage
	{
		/**
		 * Prints six checks in a fixed order so the test can compare a single comma-separated
		 * string. For carol, license|viewReports gives true while license,viewReports gives false,
		 * so '|' grants when either name does and ',' needs both.
		 */
		static String perms(UserSecurity us)
		{
			return us.isHavePermission("viewReports") + "," + us.isHavePermission("license") + ","
					+ us.isHavePermission("EditUsers") + "," + us.isHavePermission("license|viewReports") + ","
					+ us.isHavePermission("license,viewReports") + "," + us.isHavePermission("license|noSuchPermission");
		}

		public static void main(String[] args) throws Exception
		{
			WebSecurityManager mgr = WebSecurityManager.getInstance();
			// Signs in with the default admin credentials, and the returned UserSecurity is passed
			// as the acting user to every later change.
			UserSecurity admin = mgr.autenticate("admin", "admin");
			System.out.println("admin=" + perms(admin));

			ZalmerioPolicy policy = new ZalmerioPolicy("operators");
			policy.addAction("tools");
			mgr.setPolicy(admin, policy);
			ZalmerioGroup group = new ZalmerioGroup();
			// The group can see the All group and uses the operators policy, a name that must
			// match the ZalmerioPolicy above; the test later finds it in both policies.xml and
			// groups.xml.
			mgr.fillGroupParameters(group, "ops", "Operators", "", new String[] { "All" }, null, "operators", new String[0], null);
			mgr.setGroup(admin, group);
			ZalmerioUser user = new ZalmerioUser();
			mgr.fillGroupMemberParameters(user, "carol", "Carol", "", new String[] { "ops" }, null, null);
			mgr.setUser(admin, user, "pw");

			UserSecurity carol = mgr.autenticate("carol", "pw");
			System.out.println("carol=" + perms(carol));
			// A bad password yields null rather than an exception, which prints as the text null.
			System.out.println("wrongPassword=" + mgr.autenticate("carol", "bad"));

			// Taking carol out of the groups admin can see leaves her in no group. After that,
			// getUser and autenticate both return null, and users.xml no longer names her.
			ZalmerioSecurityHelper.removeVisibleGroupsFromUser(admin, "carol");
			System.out.println("removed=" + mgr.getUser(admin, "carol") + "," + mgr.autenticate("carol", "pw"));

			ZalmerioGroup temps = new ZalmerioGroup();
			mgr.fillGroupParameters(temps, "temps", "Temps", "", new String[] { "All" }, null, null, new String[0], null);
			mgr.setGroup(admin, temps);
			ZalmerioUser dave = new ZalmerioUser();
			mgr.fillGroupMemberParameters(dave, "dave", "Dave", "", new String[] { "temps" }, null, null);
			mgr.setUser(admin, dave, "pw");
			// Removing a group that still has a member drops that member's association instead of
			// failing. getAssociatedGroup then returns null, and users.xml loses the
			// AssociatedGroup entry.
			mgr.removeGroup(admin, "temps");
			System.out.println("groupRemoved=" + mgr.getUser(admin, "dave").getAssociatedGroup("temps"));
		}
	}

	@Test
	public void policiesGroupsAndUsersAreSavedAndGrantTheirPermissions() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		// Security is off in the shipped configuration, so flipping isEnabled turns on the sign-in
		// checks for the child process.
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		String out = TestProduct.run(root, Manage.class);
		// viewReports, license, EditUsers, license|viewReports, license,viewReports,
		// license|noSuchPermission (a name with no permission group grants nothing)
		assertEquals(out, "true,true,true,true,true,true", TestProduct.value(out, "admin"));
		assertEquals(out, "true,false,false,true,false,false", TestProduct.value(out, "carol"));
		assertEquals(out, "null", TestProduct.value(out, "wrongPassword"));
		assertEquals(out, "null,null", TestProduct.value(out, "removed"));
		String dir = "conf/general/security/";
		assertTrue(TestProduct.read(new File(root, dir + "policies.xml")).contains("name=\"operators\""));
		assertTrue(TestProduct.read(new File(root, dir + "groups.xml")).contains("policy=\"operators\""));
		assertFalse(TestProduct.read(new File(root, dir + "users.xml")).contains("carol"));
		assertEquals(out, "null", TestProduct.value(out, "groupRemoved"));
		assertFalse(TestProduct.read(new File(root, dir + "users.xml")).contains("AssociatedGroup name=\"temps\""));
	}
}

package zalmerio.ext.citigroup.security.jaas;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.ext.bear.security.jaas.BearRealmTest;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;

/**
 * The Citigroup realm named as the realm factory in Zalmerio.xml, with the CGEntitlement roles,
 * the login taken by the SiteMinder validator: the user id from the sm_userdn header, the
 * application from the query's Application~N, the role of the user in that application mapped to
 * a group or a policy, the full name from the cts_fullname cookie (kept in cgUserNames.properties)
 * or else the validator's user name;
 * no role gives the guest account.
 */
public class CitiGroupRealmTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		static void login(String key, String user, String query, String fullName) throws Exception
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("SM_USER", "sm-" + user); // the validator's user; the realm takes the id from sm_userdn
			headers.put("sm_userdn", "cn=" + user + ",ou=people,ritsid=" + user);
			Cookie[] cookies = fullName == null ? null : new Cookie[] { new Cookie("cts_fullname", fullName) };
			HttpServletRequest plain = TestProduct.request(new HashMap<String, String>(), headers, cookies, null, new HttpSession[1]);
			HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(Scenario.class.getClassLoader(),
					new Class[] { HttpServletRequest.class },
					(p, m, a) -> m.getName().equals("getQueryString") ? query : m.invoke(plain, a));
			req.getSession(); // the login page's session, which keeps the user context the realm fills
			boolean ok = WebSecurityManager.getInstance().login(req);
			UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
			TreeSet<String> groups = new TreeSet<String>();
			if (us != null)
				for (Object g : us.getUser().getAssociatedGroups())
					groups.add(((ZalmerioGroup)g).getName());
			System.out.println(key + "=" + ok + "," + (us == null ? null : us.getUser().getName() + "," + us.getUser().getDisplayName()
					+ "," + us.isAdmin() + "," + groups + "," + (us.getUser().getPolicy() == null ? null : us.getUser().getPolicy().getName())
					+ "," + new TreeSet(UserEnvironment.getUserContext(req).getIncludeSet())));
		}

		public static void main(String[] args) throws Exception
		{
			login("admin", "app1admin", "page=home&Application~1", "Ann%20Admin");
			login("dev", "app1dev", "Application~1", null);
			login("otherApp", "app1dev", "Application~3", null);
			login("known", "admin", "Application~1", null);
			System.exit(0);
		}
	}

	/** The realm factory's elements: the test entitlement, the user id read from the SiteMinder header */
	public static final String ENTITLEMENT = "<CitigroupEntitlement classKey=\"zalmerio.ext.citigroup.security.jaas.CGEntitlement\"/>"
			+ "<UserHeaderKey key=\"sm_userdn\"><UserIdPattern>ritsid=(\\w+)</UserIdPattern></UserHeaderKey>";

	@Test
	public void entitlementRoleMakesTheUser() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "conf/cg/roleGroup.properties", "Application\\ Admin=administrators\n");
		TestProduct.write(root, "conf/cg/rolePolicy.properties", "Application\\ Operator=user\n");
		BearRealmTest.realmFactory(root, "siteminder", CitiGroupRealmFactory.class.getName(), " roleGroupMappingFile=\"conf/cg/roleGroup.properties\""
				+ " policyMappingFile=\"conf/cg/rolePolicy.properties\">" + ENTITLEMENT);
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true,app1admin,Ann Admin,true,[administrators],null,[]", TestProduct.value(out, "admin"));
		assertEquals(out, "true,app1dev,sm-app1dev,false,[],user,[1]", TestProduct.value(out, "dev"));
		assertEquals(out, "true,app1dev,sm-app1dev,false,[],null,[guest]", TestProduct.value(out, "otherApp"));
		assertEquals(out, "true,admin,Administrator,true,[administrators],null,[]", TestProduct.value(out, "known"));
		assertEquals("Ann Admin", TestProduct.read(new File(root, "conf/general/cgUserNames.properties")).replaceAll("(?s).*app1admin=([^\\r\\n]*).*", "$1"));
	}
}

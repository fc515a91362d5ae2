/*
 * Selects the realm factory together with a validator name and runs three logins in a separate
 * process, each with the same sm_userdn header and query Application~1 but a different ticket
 * parameter: one listed in the tickets file, one not, and none. Each prints whether the login
 * passed and, when a user security exists, the user's name and policy.
 */
package zalmerio.ext.citigroup.security.validator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.ext.bear.security.jaas.BearRealmTest;
import zalmerio.ext.citigroup.security.jaas.CitiGroupRealmFactory;
import zalmerio.ext.citigroup.security.jaas.CitiGroupRealmTest;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;

/**
 * The Citigroup validator factory listed in the shipped validators.xml and selected, with the
 * Citigroup realm: a login passes only when the ticket validation named in the shipped
 * cgValidatorConf.xml accepts the request's ticket; the realm then makes the user from the
 * sm_userdn header.
 */
public class CitigroupValidatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		static void login(String key, String ticket) throws Exception
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("sm_userdn", "cn=app1dev,ritsid=app1dev");
			Map<String, String[]> params = new HashMap<String, String[]>();
			// A null ticket leaves the parameter out entirely.
			if (ticket != null)
				params.put("ticket", new String[] { ticket });
			HttpServletRequest plain = TestProduct.request(new HashMap<String, String>(), headers, null, null, new HttpSession[1]);
			// getParameterMap is answered with the map built here, so the ticket reaches the
			// validator only through it; getQueryString always gives Application~1, and the rest
			// goes to the plain request.
			HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(Scenario.class.getClassLoader(),
					new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getQueryString") ? "Application~1"
							: m.getName().equals("getParameterMap") ? params : m.invoke(plain, a));
			req.getSession();
			boolean ok = WebSecurityManager.getInstance().login(req);
			UserSecurity us = WebSecurityManager.getInstance().getUserSecurity(req);
			System.out.println(key + "=" + ok + "," + (us == null ? null : us.getUser().getName() + "," + us.getUser().getPolicy().getName()));
		}

		public static void main(String[] args) throws Exception
		{
			// Only T-42 is written to the tickets file, so this is the one login expected to pass,
			// with the policy user from the operator mapping.
			login("good", "T-42");
			login("bad", "T-7");
			login("none", null);
			System.exit(0);
		}
	}

	@Test
	public void loginNeedsAValidTicket() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		// The operator role maps to the policy user, which the passing login prints.
		TestProduct.write(root, "conf/cg/rolePolicy.properties", "Application\\ Operator=user\n");
		// the ticket the sign-in service issued, in the file its stand-in reads
		TestProduct.write(root, "conf/general/security/cgTickets.txt", "T-42\n");
		BearRealmTest.realmFactory(root, "citigroup", CitiGroupRealmFactory.class.getName(),
				" policyMappingFile=\"conf/cg/rolePolicy.properties\">" + CitiGroupRealmTest.ENTITLEMENT);
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true,app1dev,user", TestProduct.value(out, "good"));
		// A refused login leaves no user security, hence false,null for both.
		assertEquals(out, "false,null", TestProduct.value(out, "bad"));
		assertEquals(out, "false,null", TestProduct.value(out, "none"));
	}
}

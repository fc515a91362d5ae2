/*
 * Runs ZalmerioSessionsManager and ZalmerioSessionListener in a product process that allows one
 * session per user. A user's first session is accepted and a second from another host is refused.
 * The listener then ends the first session, and the manager's record, the environment's temp
 * attribute and a new attempt are printed.
 */
package zalmerio.eye.site.servlets;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ZalmerioSessionsManager;

/**
 * The end of a session: the listener drops it from the sessions manager, so its user's place is
 * free again, and clears its user environment.
 */
public class ZalmerioSessionListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One session a user: a second host is refused until the first session ends. */
	public static class Scenario {
		public static void main(String[] args) throws Exception {
			ZalmerioSessionsManager sessions = ZalmerioSessionsManager.getInstance();
			HttpSession first = TestProduct.session();
			UserEnvironment env = new UserEnvironment();
			env.setTempAttribute("page", "logs");
			// The environment is stored under the UserEnvironment attribute, where the listener
			// finds it and clears it when the session ends.
			first.setAttribute("UserEnvironment", env);
			System.out.println("first=" + sessions.updateSessionUser(first, "joe", false, "127.0.0.1", "hostA"));
			System.out.println("secondBefore=" + sessions.updateSessionUser(TestProduct.session(), "joe", false, "127.0.0.2", "hostB"));
			new ZalmerioSessionListener().sessionDestroyed(new HttpSessionEvent(first));
			// After sessionDestroyed, the manager has no info for that session id.
			System.out.println("info=" + sessions.getSessionInfo(first.getId()));
			System.out.println("temp=" + env.getTempAttribute("page"));
			// With the only place now free, the same second attempt is accepted.
			System.out.println("secondAfter=" + sessions.updateSessionUser(TestProduct.session(), "joe", false, "127.0.0.2", "hostB"));
		}
	}

	@Test
	public void endOfSessionRemovesItAndClearsItsEnvironment() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		// maximumNumberOfUserSessions=1 is what makes the second host's attempt fail while the
		// first session is alive.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "maximumNumberOfUserSessions=1\n");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "first"));
		assertEquals(out, "false", TestProduct.value(out, "secondBefore"));
		assertEquals(out, "null", TestProduct.value(out, "info"));
		assertEquals(out, "null", TestProduct.value(out, "temp"));
		assertEquals(out, "true", TestProduct.value(out, "secondAfter"));
	}
}

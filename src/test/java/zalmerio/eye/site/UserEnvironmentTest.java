/*
 * Prepares a product root with security on, a user bob whose password is his name, one session
 * allowed per user and at most two tabs, then runs Sessions in a child process. Sessions signs bob
 * in through a fake request and then works through the environment that sign-in created: searches
 * and temp folders, the tab model, the stored user context, and the sessions manager. Every step
 * reads the environment from the same request, so login must come first.
 */
package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.site.main.MainViewTabModel;

/**
 * A signed-in user's state as the pages keep it: the environment and context of the session, its
 * searches and tabs, the context stored and read back per user, and the sessions allowed per user.
 */
public class UserEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Sessions
	{
		/**
		 * Fills the form fields login reads, with the password equal to the name. session is a
		 * one-element holder through which the created session comes back.
		 */
		static HttpServletRequest request(String user, HttpSession[] session)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", user);
			params.put("password", user);
			return TestProduct.request(params, new HashMap<String, String>(), null, null, session);
		}

		static MainViewTabModel tab(String dataId) throws Exception
		{
			// The short pause keeps tabs made in turn from being made within the same millisecond.
			Thread.sleep(5);
			MainViewTabModel tab = new MainViewTabModel();
			tab.setDataId(dataId);
			return tab;
		}

		public static void main(String[] args) throws Exception
		{
			HttpSession[] session = new HttpSession[1];
			HttpServletRequest req = request("bob", session);
			WebSecurityManager.getInstance().login(req);
			UserContext ctx = UserEnvironment.getUserContext(req);
			UserEnvironment env = UserEnvironment.getUserEnvironment(req);
			// Compares the session id by reference, which holds only if the context keeps the very
			// string the session returns. Repeated getUserEnvironment calls must give the same
			// object.
			System.out.println("context=" + ctx.getUser().getUser().getName() + "," + (ctx.getSessionId() == session[0].getId()) + ","
					+ ctx.getClientIp() + "," + (env == UserEnvironment.getUserEnvironment(req)));

			UserSearch search = new UserSearch();
			search.setSearchString("error");
			env.getUserSearches().addUserSearch("s1", search);
			env.getHist().setTempDirInEnv("log1", "/tmp/x");
			// A folder never set reads as an empty string, not null.
			System.out.println("searches=" + env.getUserSearches().getUserSearchBySearchTerm("error").getSearchString() + ","
					+ env.getHist().getTempDirFromEnv("log1") + "," + env.getHist().getTempDirFromEnv("log2").isEmpty());

			MainViewModel tabs = env.getMainViewModel();
			tabs.showTab(tab("log1"), false, false);
			tabs.showTab(tab("log2"), false, false);
			// log1 and log2 fill the two slots, and showing log1 again reuses its tab. log3 then
			// exceeds the limit and log2, the least recently used, is dropped, leaving log3 and
			// log1 with log3 selected.
			tabs.showTab(tab("log1"), false, true);
			tabs.showTab(tab("log3"), false, false);
			StringBuilder open = new StringBuilder();
			for (MainViewTabModel t : tabs.getAllOnlineTabs())
				open.append(t.getDataId()).append(' ');
			System.out.println("tabs=" + open.toString().trim() + "," + tabs.getSelectedTab().getDataId());

			ctx.setAdmin(true);
			// Saving writes conf/usersEnv/bob/usercontext.ser, and loading brings back the user,
			// the admin flag and the All group membership.
			UserContextManager.getInstance().addUserContext(ctx);
			UserContext stored = UserContextManager.getInstance().loadUserContext("bob");
			System.out.println("stored=" + new File("conf/usersEnv/bob/usercontext.ser").isFile() + ","
					+ stored.getUser().getUser().getName() + "," + stored.isAdmin() + ","
					+ stored.getUser().getUser().getAssociatedGroup("All").getName());

			ZalmerioSessionsManager mgr = ZalmerioSessionsManager.getInstance();
			HttpSession a = TestProduct.session(), b = TestProduct.session(), c = TestProduct.session();
			// With one session per user, a on the sign-in's host is accepted, b on another host is
			// refused, and the administrator c is let through.
			boolean first = mgr.updateSessionUser(a, "bob", false, "127.0.0.1", "localhost");
			boolean second = mgr.updateSessionUser(b, "bob", false, "10.0.0.2", "hostB");
			boolean admin = mgr.updateSessionUser(c, "admin", true, "10.0.0.2", "hostB");
			// Removing the sign-in's session and a frees bob's slot, so b is accepted on retry; b
			// and c remain, giving two session infos.
			mgr.removeSession(session[0]);
			mgr.removeSession(a);
			boolean afterLogout = mgr.updateSessionUser(b, "bob", false, "10.0.0.2", "hostB");
			System.out.println("sessions=" + first + "," + second + "," + admin + "," + afterLogout + ","
					+ mgr.getSessionInfo(b.getId()).getUserName() + "," + mgr.getAllSessionInfos().length);
			System.exit(0);
		}
	}

	@Test
	public void keepsTheStateOfSignedInUsers() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		// Adds bob to the users repository with the All group, which the stored context later
		// reports.
		TestProduct.write(root, "conf/general/security/users.xml", TestProduct.read(new File(root, "conf/general/security/users.xml"))
				.replace("</Repository>", "<User classKey=\"zalmerio.eye.entities.ZalmerioUser\" name=\"bob\" password=\"bob\">"
						+ "<AssociatedGroup name=\"All\"/></User></Repository>"));
		// These two limits are what the sessions and tab steps in Sessions run against.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "maximumNumberOfUserSessions=1\nview.mainView.maxTabs=2\n");
		String out = TestProduct.run(root, Sessions.class);
		assertEquals(out, "bob,true,127.0.0.1,true", TestProduct.value(out, "context"));
		assertEquals(out, "error,/tmp/x,true", TestProduct.value(out, "searches"));
		// the least recently used tab is dropped beyond two; a shown data id reuses its tab
		assertEquals(out, "log3 log1,log3", TestProduct.value(out, "tabs"));
		assertEquals(out, "true,bob,true,All", TestProduct.value(out, "stored"));
		// one host per user (the sign-in's own), except administrators; closed sessions free it
		assertEquals(out, "true,false,true,true,bob,2", TestProduct.value(out, "sessions"));
	}
}

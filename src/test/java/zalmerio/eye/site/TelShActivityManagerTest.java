/*
 * Runs Idle in a child process with a short SSH timeout-check interval set in the properties file.
 * Idle opens two connected SSH log sources on a loopback server. It keeps one of them active every
 * 100 ms for 1.5 seconds while the other sits past its 200 ms session timeout, then prints whether
 * each was closed. It also stores and reloads a map through SearchDataRepository, and runs a
 * ProgressRunner that records an error and redirects to the error page.
 */
package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;

/**
 * The site's background helpers: idle SSH log sessions closed after their account's session
 * timeout (an SSH server on loopback), the serialized data store, and the error page of a
 * progress runner.
 */
public class TelShActivityManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Idle
	{
		public static void main(String[] args) throws Exception
		{
			SshServer sshd = SshTestServer.start(new File("."), "tester", "secret");
			TelnetAccount account = new TelnetAccount();
			account.setNetAddress("127.0.0.1");
			account.setPort(sshd.getPort());
			account.setUserName("tester");
			account.setPassword("secret");
			TelShActivityManager mgr = TelShActivityManager.getInstance();
			TelnetAccountPolicy policy = mgr.getDefaultTelnetAccountPolicy();
			// A 200 ms session timeout, far below the loop's 1.5 seconds, so only a source that
			// stops reporting activity should be closed.
			policy.setSessionTimeoutInterval(200);
			account.setAccountPolicy(policy);
			SshMediaMultiFilesDataSource busy = source(account), idle = source(account);

			// Marked once and never again, so its last activity ages while the loop runs.
			mgr.markSessionActivity("S1", "idleLog", idle);
			for (int i = 0; i < 15; i++)
			{
				// Marked every 100 ms, half the timeout, so this source never goes idle.
				mgr.markSessionActivity("S1", "busyLog", busy);
				Thread.sleep(100);
			}
			// A closed idle session disappears from the manager and its source loses its media.
			System.out.println("idle=" + (mgr.getSessionActivityData("S1", "idleLog") == null) + "," + idle.isClosed() + ","
					+ (idle.getMedia() == null));
			System.out.println("busy=" + (mgr.getSessionActivityData("S1", "busyLog") != null) + "," + busy.isClosed() + ","
					+ ((TelShManager) busy.getMedia()).isConnected());

			SearchDataRepository repository = new SearchDataRepository(new File("searches"));
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("g1", "k");
			HashMap data = new HashMap();
			data.put("term", "error");
			request.setData(data);
			// Stored under group and key as searches/g1/k, then read back as an equal map.
			repository.storeData(request);
			System.out.println("stored=" + new File("searches/g1/k").isFile() + "," + repository.loadData(request));
			// A key with no file loads as null.
			System.out.println("missing=" + repository.loadData(new SearchDataRepositoryRequest("g1", "missing")));

			HttpServletRequest req = TestProduct.request(new HashMap<String, String>(), new HashMap<String, String>(), null, null,
					new HttpSession[1]);
			// Creates the session first, so the runner's error has a user environment to be kept
			// in.
			req.getSession(true);
			ProgressRunner runner = new ProgressRunner("done.jsp") {
				public void run(HttpServletRequest request)
				{
					errmodel.addError("failed");
					// The redirect joins the /logeye/ prefix, the common error page, a caller
					// parameter naming ProgressRunner and the extra query id=7. The error model is
					// kept as the ERROR_OBJ temp attribute.
					createErrorRedirect(request, "/logeye/", "id=7");
				}
			};
			runner.run(req);
			System.out.println("redirect=" + runner.getRedirectUrl() + ","
					+ (UserEnvironment.getUserEnvironment(req).getTempAttribute("ERROR_OBJ") != null));
			sshd.stop();
			System.exit(0);
		}

		/**
		 * Each source gets its own connected TelShManager on the same account, so closing one
		 * leaves the other's connection open.
		 */
		static SshMediaMultiFilesDataSource source(TelnetAccount account)
		{
			SshMediaMultiFilesDataSource mfds = new SshMediaMultiFilesDataSource();
			mfds.setAccount(account);
			TelShManager media = new TelShManager();
			media.setAccount(account);
			media.connect();
			mfds.setMedia(media);
			return mfds;
		}
	}

	@Test
	public void closesIdleSshSessionsStoresDataAndRedirectsOnErrors() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// A check every 100 ms lets the manager notice the idle source within the test's run.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
				"media.ssh.timeoutHandlerCheckInterval=100\nmedia.ssh.postTimeoutInterval=300\n");
		String out = TestProduct.run(root, Idle.class);
		assertEquals(out, "true,true,true", TestProduct.value(out, "idle"));
		assertEquals(out, "true,false,true", TestProduct.value(out, "busy"));
		assertEquals(out, "true,{term=error}", TestProduct.value(out, "stored"));
		assertEquals(out, "null", TestProduct.value(out, "missing"));
		assertEquals(out, "/logeye/common/errorpage.jsp?caller=ProgressRunner&id=7,true", TestProduct.value(out, "redirect"));
	}
}

/*
 * Runs two product instances as separate processes. Other serves its own saved log through its
 * webapp, and Remote connects to it from a second product folder through a RemoteLogBuilder. The
 * test coordinates the two through files in Other's folder: Other creates "started" once its
 * webapp is up, and exits when "stop" appears. Remote prints the folder size and log count the
 * builder reports. It then builds one member as a proxy log, saves it, reopens it through the site
 * and prints its records.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;

/**
 * Logs of another server (a second instance of the product, its webapp on loopback) chosen by
 * folder: the builder asks that server for its folders and counts the logs it would bring in; the
 * folder's logs are made proxy logs as the folder's save makes them and browsed through the other
 * server's api pages.
 */
public class RemoteLogBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The other server: its log "app", served on port args[0] until the file "stop" appears. */
	public static class Other
	{
		public static void main(String[] args) throws Exception
		{
			// Saves the log app, which the root member with id app refers to, reading
			// logs/app.log.
			MergedLogBrowserBuilderTest.Merge.log("app", "app.log", "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			new File("started").createNewFile();
			while (!new File("stop").exists())
				Thread.sleep(100);
			System.exit(0);
		}
	}

	public static class Remote
	{
		public static void main(String[] args) throws Exception
		{
			RemoteLogBuilder builder = new RemoteLogBuilder();
			builder.setHostAddr("127.0.0.1");
			builder.setPort(args[0]);
			builder.setRemoteContext("logeye");
			builder.setUserName("admin");
			builder.setPassword("admin");
			HashMap folders = new HashMap();
			folders.put("rootModule", "rootModule");
			// The map names the remote folders to take in; only rootModule is asked for.
			builder.setRemoteModulesIds(folders);
			builder.updateBuilder();
			Module top = (Module) builder.getRemoteModules().get("rootModule");
			System.out.println("folder=" + top.getModuleMembers().size() + " logs=" + builder.getNumberOfRemoteLogs());

			// from just behind the licence check of the site's add: the folder's log as the save
			// builds it, stored, opened by the site and paged through the other server
			ModuleMember log = (ModuleMember) top.getModuleMembers().get(0);
			builder.setLogBrowserID(null);
			builder.updateBuildersLog(log.getId(), log.getName(), log.getDescription());
			LogBrowsingManager built = builder.getLogBrowserManager();
			SiteManagment.getAdminInstance().saveLogBrowser(built, SiteManagment.LOGS_CONF_DIR + built.getId() + ".xml");
			// Opened by id through the site, so the printed records come from the stored proxy
			// log, not from the builder's object.
			LogBrowsingManager proxy = SiteManagment.getInstance().getLogBrowserManager(built.getId());
			StringBuilder sb = new StringBuilder();
			for (Object o : proxy.getRecordsResult(proxy.createQuery(10, 4)).getRecords())
				sb.append(((Record) o).getFieldAt(1)).append(' ').append(((Record) o).getFieldAt(2)).append(',');
			System.out.println("browsed=" + proxy.getName() + " " + proxy.getType() + " " + sb);
			System.exit(0);
		}
	}

	@Test
	public void bringsTheLogsOfAFolderOfAnotherServer() throws Exception
	{
		File other = TestProduct.make(tmp.newFolder("other"));
		TestProduct.addWebapp(other);
		TestProduct.rootMembers(other, "<ModuleMember id=\"app\" name=\"web app\" type=\"Log\"/><ModuleMember id=\"m2\" name=\"Sub\" type=\"Module\"/>");
		TestProduct.write(other, "conf/modules/m2.xml", "<Zalmerio><Module id=\"m2\" name=\"Sub\" type=\"Module\">"
				+ "<ModuleMember id=\"log2\" name=\"db\" type=\"Log\"/></Module></Zalmerio>");
		TestProduct.write(other, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n");
		File local = TestProduct.make(tmp.newFolder("local"));
		TestProduct.write(local, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		int port;
		// Binding to port 0 gets a free port number from the system. The socket is closed again so
		// that Other can bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		String[] ended = new String[1];
		// TestProduct.run blocks until Other exits, so it runs on its own thread. ended[0] keeps
		// Other's output, or the thrown error, to explain a failed start.
		Thread server = new Thread(() -> {
			try
			{
				ended[0] = TestProduct.run(other, Other.class, String.valueOf(port));
			}
			catch (Throwable e)
			{
				ended[0] = e.toString();
			}
		});
		server.start();
		// Waits up to 600 × 100 ms (60 s) for "started", and stops early if the thread ended
		// because Other died.
		for (int i = 0; i < 600 && !new File(other, "started").exists() && server.isAlive(); i++)
			Thread.sleep(100);
		String out;
		try
		{
			assertTrue(String.valueOf(ended[0]), new File(other, "started").exists());
			out = TestProduct.run(local, Remote.class, String.valueOf(port));
		}
		finally
		{
			// Always asks Other to stop and waits for it, so no server outlives the test even when
			// Remote fails.
			new File(other, "stop").createNewFile();
			server.join();
		}
		// the top folder's two members, and the sub folder's log
		assertEquals(out, "folder=2 logs=3", out.substring(out.indexOf("folder=")).split("\n")[0].trim());
		// The proxy carries the member's name "web app", not its id, and pages the two lines of
		// the other server's logs/app.log.
		assertEquals(out, "web app PROXY_LOG_TYPE INFO started,ERROR disk full,", TestProduct.value(out, "browsed"));
	}
}

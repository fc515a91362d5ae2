/*
 * Checks configuration images end to end with two product roots in separate child JVMs. The
 * "remote" root runs Server, a webapp on a free port. The "local" root runs Publish, which builds
 * a log, metadata and an image covering a folder, a task, a report, an account, a wizard and the
 * metadata. Publish then exports the image to a zip and publishes it to the node named "up". The
 * test checks the zip's descriptor in Publish's output, the image kept in the local
 * configurationImages.xml, and the files the remote server wrote when it imported the image.
 */
package zalmerio.config.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.cloud.CloudMgrTest;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.meta.MetaData;

/**
 * A configuration image of a folder and its log, a task, a report, a wizard and a metadata: kept in conf/general/configurationImages.xml,
 * exported to an archive, and published to another server, whose api/confImageApi.jsp imports it.
 */
public class ConfigurationImageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Makes the log, keeps an image of folder "apps", exports it and publishes it to node args[0]. */
	public static class Publish
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				// Exiting in finally ends the child JVM even when run throws, so TestProduct.run
				// does not wait on a hung process.
				run(args[0]);
			}
			finally
			{
				System.exit(0);
			}
		}

		static void run(String node) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID("log1");
			builder.setName("Application log");
			NameExpression files = new NameExpression();
			// The log's directory is made absolute from the working directory, which is the local
			// product root holding logs/app.log.
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			builder.setNameExprList(new ArrayList(Collections.singletonList(files)));
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} {string:Message}");
			builder.updateBuilder();
			// The log's configuration is saved as log1.xml, and the export later places it at
			// logs/log1/conf/log1.xml.
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "log1.xml");

			ConfigurationImage image = new ConfigurationImage();
			image.setName("Apps image");
			image.setModule(SiteManagment.getInstance().getModuleFromId("apps"));
			// Both maps pair each id with itself, so the log and the folder keep their ids in the
			// image.
			image.setLogModulesMap(new HashMap(Collections.singletonMap("log1", "log1")),
					new HashMap(Collections.singletonMap("apps", "apps")));
			image.getTasksToExp().put("t1", "t1");
			// "t1", "R1" and "w1" match the task, report and wizard files the test writes into the
			// local root before the run.
			image.getReportsToExp().put("R1", "R1");
			image.getAccountsToExp().put("up", "up");
			MetaData meta = new MetaData();
			meta.setId("m1");
			meta.setName("Apps meta");
			meta.setSystemMetaData(true);
			SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta);
			image.getMetaDataToExp().put("m1", "m1");
			image.getWizardsToExp().put("w1", "w1");
			// addConfigurationImage keeps the image in conf/general/configurationImages.xml, which
			// the test reads after Publish ends.
			ConfigurationImageManager.getInstance().addConfigurationImage(image);
			System.out.println("images=" + ConfigurationImageManager.getInstance().getAllConfigurationImages().size());

			// execute with the "default" publisher writes the image to an archive and returns its
			// file.
			File f = image.execute(image.getConfigurationPublisher("default"));
			try (ZipFile zip = new ZipFile(f))
			{
				System.out.println("log=" + (zip.getEntry("logs/log1/conf/log1.xml") != null));
				// The wizard entry's name starts with '/', unlike the other entries, and is looked
				// up exactly that way.
				System.out.println("wizard=" + (zip.getEntry("/wizards/system/tomcat/wizard.xml") != null) + " meta="
						+ (zip.getEntry("metaDatas/m1/conf/m1.xml") != null));
				String desc = new String(zip.getInputStream(zip.getEntry("meta/Descriptor.xml")).readAllBytes(), "UTF-8");
				// Whitespace runs are collapsed to single spaces so the descriptor fits on one
				// key=value line.
				System.out.println("descriptor=" + desc.replaceAll("\\s+", " "));
			}
			ConfigurationPublisher publisher = image.getConfigurationPublisher("default");
			// The node id comes from args[0] ("up"), which also matches the Account id the
			// descriptor lists as "Node up".
			publisher.getXplgNodes().put(node, node);
			image.publish();
		}
	}

	/** Serves the webapp on port args[0] until it is stopped. */
	public static class Server
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			System.out.println("started");
			// The process only prints "started" once the webapp is up, then sleeps until the test
			// destroys it.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	static File root(File dir) throws Exception
	{
		File root = TestProduct.make(dir);
		TestProduct.addWebapp(root);
		// A temp folder is created in each root beside the product files and the webapp.
		new File(root, "temp").mkdirs();
		return root;
	}

	@Test
	public void imageIsExportedAndPublishedToAnotherServer() throws Exception
	{
		File local = root(tmp.newFolder("local"));
		TestProduct.rootMembers(local, "<ModuleMember id=\"apps\" name=\"Apps\" type=\"Module\"/>");
		TestProduct.write(local, "conf/modules/apps.xml", "<Zalmerio><Module id=\"apps\" name=\"Apps\" type=\"Module\">"
				+ "<ModuleMember id=\"log1\" name=\"Application log\" type=\"Log\"/></Module></Zalmerio>");
		TestProduct.write(local, "logs/app.log", "2024-01-01 10:00:00 r1\n");
		TestProduct.write(local, "defaultroot/logeye/wizards/system/tomcat/wizard.xml", "<Wizard id=\"w1\" name=\"Tomcat\""
				+ " type=\"application\" wizardPath=\"system/tomcat\"/>");
		TestProduct.write(local, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.url.URLTask\""
				+ " id=\"t1\" name=\"ping\" HttpAccountId=\"web\" state=\"1\"/></XpoTaskManager>");
		TestProduct.write(local, "reports/saved/R1/conf/report.xml", "<Report classKey=\"zalmerio.eye.reports.Report\" id=\"R1\""
				+ " name=\"Levels\" version=\"2.0\" reportType=\"log\" reportResultUrl=\"reports/view.jsp?id=[REPORT_ID]\">"
				+ "<ReportGenerator classKey=\"zalmerio.eye.reports.ReportGenerator\"/></Report>");
		File remote = root(tmp.newFolder("remote"));
		int port;
		// The socket is closed before the server starts, so the free port it found is passed to
		// Server for reuse.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The local root is given the nodes' configuration pointing at that port, so publishing
		// reaches the remote server.
		CloudMgrTest.nodes(local, port);

		// The server uses the surefire class path when it is set, or else this JVM's class path,
		// and runs with the remote root as its working directory.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Server.class.getName(),
				String.valueOf(port)).directory(remote).redirectErrorStream(true).start();
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Publishing starts only after the server has printed "started".
			for (String line; (line = in.readLine()) != null && !line.equals("started");)
				;
			// the server's further output is read and dropped
			new Thread(() -> {
				try
				{
					while (in.readLine() != null)
						;
				}
				catch (Exception e)
				{
				}
			}).start();
			String out = TestProduct.run(local, Publish.class, "up");
			assertEquals(out, "1", TestProduct.value(out, "images"));
			assertEquals(out, "true", TestProduct.value(out, "log"));
			String desc = TestProduct.value(out, "descriptor");
			assertTrue(out, desc.contains("<Module description=\"\" id=\"apps\" name=\"Apps\"> <Log id=\"log1\"/> </Module>"));
			assertTrue(out, desc.contains("<xpoTask ") && desc.contains("overrideTask=\"false\""));
			assertTrue(out, desc.contains("<Report description=\"\" id=\"R1\" name=\"Levels\"/>"));
			assertTrue(out, desc.contains("<Account id=\"up\" name=\"Node up\" overrideAccount=\"false\"/>"));
			assertEquals(out, "true meta=true", TestProduct.value(out, "wizard"));
			assertTrue(out, desc.contains("<Wizard description=\"\" id=\"w1\" name=\"Tomcat\"/>") && desc.contains("<MetaData ") && desc.contains("id=\"m1\""));
		}
		finally
		{
			server.destroy();
			// Waiting for the process to end before the checks below makes sure the remote files
			// are already written.
			server.waitFor();
		}
		assertTrue(TestProduct.read(new File(local, "conf/general/configurationImages.xml")).contains("name=\"Apps image\""));
		// the other server took the image's task and report; its folders stay as they were, as adding
		// a folder needs a valid licence
		assertTrue(TestProduct.read(new File(remote, "conf/automation/xpotasks.xml")).contains("id=\"t1\""));
		assertTrue(TestProduct.read(new File(remote, "reports/saved/R1/conf/report.xml")).contains("name=\"Levels\""));
		assertTrue(new File(remote, "defaultroot/logeye/wizards/system/tomcat/wizard.xml").isFile());
		assertTrue(TestProduct.read(new File(remote, "conf/metadata/system/m1.xml")).contains("Apps meta"));
		// The remote rootModule.xml is still identical to the one shipped under
		// product/conf/modules.
		assertEquals(TestProduct.read(new File("product/conf/modules/rootModule.xml")),
				TestProduct.read(new File(remote, "conf/modules/rootModule.xml")));
	}
}

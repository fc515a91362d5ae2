package zalmerio.eye.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.exe.app.ZalmerioJettyRunner;
import zalmerio.eye.util.hosts.HostsHelper;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.jaas.webseal.WebSealValidator;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.ui.html.HtmlDate;

/**
 * The command-line mains of this part, each run from a product root made for it (the paths their
 * bodies name are made in that root), and what each prints or writes.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main of class args[0], then ends the JVM (a main that starts the site leaves its threads running). */
	public static class ThenExit
	{
		public static void main(String[] args) throws Exception
		{
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			System.exit(0);
		}
	}

	static int closedPort() throws Exception
	{
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")))
		{
			return s.getLocalPort();
		}
	}

	@Test
	public void mainsDoWhatTheirBodiesSay() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());

		assertEquals("24/07/2009 00:00:00.000 - 27/07/2009 00:00:00.000", TestProduct.run(root, DateUtil.class).trim());
		assertEquals("XPLGRESTART92XPLGREEND", TestProduct.run(root, SearchTermConverter.class).trim());
		assertEquals(root.getCanonicalPath() + File.separator, TestProduct.run(root, ResourceFinder.class).trim());
		assertEquals("", TestProduct.run(root, ThenExit.class, ModuleIdsQueue.class.getName()).replaceAll("(?m)^SLF4J.*$", "").trim());
		assertEquals("tst = user", TestProduct.run(root, WebSealValidator.class).trim());

		// the UNC root of the body is a folder of that name here
		File log = new File(root, "\\\\fileserver.example/apps/log/siebel.apphost.example.log");
		log.getParentFile().mkdirs();
		log.createNewFile();
		assertEquals("\\\\fileserver.example" + File.separator + "apps", TestProduct.run(root, FileUtil.class).trim());

		TestProduct.write(root, "conf/general/lexicalFilter.xml", "<ZalmerioLexicalFilter><IncludeWords><Word value=\"error\"/>"
				+ "</IncludeWords><ExcludeWords><Word value=\"the\"/></ExcludeWords></ZalmerioLexicalFilter>");
		String out = TestProduct.run(root, ZalmerioLexicalFilter.class);
		assertTrue(out, out.contains("exclude words: [the]") && out.contains("include words: [error]"));

		TestProduct.write(root, "conf/ui/portal/dateTemplate.txt", "<div class=\"date\">\n<input name=\"fromDate\"/>\n</div>");
		assertTrue(TestProduct.run(root, HtmlDate.class).contains("<input name=\"fromDate\"/>"));

		out = TestProduct.run(root, CloudUtil.class);
		assertTrue(out, out.startsWith("addresses = "));
		assertEquals("", TestProduct.run(root, CloudMgr.class).trim());

		// the executer's main names a fixed host and an account id: the account (address book setting)
		// points at this machine, on a port where nothing listens, so the measurement fails there
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
				+ " id=\"1253105070539\" name=\"this machine\" NetAddress=\"127.0.0.1\" Port=\"" + closedPort() + "\""
				+ " UserName=\"root\" Password=\"x\" isSsh=\"true\"/></AddressBook>");
		TestProduct.run(root, zalmerio.eye.util.hosts.measurements.execution.UnixMeasurementExecuter.class);
		String status = TestProduct.read(new File(root, "reports/hosts/10.0.0.12/cpu/executionStatus.prop"));
		assertTrue(status, status.contains("status=1") && status.contains("Account is missing"));
		assertTrue(TestProduct.read(new File(root, "log/zalmerio.log")).contains("Failed to connect to account this machine"));

		// writes the demo seed record that the first licence load turns into a date
		out = TestProduct.run(root, ZalmerioLicenseManager.class);
		assertTrue(out, out.contains("Finish write init demo file"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(root, "license/license.obj"))))
		{
			Object demo = in.readObject();
			Field expiration = demo.getClass().getDeclaredField("Expiration");
			expiration.setAccessible(true);
			assertEquals("Init", expiration.get(demo));
		}

		// the body's share folder holds a zip with the password 1234; each is extracted by the
		// zipDecryptLoader of loaders.xml and packed again, without password, into a zip under temp/unziped
		File share = new File(root, "C:\\xplgshare\\logs_from_center\\BR0100");
		share.mkdirs();
		TestProduct.write(share, "app.log", "r1\n");
		assertEquals(0, new ProcessBuilder("zip", "-q", "-P", "1234", "app.zip", "app.log").directory(share).start().waitFor());
		new File(share, "app.log").delete();
		out = TestProduct.run(root, WinZipCryptUtil.class).trim();
		assertTrue(out, out.startsWith(new File(root, "temp/unziped").getCanonicalPath()));
		try (java.util.zip.ZipFile plain = new java.util.zip.ZipFile(out))
		{
			assertEquals("r1\n", new String(plain.getInputStream(plain.getEntry("app.log")).readAllBytes(), "UTF-8"));
		}

		assertEquals("", TestProduct.run(root, zalmerio.eye.SearchManager.class).trim());
		assertEquals("", TestProduct.run(root, zalmerio.eye.CustomizationManager.class).trim());
	}

	/** Saves the log that LbmUtil's main copies: files of logs/ on this machine, in the top folder. */
	public static class MakeLog
	{
		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID("client_sample_1237215165");
			builder.setName("client sample");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			java.util.ArrayList list = new java.util.ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} {string:Message}");
			builder.updateBuilder();
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(),
					SiteManagment.LOGS_CONF_DIR + "client_sample_1237215165.xml");
			System.exit(0);
		}
	}

	/** LbmUtil's copy of the log as its main builds it, up to the licence check of the site's add. */
	public static class CopyBehindLicenceCheck extends LbmUtil
	{
		public static void main(String[] args) throws Exception
		{
			LbmUtilRequest request = new LbmUtilRequest("copy", "app.log", "app.log");
			zalmerio.eye.LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("client_sample_1237215165");
			SimpleLogBrowserBuilder builder = getBuilder(lbm, request);
			builder.updateBuilder();
			zalmerio.eye.LogBrowsingManager copy = updateWithOrigLbm(builder.getLogBrowserManager(), lbm);
			System.out.println("copy=" + copy.getName() + " " + copy.getType() + " "
					+ copy.getRecordsResult(copy.createQuery(10, 4)).getRecords().size());
			System.exit(0);
		}
	}

	@Test
	public void siteMainsCopyALogAndListItsHost() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 r1\n");
		TestProduct.rootMembers(root, "<ModuleMember id=\"client_sample_1237215165\" name=\"client sample\" type=\"Log\"/>");
		String modules = TestProduct.read(new File(root, "conf/modules/rootModule.xml"));
		TestProduct.run(root, MakeLog.class);

		// the body's collector folder is made; the refused licence keeps the copy out of the top folder
		String out = TestProduct.run(root, LbmUtil.class);
		assertTrue(out, out.contains("start") && out.contains("end"));
		assertTrue(new File(root, "C:\\workspace\\Zalmerio\\logexample").isDirectory());
		assertEquals(modules, TestProduct.read(new File(root, "conf/modules/rootModule.xml")));
		out = TestProduct.run(root, CopyBehindLicenceCheck.class);
		assertEquals(out, "client sample SIMPLE_LOG_TYPE 1", TestProduct.value(out, "copy"));

		// the log reads local files, so it is filed under this machine
		out = TestProduct.run(root, HostsHelper.class);
		assertTrue(out, out.contains("logs of host localhost\n============================\nclient_sample_1237215165\n"));

		// the Jetty-era runner: its main only makes the runner, it reads no port and writes nothing
		String jetty = "<Configure><Call name=\"addListener\"><Arg><New class=\"org.mortbay.http.SocketListener\">"
				+ "<Set name=\"Port\">4321</Set></New></Arg></Call></Configure>";
		TestProduct.write(root, "ServletContainer/etc/zalmerio.xml", jetty);
		assertEquals("", TestProduct.run(root, ZalmerioJettyRunner.class));
		assertEquals(jetty, TestProduct.read(new File(root, "ServletContainer/etc/zalmerio.xml")));
	}

	/** LbmUtil's choice for an update that last ran just now and one that last ran an hour ago (the setting's default is ten minutes) */
	public static class Indexing
	{
		public static void main(String[] args) throws Exception
		{
			System.out.println("indexing=" + LbmUtil.useIndexing(new LbmUpdateRequest(System.currentTimeMillis())) + ","
					+ LbmUtil.useIndexing(new LbmUpdateRequest(System.currentTimeMillis() - 3600000)));
			System.exit(0);
		}
	}

	@Test
	public void indexingIsIgnoredOnceTheLastUpdateIsOlderThanTheSetting() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Indexing.class);
		assertEquals(out, "true,false", TestProduct.value(out, "indexing"));
	}

	/**
	 * HTMLUtil's main fetches its report page from the running server that the htmlUtil.BaseUrl
	 * setting names, the query sent as the form; the page (made here) records the call.
	 */
	@Test(timeout = 180000)
	public void htmlUtilFetchesItsPageFromTheRunningServer() throws Exception
	{
		File root = tmp.newFolder("server");
		copyTree(new File("product").toPath(), root.toPath());
		int[] ports = { closedPort(), closedPort(), closedPort() };
		File serverXml = new File(root, "ServletContainer/conf/server.xml");
		TestProduct.write(root, "ServletContainer/conf/server.xml", TestProduct.read(serverXml).replace("30303", String.valueOf(ports[0]))
				.replace("30345", String.valueOf(ports[1])).replace("30305", String.valueOf(ports[2])));
		File keystore = new File(root, "ServletContainer/conf/zalmerio.keystore");
		keystore.delete();
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-noprompt", "-alias", "tomcat", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-storepass", "changeit", "-keypass", "changeit", "-keystore", keystore.getPath())
				.redirectErrorStream(true).redirectOutput(new File(root, "keytool.out")).start().waitFor());
		TestProduct.write(root, "defaultroot/logeye/reports/agg/aggReport.jsp", "<% new java.io.File(\"fetched-\" + request.getParameter(\"reportId\")"
				+ " + \"-\" + request.getParameter(\"reportRuntimeId\")).createNewFile(); %>report");
		File out = new File(root, "server.out");
		Process server = new ProcessBuilder(bin + "java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				zalmerio.eye.exe.ZalmerioStartTest.Driver.class.getName()).directory(root).redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			File client = TestProduct.make(tmp.newFolder("client"));
			TestProduct.write(client, "conf/general/ZalmerioPropDef.properties", "htmlUtil.BaseUrl=http://127.0.0.1:" + ports[0] + "/logeye/\n");
			File fetched = new File(root, "fetched-Aggregation_1142511641343-1142760306484");
			long end = System.currentTimeMillis() + 90000;
			while (!fetched.exists())
			{
				assertTrue(TestProduct.read(out), System.currentTimeMillis() < end);
				TestProduct.run(client, ThenExit.class, HTMLUtil.class.getName());
				Thread.sleep(1000);
			}
		}
		finally
		{
			server.destroyForcibly();
		}
	}

	private static void copyTree(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException
	{
		try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from))
		{
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths::iterator)
			{
				java.nio.file.Path t = to.resolve(from.relativize(p).toString());
				if (java.nio.file.Files.isDirectory(p))
					java.nio.file.Files.createDirectories(t);
				else
					java.nio.file.Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}

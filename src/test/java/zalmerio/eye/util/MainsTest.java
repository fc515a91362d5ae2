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

import zalmerio.eye.TestProduct;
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
	}
}

/*
 * Reads the log entries inside zip archives, with and without a password, through
 * ZipMultiFilesDataSource. The nested mains run in product processes. Each builds an element from
 * a MultiFilesDataSource's configuration that finds the archives, with a ZipConfig child whose
 * name expression selects the entries, and hands that element to setConfiguration. read() then
 * pages up to ten records through FileLogBrowsingTest.pages.
 */
package zalmerio.eye.data.log.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.util.XMLUtil;

/**
 * A log of zipped files (no password): the archives found by the log's name expression, the
 * entries selected by the ZipConfig name expression, read as one log. The entries of a static
 * archive are cached under temp/zipEntries and read from the cache the next time.
 */
public class ZipLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One type-4 query of ten records covers every record these small archives hold.
	 */
	private static String read(ZipMultiFilesDataSource ds) {
		DefaultLinearDataBuilder builder = FileLogBrowsingTest.pages(ds, "{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}");
		LinearDataQuery query = new LinearDataQuery(4);
		query.setRecordsNumber(10);
		List<Object> messages = new ArrayList<Object>();
		for (Object rec : builder.getLinearRecords(query).getRecords())
			messages.add(((Record) rec).getFieldAt(2));
		return messages.toString();
	}

	public static class ZipLog {
		public static void main(String[] args) throws Exception {
			MultiFilesDataSource archives = new MultiFilesDataSource();
			// a static location (1): its archives' entries are cached
			archives.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(args[0],
					new ArrayList(Arrays.asList("app.zip")), new ArrayList(Arrays.asList("app.zip")), 1))));
			Document doc = XMLUtil.buildXml();
			Element conf = archives.getConfiguration(doc);
			// The log id names the cache folder: "app" gives temp/zipEntries/app/app.zip.ser in
			// the test.
			conf.setAttribute(ZipMultiFilesDataSource.LOG_BROWSER_ID_ATT, "app");
			Element zip = doc.createElement(ZipMultiFilesDataSource.ZIP_CONFIG_ELE);
			zip.setAttribute(ZipMultiFilesDataSource.ZIP_PWD_ATT, "");
			// The same two names serve as patterns and as file names, so the archive's other.txt
			// entry is left out.
			List<String> entries = Arrays.asList("app.log", "app.1.log");
			zip.appendChild(new NameExpression("", new ArrayList(entries), new ArrayList(entries)).getConfiguration(doc));
			conf.appendChild(zip);

			ZipMultiFilesDataSource ds = new ZipMultiFilesDataSource();
			ds.setConfiguration(conf);
			// files= counts the selected entries, 2 in the test. Records come in entry order,
			// app.log then app.1.log, not by date.
			System.out.println("files=" + ds.getFileList().length + " records=" + read(ds));
			// A second source built from the same element finds the cache from the first read, so
			// its first file reports offline and still yields the same records.
			ZipMultiFilesDataSource cached = new ZipMultiFilesDataSource();
			cached.setConfiguration(conf);
			System.out.println("offline=" + ((ZalmeRioFileWrapper) cached.getFileList()[0]).isOffline() + " records=" + read(cached));
		}
	}

	public static class PasswordZipLog {
		public static void main(String[] args) throws Exception {
			MultiFilesDataSource archives = new MultiFilesDataSource();
			archives.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(args[0],
					new ArrayList(Arrays.asList("app.zip")), new ArrayList(Arrays.asList("app.zip"))))));
			Document doc = XMLUtil.buildXml();
			Element conf = archives.getConfiguration(doc);
			Element zip = doc.createElement(ZipMultiFilesDataSource.ZIP_CONFIG_ELE);
			zip.setAttribute(ZipMultiFilesDataSource.ZIP_PWD_ATT, args[1]);
			zip.appendChild(new NameExpression("", new ArrayList(Arrays.asList("app.log")), new ArrayList(Arrays.asList("app.log"))).getConfiguration(doc));
			conf.appendChild(zip);
			ZipMultiFilesDataSource ds = new ZipMultiFilesDataSource();
			ds.setConfiguration(conf);
			System.out.println("records=" + read(ds));
		}
	}

	/**
	 * A WinZip archive with a password (classic zip encryption, made by zip -P): the zipDecryptLoader
	 * of conf/general/loaders.xml extracts it, and the log reads the plain copy.
	 */
	@Test
	public void readsPasswordProtectedArchives() throws Exception {
		File root = TestProduct.make(tmp.newFolder("root"));
		File logs = tmp.newFolder("logs");
		java.nio.file.Files.write(new File(logs, "app.log").toPath(), "2024-01-01 10:00:00 [INFO] r1\n".getBytes("UTF-8"));
		// The archive is made with the zip command and its -P password; a nonzero exit fails the
		// test here.
		Process zip = new ProcessBuilder("zip", "-q", "-P", "secret", "app.zip", "app.log").directory(logs).start();
		assertEquals(0, zip.waitFor());
		// The plain file is removed so the archive is the only copy the log can read.
		new File(logs, "app.log").delete();
		assertEquals("[r1]", TestProduct.value(TestProduct.run(root, PasswordZipLog.class, logs.getPath(), "secret"), "records"));
		// With the wrong password nothing is extracted and no records are read.
		assertEquals("[]", TestProduct.value(TestProduct.run(root, PasswordZipLog.class, logs.getPath(), "wrong"), "records"));
	}

	@Test
	public void readsTheSelectedEntriesOfTheArchives() throws Exception {
		File root = TestProduct.make(tmp.newFolder("root"));
		File logs = tmp.newFolder("logs");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(logs, "app.zip")))) {
			z.putNextEntry(new ZipEntry("app.log"));
			z.write("2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n".getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("app.1.log"));
			z.write("2023-12-31 10:00:00 [INFO] r0\n".getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("other.txt"));
			z.write("2023-12-31 10:00:00 [INFO] not of the log\n".getBytes("UTF-8"));
		}
		String out = TestProduct.run(root, ZipLog.class, logs.getPath());
		assertEquals(out, "2 records=[r1, r2, r0]", TestProduct.value(out, "files"));
		assertEquals(out, "true records=[r1, r2, r0]", TestProduct.value(out, "offline"));
		// The first read's cache file exists under the log id and the archive's name.
		assertTrue(new File(root, "temp/zipEntries/app/app.zip.ser").exists());
	}

	/** A log of the entry app.log of logs/app.zip defined in conf/logsconf, opened by the site. */
	@Test
	public void readsAZippedLogOpenedByTheSite() throws Exception {
		File root = TestProduct.make(tmp.newFolder("root"));
		new File(root, "logs").mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "logs/app.zip")))) {
			z.putNextEntry(new ZipEntry("app.log"));
			z.write(zalmerio.eye.site.SiteTestLogs.lines(10, "INFO r0", "INFO r1", "WARN r2", "INFO r3").getBytes("UTF-8"));
		}
		// The files argument "app.zip?app.log" names the entry app.log inside logs/app.zip. From
		// 10:02 the second read starts at r2.
		String out = TestProduct.run(root, FileLogBrowsingTest.SiteJump.class, "zipped", "app.zip?app.log", "2024-01-01 10:02");
		assertEquals(out, "[r0, r1]", TestProduct.value(out, "first"));
		assertEquals(out, "[r2, r3]", TestProduct.value(out, "from"));
	}
}

/*
 * Runs collection units whose one source feeds several packet writers, each run in a child process
 * over a temporary product root. The checks confirm that every writer's target holds the whole
 * collected log. Write sends applogs/app.log to a size-rotated file, a gzip file and a zip file,
 * and it can run a second pass to show that the zip is appended. Remote sends a log's ERROR
 * records through a filter, both to a file over SSH and into rows of an in-memory database. Output
 * lands under out/<writer>/<unit id>/0/, which is why each child prints its unit id.
 */
package com.zalmerio.logcollection.data.writers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.util.constants.Constants;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SshTestServer;

/**
 * One collected log written by several writers: a file rotated by size into numbered files, a
 * gzip file and a zip file (the format taken from the target's suffix); together they hold the
 * whole log.
 */
public class FilePacketWritersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Write
	{
		/**
		 * Builds a file target under dir as an absolute path ending in '/'. In the pattern,
		 * [FILE_NAME] becomes the collected file's name, so '[FILE_NAME].gz' yields app.log.gz.
		 */
		static FileLocationInfo target(String dir, String pattern)
		{
			FileLocationInfo info = new FileLocationInfo();
			info.setPath(new File(dir).getAbsolutePath() + "/");
			info.setFileNamePattern(pattern);
			return info;
		}

		public static void main(String[] args) throws Exception
		{
			DefaultDSCollectionAdapterBuilder source = new DefaultDSCollectionAdapterBuilder();
			NameExpression files = new NameExpression();
			files.setDirectory(new File("applogs").getAbsolutePath() + "/");
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			source.setNameExprList(list);
			List writers = new ArrayList();
			FilePacketWriter rotated = new FilePacketWriter();
			rotated.setId("rotated");
			rotated.setAddLineFeed(true);
			FileLocationInfo rotatedTarget = target("out/rotated", "[FILE_NAME]_[SEQ].log");
			// Rotation by size with a 1 KB limit. For the 5090-byte log of
			// writesRotatedGzipAndZipFiles this gives five numbered files, with [SEQ] counting
			// from 0.
			FileRotationPolicy bySize = new FileRotationPolicy(FileRotationPolicy.BY_FILE_SIZE);
			bySize.setFileSize(1);
			bySize.setFileSizeUnit(Constants.InformationUnits.KBYTE);
			rotatedTarget.setRotationPolicy(bySize);
			rotated.setLocationInfo(rotatedTarget);
			writers.add(rotated);
			// The same writer class writes both gzip and zip; the target's suffix, .gz or .zip,
			// chooses the format.
			ZipFilePacketWriter gzip = new ZipFilePacketWriter();
			gzip.setId("gzip");
			gzip.setAddLineFeed(true);
			gzip.setLocationInfo(target("out/gzip", "[FILE_NAME].gz"));
			writers.add(gzip);
			ZipFilePacketWriter zip = new ZipFilePacketWriter();
			zip.setId("zip");
			zip.setAddLineFeed(true);
			zip.setLocationInfo(target("out/zip", "[FILE_NAME].zip"));
			writers.add(zip);
			source.setWriters(writers);
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			cuBuilder.addCaBuilder(source);
			cuBuilder.setCuName("app");
			cuBuilder.updateBuilder();
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			CollectionUnit cu = units.getCollectionUnit(cuBuilder.getCu().getId());
			cu.init();
			cu.start();
			cu.dispose();
			if (args.length > 0)
			{
				// the log grew: a second run appends to the files of the first
				Files.write(new File("applogs/app.log").toPath(), args[0].getBytes("UTF-8"), StandardOpenOption.APPEND);
				// The unit is looked up again for the second pass because the first one was
				// disposed.
				cu = units.getCollectionUnit(cuBuilder.getCu().getId());
				cu.init();
				cu.start();
				cu.dispose();
			}
			// The printed id names the output directories that the test opens.
			System.out.println("id=" + cu.getId());
			System.exit(0);
		}
	}

	/** A log's errors (through its filter) written over SSH to a file of another host and as rows of a database table. */
	public static class Remote
	{
		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder log = new SimpleLogBrowserBuilder();
			log.setID("log1");
			log.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("applogs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			log.setNameExprList(new ArrayList(Arrays.asList(files)));
			// There are three columns in order: date, level and message. The insert statement's
			// {0}, {1} and {2} below take them in that same order.
			log.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			log.updateBuilder();
			FilterCollection errors = new FilterCollection();
			errors.setId("errors");
			errors.setName("errors");
			StringFilter error = new StringFilter();
			// The filter keeps records containing ERROR, so of the three log lines only the two
			// ERROR records reach the writers.
			error.addField(new FilterField("ERROR", false, false));
			errors.addFilter(error);
			log.getLogBrowserManager().getFilterManager().addFilterCollection(errors);
			SiteManagment.getAdminInstance().saveLogBrowser(log.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "log1.xml");

			SshServer sshd = SshTestServer.start(new File("."), "zal", "pw");
			sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			TelnetAccount host = new TelnetAccount();
			host.setNetAddress("127.0.0.1");
			host.setPort(sshd.getPort());
			host.setUserName("zal");
			host.setPassword("pw");
			host.setAccountName("log host");
			AddressBook.getInstance().addAccount(host);
			SSHLocationInfo remote = new SSHLocationInfo();
			remote.setAccount(host);
			// The path on the 'remote' host is a directory of this machine, because the server
			// runs on loopback; that lets the test read the sent file directly.
			remote.setPath(new File("out/ssh").getAbsolutePath() + "/");
			remote.setFileNamePattern("[FILE_NAME]");
			SshPacketWriter ssh = new SshPacketWriter();
			ssh.setId("ssh");
			ssh.setAddLineFeed(true);
			ssh.setLocationInfo(remote);

			DBAccount db = new DBAccount();
			db.setDriverName("org.hsqldb.jdbcDriver");
			// An in-memory HSQLDB database exists only inside this JVM. That is why the rows are
			// read back here, before System.exit, and printed.
			db.setConnectionString("jdbc:hsqldb:mem:rows");
			db.setUserName("sa");
			db.setPassword("");
			db.setAccountName("rows db");
			AddressBook.getInstance().addAccount(db);
			DbLocationInfo table = new DbLocationInfo();
			table.setAccount(db);
			table.setTableName("ROWS");
			// The doubled quotes in the insert statement are the escaped form of single quotes, so
			// the first error record becomes INSERT INTO ROWS VALUES ('2024-01-01 10:01:00',
			// 'ERROR', 'disk full').
			table.setCreateStatement("CREATE TABLE ROWS (AT TIMESTAMP, LVL VARCHAR(10), MSG VARCHAR(100))");
			// in the database's form, as the unit's page proposes it from the log's columns
			table.setInsertStatement("INSERT INTO ROWS VALUES (''{0,date,yyyy-MM-dd HH:mm:ss}'', ''{1}'', ''{2}'')");
			DbPacketWriter rows = new DbPacketWriter();
			rows.setId("db");
			rows.setLocationInfo(table);
			rows.setLbmId("log1");

			LogCollectionAdapterBuilder source = new LogCollectionAdapterBuilder();
			source.setLbmId("log1");
			// The source reads log1's records through the 'errors' filter collection added above.
			source.setLbmFilterId("errors");
			source.setWriters(new ArrayList(Arrays.asList(ssh, rows)));
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			cuBuilder.addCaBuilder(source);
			cuBuilder.setCuName("errors");
			cuBuilder.updateBuilder();
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			CollectionUnit cu = units.getCollectionUnit(cuBuilder.getCu().getId());
			cu.init();
			cu.start();
			cu.dispose();
			System.out.println("id=" + cu.getId());
			StringBuilder sb = new StringBuilder();
			// A Timestamp prints with a '.0' fraction, hence '2024-01-01 10:01:00.0' in the
			// assertion.
			ResultSet rs = DriverManager.getConnection("jdbc:hsqldb:mem:rows", "sa", "").createStatement().executeQuery("SELECT * FROM ROWS");
			while (rs.next())
				sb.append(rs.getTimestamp(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(';');
			System.out.println("rows=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void writesOverSshAndIntoADatabaseTable() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n"
				+ "2024-01-01 10:02:00 [ERROR] down\n");
		String out = TestProduct.run(root, Remote.class);
		String id = TestProduct.value(out, "id");
		assertEquals(out, "2024-01-01 10:01:00.0 ERROR disk full;2024-01-01 10:02:00.0 ERROR down;", TestProduct.value(out, "rows"));
		// the other host's file, appended by the remote shell's commands (which may end after the unit)
		File sent = new File(root, "out/ssh/" + id + "/0/app.log");
		String errors = "2024-01-01 10:01:00 [ERROR] disk full\n2024-01-01 10:02:00 [ERROR] down\n";
		// Polls up to 50 times at 100 ms each, about five seconds, until the file holds exactly
		// the two ERROR lines. It then asserts in any case, so a timeout shows the difference.
		for (int i = 0; i < 50 && !(sent.exists() && TestProduct.read(sent).equals(errors)); i++)
			Thread.sleep(100);
		assertEquals(out, errors, TestProduct.read(sent));
	}

	/**
	 * Reads the stream to its end as UTF-8 and then closes it. On a ZipInputStream the end is the
	 * end of the current entry, so only that entry is read.
	 */
	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void writesRotatedGzipAndZipFiles() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < 100; i++)
			log.append("line ").append(i).append(" of the application log, padded to a length\n");
		TestProduct.write(root, "applogs/app.log", log.toString());
		String out = TestProduct.run(root, Write.class);
		String id = TestProduct.value(out, "id");

		// 5 KB in files of 1 KB: app.log_0.log, app.log_1.log, ... each ending on a whole line
		File[] parts = new File(root, "out/rotated/" + id + "/0").listFiles();
		// Sorting on the digits in each name orders the parts numerically, so app.log_9.log comes
		// before app.log_10.log, which lexical order would not do. The name 'app.log' itself
		// contains no digits.
		Arrays.sort(parts, (a, b) -> Integer.parseInt(a.getName().replaceAll("\\D", "")) - Integer.parseInt(b.getName().replaceAll("\\D", "")));
		StringBuilder joined = new StringBuilder();
		for (File part : parts)
		{
			String text = TestProduct.read(part);
			// Each part must end on a whole line and may exceed 1 KB by less than one line: 51
			// bytes at most, under the 60 allowed.
			assertEquals(part.getName(), true, text.endsWith("\n") && text.length() < 1024 + 60);
			joined.append(text);
		}
		// 5090 bytes split at 1024-byte limits gives five files.
		assertEquals(out, 5, parts.length);
		assertEquals(log.toString(), joined.toString());
		assertEquals(log.toString(), read(new GZIPInputStream(new FileInputStream(new File(root, "out/gzip/" + id + "/0/app.log.gz")))));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(root, "out/zip/" + id + "/0/app.log.zip")));
		// The zip's entry takes the target file's name, suffix included.
		assertEquals("app.log.zip", zip.getNextEntry().getName());
		assertEquals(log.toString(), read(zip));
	}

	@Test
	public void appendsASecondRunToTheZipFile() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "line 1\n");
		String out = TestProduct.run(root, Write.class, "line 2\n");
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(root, "out/zip/" + TestProduct.value(out, "id") + "/0/app.log.zip")));
		// Both lines must sit in this first entry, because read stops at the end of the current
		// entry.
		zip.getNextEntry();
		assertEquals(out, "line 1\nline 2\n", read(zip));
	}
}

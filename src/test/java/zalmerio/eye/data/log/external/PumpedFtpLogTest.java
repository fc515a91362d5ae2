/*
 * Runs the pumper of a log over FTP against an embedded FtpServer on loopback and checks what the
 * log then reads. The test writes the server's home folder, starts the server and runs Pump in a
 * separate product process with the server's port. Pump builds each log through pumped() and
 * prints key=value lines. The test then checks the records, the pumped copy under the product
 * root, and the data status for an empty folder and a missing folder.
 */
package zalmerio.eye.data.log.external;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;






import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.MediaTransferTest;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshLogTest;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * A pumped log: the files of an FTP server (MINA FtpServer on loopback) pumped into the log's
 * directory under temp/externalData, then read as the log.
 */
public class PumpedFtpLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The log as its definition opens it: the pumper's files, named by the pattern, read through an IntervalDataSource. */
	public static IntervalDataSource pumped(PumperManager pump, String logId, String pattern, String files) throws Exception {
		// The name expression names the one file to read: the pattern list and the file list each
		// hold a single entry, and the location is left to the pumper.
		MultiFilesDataSource names = new MultiFilesDataSource();
		names.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression("",
				new ArrayList(Arrays.asList(pattern)), new ArrayList(Arrays.asList(files))))));
		Document doc = XMLUtil.buildXml();
		Element conf = names.getConfiguration(doc);
		// The log id set on this element is what the pumped files' folder is named after; "ftplog"
		// ends up as temp/externalData/ftplog in the test's assertion.
		conf.setAttribute(IntervalDataSource.LOG_BROWSER_ID, logId);
		// The pumper's configuration goes inside the file source's element, so one element
		// configures both the file source and the pumper for setConfiguration below.
		conf.appendChild(pump.getConfiguration(doc));
		IntervalDataSource ds = new IntervalDataSource();
		ds.setAllowUseInBackground(false);
		ds.setConfiguration(conf);
		// update() runs after setConfiguration so the returned source is ready to read; callers
		// read it or its pumper's status right away.
		ds.update();
		return ds;
	}

	/**
	 * Runs in the product process that TestProduct.run starts, so the pumped files land under that
	 * product root; results go out as key=value lines for TestProduct.value.
	 */
	public static class Pump {
		public static void main(String[] args) throws Exception {
			FTPAccount account = new FTPAccount();
			account.setNetAddress("127.0.0.1");
			account.setPort(Integer.parseInt(args[0]));
			account.setUserName("zal");
			account.setPassword("pw");
			TimedPumperManager pump = new TimedPumperManager();
			pump.setAccount(account);
			pump.setSourceDirLocation("/logs");
			// Interval 0 is set on each pumper; the same call is repeated for the empty and
			// missing folders below.
			pump.setInterval(0);
			System.out.println("records=" + SshLogTest.read(pumped(pump, "ftplog", "app.log", "app.log")));
			// the files of a folder listed by the name expression: an empty folder, a missing one
			for (String dir : new String[] { "empty", "missing" }) {
				pump = new TimedPumperManager();
				pump.setAccount(account);
				pump.setSourceDirLocation("/" + dir);
				pump.setSourceFilePattern("*.log");
				pump.setInterval(0);
				System.out.println(dir + "=" + pumped(pump, dir, "app.log", "app.log").getPumperManager().getDataStatus());
			}
			// Exits explicitly so the child process ends as soon as its output is printed.
			System.exit(0);
		}
	}

	@Test
	public void filesPumpedOverFtpAreReadAsTheLog() throws Exception {
		File home = tmp.newFolder("ftp");
		new File(home, "logs").mkdirs();
		// Only "logs" and "empty" are created, so "/missing" fails with the
		// directory-doesn't-exist status asserted below.
		new File(home, "empty").mkdirs();
		Files.write(new File(home, "logs/app.log").toPath(),
				"2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n".getBytes("UTF-8"));
		FtpServer server = MediaTransferTest.ftpServer(home);
		try {
			// The server's port is passed to Pump as args[0], where it becomes the FTP account's
			// port.
			int port = MediaTransferTest.port(server);
			File root = TestProduct.make(tmp.newFolder("root"));
			String out = TestProduct.run(root, Pump.class, String.valueOf(port));
			assertEquals(out, "[r1, r2]", TestProduct.value(out, "records"));
			// The pumped copy sits under the log id "ftplog" and Location_0, the first location,
			// with its remote name kept.
			assertEquals(true, new File(root, "temp/externalData/ftplog/Location_0/app.log").exists());
			assertEquals(out, "success: Finished pumping data", TestProduct.value(out, "empty"));
			assertEquals(out, "failed: Failed to pump data: Directory doesn't exist - /missing", TestProduct.value(out, "missing"));
		} finally {
			server.stop();
		}
	}
}

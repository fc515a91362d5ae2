/*
 * Each test makes a root folder with TestProduct.make and runs a scenario class there with
 * TestProduct.run. The scenario prints key=value lines, and the test reads them back with
 * TestProduct.value. Scenario starts an FTP server with ftpServer and reads its port with port,
 * then lists, downloads and uploads through FTPManager. Next it serves HTTP from a JDK server
 * whose handler records each request path, fetches through HttpMedia and pings through URLTask,
 * and finally copies a file with FSManager. Each server is stopped before the next stage starts,
 * and LocalToNewFolder sends to a folder that does not exist yet.
 */
package zalmerio.eye.media;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.media.fs.FSAccount;
import zalmerio.eye.media.fs.FSManager;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.media.http.HttpMedia;

/**
 * The FTP, HTTP and local-file media (to MINA FtpServer and an HTTP server on loopback) and the
 * URL task pinging an HTTP account's URL.
 */
public class MediaTransferTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An FTP server (MINA FtpServer) on a free loopback port, user zal/pw with write rights in home. */
	public static FtpServer ftpServer(File home) throws Exception
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; port reads the real number back once the server
		// has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("zal");
		user.setPassword("pw");
		user.setHomeDirectory(home.getPath());
		// WritePermission is the only authority, and it is what lets send store up.txt in the
		// user's home folder.
		user.setAuthorities(Arrays.asList((Authority) new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftpd = factory.createServer();
		ftpd.start();
		return ftpd;
	}

	public static int port(FtpServer ftpd)
	{
		// This works only on a server built by ftpServer, because the cast needs the
		// DefaultFtpServer it creates and "default" must match the listener name registered there.
		return ((DefaultFtpServer) ftpd).getListener("default").getPort();
	}

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			File home = new File(here, "ftphome");
			new File(home, "logs").mkdirs();
			// The file has two 6-byte lines, so the listing below is expected to report app.log
			// with size 12.
			TestProduct.write(home, "logs/app.log", "line1\nline2\n");
			FtpServer ftpd = ftpServer(home);
			FTPAccount ftpAcc = new FTPAccount();
			ftpAcc.setNetAddress("127.0.0.1");
			ftpAcc.setPort(port(ftpd));
			ftpAcc.setUserName("zal");
			ftpAcc.setPassword("pw");
			FTPManager ftp = new FTPManager();
			System.out.println("ftpConnect=" + ftp.connect(ftpAcc));
			List<String> names = new ArrayList<String>();
			for (XFileInfo f : ftp.getFileList("/logs"))
				names.add(f.getName() + ":" + f.getSize());
			System.out.println("ftpList=" + names);
			File got = new File(here, "got/app.log");
			// The -1 asks for the whole remote file; the assertion expects both lines, shown with
			// '|' for each newline, in got/app.log.
			System.out.println("ftpGet=" + ftp.putFileAtLocation("/logs", "app.log", got, null, -1) + ","
					+ TestProduct.read(got).replace('\n', '|'));
			ftp.close();
			File up = new File(here, "up.txt");
			TestProduct.write(here, "up.txt", "sent");
			// After close, send takes its directory and account from these setters, and the
			// uploaded bytes are then read straight from the server's home folder.
			ftp.setFTPDirectory("/logs");
			ftp.setAccount(ftpAcc);
			System.out.println("ftpSend=" + ftp.send(up) + "," + TestProduct.read(new File(home, "logs/up.txt")));
			// A directory that is absent on the server makes the download return false and leaves
			// the reason in getLastErrorMessage, which the test expects to name /nodir.
			System.out.println("ftpMissingDir=" + ftp.putFileAtLocation("/nodir", "app.log", got, null, -1) + ","
					+ ftp.getLastErrorMessage());
			ftpd.stop();

			List<String> hits = new ArrayList<String>();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Each request path goes into hits so the URL task's ping can be checked later; any
			// path containing "missing" gets a 404 with the same body, and every other path gets a
			// 200.
			http.createContext("/", ex -> {
				hits.add(ex.getRequestURI().toString());
				byte[] body = "web1\nweb2".getBytes("UTF-8");
				ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
				try (OutputStream o = ex.getResponseBody())
				{
					o.write(body);
				}
			});
			http.start();
			String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/site";
			HttpAccount httpAcc = new HttpAccount();
			httpAcc.setUrl(base);
			HttpMedia media = new HttpMedia();
			media.connect(httpAcc);
			File web = new File(here, "web.log");
			System.out.println("httpGet=" + media.putFileAtLocation("logs", "a.log", web, null, -1) + ","
					+ TestProduct.read(web).replace('\n', '|'));
			// The 404 branch of the handler makes this call return false.
			System.out.println("httpMissing=" + media.putFileAtLocation("logs", "missing.log", web, null, -1));

			// URLTask finds its account by id in this address book, so the file must exist before
			// execute; the account's Url ends in /ping, and that is the last path the handler
			// records.
			TestProduct.write(here, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.http.HttpAccount\""
					+ " id=\"web1\" name=\"web1\" Url=\"" + base + "/ping\"/></AddressBook>");
			URLTask task = new URLTask();
			task.setHttpAccountId("web1");
			task.execute();
			System.out.println("ping=" + hits.get(hits.size() - 1));
			http.stop(0);

			File target = new File(here, "fsTarget");
			target.mkdirs();
			FSAccount fsAcc = new FSAccount();
			fsAcc.setLocation(target.getPath());
			FSManager fs = new FSManager();
			fs.connect(fsAcc);
			fs.setAccount(fsAcc);
			fs.setOverwrite(true);
			System.out.println("fsSend=" + fs.send(up) + "," + TestProduct.read(new File(target, "up.txt")));
			// The process is ended explicitly, so no thread left running by the servers or clients
			// keeps it alive.
			System.exit(0);
		}
	}

	public static class LocalToNewFolder
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			TestProduct.write(here, "up.txt", "sent");
			File up = new File(here, "up.txt");
			FSAccount fsAcc = new FSAccount();
			fsAcc.setLocation(new File(here, "fsNew").getPath());
			FSManager fs = new FSManager();
			fs.connect(fsAcc);
			fs.setAccount(fsAcc);
			fs.setOverwrite(true);
			// Nothing here creates fsNew, so a true second value shows that send made the folder
			// itself.
			System.out.println("fsSend=" + fs.send(up) + "," + new File(here, "fsNew/up.txt").isFile());
			System.exit(0);
		}
	}

	@Test
	public void localMediaCreatesAMissingTargetFolder() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, LocalToNewFolder.class);
		// The whole output is the failure message, so a mismatch shows every printed line.
		assertEquals(out, "true,true", TestProduct.value(out, "fsSend"));
	}

	@Test
	public void filesMoveOverFtpHttpAndLocalMediaAndUrlIsPinged() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "ftpConnect"));
		assertEquals(out, "[app.log:12]", TestProduct.value(out, "ftpList"));
		assertEquals(out, "true,line1|line2|", TestProduct.value(out, "ftpGet"));
		assertEquals(out, "true,sent", TestProduct.value(out, "ftpSend"));
		assertEquals(out, "false,Directory doesn't exist - /nodir", TestProduct.value(out, "ftpMissingDir"));
		assertEquals(out, "true,web1|web2|", TestProduct.value(out, "httpGet"));
		assertEquals(out, "false", TestProduct.value(out, "httpMissing"));
		assertEquals(out, "/site/ping", TestProduct.value(out, "ping"));
		assertEquals(out, "true,sent", TestProduct.value(out, "fsSend"));
	}
}

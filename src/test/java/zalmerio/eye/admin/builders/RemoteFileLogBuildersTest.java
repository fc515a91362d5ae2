/*
 * Reads the same two-line log from a loopback server in three ways: over SSH through the remote
 * shell, over SSH with a download first, and over FTP with a download. Each test writes the remote
 * folder and starts the server. It then runs Define in a separate product folder, passing the
 * mode, the port and the remote directory, and checks the level and message of both records. The
 * servers are stopped in finally blocks, so a failed assertion leaves no listener behind.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.apache.ftpserver.FtpServer;






import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.media.MediaTransferTest;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SshTestServer;

/**
 * Logs on another host, defined as the log pages define them: over SSH (MINA sshd on loopback),
 * read in place through the remote shell or downloaded first, and over FTP (MINA FtpServer on
 * loopback), downloaded into the product's temp folder.
 */
public class RemoteFileLogBuildersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			FTPSimpleBuilder builder;
			Account account;
			// args[0] picks the mode, args[1] is the server port and args[2] is the directory on
			// the remote side.
			if (args[0].equals("ftp"))
			{
				builder = new FTPSimpleBuilder();
				FTPAccount ftp = new FTPAccount();
				ftp.setNetAddress("127.0.0.1");
				ftp.setPort(Integer.parseInt(args[1]));
				ftp.setUserName("zal");
				ftp.setPassword("pw");
				account = ftp;
			}
			else
			{
				// The SshSimpleBuilder is held in the FTPSimpleBuilder variable, so only
				// setDownloadFiles needs the cast. "ssh" reads in place and "sshDownload"
				// downloads first.
				builder = new SshSimpleBuilder();
				((SshSimpleBuilder) builder).setDownloadFiles(args[0].equals("sshDownload"));
				TelnetAccount ssh = new TelnetAccount();
				ssh.setNetAddress("127.0.0.1");
				ssh.setPort(Integer.parseInt(args[1]));
				ssh.setUserName("zal");
				ssh.setPassword("pw");
				account = ssh;
			}
			builder.setName("remote");
			builder.setAccount(account);
			// The media is looked up from the account, so this line serves both protocols
			// unchanged.
			builder.setMedia(MediaManager.newInstace().getMediaByAccount(account));
			builder.setRefreshInterval(0);
			NameExpression files = new NameExpression();
			files.setDirectory(args[2]);
			// Matches app1.log but not other.txt; remoteLogs writes other.txt so the run shows
			// that the name pattern selects the files.
			files.setZalmerioNamePatternsStr("app{string}.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			StringBuilder recs = new StringBuilder();
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				// Only level and message are printed; field 0, the date, is skipped.
				recs.append(f[1]).append('|').append(f[2]).append(';');
			}
			System.out.println("records=" + recs);
			System.exit(0);
		}
	}

	private File remoteLogs() throws Exception
	{
		File remote = tmp.newFolder("remote");
		TestProduct.write(remote, "app1.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n");
		TestProduct.write(remote, "other.txt", "not a log\n");
		return remote;
	}

	@Test
	public void readsALogOverSshInPlaceOrDownloaded() throws Exception
	{
		File remote = remoteLogs();
		SshServer sshd = SshTestServer.start(tmp.getRoot(), "zal", "pw");
		// the interactive shell the online mode pages with, in a pseudo terminal
		sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
		try
		{
			File root = TestProduct.make(tmp.newFolder("root"));
			TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
			String port = String.valueOf(sshd.getPort());
			// a loaded test machine answers the remote shell slowly: the SSH setting for slow hosts
			File ssh = new File(root, "conf/general/ssh/ssh.xml");
			// The insert relies on the generated file containing <Properties>. Without it, replace
			// changes nothing and the timeout is not set.
			TestProduct.write(root, "conf/general/ssh/ssh.xml", TestProduct.read(ssh).replace("<Properties>", "<Properties><Property key=\"readTimeout\" value=\"2000\"/>"));
			// Both SSH modes run in the same product folder; only args[0] differs.
			String out = TestProduct.run(root, Define.class, "ssh", port, remote.getPath());
			assertEquals(out, "INFO|r1;ERROR|r2;", TestProduct.value(out, "records"));
			out = TestProduct.run(root, Define.class, "sshDownload", port, remote.getPath());
			assertEquals(out, "INFO|r1;ERROR|r2;", TestProduct.value(out, "records"));
		}
		finally
		{
			sshd.stop(true);
		}
	}

	@Test
	public void readsALogDownloadedOverFtp() throws Exception
	{
		File remote = remoteLogs();
		FtpServer server = MediaTransferTest.ftpServer(remote);
		try
		{
			File root = TestProduct.make(tmp.newFolder("root"));
			TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
			String port = String.valueOf(MediaTransferTest.port(server));
			// "/" is the root the FTP server shows, which is the remote folder the server was
			// started on.
			String out = TestProduct.run(root, Define.class, "ftp", port, "/");
			assertEquals(out, "INFO|r1;ERROR|r2;", TestProduct.value(out, "records"));
		}
		finally
		{
			server.stop();
		}
	}
}

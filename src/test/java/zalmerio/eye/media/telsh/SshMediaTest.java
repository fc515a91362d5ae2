package zalmerio.eye.media.telsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.agent.console.ZalmeRioAgentConsole;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;
import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.site.SshTestServer;

/**
 * The SSH medium against an SSH server on loopback (old algorithms of the j2ssh client, with an
 * SFTP subsystem, its shell in a pseudo terminal): file lists, file types, fetching a whole remote
 * file or its tail, an upload over SCP and over SFTP as the account says, and a remote file paged
 * with less in a shell session of the medium, or through the agent program the shell starts; files
 * copied by the scp scripts of the script API.
 */
public class SshMediaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the account of the test server's user */
	static TelnetAccount account(SshServer sshd)
	{
		TelnetAccount account = new TelnetAccount();
		account.setNetAddress("127.0.0.1");
		account.setPort(sshd.getPort());
		account.setUserName("ops");
		account.setPassword("secret");
		return account;
	}

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			SshServer sshd = SshTestServer.start(here, "ops", "secret");
			sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			// the shell less pages in, in a pseudo terminal
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			File logs = new File(here, "logs");
			TestProduct.write(logs, "app1.log", "first\nsecond\n");
			TestProduct.write(logs, "app2.log", "x");
			TestProduct.write(logs, "other.txt", "y");
			new File(logs, "archive").mkdirs();
			TelnetAccount account = account(sshd);
			TelShManager media = new TelShManager();
			System.out.println("connect=" + media.connect(account));
			System.out.println("all=" + names(media.getDirList(logs.getPath())));
			System.out.println("files=" + names(media.getFileList(logs.getPath())));
			System.out.println("pattern=" + names(media.getFileList(logs.getPath(), "app*.log")));
			System.out.println("types=" + media.getFileType(logs.getPath()) + "," + media.getFileType(logs.getPath() + "/app1.log") + ","
					+ media.getFileType(logs.getPath() + "/none"));
			File got = new File(here, "got.log");
			media.putFileAtLocation(logs.getPath(), "app1.log", got, null, -1);
			System.out.println("whole=" + TestProduct.read(got).replace('\n', '|'));
			media.putFileAtLocation(logs.getPath(), "app1.log", got, null, 7);
			System.out.println("tail=" + TestProduct.read(got).replace('\n', '|'));
			TestProduct.write(here, "up.txt", "uploaded");
			media.send(account, new File(here, "up.txt"), logs.getPath() + "/up.txt");
			System.out.println("scp=" + TestProduct.read(new File(logs, "up.txt")));
			account.setTypeOfConnecion(TelnetAccount.CONNECTION_SFTP);
			media.send(account, new File(here, "up.txt"), logs.getPath() + "/up2.txt");
			System.out.println("sftp=" + TestProduct.read(new File(logs, "up2.txt")));
			StringBuilder lines = new StringBuilder();
			for (int i = 1; i <= 12; i++)
				lines.append("line ").append(i).append('\n');
			TestProduct.write(logs, "paged.log", lines.toString());
			TelShSession session = media.getSession();
			SshFileHandler less = media.createSshhandler(session, true, 80, 5, -1);
			System.out.println("less=" + less.getClass().getSimpleName() + " " + less.initSession(media));
			less.setLength(lines.length());
			System.out.println("first=" + text(less.open(logs.getPath() + "/paged.log", false)));
			System.out.println("next=" + text(less.forwardOneWindow()));
			System.out.println("end=" + text(less.goToEnd()));
			System.out.println("back=" + text(less.backwardOneWindow()));
			less.dispose();
			media.closeSession(session);
			media.close();
			sshd.stop(true);
			System.exit(0);
		}

		static String text(SshFileHandlerResult r) throws Exception
		{
			return r == null ? null : new String(r.getBytes(), "US-ASCII").trim().replace('\n', '|') + " @" + r.getStartPosition() + "-" + r.getEndPosition();
		}

		static String names(XFileInfo[] files)
		{
			List<String> n = new ArrayList<String>();
			for (XFileInfo f : files)
				n.add(f.getName() + (f.isDirectory() ? "/" : ":" + f.getSize()));
			Collections.sort(n);
			return n.toString();
		}
	}

	@Test
	public void remoteFilesAreListedFetchedAndUploaded() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "connect"));
		assertEquals(out, "[app1.log:13, app2.log:1, archive/, other.txt:1]", TestProduct.value(out, "all"));
		assertEquals(out, "[app1.log:13, app2.log:1, other.txt:1]", TestProduct.value(out, "files"));
		assertEquals(out, "[app1.log:13, app2.log:1]", TestProduct.value(out, "pattern"));
		assertEquals(out, "0,1,-1", TestProduct.value(out, "types"));
		assertEquals(out, "first|second|", TestProduct.value(out, "whole"));
		assertEquals(out, "second|", TestProduct.value(out, "tail"));
		assertEquals(out, "uploaded", TestProduct.value(out, "scp"));
		assertEquals(out, "uploaded", TestProduct.value(out, "sftp"));
		// less pages the file in windows of the terminal's rows less its prompt line
		assertEquals(out, "LessFileHandler true", TestProduct.value(out, "less"));
		assertEquals(out, "line 1|line 2|line 3|line 4 @0-28", TestProduct.value(out, "first"));
		assertEquals(out, "line 5|line 6|line 7|line 8 @28-56", TestProduct.value(out, "next"));
		assertEquals(out, "line 9|line 10|line 11|line 12 @56-87", TestProduct.value(out, "end"));
		assertEquals(out, "line 5|line 6|line 7|line 8 @28-56", TestProduct.value(out, "back"));
	}

	/** A remote file paged through the Zalmerio agent that the account's shell starts. */
	public static class AgentScenario
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			SshServer sshd = SshTestServer.start(here, "ops", "secret");
			// the agent's console in a pseudo terminal, as the client asks
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			String agent = new File(System.getProperty("java.home"), "bin/java") + " -cp "
					+ new File(ZalmeRioAgentConsole.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + " "
					+ ZalmeRioAgentConsole.class.getName();
			TestProduct.write(here, "conf/general/ssh/hosts/127.0.0.1/ssh.xml", "<SshConfiguration id=\"127.0.0.1\"><Properties>"
					+ "<Property key=\"useAgent\" value=\"true\"/><Property key=\"agentConsoleCommand\" value=\"" + agent + "\"/>"
					+ "</Properties></SshConfiguration>");
			TestProduct.write(here, "logs/paged.log", "0123456789abcdefghijklmnopqrstuvwxyz");
			TelnetAccount account = account(sshd);
			TelShManager media = new TelShManager();
			media.connect(account);
			TelShSession session = media.getSession();
			SshFileHandler handler = media.createSshhandler(session, true, 80, 5, 10);
			System.out.println("agent=" + handler.getClass().getSimpleName() + " " + handler.initSession(media));
			System.out.println("first=" + Scenario.text(handler.open(here + "/logs/paged.log", false)));
			System.out.println("next=" + Scenario.text(handler.forwardOneWindow()));
			System.out.println("end=" + Scenario.text(handler.goToEnd()));
			System.out.println("back=" + Scenario.text(handler.backwardOneWindow()));
			handler.dispose();
			media.closeSession(session);
			media.close();
			sshd.stop(true);
			System.exit(0);
		}
	}

	@Test
	public void remoteFileIsPagedThroughTheAgent() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.newFolder("root")), AgentScenario.class);
		assertEquals(out, "AgentSshFileHandler true", TestProduct.value(out, "agent"));
		assertEquals(out, "0123456789 @0-10", TestProduct.value(out, "first"));
		assertEquals(out, "abcdefghij @10-20", TestProduct.value(out, "next"));
		assertEquals(out, "qrstuvwxyz @26-36", TestProduct.value(out, "end"));
		assertEquals(out, "ghijklmnop @16-26", TestProduct.value(out, "back"));
	}

	@Test
	public void agentMessageOfAClassNeitherOfTheJdkNorOfTheProductIsRefused() throws Exception
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setData(new javax.mail.internet.InternetAddress("ops@localhost"));
		try
		{
			ZalmeRioMessageBuilder.createMessageFromString(ZalmeRioMessageBuilder.createMessageString(msg, true, 500));
			fail("message read");
		}
		catch (InvalidClassException e)
		{
		}
	}

	/** The scp scripts of the script API copy a file down and up (their tasks run from just behind the licence check). */
	public static class ScpScriptScenario
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			SshServer sshd = SshTestServer.start(here, "ops", "secret");
			// the scripts run this machine's OpenSSH client, which speaks the current algorithms (read at each new session)
			SshServer current = SshServer.setUpDefaultServer();
			sshd.setKeyExchangeFactories(current.getKeyExchangeFactories());
			sshd.setCipherFactories(current.getCipherFactories());
			sshd.setMacFactories(current.getMacFactories());
			sshd.setSignatureFactories(current.getSignatureFactories());
			sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			TestProduct.write(here, "conf/cert/certificates.xml", "<CertificatesManager><XPLG509Certificate id=\"c1\" name=\"c1\"/></CertificatesManager>");
			TestProduct.write(here, "logs/app.log", "remote line\n");
			TestProduct.write(here, "up.txt", "uploaded");
			TelnetAccount account = account(sshd);
			// "password": an account that logs in by password alone, with no certificate
			if (args.length == 0)
				account.setCertificateId("c1");
			account.setScriptApi(true);
			account.setTypeOfConnecion(TelnetAccount.CONNECTION_SCP);
			TelShScriptsManager scripts = new TelShScriptsManager();
			System.out.println("connect=" + scripts.connect(account));
			String keys = scripts.buildBaseArgs();
			System.out.println("keys=" + keys.substring(keys.indexOf("-certFile=")).replace(here.getParent(), "ROOT"));
			scripts.downloadFilesSh = behindLicence(scripts.downloadFilesSh);
			scripts.uploadFilesSh = behindLicence(scripts.uploadFilesSh);
			File got = new File(here, "got.log");
			System.out.println("download=" + scripts.putFileAtLocation(here + "/logs", "app.log", got, null, -1) + " " + TestProduct.read(got).trim());
			scripts.setTargetDirectory(here + "/logs");
			System.out.println("upload=" + scripts.send(new File(here, "up.txt")) + " " + TestProduct.read(new File(here, "logs/up.txt")));
			sshd.stop(true);
			System.exit(0);
		}

		static ExeTask behindLicence(ExeTask task)
		{
			ExeTask behind = new ExeTask()
			{
				public void execute()
				{
					executeExe();
				}
			};
			behind.setExePath(task.getExePath());
			behind.setRetriveOutput(task.isRetriveOutput());
			return behind;
		}
	}

	/** A product root with the shipped scp scripts, executable. */
	private File scpRoot() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		Path scripts = new File("product/bin/ssh/linux/scp").toPath();
		Files.createDirectories(root.toPath().resolve("bin/ssh/linux/scp"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(scripts))
		{
			for (Path f : files)
				Files.copy(f, root.toPath().resolve("bin/ssh/linux/scp").resolve(f.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
		}
		return root;
	}

	@Test
	public void scpScriptsCopyFilesOfAPasswordAccount() throws Exception
	{
		File root = scpRoot();
		String out = TestProduct.run(root, ScpScriptScenario.class, "password");
		assertEquals(out, "true", TestProduct.value(out, "connect"));
		assertEquals(out, "true remote line", TestProduct.value(out, "download"));
	}

	@Test
	public void scpScriptsCopyFiles() throws Exception
	{
		File root = scpRoot();
		String out = TestProduct.run(root, ScpScriptScenario.class);
		assertEquals(out, "true", TestProduct.value(out, "connect"));
		// the certificate's PKCS12 file, which holds its key too
		assertEquals(out, "-certFile=ROOT/conf/cert/c1/keystore.pfx -privKeyFile=ROOT/conf/cert/c1/keystore.pfx -privKeyPwd=",
				TestProduct.value(out, "keys"));
		assertEquals(out, "true remote line", TestProduct.value(out, "download"));
		assertEquals(out, "true uploaded", TestProduct.value(out, "upload"));
	}
}

package zalmerio.eye.data.log.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.external.PumpedFtpLogTest;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.media.telsh.TelnetAccount;

/**
 * A log on a remote Unix host over SSH (MINA sshd on loopback, offering only the old algorithms
 * j2ssh 0.2.9 speaks; its shell runs in a pseudo terminal made by script(1)). Online, the files
 * are listed with ls and paged with less in the shell; in the download mode they are listed and
 * fetched into temp/externalData, then read as the log; the admin wizard copies one named file.
 */
public class SshLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Online {
		public static void main(String[] args) throws Exception {
			SshMediaMultiFilesDataSource ds = new SshMediaMultiFilesDataSource();
			ds.setAccount(account(args[0]));
			ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(args[1],
					new ArrayList(Arrays.asList("app{0}.log")), new ArrayList(Arrays.asList("app*.log"))))));
			ds.update();
			System.out.println("records=" + read(ds));
			System.exit(0);
		}
	}

	/** The archive log over SSH listed a second time, as a later update lists it (args: port, folder). */
	public static class ZipOnline {
		public static void main(String[] args) throws Exception {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			SshMediaZipMultiFilesDataSource ds = new SshMediaZipMultiFilesDataSource();
			ds.setAccount(account(args[0]));
			ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(args[1],
					new ArrayList(Arrays.asList("app{0}.log")), new ArrayList(Arrays.asList("app*.log"))))));
			// a location of plain files, as the builder lines it up with locations of archives
			ds.updateSeconderyLocationsInfoList(new ArrayList(Arrays.asList(new Object[] { null })));
			ds.update();
			System.out.println("files=" + Arrays.asList(ds.getFileList()));
			System.out.println("records=" + read(ds));
			System.exit(0);
		}
	}

	static TelnetAccount account(String port) {
		TelnetAccount account = new TelnetAccount();
		account.setNetAddress("127.0.0.1");
		account.setPort(Integer.parseInt(port));
		account.setUserName("zal");
		account.setPassword("pw");
		return account;
	}

	public static List<Object> read(zalmerio.eye.data.log.LogDataSource ds) {
		PatternsParser parser = new PatternsParser();
		parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser("{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}") });
		MultiPatternsParser parsers = new MultiPatternsParser();
		parsers.setPatternsParsers(new PatternsParser[] { parser });
		LogRecordBuilder builder = new LogRecordBuilder();
		builder.setDataSource(ds);
		builder.setPatternParser(parsers);
		List<Object> messages = new ArrayList<Object>();
		Record r;
		while ((r = builder.buildNextRecord()) != null)
			messages.add(String.valueOf(r.getFieldAt(2)).replace('\n', '/'));
		return messages;
	}

	public static class Download {
		public static void main(String[] args) throws Exception {
			TimedPumperManager pump = new TimedPumperManager();
			pump.setAccount(account(args[0]));
			pump.setSourceDirLocation(args[1]);
			pump.getSourceFilePatternList().add(Arrays.asList("app*.log"));
			pump.setInterval(0);
			System.out.println("records=" + read(PumpedFtpLogTest.pumped(pump, "sshlog", "app{0}.log", "app*.log")));
			System.exit(0);
		}
	}

	/** The wizard's copy of one remote file: the pumper fetches the file its pattern names into a folder. */
	public static class WizardFile {
		public static void main(String[] args) throws Exception {
			WizardInfo wizard = new WizardInfo();
			wizard.setAccount(account(args[0]));
			File f = wizard.updateFileFromMedia(args[1]);
			System.out.println("file=" + f.getName() + ":" + new String(Files.readAllBytes(f.toPath()), "UTF-8").replace('\n', '/'));
			System.exit(0);
		}
	}

	/** An SSH server on loopback: exec commands run with /bin/sh, the shell in a pseudo terminal; old algorithms only. */
	static SshServer startServer(File dir) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey.ser").toPath());
		keys.setAlgorithm("RSA");
		keys.setKeySize(2048);
		sshd.setKeyPairProvider(keys);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
		sshd.setCipherFactories(Arrays.<NamedFactory<Cipher>>asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
		sshd.setMacFactories(Arrays.<NamedFactory<Mac>>asList(BuiltinMacs.hmacsha1));
		sshd.setPasswordAuthenticator((user, password, session) -> "zal".equals(user) && "pw".equals(password));
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
		sshd.start();
		return sshd;
	}

	@Test
	public void remoteFilesArePagedWithLess() throws Exception {
		File remote = tmp.newFolder("remote");
		Files.write(new File(remote, "app1.log").toPath(),
				"2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n  at line 2\n".getBytes("UTF-8"));
		Files.write(new File(remote, "other.txt").toPath(), "not a log\n".getBytes("UTF-8"));
		SshServer sshd = startServer(tmp.getRoot());
		try {
			File root = TestProduct.make(tmp.newFolder("root"));
			String out = TestProduct.run(root, Online.class, String.valueOf(sshd.getPort()), remote.getPath());
			assertEquals(out, "[r1, r2/  at line 2]", TestProduct.value(out, "records"));
		} finally {
			sshd.stop(true);
		}
	}

	@Test
	public void wizardCopiesOneRemoteFile() throws Exception {
		File remote = tmp.newFolder("remote");
		Files.write(new File(remote, "app1.log").toPath(), "line 1\nline 2\n".getBytes("UTF-8"));
		Files.write(new File(remote, "app2.log").toPath(), "other\n".getBytes("UTF-8"));
		SshServer sshd = startServer(tmp.getRoot());
		try {
			File root = TestProduct.make(tmp.newFolder("root"));
			String out = TestProduct.run(root, WizardFile.class, String.valueOf(sshd.getPort()), new File(remote, "app1.log").getPath());
			assertEquals(out, "app1.log:line 1/line 2/", TestProduct.value(out, "file"));
		} finally {
			sshd.stop(true);
		}
	}

	@Test
	public void filesFetchedOverSshAreReadAsTheLog() throws Exception {
		File remote = tmp.newFolder("remote");
		Files.write(new File(remote, "app1.log").toPath(),
				"2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n".getBytes("UTF-8"));
		Files.write(new File(remote, "other.txt").toPath(), "not a log\n".getBytes("UTF-8"));
		SshServer sshd = startServer(tmp.getRoot());
		try {
			File root = TestProduct.make(tmp.newFolder("root"));
			String out = TestProduct.run(root, Download.class, String.valueOf(sshd.getPort()), remote.getPath());
			assertEquals(out, "[r1, r2]", TestProduct.value(out, "records"));
			assertEquals(true, new File(root, "temp/externalData/sshlog/Location_0/app1.log").exists());
		} finally {
			sshd.stop(true);
		}
	}

	/** A log on a host whose clock was never set (its files dated 1 Jan 1970) read with the archive log: listed again, the file is kept once. */
	@Test
	public void archiveLogListsAnUndatedFileAgain() throws Exception {
		File remote = tmp.newFolder("remote");
		File log = new File(remote, "app1.log");
		Files.write(log.toPath(), "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n".getBytes("UTF-8"));
		Files.setLastModifiedTime(log.toPath(), FileTime.fromMillis(12 * 3600 * 1000));
		SshServer sshd = startServer(tmp.getRoot());
		try {
			File root = TestProduct.make(tmp.newFolder("root"));
			String out = TestProduct.run(root, ZipOnline.class, String.valueOf(sshd.getPort()), remote.getPath());
			assertEquals(out, "[" + log.getPath() + "]", TestProduct.value(out, "files"));
			assertEquals(out, "[r1, r2]", TestProduct.value(out, "records"));
		} finally {
			sshd.stop(true);
		}
	}
}

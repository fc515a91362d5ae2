/*
 * Checks that a generated Tomcat wizard finds its installation and gives its logs, first locally
 * and then over SSH. Detect.main first generates the wizard with a default path of apps/tomcat*.
 * It then checks three things: that the unix signature helper discovers apps/tomcat9, that
 * start-up detection lists exactly that one application, and that the wizard runner accepts the
 * installation. It then reads the application step's logs. The same discovery and log reading are
 * repeated through an SSH account on a local sshd. The data source's class name shows whether the
 * files were read in place or over SSH.
 */
package zalmerio.eye.admin.wizards.common.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.generator.WizardGeneratorBuilderTest;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SshTestServer;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;

/**
 * An application wizard (Tomcat, made by the wizard generator from a configured application):
 * the installation found by its signature on this machine, by the start-up detection, and over SSH
 * (MINA sshd on loopback); the wizard run on it, giving the application's logs under its root,
 * read in place or over SSH.
 */
public class ApplicationWizardRunnerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Detect
	{
		static String discover(String host, TelnetAccount account) throws Exception
		{
			// This is the wizard that the generate call at the start of main wrote; its first unix
			// signature is used.
			WizardInfo wizard = new WizardManager().getWizardById("tomcat");
			WizardSignature signature = (WizardSignature) ((ArrayList) wizard.getWizardSignatures().get("unix")).get(0);
			UnixSignatureHelper helper = (UnixSignatureHelper) signature.getWizardSignatureHelper();
			// The OS type is fixed to linux. Host, account and a connected media are set only for
			// remote discovery; with a null account the helper looks on the local filesystem.
			helper.setOsType("linux");
			if (account != null)
			{
				helper.setHost(host);
				helper.setAccount(account);
				Media media = MediaManager.newInstace().getMediaByAccount(account);
				media.connect(account);
				helper.setMedia(media);
			}
			ApplicationDiscoveryResult result = helper.discover();
			// Returns the first found installation's path, or "none"; main compares the path with
			// the absolute apps/tomcat9.
			return result.isDiscovered() ? ((ApplicationSignature) result.getApplicationSignatures().get(0)).getPath() : "none";
		}

		/** The logs the application step gives for the root, read (the saving comes behind the licence check). */
		static String logs(String root, TelnetAccount account) throws Exception
		{
			WizardInfo wizard = new WizardManager().getWizardById("tomcat");
			// The account goes to both the wizard and its first step. A null account means local
			// files and no host.
			wizard.setAccount(account);
			WizardApplicationViewControl app = (WizardApplicationViewControl) ((DefaultWizardBuilder) wizard.getWizardBuilder())
					.getControler().getHead();
			app.setAccount(account);
			app.setHost(account == null ? null : "127.0.0.1");
			app.setRootDirectory(root);
			// The doNext result comes first. The data tree's first child is the application
			// folder, and its first child holds the log's manager. With two lines in the log file,
			// the query count is expected to be 2.
			StringBuilder sb = new StringBuilder(String.valueOf(app.doNext()));
			WizardNode folder = app.getData().getChildAt(0);
			LogBrowsingManager lbm = (LogBrowsingManager) folder.getChildAt(0).getValue();
			sb.append(' ').append(folder.getName()).append('/').append(folder.getChildAt(0).getName()).append(' ')
					.append(lbm.getLinearDataBuilder().getLinearDataSource().getClass().getSimpleName()).append(' ')
					.append(lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords().size());
			return sb.toString();
		}

		public static void main(String[] args) throws Exception
		{
			// The glob covers only apps/tomcat*, so apps/other is never a candidate;
			// bin/catalina.sh under tomcat9 satisfies the signature's check file.
			WizardGeneratorBuilderTest.generate(new File("apps").getAbsolutePath() + "/tomcat*");
			String root = new File("apps/tomcat9").getAbsolutePath();
			System.out.println("local=" + discover(null, null).equals(root));
			StartupViewHelper startup = new StartupViewHelper(null);
			// Runs only the start-up detection over the wizards marked for start-up; the test
			// expects exactly one local application.
			startup.detectLocalApps(null, new WizardManager().getStartupWizards(null));
			StartupApplication found = (StartupApplication) startup.getLocalApps().get(0);
			System.out.println("startup=" + startup.getLocalApps().size() + " " + found.getType() + " " + found.getPath().equals(root));

			ApplicationWizardExecutionQuery query = new ApplicationWizardExecutionQuery();
			query.setWizardId("tomcat");
			query.setAppRoot(found.getPath());
			ApplicationWizardRunner runner = new ApplicationWizardRunner();
			runner.setQuery(query);
			// The runner is given the wizard id and the root path that start-up detection found.
			System.out.println("run=" + runner.run());
			System.out.println("logs=" + logs(root, null));

			SshServer sshd = SshTestServer.start(new File("."), "zal", "pw");
			// /bin/sh is run under script, which gives the remote shell a pseudo-terminal;
			// script's record of the session is written to /dev/null.
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			TelnetAccount account = new TelnetAccount();
			account.setNetAddress("127.0.0.1");
			// The account targets the local sshd on the port it was given, with the user and
			// password it was started with.
			account.setPort(sshd.getPort());
			account.setUserName("zal");
			account.setPassword("pw");
			System.out.println("ssh=" + discover("127.0.0.1", account).equals(root));
			System.out.println("sshLogs=" + logs(root, account));
			System.exit(0);
		}
	}

	@Test
	public void findsTheInstallationAndGivesItsLogs() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		WizardGeneratorBuilderTest.site(root);
		// a loaded test machine answers the remote shell slowly: the SSH setting for slow hosts
		File ssh = new File(root, "conf/general/ssh/ssh.xml");
		// Adds a readTimeout property to the shipped SSH settings by inserting it right after the
		// opening Properties tag.
		TestProduct.write(root, "conf/general/ssh/ssh.xml", TestProduct.read(ssh).replace("<Properties>", "<Properties><Property key=\"readTimeout\" value=\"2000\"/>"));
		TestProduct.write(root, "apps/tomcat9/bin/catalina.sh", "#!/bin/sh\n");
		// Two records, which the log queries are expected to count.
		TestProduct.write(root, "apps/tomcat9/logs/catalina.2024-01-01.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:00:01 [ERROR] failed\n");
		TestProduct.write(root, "apps/other/bin/run.sh", "#!/bin/sh\n");
		String out = TestProduct.run(root, Detect.class);
		assertEquals(out, "true", TestProduct.value(out, "local"));
		assertEquals(out, "1 Tomcat true", TestProduct.value(out, "startup"));
		assertEquals(out, "true", TestProduct.value(out, "run"));
		assertEquals(out, "true Tomcat/catalina MultiFilesDataSource 2", TestProduct.value(out, "logs"));
		assertEquals(out, "true", TestProduct.value(out, "ssh"));
		assertEquals(out, "true Tomcat/catalina SshMediaMultiFilesDataSource 2", TestProduct.value(out, "sshLogs"));
	}
}

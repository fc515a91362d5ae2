/*
 * Runs two child processes on a product root that holds a small web application. FirstTime calls
 * init, which under this licence writes no indicator file, and then reaches
 * executeFirstTimeActions by reflection to run the local detection anyway. It then detects
 * applications on loopback over SSH through StartupViewHelper, once with a good password and once
 * with a bad one. Configure generates a Tomcat wizard, detects the application locally, and
 * creates its configuration twice.
 */
package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.startup.NetworkHost;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;

/**
 * The first-time actions of the site's start: the start-up wizards detect the applications of
 * this machine (only in a demo licence: the licence stand-in refuses it, so the actions are run
 * from just behind that check), and the detection of a network host's applications over SSH (an
 * SSH server on loopback).
 */
public class FirstTimeActionsManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an SSH account for the loopback server. The id also serves as the account name and
	 * the user is always tester, so only the password decides whether sign-in succeeds.
	 */
	static TelnetAccount account(String id, int port, String password)
	{
		TelnetAccount account = new TelnetAccount();
		account.setId(id);
		account.setAccountName(id);
		account.setNetAddress("127.0.0.1");
		account.setPort(port);
		account.setUserName("tester");
		account.setPassword(password);
		return account;
	}

	public static class FirstTime
	{
		public static void main(String[] args) throws Exception
		{
			FirstTimeActionsManager mgr = FirstTimeActionsManager.getInstance();
			mgr.init();
			// A short pause, so that any work init started has time to act before the indicator
			// file is checked.
			Thread.sleep(500);
			File indicator = new File("conf/general/firstTimeActions.log");
			System.out.println("refused=" + !indicator.exists());
			// getDeclaredMethod with setAccessible reaches a method that is not public. It
			// finishes before invoke returns, so the indicator already exists and isRunning is
			// false when they are printed.
			Method behind = FirstTimeActionsManager.class.getDeclaredMethod("executeFirstTimeActions");
			behind.setAccessible(true);
			behind.invoke(mgr);
			System.out.println("indicator=" + indicator.exists() + "," + mgr.isRunning());
			// Only the first two statuses are compared: the local-machine detection and the web
			// app it found.
			System.out.println("statuses=" + Arrays.asList(mgr.getAllStatuses()).subList(0, 2));

			SshServer sshd = SshTestServer.start(new File("."), "tester", "secret");
			// The startup wizards include the webapp wizard the test wrote. Its UnixSignature
			// default path is checked on the host reached over SSH, which is this same machine.
			WizardInfo[] wizards = SiteManagment.getInstance().getWizardManager(null).getStartupWizards(null);
			StartupViewHelper helper = new StartupViewHelper(null);
			NetworkHost host = new NetworkHost("127.0.0.1", account("ssh1", sshd.getPort(), "secret"));
			helper.detectNetworkApps(null, wizards, host);
			StartupApplication app = (StartupApplication) host.getNetworkApps().get(0);
			System.out.println("network=" + host.getOsType() + "," + host.getNetworkApps().size() + "," + app.getId() + "," + app.getName()
					+ "," + app.getPath().equals(new File("apps/webapp").getAbsolutePath()) + "," + app.getType());
			NetworkHost refused = new NetworkHost("127.0.0.1", account("ssh2", sshd.getPort(), "wrong"));
			helper.detectNetworkApps(null, wizards, refused);
			// A failed sign-in sets the host's message and keeps the host out of getNetworkHosts,
			// so the count stays at the 1 from the first host.
			System.out.println("wrongPassword=" + refused.getMessage() + "," + helper.getNetworkHosts().size());
			sshd.stop();
			System.exit(0);
		}
	}

	@Test
	public void detectsTheApplicationsOfThisMachineAndOfNetworkHosts() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		// startup="true" puts this wizard among the startup wizards, and defaultPath points at the
		// test's apps/webapp folder, so detection finds it there.
		TestProduct.write(root, "defaultroot/logeye/wizards/webapp/wizard.xml", "<Wizard id=\"webapp\" name=\"Web app\" type=\"application\""
				+ " wizardPath=\"webapp\" startup=\"true\"><WizardSignature class=\"zalmerio.eye.admin.wizards.common.signatures.UnixSignature\""
				+ " id=\"webapp\" name=\"Web app\" defaultPath=\"" + new File(root, "apps/webapp").getAbsolutePath() + "\" checkVersion=\"false\"/>"
				+ "<MetaData classKey=\"zalmerio.eye.meta.MetaData\" id=\"webappMd\" name=\"Web app\"><Property key=\"application\""
				+ " value=\"WebApp\"/></MetaData><WizardBuilder class=\"zalmerio.eye.admin.wizards.common.DefaultWizardBuilder\"/></Wizard>");
		TestProduct.write(root, "apps/webapp/logs/app.log", "2024-01-01 10:00:00 [INFO] up\n");
		String out = TestProduct.run(root, FirstTime.class);
		assertEquals(out, "true", TestProduct.value(out, "refused"));
		assertEquals(out, "true,false", TestProduct.value(out, "indicator"));
		assertEquals(out, "[Detecting known applications on local machine, Detected application Web app]",
				TestProduct.value(out, "statuses"));
		assertTrue(out, TestProduct.read(new File(root, "log/audit.log")).contains("Detected application Web app on localhost."));
		assertEquals(out, "Linux,1,127.0.0.1_webapp,Web app,true,WebApp", TestProduct.value(out, "network"));
		// a host that cannot be reached is reported and not added
		assertEquals(out, "Connection to host could not be established,1", TestProduct.value(out, "wrongPassword"));
	}

	/** The configuration of a detected application made by the start-up runner through its wizard. */
	public static class Configure
	{
		public static void main(String[] args) throws Exception
		{
			// Generates a wizard for directories matching apps/tomcat* under the working
			// directory, which is the product root, so the test's tomcat9 folder is matched.
			zalmerio.eye.admin.wizards.generator.WizardGeneratorBuilderTest.generate(new File("apps").getAbsolutePath() + "/tomcat*");
			StartupViewHelper helper = new StartupViewHelper(null);
			helper.detectLocalApps(null, SiteManagment.getInstance().getWizardManager(null).getStartupWizards(null));
			StartupApplication found = (StartupApplication) helper.getLocalApps().get(0);
			// The app is selected before createConf, which reports its outcome per app through
			// isConfCreated and getConfMessage.
			found.setSelected(true);
			helper.createConf(null);
			System.out.println("conf=" + found.getName() + "," + found.isConfCreated() + "," + found.getConfMessage());
			// A second call on the same selected app, whose outcome the test compares with the
			// first.
			helper.createConf(null);
			System.out.println("again=" + found.isConfCreated() + "," + found.getConfMessage());
			System.exit(0);
		}
	}

	@Test
	public void createsTheConfigurationOfADetectedApplication() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		zalmerio.eye.admin.wizards.generator.WizardGeneratorBuilderTest.site(root);
		// The start script and one log under apps/tomcat9 are what detection and configuration
		// work on. The expected message counts one folder, one log and no reports.
		TestProduct.write(root, "apps/tomcat9/bin/catalina.sh", "#!/bin/sh\n");
		TestProduct.write(root, "apps/tomcat9/logs/catalina.2024-01-01.log", "2024-01-01 10:00:00 [INFO] started\n");
		String out = TestProduct.run(root, Configure.class);
		assertEquals(out, "Tomcat,true,1 folder, 1 log and 0 reports were created", TestProduct.value(out, "conf"));
		// the application's configuration found by its query is not made twice
		assertEquals(out, "true,Configuration already exists", TestProduct.value(out, "again"));
	}
}

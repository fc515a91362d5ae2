package zalmerio.eye.site.ui.tree;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerRunner;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.SshTestServer;
import zalmerio.eye.site.UserContext;

/**
 * The tree XML the tree pages load: the folders and logs of the site, the local and the SSH file
 * browser (an SSH server on loopback), and the logs a wizard scan proposes.
 */
public class TreeRenderersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Trees
	{
		/** The text attributes of the tree's items, in document order. */
		static String texts(String xml)
		{
			StringBuilder sb = new StringBuilder();
			Matcher m = Pattern.compile("<item [^>]*?text=\"([^\"]*)\"").matcher(xml == null ? "" : xml);
			while (m.find())
				sb.append(m.group(1)).append(' ');
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			SiteTestLogs.addLog("app", "app.log", null);
			SiteTestLogs.addLog("db", "db.log", null);
			UserContext admin = new UserContext();
			admin.setAdmin(true);
			ModuleMemberRenderer modules = new ModuleMemberRenderer(SiteManagment.getInstance().getModuleFromId("rootModule"), admin,
					new HashMap(), new HashMap(), false, false, false);
			System.out.println("modules=" + texts(modules.getTreeXML()));

			SysFilesRenderer local = new SysFilesRenderer();
			local.setTreeNodeExists(true);
			local.setCurrDir(new File("browse").getAbsolutePath());
			System.out.println("local=" + texts(local.getTreeXML()));

			SshServer sshd = SshTestServer.start(new File("."), "tester", "secret");
			TelnetAccount account = new TelnetAccount();
			account.setId("sshAccount");
			account.setAccountName("ssh");
			account.setNetAddress("127.0.0.1");
			account.setPort(sshd.getPort());
			account.setUserName("tester");
			account.setPassword("secret");
			AddressBook.getInstance().addAccount(account);
			SysFilesRenderer remote = new SysFilesRenderer();
			remote.setAccountId("sshAccount");
			remote.setTreeNodeExists(true);
			remote.setCurrDir(new File("browse").getAbsolutePath());
			System.out.println("remote=" + texts(remote.getTreeXML()));
			remote.closeConnection();
			sshd.stop();

			WizardInfo wizard = SiteManagment.getInstance().getWizardManager(null).getWizardByPath("scanner");
			WizardScannerRunner runner = new WizardScannerRunner((DefaultWizardBuilder) wizard.getWizardBuilder());
			ScanConfiguration conf = new ScanConfiguration();
			conf.setFilesToInclude("*.log*");
			runner.setScanPath(new File("browse").getAbsolutePath());
			runner.setScanRoot(new File("browse").getAbsolutePath());
			runner.setConf(conf);
			runner.init();
			WizardScannerConsumptionInfo found = new WizardScannerConsumptionInfo();
			runner.run(found);
			System.out.println("wizard=" + texts(new WizardRenderer(found.getRootNode()).getTreeXML()));
			System.exit(0);
		}
	}

	@Test
	public void rendersTheTreesOfTheTreePages() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "browse/web/access.log", "x\n");
		TestProduct.write(root, "browse/web/access.log.1", "x\n");
		TestProduct.write(root, "browse/app.log", "x\n");
		String out = TestProduct.run(root, Trees.class);
		assertEquals(out, "Folders and Logs app db", TestProduct.value(out, "modules"));
		// folders first, then files, the same locally and over SSH
		assertEquals(out, "web app.log", TestProduct.value(out, "local"));
		assertEquals(out, "web app.log", TestProduct.value(out, "remote"));
		assertEquals(out, "browse app web access", TestProduct.value(out, "wizard"));
	}
}

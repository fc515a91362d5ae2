package zalmerio.eye.site.ui.tree;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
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
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.SshTestServer;
import zalmerio.eye.site.UserContext;

/**
 * The tree XML the tree pages load: the folders and logs of the site, the local and the SSH file
 * browser (an SSH server on loopback), the logs a wizard scan proposes; the applications, the
 * hosts, the runtimes of a report and the health results of a log.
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
			// a host whose /remote is this machine's browse folder: a single remote file's size and date are the host's
			String browse = new File("browse").getAbsolutePath();
			sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c",
					command.replace("/remote/", browse + "/")).createShell(channel));
			SysFilesRendererHelper helper = new SysFilesRendererHelper();
			helper.setAccountId("sshAccount");
			XFileInfo file = helper.getSshFileList("/remote/app.log", new HashMap())[0];
			System.out.println("remoteFile=" + file.getName() + "," + file.getSize() + "," + (file.getLastupdate() > 0));
			helper.closeConnection();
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
		assertEquals(out, "app.log,2,true", TestProduct.value(out, "remoteFile"));
		assertEquals(out, "browse app web access", TestProduct.value(out, "wizard"));
	}

	/**
	 * The application, host, report runtime and health trees (the health tree groups a log's
	 * results under its log's item).
	 */
	public static class MoreTrees
	{
		public static void main(String[] args) throws Exception
		{
			if (args.length == 0)
			{
				// the logs are defined before the site starts: the site maps logs to hosts at start
				System.out.println("log=" + SiteTestLogs.addLog("app", "app.log", null));
				SiteTestLogs.addLog("db", "db.log", null);
				System.exit(0);
			}
			String app = args[0];
			UserContext admin = new UserContext();
			admin.setAdmin(true);
			MetaDataManager mdm = SiteManagment.getInstance().getMetaDataMgr();
			MetaData shop = new MetaData();
			shop.setId("shop");
			shop.setName("Shop");
			shop.setSystemMetaData(true);
			mdm.saveMetaData(shop);
			mdm.addXplgObjMetaData("Log", app, "shop", true);
			ModuleMemberRenderer apps = new ModuleMemberRenderer(SiteManagment.getInstance().getModuleFromId("rootModule"), admin,
					new HashMap(), new HashMap(), false, false, false);
			System.out.println("applications=" + Trees.texts(apps.getApplicationTreeXML(true, true)));
			ModuleMemberRenderer hosts = new ModuleMemberRenderer(SiteManagment.getInstance().getModuleFromId("rootModule"), admin,
					new HashMap(), new HashMap(), false, false, false);
			String[] hostItems = Trees.texts(hosts.getHostsTreeXML(true)).split(" ");
			java.util.Arrays.sort(hostItems, 1, hostItems.length);
			System.out.println("hosts=" + String.join(" ", hostItems));

			Report report = new Report();
			report.setId("daily");
			report.setReportName("Daily");
			ReportRuntime[] runtimes = new ReportRuntime[3];
			for (int i = 0; i < 3; i++)
			{
				runtimes[i] = new ReportRuntime();
				runtimes[i].setId("r" + i);
				runtimes[i].setRunningTime(1704103200000L + i * 3600000L);
				runtimes[i].setStartTime(i == 2 ? -1 : 1704103200000L + i * 3600000L);
				runtimes[i].setEndTime(1704106800000L + i * 3600000L);
			}
			HashSet selected = new HashSet();
			selected.add("r1");
			String xml = new ReportRuntimesRenderer(report, runtimes, selected).getTreeXML();
			System.out.println("runtimes=" + Trees.texts(xml) + "|" + (xml.split("checked=").length - 1) + "," + xml.contains("checked=\"1\" id=\"r1\""));
			System.out.println("noRuntimes=" + Trees.texts(new ReportRuntimesRenderer(report, new ReportRuntime[0], selected).getTreeXML()));

			LogComputationResults logResults = new LogComputationResults();
			logResults.setId(app);
			logResults.setType("Log");
			SubjectComputationResults subject = new SubjectComputationResults();
			subject.setId("errors");
			subject.setName("Errors");
			subject.setType("Subject");
			logResults.addMemeberResult(subject);
			HealthViewResultElement element = new HealthViewResultElement();
			element.setComputationResults(logResults);
			HealthViewResult result = new HealthViewResult();
			result.addResultElement(element);
			HealthViewModel model = new HealthViewModel();
			model.setCurrentResult(result);
			HealthViewRenderer health = new HealthViewRenderer(model);
			org.w3c.dom.Document doc = zalmerio.eye.util.XMLUtil.buildXml();
			org.w3c.dom.Element item = doc.createElement("item");
			health.renderModuleMember(item, SiteManagment.getInstance().getModuleMember(app), doc, false, null, null);
			System.out.println("health=" + Trees.texts("<x>" + zalmerio.eye.util.XMLUtil.getXml(item, true)) + "," + item.getAttribute("child"));
			System.exit(0);
		}
	}

	@Test
	public void rendersTheApplicationHostReportRuntimeAndHealthTrees() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		String[] jvm = { "-Duser.timezone=UTC" };
		String out = TestProduct.run(root, jvm, MoreTrees.class, TestProduct.value(TestProduct.run(root, jvm, MoreTrees.class), "log"));
		// an application holds its logs; the logs of no application come under "other"
		assertEquals(out, "Shop app other db", TestProduct.value(out, "applications"));
		// the logs that name no host are this machine's
		assertEquals(out, "localhost app db", TestProduct.value(out, "hosts"));
		// newest first; a runtime without start shows its running time; only the selected is checked
		assertEquals(out, "Daily 01/01/2024 12:00:00 01/01/2024 11:00:00 - 01/01/2024 12:00:00 01/01/2024 10:00:00 - 01/01/2024 11:00:00"
				+ "|1,true", TestProduct.value(out, "runtimes"));
		assertEquals(out, "No report runtimes were found.", TestProduct.value(out, "noRuntimes"));
		assertEquals(out, "subjects,1", TestProduct.value(out, "health"));
	}
}

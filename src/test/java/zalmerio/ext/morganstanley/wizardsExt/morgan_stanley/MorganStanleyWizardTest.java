/*
 * Runs the shipped wizard by its id in a separate process over a hosts folder of two host folders
 * and one plain file. The application step, pointed at that folder, yields one node per host, and
 * the list step turns them into one log per host, kept under createdLogs. Its first doNext
 * succeeds but leaves the log configuration folder as it was; after the administrator is replaced
 * with BehindLicence, a second doNext adds the host logs and then a merged log over them, which is
 * read back.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.site.UserContext;

/**
 * The shipped Morgan Stanley wizard (wizards/morganstanley/wizard.xml, its classes loaded by the
 * wizard's class loader) run on a root holding one folder per host: the application step gives
 * one log node per host, and the list step builds each host's log over its folder, grouped under
 * the template's name for the merged log; their adding to the site stays refused by the licence.
 * From just behind that check, the host logs join the folder and the merged log reads both hosts.
 */
public class MorganStanleyWizardTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// Any failure is printed to standard output, where the test sees it, and exit still
			// runs.
			try { run(); } catch (Throwable t) { t.printStackTrace(System.out); }
			System.exit(0);
		}

		static void run() throws Exception
		{
			WizardInfo wizard = new WizardManager().getWizardById("morganstanley");
			DefaultWizardBuilder builder = (DefaultWizardBuilder) wizard.getWizardBuilder();
			WizardApplicationViewControl app = (WizardApplicationViewControl) builder.getControler().getHead();
			app.setRootDirectory(new File("hosts").getAbsolutePath());
			System.out.println("app=" + app.doNext());
			// Child 0 of the data is the folder whose children are the host nodes; readme.txt is a
			// file and yields none.
			WizardNode folder = app.getData().getChildAt(0);
			String nodes = "";
			for (int i = 0; i < folder.getChildsCount(); i++)
				nodes += folder.getChildAt(i).getName() + ";";
			System.out.println("nodes=" + nodes);

			MorganStanleyWizardListViewControl list = (MorganStanleyWizardListViewControl) app.getNext();
			// The list step works on the application step's data, so it is handed over before
			// doNext.
			list.setData(app.getData());
			System.out.println("list=" + list.doNext());
			Map<String, String> logs = new TreeMap<String, String>();
			// createdLogs maps a template name, here Application, to a map whose values are the
			// logs made per host.
			for (Object o : ((HashMap) list.createdLogs.get("Application")).values())
			{
				LogBrowsingManager lbm = (LogBrowsingManager) o;
				// The record counts, 2 for alpha and 1 for beta, match the lines of each host's
				// app.log.
				logs.put(lbm.getName(), lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords().size() + "");
			}
			System.out.println("logs=" + logs);
			// adding the logs to the site (and so the merged log, whose folder is the first log's)
			// is refused by the licence
			System.out.println("saved=" + new File("conf/logsconf").list().length);

			// from just behind that check: the host logs join the wizard's folder, and the merged
			// log, made over them, reads both hosts' records
			Field admin = SiteManagment.class.getDeclaredField("admin");
			admin.setAccessible(true);
			admin.set(null, new BehindLicence());
			System.out.println("list=" + list.doNext());
			// The merged log is the last one added, after the host logs.
			LogBrowsingManager merged = BehindLicence.added.get(BehindLicence.added.size() - 1);
			// Expected: MergeApplicationAll over 2 logs, with 3 records (2 + 1), under rootModule.
			System.out.println("merged=" + merged.getName() + " " + ((MergedLogBrowserManager) merged).getLogBrowsersIds().length + " "
					+ merged.getRecordsResult(merged.createQuery(10, 4)).getRecords().size() + " "
					+ SiteManagment.getInstance().getParentModule(merged.getId()).getId());
		}
	}

	/** The site's adding of a log, from just behind its licence check: saved and listed in its folder */
	public static class BehindLicence extends SiteAdministrator
	{
		/**
		 * Shared across calls; it records every log added, in order.
		 */
		static List<LogBrowsingManager> added = new ArrayList<LogBrowsingManager>();

		/**
		 * Saves the log's configuration, adds a member for it to a clone of the module, writes
		 * that module wrapped in a Zalmerio element to its file, and refreshes the modules so
		 * later lookups such as getParentModule see the log.
		 */
		public String addLogBrowser(LogBrowsingManager lbm, Module module, UserContext userContext, boolean updateModuleMember) throws Exception
		{
			saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + lbm.getId() + ".xml");
			module = (Module) module.clone();
			module.addMember(createModuleMember(lbm));
			Document doc = buildXml();
			Element elem = doc.createElement("Zalmerio");
			elem.appendChild(module.getConfiguration(doc));
			doc.appendChild(elem);
			saveXml(doc, SiteManagment.MODULES_CONF_DIR + module.getId() + ".xml");
			SiteManagment.getInstance().refreshModules();
			added.add(lbm);
			return lbm.getId();
		}
	}

	@Test
	public void oneLogPerHostFolder() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "hosts/alpha/app.log", "2024-01-01 10:00:00 started\n2024-01-01 10:00:01 ready\n");
		TestProduct.write(root, "hosts/beta/app.log", "2024-01-01 10:00:02 started\n");
		// A plain file beside the host folders, which must not become a host node.
		TestProduct.write(root, "hosts/readme.txt", "not a host\n");
		// Counted before the run for the saved comparison.
		int before = new File(root, "conf/logsconf").list().length;
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "app"));
		assertEquals(out, "alpha Application;beta Application;", TestProduct.value(out, "nodes"));
		assertEquals(out, "true", TestProduct.value(out, "list"));
		assertEquals(out, "{alpha Application=2, beta Application=1}", TestProduct.value(out, "logs"));
		assertEquals(out, "" + before, TestProduct.value(out, "saved"));
		assertEquals(out, "MergeApplicationAll 2 3 rootModule", TestProduct.value(out, "merged"));
	}
}

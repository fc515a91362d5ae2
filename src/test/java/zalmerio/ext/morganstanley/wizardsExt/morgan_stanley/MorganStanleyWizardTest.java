package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.generator.WizardGeneratorBuilderTest;

/**
 * The shipped Morgan Stanley wizard (wizards/morganstanley/wizard.xml, its classes loaded by the
 * wizard's class loader) run on a root holding one folder per host: the application step gives
 * one log node per host, and the list step builds each host's log over its folder, grouped under
 * the template's name for the merged log; their adding to the site stays refused by the licence.
 */
public class MorganStanleyWizardTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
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
			WizardNode folder = app.getData().getChildAt(0);
			String nodes = "";
			for (int i = 0; i < folder.getChildsCount(); i++)
				nodes += folder.getChildAt(i).getName() + ";";
			System.out.println("nodes=" + nodes);

			MorganStanleyWizardListViewControl list = (MorganStanleyWizardListViewControl) app.getNext();
			list.setData(app.getData());
			System.out.println("list=" + list.doNext());
			Map<String, String> logs = new TreeMap<String, String>();
			for (Object o : ((HashMap) list.createdLogs.get("Application")).values())
			{
				LogBrowsingManager lbm = (LogBrowsingManager) o;
				logs.put(lbm.getName(), lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords().size() + "");
			}
			System.out.println("logs=" + logs);
			// adding the logs to the site (and so the merged log, whose folder is the first log's)
			// is refused by the licence
			System.out.println("saved=" + new File("conf/logsconf").list().length);
		}
	}

	@Test
	public void oneLogPerHostFolder() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		WizardGeneratorBuilderTest.site(root);
		TestProduct.write(root, "hosts/alpha/app.log", "2024-01-01 10:00:00 started\n2024-01-01 10:00:01 ready\n");
		TestProduct.write(root, "hosts/beta/app.log", "2024-01-01 10:00:02 started\n");
		TestProduct.write(root, "hosts/readme.txt", "not a host\n");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "app"));
		assertEquals(out, "alpha Application;beta Application;", TestProduct.value(out, "nodes"));
		assertEquals(out, "true", TestProduct.value(out, "list"));
		assertEquals(out, "{alpha Application=2, beta Application=1}", TestProduct.value(out, "logs"));
		assertEquals(out, "" + new File(root, "conf/logsconf").list().length, TestProduct.value(out, "saved"));
	}
}

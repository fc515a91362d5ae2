/*
 * Checks that loading a 3.7 configuration upgrades it and leaves the pending actions to run
 * afterwards. The test sets the version attribute in the shipped Zalmerio.xml to 3.7, then plants
 * an old index, old dashboard results and one scheduled indexing task. Load.main loads the
 * configuration, which performs the upgrade. It then prints the resulting version, the backup
 * files, the number of entries left in the index and computation folders, and the outcome of
 * running the pending actions.
 */
package zalmerio.eye.admin.upgrade;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;

/**
 * A 3.7 configuration upgraded as the product loads it: backed up before each step, raised to
 * 4.3, the dashboard data and the index of the old version removed, and the rebuild of the index
 * left as a pending action; the pending actions then run (as start-up runs them behind its licence
 * check) and are cleared.
 */
public class DataUpgradeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Load
	{
		public static void main(String[] args) throws Exception
		{
			// Loading the configuration performs the upgrade, so everything after this line reads
			// its result from disk.
			Configuration.getInstance();
			Matcher m = Pattern.compile("<Zalmerio[^>]* version=\"([^\"]*)\"").matcher(TestProduct.read(new File("conf/general/Zalmerio.xml")));
			m.find();
			// One backup is kept per upgrade step, named Zalmerio plus the version it replaced.
			// They are sorted because File.list gives no fixed order.
			String[] backups = new File("conf/general").list((d, n) -> n.matches("Zalmerio\\d.*"));
			Arrays.sort(backups);
			System.out.println("upgraded=" + m.group(1) + " " + Arrays.toString(backups));
			// Both folders must still exist, because list() on a missing folder returns null and
			// this line would throw; the test expects them present but empty.
			System.out.println("removed=" + new File("index").list().length + "," + new File("reports/computation/logs").list().length);
			// Running the actions returns how many ran. Expected is 1 run and the actions file
			// gone afterwards.
			System.out.println("pending=" + new UpgradeActions().doUpgradeActions(true) + " " + UpgradeActions.getUpgradeActionsFile().exists());
			System.exit(0);
		}
	}

	@Test
	public void upgradesA3_7ConfigurationWhenItIsLoaded() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		File conf = new File(root, "conf/general/Zalmerio.xml");
		// Only the version attribute is changed; the rest of the shipped configuration stays as it
		// is.
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replace("<Zalmerio version=\"4.3\"", "<Zalmerio version=\"3.7\""));
		TestProduct.write(root, "index/log1/segments", "old index");
		TestProduct.write(root, "reports/computation/logs/log1/day", "old results");
		// This single indexing task is what the index-rebuild action queues again.
		TestProduct.write(root, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.indexing.IndexingTask\""
				+ " id=\"index\" name=\"Index\" state=\"1\"/></XpoTaskManager>");
		String out = TestProduct.run(root, Load.class);
		assertEquals(out, "4.3 [Zalmerio3_7.xml, Zalmerio4_0.xml, Zalmerio4_2.xml]", TestProduct.value(out, "upgraded"));
		assertEquals(true, TestProduct.read(new File(root, "conf/general/Zalmerio3_7.xml")).contains("<Zalmerio version=\"3.7\""));
		assertEquals(out, "0,0", TestProduct.value(out, "removed"));
		// the one indexing task queued to build the index again, and the action cleared
		assertEquals(out, "1 false", TestProduct.value(out, "pending"));
	}
}

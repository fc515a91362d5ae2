/*
 * Checks the scanner wizard and the scan task built on it. Scan.main runs the scanner over the
 * product's scan folder and prints the proposed tree. In that tree, nodes are directories and
 * leaves are name patterns that group files differing only by numbers or dates. Task.main runs a
 * scan task directly: it prepares the wizard, runs the scan, prints the tree the creating step
 * received and whether it is selected, then prints the saved module roots and the number of log
 * definitions written. Each test writes its own scan folder before running one of these mains.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.common.MultiJobStatus;

/**
 * The scan task's scanning step: the product's scanner wizard walks a folder tree and proposes a
 * folder per directory and a log per group of files that differ only by numbers or dates.
 */
public class WizardScannerRunnerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scan
	{
		/**
		 * Prints a scan result as its name pattern and any other node as its name. Children are
		 * wrapped in parentheses and separated by spaces, as in scan(web(access.log)).
		 */
		static void print(WizardNode node, StringBuilder sb)
		{
			if (node instanceof WizardScannerResult)
				sb.append(((WizardScannerResult) node).getNamePattern());
			else
				sb.append(node.getName());
			if (node.getChildsCount() > 0)
			{
				sb.append('(');
				for (int i = 0; i < node.getChildsCount(); i++)
					print(node.getChildAt(i), sb.append(i > 0 ? " " : ""));
				sb.append(')');
			}
		}

		public static void main(String[] args) throws Exception
		{
			// The scanner wizard comes from the site's wizard manager and is looked up by its
			// path.
			WizardInfo wizard = SiteManagment.getInstance().getWizardManager(null).getWizardByPath("scanner");
			WizardScannerRunner runner = new WizardScannerRunner((DefaultWizardBuilder) wizard.getWizardBuilder());
			ScanConfiguration conf = new ScanConfiguration();
			// *.log* also takes rotated files such as access.log.1 but leaves out notes.txt.
			// Directories matching tmp* are skipped, so tmp1 never appears.
			conf.setFilesToInclude("*.log*");
			conf.setDirectoriesToExclude("tmp*");
			String dir = new File("scan").getAbsolutePath();
			// Path and root are the same folder, so the proposed tree starts with scan itself.
			runner.setScanPath(dir);
			runner.setScanRoot(dir);
			runner.setConf(conf);
			// init comes after the path, root and configuration are set.
			runner.init();
			WizardScannerConsumptionInfo found = new WizardScannerConsumptionInfo();
			runner.run(found);
			StringBuilder sb = new StringBuilder();
			// The consumer's root node is a container; its first child is the scanned folder.
			print(found.getRootNode().getChildAt(0), sb);
			System.out.println("tree=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void proposesAFolderPerDirectoryAndALogPerFileGroup() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		for (String f : new String[] { "access.log", "access.log.1", "access.log.2", "error.log", "notes.txt" })
			TestProduct.write(root, "scan/web/" + f, "127.0.0.1 - - [01/Jan/2024:10:00:00 +0000] \"GET / HTTP/1.1\" 200 12\n");
		TestProduct.write(root, "scan/app/old/server.2023-12-30.log", "2023-12-30 09:00:00 INFO old\n");
		TestProduct.write(root, "scan/app/old/server.2023-12-31.log", "2023-12-31 09:00:00 INFO old\n");
		TestProduct.write(root, "scan/tmp1/x.log", "x\n");
		String out = TestProduct.run(root, Scan.class);
		// access.log and its numbered rotations collapse into one access.log entry. The two dated
		// server files become server{string}.log, and error.log stays on its own.
		assertEquals(out, "scan(app(old(server{string}.log)) web(access.log error.log))", TestProduct.value(out, "tree"));
	}

	/** The scheduled scan task, from just behind its licence check: the scan, the tree it hands to the creating step, and the folder and logs it adds under the shipped root folder. */
	public static class Task extends ScanTask
	{
		/**
		 * main enters the task directly, so it sets the parent module and the status object before
		 * scanning.
		 */
		public static void main(String[] args) throws Exception
		{
			Task task = new Task();
			String dir = new File("scan").getAbsolutePath();
			ScanConfiguration conf = new ScanConfiguration();
			conf.setFilesToInclude("*.log*");
			// as read from a task's XML without the attribute, or as given
			conf.setDirectoriesToHide(args.length > 0 ? args[0] : null);
			task.setParentModuleId("rootModule");
			task.status = new MultiJobStatus();
			// Prepares the task's wizardInfo from the scan folder and configuration; wizardInfo is
			// read again below.
			task.updateWizardInfo(dir, conf);
			task.executeScan(dir, null, conf, null, null);
			// The step at position 2 is the creating list. It holds the proposed tree, and
			// isSelected shows whether that tree is checked.
			WizardListViewControl list = (WizardListViewControl) ((DefaultWizardBuilder) task.wizardInfo.getWizardBuilder())
					.getControler().getWizardViewControlByPosition(2, true);
			StringBuilder sb = new StringBuilder();
			Scan.print(list.getRootNode().getChildAt(0), sb);
			System.out.println("created=" + sb + " " + list.getRootNode().getChildAt(0).isSelected());
			// the module tree shows the shipped root folder, holding the scan's folder; its logs are saved
			zalmerio.eye.Module[] roots = SiteManagment.getInstance().getRoots();
			System.out.println("tree=" + roots.length + " " + roots[0].getName() + " "
					+ ((zalmerio.eye.ModuleMember) roots[0].getModuleMembers().get(0)).getName() + " "
					+ new File(SiteManagment.LOGS_CONF_DIR).list((d, n) -> n.startsWith("access_") || n.startsWith("server_")).length);
			System.exit(0);
		}
	}

	@Test
	public void theScanTaskHandsTheProposedTreeToItsCreatingStep() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "scan/web/access.log", "a\n");
		TestProduct.write(root, "scan/app/server.2024-01-01.log", "s\n");
		TestProduct.write(root, "scan/app/server.2024-01-02.log", "s\n");
		String out = TestProduct.run(root, Task.class);
		assertEquals(out, "scan(app(server{string}.log) web(access.log)) true", TestProduct.value(out, "created"));
		assertEquals(out, "1 Top Folder scan 2", TestProduct.value(out, "tree"));
	}

	@Test
	public void theScanTaskHidesNoFolderThatMatchesNoHidePattern() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "scan/web/access.log", "a\n");
		// tmp.* matches no folder here, so web is still shown.
		String out = TestProduct.run(root, Task.class, "tmp.*");
		assertEquals(out, "scan(web(access.log)) true", TestProduct.value(out, "created"));
	}

	@Test
	public void aBaseLogAndBothItsRotationsMakeOneLog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		// A plain, a numbered and a dated file of one base name make a single app{string}.log
		// entry.
		for (String f : new String[] { "app.log", "app.log.1", "app.2024-01-01.log" })
			TestProduct.write(root, "scan/app/" + f, "2024-01-01 09:00:00 INFO a\n");
		String out = TestProduct.run(root, Scan.class);
		assertEquals(out, "scan(app(app{string}.log))", TestProduct.value(out, "tree"));
	}
}

/*
 * Runs each admin command-line main in a child JVM over one shared product root with the webapp
 * added, and checks what it prints or the files it leaves. ThenExit calls the target main through
 * reflection and then exits. run strips SLF4J and log4j lines, so only the main's own output is
 * compared. All steps share the root, so their order matters: each upgrader runs over the files
 * written just before it, and ExportLog must create the archive before ImportFlow imports it.
 */
package zalmerio.eye.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.upgrade.DataUpgrade3_5To3_7;
import zalmerio.eye.admin.upgrade.DataUpgrade3_7To4_0;
import zalmerio.eye.admin.upgrade.DataUpgrade4_0To4_2;
import zalmerio.eye.admin.upgrade.DataUpgradeBuild1623;
import zalmerio.eye.admin.upgrade.DataUpgradeIndexingSchedulers;
import zalmerio.eye.admin.upgrade.DataUpgradeSearchEngineConfiguration;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerHelper;
import zalmerio.eye.admin.wizards.common.winevent.WinEventHelper;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ImportFlow;

/**
 * The command-line mains of the admin part, each run from a product root made for it (the paths
 * their bodies name are made in that root), and what each prints or writes.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main of class args[0], then ends the JVM (a main that starts the site leaves its threads running). */
	public static class ThenExit
	{
		public static void main(String[] args) throws Exception
		{
			// The cast to Object passes the empty array as main's single argument instead of
			// spreading it as varargs.
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			System.exit(0);
		}
	}

	/** Exports a log of the site to the archive ImportFlow.main imports. */
	public static class ExportLog
	{
		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID("server");
			builder.setName("Server");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("server.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{string:Message}");
			builder.updateBuilder();
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "server.xml");
			ExportFlow export = new ExportFlow();
			export.setLogBrowsingManager(SiteManagment.getInstance().getLogBrowserManager("server"));
			export.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE));
			File target = new File("C:/workspace/Zalmerio/Zalmerio/defaultroot/logeye/temp/Server_1061379639.zip");
			target.getParentFile().mkdirs();
			// execute returns the exported file, which is copied to the path the test later checks
			// under the root; Files.copy fails if the target already exists.
			Files.copy(export.execute().toPath(), target.toPath());
			System.exit(0);
		}
	}

	private static String run(File root, Class main) throws Exception
	{
		// (?m) makes ^ match at every line start, so each line beginning with SLF4J or log4j is
		// dropped together with its newline, and trim removes the blank edges left behind.
		return TestProduct.run(root, ThenExit.class, main.getName()).replaceAll("(?m)^(SLF4J|log4j).*\n?", "").trim();
	}

	@Test
	public void mainsDoWhatTheirBodiesSay() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);

		// The parser's main prints two lines: a format with numbered fields, and the same layout
		// written as a record pattern with typed fields.
		assertEquals("{0,date,dd/MM/yyyy hh:mm:ss, SSS} {1} {2} {3}\n"
				+ "{date:Date,dd/MM/yyyy hh:mm:ss, SSS} {string} {priority,DEBUG;INFO;WARN;ERROR} {string}", run(root, DefaultZalmerioParser.class));
		// Once the logging lines are stripped, both mains print nothing.
		assertEquals("", run(root, MergedLogBrowserBuilder.class));
		assertEquals("", run(root, RemoteLogBuilder.class));
		assertEquals("isWindowsEventCanBeUsed = false", run(root, WinEventAdminHelper.class));

		// the sample directory of the scanner's main, as a folder of folders: split by its folders
		String sample = "C:\\share\\customers\\sample customer\\injector\\logs";
		// Two empty subfolders stand in the sample directory taken under the root. Sorting the
		// printed paths makes the check independent of listing order.
		new File(root, sample + "/web").mkdirs();
		new File(root, sample + "/db").mkdirs();
		assertEquals(new File(root, sample + "/db").getPath() + "\n" + new File(root, sample + "/web").getPath(),
				String.join("\n", new java.util.TreeSet<String>(java.util.Arrays.asList(run(root, WizardScannerHelper.class).split("\n")))));

		// the network list script the Windows event wizard runs
		File script = new File(root, "bin\\getNetList.bat");
		// The shell script prints a header line and two server lines, and the helper is expected
		// to return only the names FILES1 and DC2.
		TestProduct.write(root, script.getName(), "#!/bin/sh\necho 'Server Name            Remark'\necho '\\\\\\\\FILES1   Print server'\necho '\\\\\\\\DC2'\n");
		script.setExecutable(true);
		assertEquals("[FILES1, DC2]", run(root, WinEventHelper.class));

		// the upgraders
		TestProduct.write(root, "reports/computation/logs/log1/day", "old");
		TestProduct.write(root, "reports/statistics/data/log1/day", "old");
		// Afterwards both the computation logs folder and the statistics data folder must be
		// empty.
		run(root, DataUpgrade3_7To4_0.class);
		assertEquals(0, new File(root, "reports/computation/logs").list().length + new File(root, "reports/statistics/data").list().length);
		TestProduct.write(root, "index/log1/segments", "old");
		// The index folder is emptied, and upgradeActions.properties must then record index=true.
		run(root, DataUpgrade4_0To4_2.class);
		assertEquals(0, new File(root, "index").list().length);
		assertEquals(true, TestProduct.read(new File(root, "conf/upgradeActions.properties")).contains("index=true"));
		run(root, DataUpgradeSearchEngineConfiguration.class);
		assertEquals(TestProduct.read(new File(root, "conf/general/searchEngine.xml")), TestProduct.read(new File(root, "conf/general/searchEngine.user.xml")));
		TestProduct.write(root, "conf/automation/systemScheduler.xml", "<Scheduler>"
				+ "<ScheduleOp><JobDetails id=\"4\" name=\"index\"/></ScheduleOp><ScheduleOp><JobDetails id=\"maintenance\"/></ScheduleOp>"
				+ "<ScheduleOp><JobDetails id=\"systemStorageHandler\"/></ScheduleOp></Scheduler>");
		// The user scheduler must keep job 4 and systemStorageHandler and must drop the
		// maintenance job.
		run(root, DataUpgradeIndexingSchedulers.class);
		String user = TestProduct.read(new File(root, "conf/automation/systemScheduler.user.xml"));
		assertEquals(user, true, user.contains("id=\"4\"") && user.contains("id=\"systemStorageHandler\"") && !user.contains("maintenance"));
		TestProduct.write(root, "reports/saved/r1/conf/report.xml", "<Report id=\"r1\" reportUrl=\"report.jsp?templateId=Agg\"/>");
		// a report with one transaction task: upgraded in place
		TestProduct.write(root, "reports/saved/r2/conf/report.xml", "<Report id=\"r2\" reportUrl=\"report.jsp?templateId=Agg\"><SubReport><SubReportGenerator><ReportTask caseId=\"c1\">"
				+ "<AggregationConf builderClass=\"zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder\" projectId=\"p\" tranParadigmId=\"p@t\"/></ReportTask></SubReportGenerator></SubReport></Report>");
		// r2, with its single transaction task, must come out with templateId TxExpoAggregation.
		run(root, DataUpgradeBuild1623.class);
		assertEquals(true, TestProduct.read(new File(root, "reports/saved/r2/conf/report.xml")).contains("reportUrl=\"report.jsp?templateId=TxExpoAggregation\""));
		run(root, DataUpgrade3_5To3_7.class);
		// The backup folders are sorted by name: the first must hold the configuration zip, and
		// the second the saved report r1's report.xml.
		String[] backups = new File(root, "temp/patches/backup").list();
		java.util.Arrays.sort(backups);
		assertEquals(2, backups.length);
		assertEquals(true, new File(root, "temp/patches/backup/" + backups[0] + "/ZalmeRioCenter3.5ConfBackup.zip").isFile());
		assertEquals(true, new File(root, "temp/patches/backup/" + backups[1] + "/reports/r1/conf/report.xml").isFile());

		// the archive of ImportFlow.main: imported, then removed
		TestProduct.write(root, "logs/server.log", "started\n");
		// The server log, the licence file and the temp folder are all in place before the export
		// runs.
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		new File(root, "temp").mkdirs();
		// ExportLog ends its own JVM, so it runs directly rather than through ThenExit.
		TestProduct.run(root, ExportLog.class);
		File archive = new File(root, "C:/workspace/Zalmerio/Zalmerio/defaultroot/logeye/temp/Server_1061379639.zip");
		assertEquals(true, archive.isFile());
		// The import must remove the archive and leave exactly one entry in temp/imported.
		run(root, ImportFlow.class);
		assertEquals(false, archive.exists());
		assertEquals(1, new File(root, "temp/imported").list().length);
	}
}

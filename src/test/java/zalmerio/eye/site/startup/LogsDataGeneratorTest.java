/*
 * Runs LogsDataGenerator in a product process for one indexed log, with all three parts requested
 * and run synchronously. It prints the system messages, the saved reports with their run counts,
 * the index state and whether health data exists. A BehindLicence runner then indexes the log
 * directly and generateSystemHealth is called, after which the index and health data are checked
 * again.
 */
package zalmerio.eye.site.startup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The data of a set of logs generated at once (quick report, dashboard health, index): the quick
 * aggregation report of each log is made from the shipped template; the index and the dashboard
 * are refused by the licence stand-in, and the index and the dashboard data are then generated from
 * just behind their checks.
 */
public class LogsDataGeneratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the indexing runner, its licence-guarded body reached */
	static class BehindLicence extends LogsIndexerRunner
	{
		void index(String[] ids)
		{
			// Sets the ids the runner indexes, then starts its jobs directly.
			logsIds = ids;
			executeIndexingJobs();
		}
	}

	public static class Generate
	{
		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", "useIndexing=\"true\"");
			LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(true, true, true);
			LogsDataGenerator generator = new LogsDataGenerator(query);
			generator.init();
			// Set before run, because the results are read as soon as run returns.
			generator.setSynchronic(true);
			generator.setLbmIds(new String[] { app });
			generator.run();
			StringBuilder keys = new StringBuilder();
			for (Object m : zalmerio.eye.system.ZalmeRioSystemMnager.getInstance().getSystemMessages().getAllSystemMessages())
				keys.append(((zalmerio.eye.system.SystemMessage) m).getKey()).append(';');
			System.out.println("messages=" + keys);
			List reports = ReportsManager.getInstance().getAllReports();
			StringBuilder names = new StringBuilder();
			for (Object r : reports)
			{
				Report report = (Report) r;
				// A report's saved runs are the entries under reports/saved/<id>/data, relative to
				// the process's working directory. A missing folder counts as 0.
				String[] runs = new File("reports/saved/" + report.getId() + "/data").list();
				names.append(report.getReportName()).append(',').append(runs == null ? 0 : runs.length).append(';');
			}
			System.out.println("reports=" + names + generator.getStatus().isFinish());
			System.out.println("indexed=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(new IndexedObject(app)));
			System.out.println("health=" + new File("reports/system/HealthSummary/data").exists());
			// the index of the log, as runIndexing asks it, from just behind the runner's check
			BehindLicence runner = new BehindLicence();
			runner.setCpuLimit(generator.CPU_LIMIT);
			runner.setMultiThreaded(false);
			runner.index(new String[] { app });
			IndexedObject indexed = new IndexedObject(app);
			// Polls up to 300 times at 100 ms, about 30 seconds, until the index appears, then
			// prints the final state either way.
			for (int i = 0; i < 300 && !SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(indexed); i++)
				Thread.sleep(100);
			System.out.println("indexedBehind=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(indexed));
			generator.generateSystemHealth(app, null);
			System.out.println("healthBehind=" + new File("reports/system/HealthSummary/data").exists());
			System.exit(0);
		}
	}

	@Test
	public void generatesTheQuickReportOfEachLog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done",
				"WARN timeout again"));
		// Turns on userMessage.enable for the run, whose system messages are listed afterwards.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "userMessage.enable=true\n");
		String out = TestProduct.run(root, Generate.class);
		// one quick report, generated once
		assertEquals(out, "app Aggregation,1;true", TestProduct.value(out, "reports"));
		// indexing and reports ran, the dashboard did not: only the reports are announced
		assertEquals(out, "reportsAvailable;", TestProduct.value(out, "messages"));
		// The generator's own run left the log unindexed and wrote no health data; both appear
		// only after the direct calls.
		assertEquals(out, "false", TestProduct.value(out, "indexed"));
		assertEquals(out, "true", TestProduct.value(out, "indexedBehind"));
		assertEquals(out, "false", TestProduct.value(out, "health"));
		assertEquals(out, "true", TestProduct.value(out, "healthBehind"));
	}
}

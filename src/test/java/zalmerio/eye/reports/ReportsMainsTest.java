package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The command-line mains of the reports: ReportsManager (the last result of the report
 * DailyReport_1125397622155), ReportHelper (the chart step of a month) and DashboardAlertsManager
 * (the recent dashboard alerts), each run from a product root holding what it reads.
 */
public class ReportsMainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The report the main reads, with one result; and a dashboard alert of a log as a failed monitor saves it. */
	public static class Setup
	{
		public static void main(String[] args) throws Exception
		{
			String log = SiteTestLogs.addLog("app", "app.log", null);
			ReportsManager mgr = ReportsManager.getInstance();
			Report report = AggBuilderHelper.createAggReportForLog("Aggregation", SiteManagment.getInstance().getLogBrowserManager(log), true, false,
					false, -1, false, false).buildReport();
			mgr.addNewReport("Aggregation", report, null, ReportsManager.reportsPath + "//saved", "DailyReport_1125397622155");
			ReportRuntime runtime = mgr.getReportById("DailyReport_1125397622155").getGenerator().generateReport();
			runtime.saveData();
			System.out.println("runtime=" + runtime.getId());

			MultiComputationVerifier verifier = new MultiComputationVerifier();
			verifier.setId("appMonitor");
			verifier.setXplgObjectType("Log");
			verifier.setXplgObjectId(log);
			ComputationResults results = new ComputationResults();
			results.setId(log);
			results.setWeight(8.0);
			verifier.setCompResults(results);
			verifier.setStartTime(1704103200000L);
			verifier.setEndTime(1704106800000L);
			verifier.setComputationExecutionId("1704110000000");
			DashboardAlertsManager.getInstance().saveAlert(verifier);
			System.exit(0);
		}
	}

	/** Runs the main of class args[0], then ends the JVM (the site it starts leaves its threads running). */
	public static class ThenExit
	{
		public static void main(String[] args) throws Exception
		{
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			System.exit(0);
		}
	}

	@Test
	public void mainsPrintWhatTheyRead() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n");
		String[] utc = { "-Duser.timezone=UTC" };
		String setup = TestProduct.run(root, utc, Setup.class);

		String out = TestProduct.run(root, utc, ThenExit.class, ReportsManager.class.getName());
		assertTrue(out, out.contains("\nid - " + TestProduct.value(setup, "runtime") + "\nend"));
		out = TestProduct.run(root, utc, ReportHelper.class);
		assertTrue(out, out.contains("step = 259200000, 3 day"));
		out = TestProduct.run(root, utc, DashboardAlertsManager.class);
		assertTrue(out, out.contains("1: Log app: Critical (risk 8.0), 01/01/2024 10:00:00 - 01/01/2024 11:00:00, executed 01/01/2024 11:53:20"));
		assertEquals(out, false, out.contains("2: "));
	}
}

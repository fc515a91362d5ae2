package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.jobs.builders.ZalmeRioReportJobBuilder;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * The rules reports run by: a result's status from its cases' thresholds, merged by the report's
 * status rule (the worst one wins, or a warning wins); the verifier's verdict on a result; the
 * deletion date of old results by interval and unit; report and result ids that would lead out
 * of the reports folder; and a queue job asked for no report or an unknown one.
 */
public class ReportRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		static String run(ReportsManager mgr, String id) throws Exception
		{
			Report report = mgr.getReportById(id);
			ReportRuntime runtime = report.getGenerator().generateReport();
			runtime.saveData();
			ReportVerifier verifier = report.createReportVerifier();
			verifier.setReportRuntimeId(runtime.getId());
			VerifierResult verdict = verifier.execute((zalmerio.eye.site.UserContext) null);
			return runtime.getSubReports()[0].getStatus() + "/" + runtime.getStatus() + " " + verdict.isFailure() + " " + verdict.getStatusMessage();
		}

		public static void main(String[] args) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			LogBrowsingManager lbm = ReportsTestSupport.errorsFilter(log);
			ReportsManager mgr = ReportsManager.getInstance();
			Report report = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, true, true, false, -1, false, false).buildReport();
			mgr.addNewReport("Aggregation", report);
			// 4 records in total, a warning from 3; 2 errors, an error from 2
			File conf = new File(report.getBaseFile(), "conf/report.xml");
			String xml = TestProduct.read(conf).replaceFirst("(?s)(<ReportTask caseId=\"Case_0\".*?)</ReportTask>", "$1<StatusRule warningThreshold=\"3\"/></ReportTask>")
					.replaceFirst("(?s)(<ReportTask caseId=\"Case_1\".*?)</ReportTask>", "$1<StatusRule errorThreshold=\"2\"/></ReportTask>");
			TestProduct.write(conf.getParentFile(), "report.xml", xml);
			System.out.println("worst=" + run(mgr, report.getId()));
			TestProduct.write(conf.getParentFile(), "report.xml", xml.replace("statusRuleType=\"0\"", "statusRuleType=\"1\""));
			System.out.println("warning=" + run(mgr, report.getId()));
			TestProduct.write(conf.getParentFile(), "report.xml", xml.replaceAll("<StatusRule [^>]*/>", ""));
			System.out.println("none=" + run(mgr, report.getId()));

			System.out.println("outside=" + mgr.getReportById("../templates/Aggregation") + " " + mgr.getReportById("..") + " "
					+ mgr.getReportById("../../conf"));
			ReportRuntime last = mgr.getLastReportRuntime(report.getId());
			mgr.removeReportRuntime(report.getId(), "../conf");
			mgr.removeReportRuntime(report.getId(), last.getId());
			System.out.println("removed=" + conf.exists() + " " + new File(report.getBaseFile(), "data/" + last.getId()).exists());

			for (String id : new String[] { null, "noSuchReport" })
			{
				ZalmeRioReportJobBuilder builder = new ZalmeRioReportJobBuilder();
				builder.setReportId(id);
				try
				{
					builder.createZalmeRioQueueJob();
					System.out.println("job=" + id);
				}
				catch (IllegalArgumentException e)
				{
					System.out.println("job=" + e.getMessage());
				}
			}
			System.exit(0);
		}
	}

	/** Deletion dates need the product's configuration, so they are read in a product JVM too. */
	public static class Deletion
	{
		public static void main(String[] args) throws Exception
		{
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.set(2024, 4, 20, 15, 30, 0);
			StringBuilder sb = new StringBuilder();
			String[][] cases = { { "3", "5" }, { "2", "6" }, { "1", "7" }, { "1", "8" }, { "0", "5" }, { "x", "5" }, { "", "5" }, { "3", "-1" } };
			for (String[] k : cases)
			{
				long t = ReportsManager.getReportDeletionTimestamp(k[0], Integer.parseInt(k[1]));
				sb.append(t == -1 ? "-1" : String.valueOf((System.currentTimeMillis() - t + 43200000L) / 86400000L)).append(' ');
			}
			System.out.println("daysBack=" + sb.toString().trim());
			System.exit(0);
		}
	}

	@Test
	public void statusesVerdictsAndGuards() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n"
				+ "2024-01-01 10:02:00 [ERROR] disk full\n2024-01-01 10:03:00 [WARN] slow\n");
		String out = TestProduct.run(root, Scenario.class);
		// sub-report / report status, the verifier's failure and message
		assertEquals(out, "2/2 true Report app Aggregation completed with errors", TestProduct.value(out, "worst"));
		assertEquals(out, "1/1 true Report app Aggregation completed with warnings", TestProduct.value(out, "warning"));
		assertEquals(out, "0/0 false Report app Aggregation completed successfully", TestProduct.value(out, "none"));
		assertEquals(out, "null null null", TestProduct.value(out, "outside"));
		assertEquals(out, "true false", TestProduct.value(out, "removed"));
		assertEquals(out, "No report exists for id noSuchReport", TestProduct.value(out, "job"));
		assertEquals(out, true, out.contains("job=No report id was supplied\n"));
	}

	@Test
	public void deletionDateByIntervalAndUnit() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Deletion.class);
		String[] days = TestProduct.value(out, "daysBack").split(" ");
		// days, weeks, months and years back (to midnight), then no date for a bad interval or unit
		assertEquals(out, true, Integer.parseInt(days[0]) == 3 || Integer.parseInt(days[0]) == 4);
		assertEquals(out, true, Integer.parseInt(days[1]) == 14 || Integer.parseInt(days[1]) == 15);
		assertEquals(out, true, Integer.parseInt(days[2]) >= 28 && Integer.parseInt(days[2]) <= 32);
		assertEquals(out, true, Integer.parseInt(days[3]) >= 365 && Integer.parseInt(days[3]) <= 367);
		assertEquals(out, "-1 -1 -1 -1", days[4] + " " + days[5] + " " + days[6] + " " + days[7]);
	}
}

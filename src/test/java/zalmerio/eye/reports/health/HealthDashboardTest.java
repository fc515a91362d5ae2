package zalmerio.eye.reports.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataQuery;
import zalmerio.eye.reports.health.ui.DashboardDataResult;
import zalmerio.eye.reports.health.ui.HealthViewGraphQuery;
import zalmerio.eye.reports.health.ui.HealthViewGraphResult;
import zalmerio.eye.reports.health.ui.HealthViewHelper;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The system health report (HealthSummary) run over a log of the root module for a time range and
 * saved; and the health dashboard of that log: its hourly results as the dashboard computation
 * stores them, read back per time step by the dashboard data, turned by the view model into the
 * current view, and drawn as the total and risk charts with their image maps.
 */
public class HealthDashboardTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final long HOUR = 3600000L, START = 1704103200000L; // 2024-01-01 10:00 UTC

	/** The log, in the root module, before the site starts (the site maps logs to hosts at start). */
	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			System.out.println("log=" + SiteTestLogs.addLog("app", "app.log", null));
			System.exit(0);
		}
	}

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			String log = args[0];
			HashSet members = new HashSet();
			members.add("Log-" + log);

			HealthReport report = (HealthReport) ReportsManager.getInstance().getReportById("HealthSummary");
			report.setMembersOnly(members);
			report.generateReport(START, START + 3 * HOUR, new JobStatus());
			ReportRuntime saved = report.getLastReportRuntime();
			System.out.println("report=" + saved.getClass().getSimpleName() + " " + saved.getSubReports()[0].getId() + " "
					+ (saved.getStartTime() - START) / HOUR + "-" + (saved.getEndTime() - START) / HOUR);

			// three hours of the log: 5, 10 and 15 events
			ComputationExecutionManager mgr = ComputationExecutionManager.getInstance();
			ComputationResults results = new ComputationResults();
			results.setId(log);
			results.setType("Log");
			results.setName("app");
			results.setStartTime(START);
			results.setEndTime(START + 3 * HOUR);
			for (int h = 0; h < 3; h++)
			{
				ComputationResults slot = new ComputationResults();
				slot.setId(log);
				slot.setType("Log");
				slot.setStartTime(START + h * HOUR);
				slot.setEndTime(START + (h + 1) * HOUR);
				slot.setTotal(5 * (h + 1));
				results.addComutationResultsOverTime(slot);
			}
			results.setTotal(30);
			String executionId = String.valueOf(System.currentTimeMillis());
			results.save(new File(mgr.getBaseDir(1, log), executionId));
			ExecutionResult execution = ExecutionResult.generateFromComputationResults(results);
			execution.setExecutionId(executionId);
			execution.setStartTime(START);
			execution.setEndTime(START + 3 * HOUR);
			mgr.addExecutionResult(1, log, execution);

			DashboardDataQuery query = new DashboardDataQuery();
			query.setStartTime(START);
			query.setEndTime(START + 3 * HOUR);
			query.setSteps(HOUR);
			query.setMembers(members);
			DashboardDataResult data = DashboardDataManager.getInstance().getDashboardData(query);
			ComputationResults logData = (ComputationResults) data.getLogResults().get(0);
			StringBuilder sb = new StringBuilder();
			for (ComputationResults slot : logData.getResultsOverTime())
				sb.append(slot.getTotal()).append(' ');
			System.out.println("dashboard=" + logData.getId() + " " + logData.getTotal() + " " + sb.toString().trim());

			HealthViewModel model = new HealthViewModel();
			model.getContext().setStartTime(START);
			model.getContext().setEndTime(START + 3 * HOUR);
			model.getContext().setSteps(HOUR);
			System.out.println("model=" + model.updateModel("", null, members, true));
			HealthViewGraphQuery graph = new HealthViewGraphQuery(400, 200, "healthMap");
			HealthViewGraphResult total = HealthViewHelper.generateTotalXYChart(model.getCurrentResult(), graph);
			HealthViewGraphResult risk = HealthViewHelper.generateRiskXYChart(model.getCurrentResult(), graph);
			System.out.println("charts=" + total.getImagePath() + " " + risk.getImagePath());
			System.out.println("map=" + total.getMapStr().contains("<map id=\"healthMap\""));
			System.exit(0);
		}
	}

	@Test
	public void healthReportAndDashboardOfALog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		ReportsTestSupport.reports(root);
		String[] jvm = { "-Duser.timezone=UTC", "-Djava.awt.headless=true" };
		String log = TestProduct.value(TestProduct.run(root, jvm, Define.class), "log");
		String out = TestProduct.run(root, jvm, Scenario.class, log);
		assertEquals(out, HealthReportRuntime.class.getSimpleName() + " health 0-3", TestProduct.value(out, "report"));
		assertEquals(out, log + " 30 5 10 15", TestProduct.value(out, "dashboard"));
		assertEquals(out, "true", TestProduct.value(out, "model"));
		for (String image : TestProduct.value(out, "charts").split(" "))
		{
			byte[] png = java.nio.file.Files.readAllBytes(new File(root, "defaultroot/logeye/" + image).toPath());
			assertEquals(image, "\u0089PNG", new String(Arrays.copyOf(png, 4), "ISO-8859-1"));
		}
		assertEquals(out, "true", TestProduct.value(out, "map"));
	}
}

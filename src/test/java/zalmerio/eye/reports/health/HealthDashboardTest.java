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
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.PagedLog;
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
 * saved, computing the log's results on the way; and the health dashboard of that log: those
 * results read back per time step, with the log's host, turned by the view model into the current
 * view, and drawn as the total and risk charts with their image maps.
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
			for (Object o : data.getHostResults())
				System.out.println("host " + ((ComputationResults) o).getId() + "=" + ((ComputationResults) o).getTotal());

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
		String[] jvm = { "-Duser.timezone=UTC", "-Djava.awt.headless=true" };
		String log = TestProduct.value(TestProduct.run(root, jvm, Define.class), "log");
		// three hours of the log: 5, 10 and 15 events, read from just behind the licence check of the log paging
		StringBuilder lines = new StringBuilder();
		for (int h = 0; h < 3; h++)
			for (int i = 0; i < 5 * (h + 1); i++)
				lines.append(String.format("2024-01-01 %02d:%02d:00 [%s] event%n", 10 + h, i, i % 5 == 0 ? "ERROR" : "INFO"));
		// and one after the range: the range is done (no part of it is kept apart as still open)
		TestProduct.write(root, "logs/app.log", lines.append("2024-01-01 13:30:00 [INFO] later\n").toString());
		File conf = new File(root, "conf/logsconf/" + log + ".xml");
		TestProduct.write(root, "conf/logsconf/" + log + ".xml", TestProduct.read(conf).replace("zalmerio.eye.LogBrowsingManager", PagedLog.class.getName()));
		String out = TestProduct.run(root, jvm, Scenario.class, log);
		assertEquals(out, HealthReportRuntime.class.getSimpleName() + " health 0-3", TestProduct.value(out, "report"));
		assertEquals(out, log + " 30 5 10 15", TestProduct.value(out, "dashboard"));
		// the log's host (this machine); its results are its measurements, none taken here
		assertEquals(out, "0", TestProduct.value(out, "host localhost"));
		assertEquals(out, "true", TestProduct.value(out, "model"));
		for (String image : TestProduct.value(out, "charts").split(" "))
		{
			byte[] png = java.nio.file.Files.readAllBytes(new File(root, "defaultroot/logeye/" + image).toPath());
			assertEquals(image, "\u0089PNG", new String(Arrays.copyOf(png, 4), "ISO-8859-1"));
		}
		assertEquals(out, "true", TestProduct.value(out, "map"));
	}
}

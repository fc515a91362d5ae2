/*
 * Runs the HealthSummary report over three hours of one log and reads the same results back
 * through the dashboard data manager and the health view model. It then draws the total and risk
 * charts, and runs the dashboard monitor job so the log's alert sends a mail. Define runs in its
 * own process first: it adds the log, its risk-weighted errors filter and the mail alert, and
 * prints the log id. The test writes the log data, points the log's configuration at PagedLog, and
 * passes the id to Scenario as args[0]. A GreenMail SMTP server on loopback receives the alert.
 * The alert props file records the risk that set it off.
 */
package zalmerio.eye.reports.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.w3c.dom.Document;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifierHelper;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifierBuilder;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.reports.PagedLog;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataQuery;
import zalmerio.eye.reports.health.ui.DashboardDataResult;
import zalmerio.eye.reports.health.ui.HealthViewGraphQuery;
import zalmerio.eye.reports.health.ui.HealthViewGraphResult;
import zalmerio.eye.reports.health.ui.HealthViewHelper;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.util.XMLUtil;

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

	/**
	 * START is 10:00 UTC, and the three one-hour steps from it cover the 10:00, 11:00 and 12:00
	 * hours of the log.
	 */
	static final long HOUR = 3600000L, START = 1704103200000L; // 2024-01-01 10:00 UTC

	/**
	 * The log, in the root module, before the site starts (the site maps logs to hosts at start);
	 * its errors filter of risk 8 (the filter page's computation definition) and its dashboard
	 * alert: a mail when the log's risk reaches 5 (the alert page).
	 */
	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			String log = SiteTestLogs.addLog("app", "app.log", null);
			LogBrowsingManager lbm = ReportsTestSupport.errorsFilter(log);
			FilterComputationDefUnit risk = new FilterComputationDefUnit();
			risk.setType("risk");
			risk.setWeight(8);
			// Each errors-filter match adds a risk weight of 8 to the log, which is above the
			// alert threshold of 5 set below.
			lbm.getFilterManager().getFilterCollectionById("errors").setDefUnit("risk", risk);
			SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + log + ".xml");
			MultiComputationVerifier alert = new MultiComputationVerifier();
			alert.setXplgObjectType("Log");
			alert.setXplgObjectId(log);
			MultiComputationVerifierBuilder builder = new MultiComputationVerifierBuilder();
			builder.setMultiVerifier(alert);
			// The builder is first loaded from the empty verifier, then the mail task is added
			// from the request parameters, and updateBuilder writes the result back into the
			// verifier before it is saved.
			builder.updateFromVerifier();
			Map<String, String> params = new HashMap<String, String>();
			params.put("to", "ops@localhost");
			params.put("subject", "app at risk");
			params.put("enabled", "true");
			params.put("DefaultThreshold_threshold", "5");
			ComputationVerifierHelper.createMailComputationVerifierTask(TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]),
					new ErrorModel(), true, builder);
			builder.updateBuilder();
			// saved where the alerts manager keeps it, as the verifier manager's save writes it just
			// behind its licence check
			Document doc = XMLUtil.buildXml();
			doc.appendChild(XMLUtil.createZalmerioElement(doc)).appendChild(alert.getConfiguration(doc));
			new File(DashboardAlertsManager.DASHBORAD_VERIFIERS_DIR).mkdirs();
			// Saved under the verifier's key, in the folder the dashboard alerts manager reads,
			// where the monitor job below picks it up.
			XMLUtil.saveXml(doc, new File(DashboardAlertsManager.DASHBORAD_VERIFIERS_DIR, alert.getKey() + ".xml"));
			System.out.println("log=" + log);
			System.exit(0);
		}
	}

	public static class Scenario
	{
		/** the total and the totals per time step */
		static String totals(ComputationResults results)
		{
			StringBuilder sb = new StringBuilder().append(results.getTotal());
			for (ComputationResults slot : results.getResultsOverTime())
				sb.append(' ').append(slot.getTotal());
			return sb.toString();
		}

		public static void main(String[] args) throws Exception
		{
			String log = args[0];
			HashSet members = new HashSet();
			// The dashboard and health report select members by the key "Log-" plus the log id.
			members.add("Log-" + log);

			HealthReport report = (HealthReport) ReportsManager.getInstance().getReportById("HealthSummary");
			report.setMembersOnly(members);
			// Running the report computes the log's results for the range and saves the run; its
			// first sub-report's id and the range in hours (0-3) are printed.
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
			// The one log in the members set gives one entry in the log results.
			ComputationResults logData = (ComputationResults) data.getLogResults().get(0);
			System.out.println("dashboard=" + logData.getId() + " " + totals(logData));
			// a range that ends within an hour: that hour read from its own executions only
			query.setEndTime(START + 5 * HOUR / 2);
			System.out.println("dashboard to 12:30=" + totals((ComputationResults) DashboardDataManager.getInstance().getDashboardData(query).getLogResults().get(0)));
			// One line per host of the log, each with its total.
			for (Object o : data.getHostResults())
				System.out.println("host " + ((ComputationResults) o).getId() + "=" + ((ComputationResults) o).getTotal());

			HealthViewModel model = new HealthViewModel();
			model.getContext().setStartTime(START);
			model.getContext().setEndTime(START + 3 * HOUR);
			model.getContext().setSteps(HOUR);
			// The empty string and null are passed as they stand; the printed value is the boolean
			// result of updateModel, which the test expects to be true.
			System.out.println("model=" + model.updateModel("", null, members, true));
			// Charts are 400 by 200 pixels, and "healthMap" becomes the id of the image map in the
			// total chart's HTML.
			HealthViewGraphQuery graph = new HealthViewGraphQuery(400, 200, "healthMap");
			HealthViewGraphResult total = HealthViewHelper.generateTotalXYChart(model.getCurrentResult(), graph);
			HealthViewGraphResult risk = HealthViewHelper.generateRiskXYChart(model.getCurrentResult(), graph);
			System.out.println("charts=" + total.getImagePath() + " " + risk.getImagePath());
			System.out.println("map=" + total.getMapStr().contains("<map id=\"healthMap\""));

			// the dashboard monitor of the run (the group job of the dashboard computation): the
			// alerts' verifiers on the dashboard's results
			ZalmeRioDashboardMultiJobBuilder monitor = new ZalmeRioDashboardMultiJobBuilder();
			monitor.setStartTime(START);
			monitor.setEndTime(START + 3 * HOUR);
			monitor.setMembersOnly(members);
			ZalmeRioJobTaskRequest request = new ZalmeRioJobTaskRequest();
			// The job built by the monitor builder is set on the request before its executer is
			// made and initialised from that request; execute then runs the dashboard verifiers
			// over the range.
			request.setJob(monitor.createZalmeRioQueueJob());
			ZalmeRioQueueJobExecuter executer = request.getJob().createZalmeRioQueueJobExecuter();
			executer.initTask(request);
			System.out.println("monitor=" + executer.execute().getResultType());
			// A three-second pause before System.exit, which would otherwise end any work the
			// monitor job still has running.
			Thread.sleep(3000);
			System.exit(0);
		}
	}

	@Test
	public void healthReportAndDashboardOfALog() throws Exception
	{
		// Port 0 lets GreenMail take a free port; that port is written into the product's mail
		// settings, and the finally block stops the server even when the test fails.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			healthReportAndDashboardOfALog(mail);
		}
		finally
		{
			mail.stop();
		}
	}

	private void healthReportAndDashboardOfALog(GreenMail mail) throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		ReportsTestSupport.mailServer(root, mail.getSmtp().getPort());
		TestProduct.addWebapp(root);
		String[] jvm = { "-Duser.timezone=UTC", "-Djava.awt.headless=true" };
		// Define has to run in a process of its own before Scenario starts, so the site maps the
		// log to its host when Scenario starts.
		String log = TestProduct.value(TestProduct.run(root, jvm, Define.class), "log");
		// three hours of the log: 5, 10 and 15 events, read from just behind the licence check of the log paging
		StringBuilder lines = new StringBuilder();
		// Hour h has 5 * (h + 1) records at minutes 0 to 5h + 4, giving 5, 10 and 15 (30 in all);
		// every fifth record is an ERROR, so the errors filter matches 1, 2 and 3 of them.
		for (int h = 0; h < 3; h++)
			for (int i = 0; i < 5 * (h + 1); i++)
				lines.append(String.format("2024-01-01 %02d:%02d:00 [%s] event%n", 10 + h, i, i % 5 == 0 ? "ERROR" : "INFO"));
		// and one after the range: the range is done (no part of it is kept apart as still open)
		TestProduct.write(root, "logs/app.log", lines.append("2024-01-01 13:30:00 [INFO] later\n").toString());
		File conf = new File(root, "conf/logsconf/" + log + ".xml");
		// The log's saved configuration names LogBrowsingManager; it is re-pointed to PagedLog
		// before Scenario reads the log.
		TestProduct.write(root, "conf/logsconf/" + log + ".xml", TestProduct.read(conf).replace("zalmerio.eye.LogBrowsingManager", PagedLog.class.getName()));
		String out = TestProduct.run(root, jvm, Scenario.class, log);
		assertEquals(out, HealthReportRuntime.class.getSimpleName() + " health 0-3", TestProduct.value(out, "report"));
		assertEquals(out, log + " 30 5 10 15", TestProduct.value(out, "dashboard"));
		assertEquals(out, "30 5 10 15", TestProduct.value(out, "dashboard to 12:30"));
		// the log's host (this machine); its results are its measurements, none taken here
		assertEquals(out, "0", TestProduct.value(out, "host localhost"));
		assertEquals(out, "true", TestProduct.value(out, "model"));
		for (String image : TestProduct.value(out, "charts").split(" "))
		{
			// Each chart path is resolved under defaultroot/logeye and has to start with the PNG
			// signature.
			byte[] png = java.nio.file.Files.readAllBytes(new File(root, "defaultroot/logeye/" + image).toPath());
			assertEquals(image, "\u0089PNG", new String(Arrays.copyOf(png, 4), "ISO-8859-1"));
		}
		assertEquals(out, "true", TestProduct.value(out, "map"));
		// the log's risk (its errors) reached the alert's level: the alert mailed and listed
		assertTrue(out, mail.waitForIncomingEmail(10000, 1));
		assertEquals("app at risk", mail.getReceivedMessages()[0].getSubject());
		File[] alerts = new File(root, "conf/alerts/dashboard/props").listFiles();
		assertEquals(out, 1, alerts == null ? 0 : alerts.length);
		// The single alert file under conf/alerts/dashboard/props records the risk that set off
		// the alert: 8.0.
		assertTrue(TestProduct.read(alerts[0]), TestProduct.read(alerts[0]).contains("[Risk]=8.0"));
	}
}

package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.api.ReportAPIHelper;

/**
 * Reports listed, run through the report API helper (refused by the licence; from just behind its
 * policy check the report runs, mails its result to the address given, and on a comparing run
 * mails only the comparison with the previous result), trimmed to the last result and deleted.
 */
public class ReportsManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		static String names(ReportsManager mgr)
		{
			StringBuilder sb = new StringBuilder();
			for (Object o : mgr.getAllReports())
				sb.append(((Report) o).getReportName()).append(';');
			return sb.toString();
		}

		public static void main(String[] args) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(log);
			ReportsManager mgr = ReportsManager.getInstance();
			Report levels = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, true, false, true, 1, false, false).buildReport();
			mgr.addNewReport("Aggregation", levels);
			mgr.addNewReport("Aggregation", AggBuilderHelper.createAggReportForLog("Aggregation", lbm, true, false, false, -1, false, false).buildReport());
			System.out.println("list=" + names(mgr));

			Properties prop = new Properties();
			prop.setProperty("reportName", "app Level Aggregation");
			prop.setProperty("mailTo", "ops@localhost");
			try
			{
				ReportAPIHelper.generateReportAPI(prop, null);
				System.out.println("api=ran");
			}
			catch (Exception e)
			{
				System.out.println("api=" + e.getMessage());
			}
			// as generateReportAPI goes on once the API policy allows it: the report by name,
			// updated from the request, then run (the second time comparing, sending the comparison only)
			for (int i = 0; i < 2; i++)
			{
				Report report = mgr.getReportByName("app Level Aggregation");
				report.updateFromProperties(prop);
				ReportAPIHelper.doGenerateReportAPI(report, null, null, i == 1, i == 1);
				Thread.sleep(5);
			}
			System.out.println("runtimes=" + mgr.getReportById(levels.getId()).getRuntimeReports().length);
			mgr.keepLastReportRuntimes(levels.getId(), 1);
			System.out.println("kept=" + mgr.getReportById(levels.getId()).getRuntimeReports().length);
			mgr.removeReport(levels.getId());
			System.out.println("after=" + names(mgr) + " " + new File("reports/saved/" + levels.getId()).exists());
			Thread.sleep(Long.parseLong(args[0]));
			System.exit(0);
		}
	}

	@Test
	public void reportsListedRunThroughTheApiHelperAndDeleted() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			String out = ReportsTestSupport.runWithMail(tmp.getRoot(), mail, "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n", Scenario.class, "2000");
			assertEquals(out, "app Aggregation;app Level Aggregation;", TestProduct.value(out, "list"));
			assertEquals(out, "License is not valid", TestProduct.value(out, "api"));
			assertEquals(out, "2", TestProduct.value(out, "runtimes"));
			assertEquals(out, "1", TestProduct.value(out, "kept"));
			assertEquals(out, "app Aggregation; false", TestProduct.value(out, "after"));

			MimeMessage[] mails = mail.getReceivedMessages();
			assertEquals(2, mails.length);
			// the subject defaults to the report's name
			assertEquals("app Level Aggregation", mails[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[0]), GreenMailUtil.getBody(mails[0]).contains("aggView.jsp?id=Aggregation_"));
			assertEquals("app Level Aggregation Compare", mails[1].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[1]), GreenMailUtil.getBody(mails[1]).matches("(?s).*id=AggregationCompare&rt=Aggregation_\\d+-\\d+\\|Aggregation_\\d+-\\d+.*"));
		}
		finally
		{
			mail.stop();
		}
	}
}

/*
 * Builds two aggregation reports, one for each of two logs, and runs them in two ways. First as a
 * saved report group G1 that refers to them by id; then as a multi-report M1 whose definition
 * embeds their XML under the ids part0 and part1. Both definitions are written as report.xml files
 * under reports/saved before ReportsManager loads them. The test checks each child's total: 2
 * records for app0 and 3 for app1. It also checks that the multi-report's children keep their
 * results in folders inside its run folder.
 */
package zalmerio.eye.reports.group;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.MultiReport;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * A group of two saved aggregation reports (one per log) run by the group's generator, each child
 * saving its own result; and a multi-report holding two aggregation reports inside its own
 * definition, run by its generator into one runtime with a folder per child.
 */
public class ReportGroupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		/**
		 * Defines a log named app<i> and builds the log page's report for it with only its first
		 * case, which the total check reads as case 0.
		 */
		static Report aggregation(int i) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app" + i, "app" + i + ".log", ReportsTestSupport.PATTERN);
			return AggBuilderHelper.createAggReportForLog("Aggregation", SiteManagment.getInstance().getLogBrowserManager(log), true, false, false, -1,
					false, false).buildReport();
		}

		static String total(ReportRuntime runtime)
		{
			return ((AggReportRuntime) runtime).getAggSubReportRuntime().getReportTypeAt(0).getTotal() + "";
		}

		public static void main(String[] args) throws Exception
		{
			ReportsManager mgr = ReportsManager.getInstance();
			StringBuilder group = new StringBuilder();
			StringBuilder multi = new StringBuilder();
			for (int i = 0; i < 2; i++)
			{
				Report report = aggregation(i);
				mgr.addNewReport("Aggregation", report);
				// The group refers to the id the manager gave the report when it was added, so the
				// reference is taken before the id is changed below.
				group.append("<Report id=\"").append(report.getId()).append("\"/>");
				report.setId("part" + i);
				// The report's configuration is rendered as XML with its XML declaration removed,
				// so it can sit inside M1's Report element.
				multi.append(XMLUtil.getXml(report.getConfiguration(XMLUtil.buildXml()), true).replaceAll("<\\?xml[^>]*>", ""));
			}
			TestProduct.write(new File("."), "reports/saved/G1/conf/report.xml", "<Report classKey=\"zalmerio.eye.reports.agg.admin.LogAggReportGroup\""
					+ " id=\"G1\" name=\"Both logs\" version=\"2.0\" reportType=\"logGroup\" reportResultUrl=\"reports/aggView.jsp?id=[REPORT_ID]\">"
					+ "<ReportGenerator classKey=\"zalmerio.eye.reports.agg.admin.AggReportGroupGenerator\" saveRuntimes=\"true\"/>" + group + "</Report>");
			TestProduct.write(new File("."), "reports/saved/M1/conf/report.xml", "<Report classKey=\"zalmerio.ext.delek.reports.DailyTransactionReport\""
					+ " id=\"M1\" name=\"Daily\" version=\"2.0\" reportType=\"log\" reportResultUrl=\"reports/view.jsp?id=[REPORT_ID]\">"
					+ "<ReportGenerator classKey=\"zalmerio.ext.delek.reports.DailyTransactionReportGenerator\" saveRuntimes=\"true\"/>" + multi + "</Report>");

			Report g = mgr.getReportById("G1");
			g.getGenerator().generateReport().saveData();
			ReportGroupRuntime groupRuntime = (ReportGroupRuntime) mgr.getLastReportRuntime("G1");
			StringBuilder sb = new StringBuilder();
			// Each child runtime's source report name and the total of its first case, so app0
			// gives 2 and app1 gives 3.
			for (ReportRuntime child : groupRuntime.getRuntimesObjects())
				sb.append(child.getSourceReport().getReportName()).append('=').append(total(child)).append(';');
			System.out.println("group=" + groupRuntime.getClass().getSimpleName() + " " + sb);

			Report m = mgr.getReportById("M1");
			System.out.println("multi=" + ((MultiReport) m).getReports().size());
			m.getGenerator().generateReport().saveData();
			MultiReportRuntime multiRuntime = (MultiReportRuntime) m.getLastReportRuntime();
			sb = new StringBuilder();
			for (Object o : multiRuntime.getReportRuntimes())
			{
				ReportRuntime child = (ReportRuntime) o;
				// Shows whether the child's folder sits inside a folder named after the multi
				// runtime's id, and takes field 5 of the child's Case_0.log split on "*;*", which
				// holds the case total.
				sb.append(child.getId()).append(':').append(child.getBaseFile().getParentFile().getName().equals(multiRuntime.getId()))
						.append(':').append(TestProduct.read(new File(child.getBaseFile(), "Case_0.log")).split("\\*;\\*")[5]).append(';');
			}
			System.out.println("parts=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void groupAndMultiReportRunTheirChildReports() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// app0 has 2 records and app1 has 3, which gives the totals the group and parts lines
		// expect.
		TestProduct.write(root, "logs/app0.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n");
		TestProduct.write(root, "logs/app1.log", "2024-01-02 10:00:00 [INFO] a\n2024-01-02 10:01:00 [INFO] b\n2024-01-02 10:02:00 [INFO] c\n");
		String out = TestProduct.run(root, Scenario.class);
		String group = TestProduct.value(out, "group");
		assertEquals(out, true, group.startsWith("AggReportGroupRuntime "));
		assertEquals(out, true, group.contains("app0 Aggregation=2;") && group.contains("app1 Aggregation=3;"));
		assertEquals(out, "2", TestProduct.value(out, "multi"));
		// Each part keeps its id from the embedded XML, saves into its own folder under the multi
		// run's folder, and counts its own log's records.
		assertEquals(out, "part0:true:2;part1:true:3;", TestProduct.value(out, "parts"));
	}
}

/*
 * Drives a saved SQL report end to end in a child JVM. The scenario writes the report's XML into
 * reports/saved, loads it through ReportsManager, generates and saves a runtime, then prints its
 * status and the two files its queries wrote. The test first lays down a three-line log and checks
 * each file's rows: one per line, with each row's columns wrapped in delimiter markers. A second
 * test, run in-process, round-trips a filter converter collection through XML.
 */
package zalmerio.eye.reports.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.util.FilterConverterCollection;
import zalmerio.eye.util.XMLUtil;

/**
 * A report whose sub-report runs SQL over a log: the log (read from just behind the licence check
 * of its paging) is copied into a table of an in-memory hsqldb, each query of the task runs there
 * with the log's name replaced by the table, and its rows are written to the query's file in the
 * runtime's folder.
 */
public class SqlOnLogsTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// defineLog returns the log identifier that both lbmIds and the queries use; wrapping
			// it in brackets in the SQL marks the name the task swaps for its table.
			String log = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			// The hsqldb URL is an in-memory one (mem:), so the table lives only in this JVM; each
			// PumpingData pairs one query with the TargetPath its rows are written to.
			TestProduct.write(new File("."), "reports/saved/SQL1/conf/report.xml", "<Report classKey=\"zalmerio.eye.reports.Report\" id=\"SQL1\""
					+ " name=\"Levels\" version=\"2.0\" reportType=\"log\" reportResultUrl=\"reports/view.jsp?id=[REPORT_ID]\">"
					+ "<ReportGenerator classKey=\"zalmerio.eye.reports.ReportGenerator\" saveRuntimes=\"true\"/>"
					+ "<SubReport classKey=\"zalmerio.eye.reports.SubReport\" id=\"sql\" name=\"sql\" selected=\"true\">"
					+ "<SubReportGenerator classKey=\"zalmerio.eye.reports.SubReportGenerator\">"
					+ "<ReportTask classKey=\"zalmerio.eye.reports.tasks.SqlOnLogsTask\" id=\"q\">"
					+ "<PumperManager classKey=\"zalmerio.eye.reports.tasks.SQLReportsPumperManager\" lbmIds=\"" + log + "\" useData=\"true\">"
					+ "<Account classKey=\"zalmerio.eye.media.db.DBAccount\" DriverName=\"org.hsqldb.jdbcDriver\""
					+ " ConnectionString=\"jdbc:hsqldb:mem:sqlonlogs\" UserName=\"sa\" Password=\"\"/>"
					+ "<PumpingData TargetPath=\"levels.txt\"><Query><![CDATA[SELECT LEVEL, COUNT(*) FROM [" + log + "] GROUP BY LEVEL ORDER BY LEVEL]]></Query></PumpingData>"
					+ "<PumpingData TargetPath=\"errors.txt\"><Query><![CDATA[SELECT MESSAGE FROM [" + log + "] WHERE LEVEL = 'ERROR']]></Query></PumpingData>"
					+ "</PumperManager></ReportTask></SubReportGenerator></SubReport></Report>");
			Report report = ReportsManager.getInstance().getReportById("SQL1");
			ReportRuntime runtime = report.getGenerator().generateReport();
			runtime.saveData();
			// The files sit under the sub-report's id "sql" and then "data" inside the runtime's
			// base folder, and each one is named by its TargetPath.
			File data = new File(runtime.getBaseFile(), "sql/data");
			System.out.println("status=" + runtime.getStatus());
			// Newlines become slashes so a whole file fits on one output line; a file of two rows
			// therefore ends with a trailing slash.
			System.out.println("levels=" + TestProduct.read(new File(data, "levels.txt")).replace("\n", "/"));
			System.out.println("errors=" + TestProduct.read(new File(data, "errors.txt")).replace("\n", "/"));
			System.exit(0);
		}
	}

	@Test
	public void queriesOverTheLogAreWrittenToTheRuntime() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n"
				+ "2024-01-01 10:02:00 [ERROR] out of memory\n");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "0", TestProduct.value(out, "status"));
		// Worked example: the log holds one INFO and two ERROR lines, so GROUP BY LEVEL ORDER BY
		// LEVEL yields ERROR,2 then INFO,1, with the column delimiter between the two values of
		// each row.
		assertEquals(out, "(-START_DELIM-)ERROR(-DELIM-)2(-END_DELIM-)/(-START_DELIM-)INFO(-DELIM-)1(-END_DELIM-)/", TestProduct.value(out, "levels"));
		// Only the two ERROR lines pass the WHERE clause, and each comes out as a one-column row
		// in log order.
		assertEquals(out, "(-START_DELIM-)disk full(-END_DELIM-)/(-START_DELIM-)out of memory(-END_DELIM-)/", TestProduct.value(out, "errors"));
	}

	@Test
	public void filterConvertersAreSavedIntoANewDocument() throws Exception
	{
		FilterConverterCollection converters = new FilterConverterCollection();
		converters.setConfiguration(XMLUtil.parseString("<FilterConverterCollection lbmId=\"app\"><FilterCollection id=\"f\">"
				+ "<FilterReplace FromIndex=\"0\" ToIndex=\"2\"/></FilterCollection></FilterConverterCollection>"));
		// The configuration is written into a fresh document from buildXml; the check passes only
		// if the lbmId attribute and the FilterReplace element with both indexes appear in the
		// saved text.
		String saved = XMLUtil.getXml(converters.getConfiguration(XMLUtil.buildXml()), true);
		assertEquals(saved, true, saved.contains("lbmId=\"app\"") && saved.contains("<FilterReplace FromIndex=\"0\" ToIndex=\"2\"/>"));
	}
}

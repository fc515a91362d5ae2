package zalmerio.eye.reports.agg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.knowledge.PatternSuggestionTest;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.reports.PagedLog;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggTimeKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.eye.reports.agg.result.view.AggCaseResultViewer;
import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;
import zalmerio.eye.reports.agg.result.view.AggReportViewer;
import zalmerio.eye.reports.agg.result.view.AggResultViewerGraph;
import zalmerio.eye.reports.agg.result.view.AggResultViewerTable;
import zalmerio.eye.util.XMLUtil;

/**
 * The aggregation report of a log as the log page creates it (a total, one case per filter of the
 * log, a group by column, similar messages) plus a function case and the knowledge base's matches
 * of a second log per hour, generated over the log (read
 * from just behind the licence check of the log paging): the totals in runtime.xml, the per time
 * frame .log files, and the result views' tables and chart images; and the similar messages of a
 * second log, each case's results read back through the shipped result logs re-pointed at its folder.
 */
public class AggregationReportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			String id = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN + " took {number:Took}");
			LogBrowsingManager lbm = ReportsTestSupport.errorsFilter(id);

			AggReportBuilder builder = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, true, true, true, -1, false, true);
			LogFunctionAggCaseBuilder function = new LogFunctionAggCaseBuilder();
			AggCaseDefinition def = new AggCaseDefinition();
			def.setName("Took per level");
			def.setType("logFunctionAgg");
			function.setCaseDef(def);
			function.setLogId(id);
			LogAggregationConf conf = new LogAggregationConf();
			conf.setLogId(id);
			conf.setTotal(true);
			ExpressionAggConf expressions = new ExpressionAggConf();
			DataExpressionAggConf sum = new DataExpressionAggConf();
			sum.setExpression("mapAggSum(s2, n4)");
			sum.setResultKey("took");
			expressions.addDataExpressionConf(sum);
			conf.setExpressionConf(expressions);
			conf.setExpression(true);
			conf.setFilters(new String[] { "" });
			conf.setFilters(true);
			function.setAggConf(conf);
			function.setDataFilters(new String[0]);
			LogFunctionExpressionInfo info = new LogFunctionExpressionInfo();
			info.setFunctionKey("took");
			function.addFunctionInfo(info);
			builder.addReportTypeBuilder(function);
			// the similar messages of a second log: its result log is re-pointed from the first case's folder
			String other = ReportsTestSupport.defineLog("other", "other.log", ReportsTestSupport.PATTERN);
			LogBrowsingManager otherLog = SiteManagment.getInstance().getLogBrowserManager(other);
			AggCaseBuilder similar = (AggCaseBuilder) AggBuilderHelper.createAggReportForLog("Aggregation", otherLog, false, false, false, -1, false, true)
					.getBuildersListByType(AggReportBuilder.LOG_SIMILARITY_CASE_TYPE).get(0);
			similar.getCaseDef().setName("Other messages");
			similar.setIndex(-1);
			builder.addReportTypeBuilder(similar);
			// the matches of the knowledge base in the second log
			AggCaseBuilder knowledge = (AggCaseBuilder) AggBuilderHelper.createAggReportForLog("Aggregation", otherLog, false, false, false, -1, true, false)
					.getBuildersListByType(AggReportBuilder.LOG_KNOWLEDGE_CASE_TYPE).get(0);
			knowledge.setIndex(-1);
			builder.addReportTypeBuilder(knowledge);

			ReportsManager mgr = ReportsManager.getInstance();
			Report report = builder.buildReport();
			mgr.addNewReport("Aggregation", report);
			report = mgr.getReportById(report.getId());
			ReportRuntime runtime = report.getGenerator().generateReport();
			runtime.saveData();
			System.out.println("dir=" + runtime.getBaseFile().getAbsolutePath());
			StringBuilder cases = new StringBuilder();
			for (Object o : ((AggSubReportRuntime) runtime.getSubReports()[0]).getReportTypeList())
				cases.append(((AggCaseResult) o).getName()).append(':').append(((AggCaseResult) o).getTotal()).append(' ');
			System.out.println("cases=" + cases.toString().trim());
			StringBuilder matches = new StringBuilder();
			for (Object o : ((AggSubReportRuntime) runtime.getSubReports()[0]).getReportTypeList())
				for (int i = 0; o instanceof AggKnowledgeResult && i < ((AggKnowledgeResult) o).getFramesList().size(); i++)
				{
					AggTimeKnowledgeResult frame = (AggTimeKnowledgeResult) ((AggKnowledgeResult) o).getFramesList().get(i);
					matches.append(frame.getStartTime()).append(':');
					for (AggKnowledgeData d : frame.getKnowledgeResults())
						matches.append(d.getKnowledgeResult().getName()).append('/').append(d.getTotal());
					matches.append(' ');
				}
			System.out.println("knowledge=" + matches.toString().trim());
			AggSubReportRuntime saved = ((AggReportRuntime) mgr.getLastReportRuntime(report.getId())).getAggSubReportRuntime();
			System.out.println("similar=" + saved.getSimilarityResultAt(0).getSimilarityResultsList().size() + " "
					+ saved.getSimilarityResultAt(1).getSimilarityResultsList().size());
			StringBuilder frames = new StringBuilder();
			for (Object frame : saved.getSimilarityResultAt(0).getFramesList())
				frames.append(((AggTimeCaseResult) frame).getStartTime()).append(' ');
			System.out.println("frames=" + frames.toString().trim());
			// a similarity case's frames and groups saved to one existing file: the lines of each
			File one = new File(runtime.getBaseFile(), "one.log");
			one.createNewFile();
			saved.getSimilarityResultAt(0).saveOverTimeData(one);
			int groups = TestProduct.read(one).split("ZALMERIO_START").length - 1;
			System.out.println("one=" + (TestProduct.read(one).split("\n").length - groups) + " " + groups);

			// the result pages' views of the runtime just made
			AggReportRuntime aggRuntime = (AggReportRuntime) report.createReportRuntime();
			aggRuntime.setId(runtime.getId());
			aggRuntime.setBaseFile(runtime.getBaseFile());
			aggRuntime.setSubReports(runtime.getSubReports());
			aggRuntime.setSourceReport(report);
			AggReportViewer viewer = new AggReportViewer(aggRuntime);
			viewer.setReport(report);
			viewer.setBaseDirectory("");
			viewer.init();
			for (int i = 0; i < viewer.getReportResultsCount(); i++)
			{
				AggCaseResultViewer view = viewer.getReportResultAt(i);
				view.init();
				StringBuilder sb = new StringBuilder();
				AggResultViewerTable[] tables = view.getTableViewer();
				for (int t = 0; tables != null && t < tables.length; t++)
				{
					AggCaseTableModel model = tables[t].getTableModel();
					for (int r = 0; r < model.getRowsCount(); r++)
						sb.append(String.valueOf(model.getValueAt(r, 0)).replaceAll("\\^.*", "")).append('=').append(model.getValueAt(r, 1)).append(';');
				}
				for (AggResultViewerGraph graph : view.getGraphsResults())
					sb.append(' ').append(graph.getTitle()).append(':').append(graph.getImagePath());
				System.out.println("view" + i + "=" + sb);
			}
			System.exit(0);
		}
	}

	private static byte[] png(File root, String line, String title) throws Exception
	{
		String path = line.substring(line.indexOf(title + ":") + title.length() + 1).split(" ")[0];
		return Arrays.copyOf(java.nio.file.Files.readAllBytes(new File(root, "defaultroot/logeye/" + path).toPath()), 4);
	}

	@Test
	public void countsPerFilterValueFunctionAndSimilarMessages() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started took 5\n"
				+ "2024-01-01 10:01:00 [ERROR] disk full on /dev/sda took 7\n2024-01-01 10:02:00 [ERROR] disk full on /dev/sdb took 9\n"
				+ "2024-01-01 11:03:00 [WARN] slow took 100\n");
		PatternSuggestionTest.knowledge(root);
		TestProduct.write(root, "logs/other.log", "2024-01-01 10:00:00 [INFO] connected\n2024-01-01 11:03:00 [WARN] OutOfMemoryError in the pool\n");
		// the similarity result logs read back from just behind the licence check of the log paging
		for (String log : new String[] { "aggSimilarityResults", "aggSimilarityTimeFrames" })
			TestProduct.write(root, "conf/logsconf/" + log + ".xml", TestProduct.read(new File(root, "conf/logsconf/" + log + ".xml"))
					.replace("zalmerio.eye.LogBrowsingManager", PagedLog.class.getName()));
		String out = TestProduct.run(root, new String[] { "-Djava.awt.headless=true", "-Duser.timezone=UTC" }, Scenario.class);
		assertEquals(out, "Total:4 Errors:2 Group by [Level]:0 Unique Messages:0 Took per level:0 Other messages:0 Content Analysis:0", TestProduct.value(out, "cases"));
		// the knowledge base's matches in the second log per hour: the OutOfMemoryError at 11:03
		assertEquals(out, "1704103200000: 1704106800000:Out of memory/1", TestProduct.value(out, "knowledge"));
		// each similarity case read back from its own folder only
		assertEquals(out, "3 2", TestProduct.value(out, "similar"));
		// the times of its frames (two message groups at 10:00, one at 11:00), converted once as read back
		assertEquals(out, "1704103200000 1704103200000 1704106800000", TestProduct.value(out, "frames"));
		assertEquals(out, "3 3", TestProduct.value(out, "one"));

		File dir = new File(TestProduct.value(out, "dir"));
		String runtimeXml = TestProduct.read(new File(dir, "runtime.xml"));
		assertTrue(runtimeXml, runtimeXml.contains("id=\"Case_1\" name=\"Errors\"") && runtimeXml.contains("total=\"2\" type=\"logAgg\""));
		assertTrue(runtimeXml, runtimeXml.contains("<FunctionResult data=\"{ERROR=16.0, INFO=5.0, WARN=100.0}\" functionKey=\"took\"/>"));
		// per hour: the records per level, the function per level
		String dims = TestProduct.read(new File(dir, "Dim_2.log")).replaceAll("\\*;\\*\\d{13}\\*;\\*-", "");
		assertTrue(dims, dims.contains("2*;*Dim_2*;*1704103200000*;*1704106800000*;*hour*;*2*;*Dim_2*;*error\n"));
		assertTrue(dims, dims.contains("2*;*Dim_2*;*1704106800000*;*1704110400000*;*hour*;*1*;*Dim_2*;*warn\n"));
		String frames = TestProduct.read(new File(dir, "Function_4/aggFunctionTimeFrames_Function_4.log"));
		assertTrue(frames, frames.contains("*;*hour*;*took*;*{ERROR=16.0, INFO=5.0}*;*") && frames.contains("*;*hour*;*took*;*{WARN=100.0}*;*"));
		String similar = TestProduct.read(new File(dir, "Similarity_3/aggSimilarityResults.log"));
		assertEquals(similar, 3, similar.split("ZALMERIO_START").length - 1);

		String filters = TestProduct.value(out, "view0");
		assertTrue(out, filters.startsWith("Total=4;Errors=2; Summary:temp/images/"));
		assertTrue(out, TestProduct.value(out, "view1").startsWith("error=2;warn=1;info=1; Summary:"));
		assertTrue(out, TestProduct.value(out, "view2").startsWith("[**Level**] ERROR | [**Message**] disk full on <TEXT>=2;"));
		assertEquals("\u0089PNG", new String(png(root, filters, "Summary"), "ISO-8859-1"));
		assertEquals("\u0089PNG", new String(png(root, TestProduct.value(out, "view3"), "Computation Over time"), "ISO-8859-1"));

		// a knowledge case read back from its configuration: its entries hold their totals only
		AggKnowledgeResult restored = new AggKnowledgeResult();
		restored.setConfiguration(XMLUtil.parseString("<CaseResult id=\"k\"><AggKnowledgeData total=\"1\"/></CaseResult>"));
		assertEquals(0, restored.getKnowledgeResultsByType("syntax").length);
	}
}

package zalmerio.eye.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.common.AnalyticsManagerRequest;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.AverageComputationResult;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.reports.ReportsTestSupport;

/**
 * Log analytics with the path analyzer of conf/analytics (its fields mapped to the log's columns
 * by name): each thread's steps form a path whose time is learned from a first run and kept under
 * reports/statistics/analytics; in a later run a path that took far longer is reported as a time
 * exception. And the column statistics analyzer of conf/analytics in the log's dashboard
 * computation: an anomaly when a value of a numeric column strays from the mean of those before it
 * for the same value of another column. The records are read from just behind the licence check of
 * the log paging.
 */
public class PathAnalyticsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String lines(int slowRound)
	{
		StringBuilder sb = new StringBuilder();
		int t = 0;
		for (int round = 0; round < 4; round++)
			for (String thread : new String[] { "t1", "t2" })
				for (String step : new String[] { "open", "read", "close" })
				{
					t += (round == slowRound && thread.equals("t1") && step.equals("read")) ? 50 : 1;
					sb.append(String.format("2024-01-01 10:%02d:%02d [%s] %s%n", t / 60, t % 60, thread, step));
				}
		return sb.toString();
	}

	public static class Scenario
	{
		/** The path analyzer's results of the log's records, analyzed by the analytics unit of the log. */
		static List analyze(String log)
		{
			AnalyticsManagerRequest managerRequest = new AnalyticsManagerRequest();
			managerRequest.setLogIds(new ArrayList(Arrays.asList(log)));
			managerRequest.setLogNames(new ArrayList(Arrays.asList("app")));
			AnalyticsRequest request = AnalyticsManager.getInstance().createAnalyticsRequest(managerRequest);
			AnalyticsUnit unit = AnalyticsManager.getInstance().getAnalyticsUnit(request);
			unit.resetResult();
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(log);
			for (Object record : lbm.getRecordsResult(lbm.createQuery(100, 4)).getRecords())
				unit.analyze(record, null);
			unit.updateResults();
			lbm.dispose();
			return (List) unit.getAnalyzersResults().get("path");
		}

		public static void main(String[] args) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app", "app.log", "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Thread}] {string:Message}");
			System.out.println("first=" + analyze(log).size());
			File stats = new File("reports/statistics/analytics/path/" + log + "/data.log");
			System.out.println("learned=" + TestProduct.read(stats).replace("\n", "|"));
			TestProduct.write(new File("."), "logs/app.log", lines(2));
			StringBuilder sb = new StringBuilder();
			for (Object o : analyze(log))
			{
				AnalyzerErrorData error = (AnalyzerErrorData) o;
				sb.append(error.getAnalyzerKey()).append(':').append(error.getErrorKey()).append(':').append(error.getErrorDataAsString().replace("\n", " "));
			}
			System.out.println("errors=" + sb);
			System.exit(0);
		}
	}

	/** The dashboard computation of the log's hour, with the shipped column statistics analyzer. */
	public static class Columns
	{
		public static void main(String[] args) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app", "app.log", "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Url}] took {string:Took}");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			ComputationQuery q = new ComputationQuery();
			q.setStartTime(f.parse("2024-01-01 10:00").getTime());
			q.setEndTime(f.parse("2024-01-01 11:00").getTime());
			q.setSteps(15 * 60000L);
			ComputationResults r = SiteManagment.getInstance().getLogBrowserManager(log).createComputationUnit(null).compute(q);
			ComputationResults[] members = ((LogComputationResults) r).getMembersResults();
			for (int i = 0; i < members.length; i++)
				if (members[i].getId().equals("allAnalyticsEvents"))
				{
					StringBuilder sb = new StringBuilder();
					ComputationResults[] slots = members[i].getResultsOverTime();
					for (int j = 0; slots != null && j < slots.length; j++)
						sb.append(f.format(new java.util.Date(slots[j].getStartTime())).substring(11)).append(':').append(slots[j].getTotal()).append(' ');
					System.out.println("anomalies=" + members[i].getTotal() + " " + sb.toString().trim());
				}
			System.exit(0);
		}
	}

	@Test
	public void aColumnValueFarFromItsMeanIsAnAnomaly() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// the log's url column, and the time each request took as its numeric dimension
		TestProduct.write(root, "conf/analytics/analyzersMappings.xml", "<AnalyzersMappings><AnalyzerMapping analyzerKey=\"columnStatistics\"><AnalyzerFields>"
				+ "<AnalyzerField key=\"url\"><Columns><Column key=\"name\" value=\"Url\"/></Columns><Dimensions>"
				+ "<AnalyzerField key=\"took\" computationLogicId=\"global\"><Columns><Column key=\"name\" value=\"Took\"/></Columns>"
				+ "<Statistics><FieldStatistics key=\"AVG\"/><FieldStatistics key=\"MAX\"/></Statistics></AnalyzerField>"
				+ "</Dimensions></AnalyzerField></AnalyzerFields></AnalyzerMapping></AnalyzersMappings>");
		StringBuilder lines = new StringBuilder();
		int[] took = { 10, 11, 9, 10, 11, 9, 10, 11, 9, 100 };
		for (int i = 0; i < took.length; i++)
			lines.append(String.format("2024-01-01 10:%02d:00 [/a] took %d%n2024-01-01 10:%02d:30 [/b] took 5%n", i, took[i], i));
		TestProduct.write(root, "logs/app.log", lines.toString());
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Columns.class);
		// the last time of /a (10:09) is more than three standard deviations from the mean before it
		assertEquals(out, "1 10:00:1", TestProduct.value(out, "anomalies"));
	}

	@Test
	public void aPathFarSlowerThanItsLearnedTimeIsReported() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// the shipped path analyzer, mapped to the log's thread and message columns
		TestProduct.write(root, "conf/analytics/analyzersMappings.xml", "<AnalyzersMappings><AnalyzerMapping analyzerKey=\"path\"><AnalyzerFields>"
				+ "<AnalyzerField key=\"processId\"><Columns><Column key=\"name\" value=\"Thread\"/></Columns></AnalyzerField>"
				+ "<AnalyzerField key=\"nodeKey\"><Columns><Column key=\"name\" value=\"Message\"/></Columns></AnalyzerField>"
				+ "</AnalyzerFields></AnalyzerMapping></AnalyzersMappings>");
		TestProduct.write(root, "logs/app.log", lines(-1));
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Scenario.class);
		assertEquals(out, "0", TestProduct.value(out, "first"));
		// per thread: the path, its count, total time and total of squares
		assertEquals(out, "t1,open -> read -> close$;$4$;$8000$;$16000000|t2,open -> read -> close$;$4$;$8000$;$16000000|",
				TestProduct.value(out, "learned"));
		// only the third round of t1 (its read took 50 seconds), with the path's learned time
		String errors = TestProduct.value(out, "errors");
		assertTrue(out, errors.startsWith("path:Time Exception:"));
		assertTrue(out, errors.contains("$;$t1,open@1704103213000 -> read@1704103263000 -> close@1704103264000$;$"));
		assertEquals(out, 1, errors.split("path:").length - 1);
	}

	@Test
	public void aSavedAverageKeepsItsWeightWhenMerged()
	{
		// a column's average of 3 values, saved and read back, then merged with the average of 1 more
		AverageComputationResult saved = new AverageComputationResult(), read = new AverageComputationResult(), more = new AverageComputationResult();
		saved.setAvg(10);
		saved.setCount(3);
		read.setConfiguration(saved.getConfiguration(XMLUtil.buildXml()));
		more.setAvg(30);
		more.setCount(1);
		assertEquals(15.0, ((AverageComputationResult) read.mergeResults(new ComputationResult[] { more })).getAvg(), 0);
	}
}

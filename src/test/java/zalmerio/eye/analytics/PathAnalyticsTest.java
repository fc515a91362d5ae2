package zalmerio.eye.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import zalmerio.eye.reports.ReportsTestSupport;

/**
 * Log analytics with the path analyzer of conf/analytics (its fields mapped to the log's columns
 * by name): each thread's steps form a path whose time is learned from a first run and kept under
 * reports/statistics/analytics; in a later run a path that took far longer is reported as a time
 * exception. The records are read from just behind the licence check of the log paging.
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
}

/*
 * Checks how computation executions are grouped into time buckets. The splitsAWeekIntoDays test
 * runs the main of ComputationExecutionManager and counts the day intervals it prints. Week asks
 * getAggStartEndTimes for the week bucket of a Wednesday-to-Friday range under a German locale.
 * Build computes a log's quarter-hour executions, then builds the results of 10:15 to 10:45 with
 * ComputationResultsBuilder from a query made as the dashboard makes it. It prints the total, the
 * knowledge events and each slot's start and count.
 */
package zalmerio.eye.computation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.impl.LogComputationUnitTest;
import zalmerio.eye.knowledge.PatternSuggestionTest;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The time buckets the computation aggregates its executions into, as the command-line main of
 * ComputationExecutionManager prints them: a week before 15/01/2009 12:23 in days; and the results of
 * a period built from a log's saved executions (ComputationResultsBuilder) as the dashboard asks them.
 */
public class ComputationTimeBucketsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The log's executions of 10:00-11:00 computed, then its results of 10:15-10:45 built from them as the dashboard asks. */
	public static class Build
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			// The log's executions are computed first and saved, because the builder reads results
			// from the saved executions, not from the log.
			LogComputationUnitTest.unit(id).compute(LogComputationUnitTest.quarters());
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			HealthReportRuntimeQuery query = DashboardDataManager.createReportRuntimeQuery(f.parse("2024-01-01 10:15").getTime(),
					f.parse("2024-01-01 10:45").getTime(), null, null, null, null);
			query.setType(1);
			// Steps of 15 × 60000 = 900,000 ms split the half hour into the slots of 10:15 and
			// 10:30.
			query.setSteps(15 * 60000L);
			ComputationResultsBuilder builder = new ComputationResultsBuilder();
			builder.setQuery(query);
			builder.setLogId(id);
			builder.run(null);
			ComputationResults r = builder.getResults();
			// Exit status 1 with no built line makes the test fail when value finds nothing.
			if (r == null)
				System.exit(1);
			StringBuilder sb = new StringBuilder();
			for (ComputationResults slot : r.getResultsOverTime())
				sb.append(f.format(new Date(slot.getStartTime())).substring(11)).append(':').append(slot.getTotal()).append(' ');
			System.out.println("built=" + r.getTotal() + " " + r.getTotalKnowledgeEvents() + " " + sb.toString().trim());
			System.exit(0);
		}
	}

	/** The week bucket of Wednesday 3 to Friday 5 January 2024. */
	public static class Week
	{
		public static void main(String[] args) throws Exception
		{
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// Wednesday 3 to Friday 5 January 2024 lies in a single week, whose bounds are printed
			// to the millisecond.
			long[] week = ComputationExecutionManager.getAggStartEndTimes(f.parse("2024-01-03 10:15:00.000").getTime(),
					f.parse("2024-01-05 10:15:00.000").getTime(), ComputationExecutionManager.WEEKLY_AGG_TYPE);
			System.out.println("week=" + f.format(new Date(week[0])) + " " + f.format(new Date(week[1])));
			System.exit(0);
		}
	}

	@Test
	public void weeksStartOnSundayWhereTheLocaleStartsThemOnMonday() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// A German locale starts weeks on Monday, and the expected bucket still runs from Sunday
		// 31 December 00:00:00.000 to Saturday 6 January 23:59:59.999.
		String out = TestProduct.run(root, new String[] { "-Duser.language=de", "-Duser.country=DE" }, Week.class);
		assertEquals(out, "2023-12-31 00:00:00.000 2024-01-06 23:59:59.999", TestProduct.value(out, "week"));
	}

	@Test
	public void resultsOfAPeriodAreBuiltFromTheLogsExecutions() throws Exception
	{
		File root = LogComputationUnitTest.root(tmp.getRoot());
		PatternSuggestionTest.knowledge(root);
		String out = TestProduct.run(root, Build.class);
		// the quarters of 10:15 and 10:30 only (5 and 4 events), the two OutOfMemoryErrors at 10:21 and 10:27 among them
		assertEquals(out, "9 2 10:15:5 10:30:4", TestProduct.value(out, "built"));
	}

	@Test
	public void splitsAWeekIntoDays() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, ComputationExecutionManager.class);
		String[] lines = out.trim().split("\r?\n");
		int days = 0;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("start inteval"))
				days++;
		// from the day the week starts in to the day of its end
		assertEquals(out, 8, days);
		// The first and last of the eight days, 8 and 15 January 2009, are checked as whole-day
		// intervals.
		assertEquals(out, true, out.indexOf("start inteval = 01/08/2009 00:00:00.000, end interval = 01/08/2009 23:59:59.999") != -1);
		assertEquals(out, true, out.indexOf("start inteval = 01/15/2009 00:00:00.000, end interval = 01/15/2009 23:59:59.999") != -1);
	}
}

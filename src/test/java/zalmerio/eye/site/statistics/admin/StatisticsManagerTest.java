package zalmerio.eye.site.statistics.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.statistics.impl.trends.StatisticsTrendsResult;
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsContextResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsDimTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

/**
 * The anomaly baselines of a log: two weeks of hourly event counts, as the dashboard computation
 * stores them, turned by the logic of the shipped statistics configuration into a mean and a
 * standard deviation per day of week and hour, and by the trend logic into the rising and falling
 * trends of each day of the week.
 */
public class StatisticsManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Baselines
	{
		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", null);
			long hour = 3600000L, day = 24 * hour;
			long first = 1704067200000L; // Monday 2024-01-01 00:00 UTC
			// one execution a day: 1 event an hour, and 10 or 12 (every other day) at 09:00
			for (int d = 0; d < 14; d++)
				execution(app, first + d * day, 1, 9, 10 + d % 2 * 2);
			HashSet members = new HashSet();
			members.add("Log_" + app);
			StatisticsManager.getInstance().runStatistics(new JobStatus(), members, first, first + 14 * day);

			StatisticsResult hours = StatisticsManager.getInstance().getStatisticsResultsById(app).getResultByKey("5");
			System.out.println("units=" + hours.getTimeUnitResults().size());
			for (String key : new String[] { "DOW:2*;*H:9", "DOW:2*;*H:10", "DOW:1*;*H:9" })
			{
				StatisticsTimeUnitResult unit = (StatisticsTimeUnitResult) hours.getTimeUnitResults().get(key);
				System.out.println(key + "=" + unit.getMean() + "," + unit.getStandardDeviation());
			}
			StatisticsResult trends = StatisticsManager.getInstance().getStatisticsResultsById(app).getResultByKey("trend");
			System.out.println("trends=" + new java.util.TreeSet(trends.getTimeUnitResults().keySet()));
			for (String key : new String[] { "DOW:2*;*H:0", "DOW:2*;*H:10" })
			{
				StatisticsTrendsResult trend = (StatisticsTrendsResult) trends.getTimeUnitResults().get(key);
				System.out.println("trend " + key + "=" + trend.getMean() + "," + trend.getMeanGradient() + "," + trend.getStartDayTime() / 3600000 + "-"
						+ trend.getEndDayTime() / 3600000);
				System.out.println("direction " + key + "=" + trend.isAscending() + "," + trend.isDescending());
			}
			System.exit(0);
		}
	}

	/**
	 * Adds to the log a statistics execution of the day from start, as the dashboard computation
	 * stores them: the events of each hour, other at the hour given.
	 * @return the execution's folder
	 */
	public static File execution(String log, long start, long events, int at, long other)
	{
		ComputationExecutionManager mgr = ComputationExecutionManager.getInstance();
		long hour = 3600000L, day = 24 * hour;
		ComputationResults day0 = new ComputationResults();
		day0.setId(log);
		day0.setStartTime(start);
		day0.setEndTime(start + day);
		for (int h = 0; h < 24; h++)
		{
			ComputationResults slot = new ComputationResults();
			slot.setStartTime(start + h * hour);
			slot.setEndTime(start + (h + 1) * hour);
			slot.setTotal(h == at ? other : events);
			day0.addComutationResultsOverTime(slot);
		}
		StatisticsComputationResult stats = new StatisticsComputationResult();
		stats.setId(log);
		stats.setStartTime(start);
		stats.setEndTime(start + day);
		stats.setSteps(hour);
		stats.setCompResults(day0);
		ComputationExecutionResult execution = stats.createExecutionResult();
		execution.setStartTime(start);
		execution.setEndTime(start + day - 1);
		File dir = new File(mgr.getBaseDir(2, log), mgr.addExecutionResult(new ComputationExecutionQuery(2, "Log", log, null), execution));
		stats.save(dir);
		return dir;
	}

	@Test
	public void computesTheHourlyBaselinesOfALog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// the trend logic registered beside the shipped hourly one
		TestProduct.write(root, "conf/general/statistics.xml", TestProduct.read(new File(root, "conf/general/statistics.xml")).replace("</StatisticsConfiguration>",
				"<StatisticsComputationLogic classKey=\"zalmerio.eye.site.statistics.impl.trends.TrendsComputationLogic\" id=\"trend\">"
				+ "<StatisticsComputationLogicInfo statisticsBucketsSize=\"3600000\" useDow=\"true\"/></StatisticsComputationLogic></StatisticsConfiguration>"));
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Baselines.class);
		// a baseline for each hour of each day of the week
		assertEquals(out, "168", TestProduct.value(out, "units"));
		assertEquals(out, "11.0,1.0", TestProduct.value(out, "DOW:2*;*H:9"));
		assertEquals(out, "1.0,0.0", TestProduct.value(out, "DOW:2*;*H:10"));
		assertEquals(out, "11.0,1.0", TestProduct.value(out, "DOW:1*;*H:9"));
		// the trends of each day of the week: rising up to the 09:00 peak, then falling and flat
		assertEquals(out, "[DOW:1*;*H:0, DOW:1*;*H:10, DOW:2*;*H:0, DOW:2*;*H:10, DOW:3*;*H:0, DOW:3*;*H:10, DOW:4*;*H:0, DOW:4*;*H:10, "
				+ "DOW:5*;*H:0, DOW:5*;*H:10, DOW:6*;*H:0, DOW:6*;*H:10, DOW:7*;*H:0, DOW:7*;*H:10]", TestProduct.value(out, "trends"));
		assertEquals(out, "2.0,1.1111111111111112,0-10", TestProduct.value(out, "trend DOW:2*;*H:0"));
		assertEquals(out, "1.0,-0.7142857142857143,10-24", TestProduct.value(out, "trend DOW:2*;*H:10"));
		// the rising trend is flagged ascending, the falling one descending
		assertEquals(out, "true,false", TestProduct.value(out, "direction DOW:2*;*H:0"));
		assertEquals(out, "false,true", TestProduct.value(out, "direction DOW:2*;*H:10"));
	}

	/** A context's hour seen in two weeks: its column result holds both weeks, and the weeks' own result keeps its two. */
	@Test
	public void keepsTheWeeksOfAContextInItsColumnResult()
	{
		StatisticsComputationLogic logic = new StatisticsComputationLogic();
		HashMap units = new HashMap(), contexts = new HashMap();
		long week = 7 * 24 * 3600000L;
		logic.createStatTimeUnitResult(units, new StatisticsTimeUnitInfo("DOW:2*;*H:9", 10, 0, 3600000L));
		logic.createStatTimeUnitResult(units, new StatisticsTimeUnitInfo("DOW:2*;*H:9", 12, week, week + 3600000L));
		contexts.put("host1", units);
		StatisticsDimTimeUnitResult dim = (StatisticsDimTimeUnitResult) logic.createContextTimeUnitResults(contexts).get("DOW:2*;*H:9");
		MultiStatisticsContextResult host = (MultiStatisticsContextResult) dim.getResultByContext("host1");
		assertEquals(2, host.getAllResults().length);
		assertEquals(22.0, host.getMean(), 0);
		MultiStatisticsTimeUnitResult weeks = (MultiStatisticsTimeUnitResult) ((StatisticsTimeUnitResultWrapper) units.get("DOW:2*;*H:9")).getResult();
		assertEquals(2, weeks.getAllResults().length);
		assertEquals(22.0, weeks.getMean(), 0);
	}
}

/*
 * Builds two weeks of hourly baselines for a log and looks for anomalies in a third and fourth
 * week. Those weeks come from MinAnomalyTimeUnitResultLogic in two forms: its default alert bands
 * and a band set through XML configuration. The dashboard statistics are run over the first 14
 * days before any anomaly query, since the query compares new executions with those baselines.
 * anomalies() reduces the results to a map from hour of the period to total/delta/over. A second
 * test round-trips one AnomalyTimeUnitResult through its XML configuration.
 */
package zalmerio.eye.reports.anomaly;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.impl.MinAnomalyTimeUnitResultLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeFrameResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.admin.StatisticsManagerTest;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

/**
 * Hourly event counts of a log checked against the baselines learned from two earlier weeks
 * (mean 11, standard deviation 1 at 09:00): an hour is an anomaly when its count strays from its
 * mean by the number of standard deviations of the alert bands (by default 2 to 3, and 3 or more,
 * each with its risk; or the bands the logic's configuration sets).
 */
public class AnomalyDetectionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		/**
		 * FIRST is midnight UTC on a Monday, so hour index = (startTime - FIRST) / HOUR; for
		 * example day 14 at 09:00 is 14 * 24 + 9 = 345.
		 */
		static final long HOUR = 3600000L, DAY = 24 * HOUR, FIRST = 1704067200000L; // Monday 2024-01-01 UTC

		/** One day of hourly counts as the dashboard computation stores them: 1 an hour, nine at 09:00. */
		static File day(String log, int d, int nine) throws Exception
		{
			return StatisticsManagerTest.execution(log, FIRST + d * DAY, 1, 9, nine);
		}

		/**
		 * Keys the results by hour index in a TreeMap, so the printed order is by time whatever
		 * order the results come in; each value is total/delta/isOver with the doubles cut to
		 * longs.
		 */
		static String anomalies(MinAnomalyTimeUnitResultLogic logic, String log, List dirs)
		{
			AnomalyQuery query = new AnomalyQuery();
			query.setId(log);
			query.setName("app");
			query.setType("Log");
			query.setStatisticsDirs(dirs);
			AnomalyResults results = logic.computeAnomaly(query);
			TreeMap found = new TreeMap();
			for (AnomalyResult result : results.getMemberResults())
				for (Object frame : result.getTimeFrameResults().values())
					for (Object o : ((AnomalyTimeFrameResult) frame).getTimeUnitResults().values())
					{
						AnomalyTimeUnitResult unit = (AnomalyTimeUnitResult) o;
						found.put((unit.getStartTime() - FIRST) / HOUR, (long) unit.getTotal() + "/" + (long) unit.getDelta() + "/" + unit.isOver());
					}
			return found.toString();
		}

		public static void main(String[] args) throws Exception
		{
			String log = SiteTestLogs.addLog("app", "app.log", null);
			// Days alternate 10 and 12 events at 09:00 (d % 2 * 2 adds 2 on odd days), which gives
			// the baseline mean 11 and a deviation of 1 from it on every day.
			for (int d = 0; d < 14; d++)
				day(log, d, 10 + d % 2 * 2);
			HashSet members = new HashSet();
			members.add("Log_" + log);
			// Learns the baselines from these 14 days only; the executions added later are passed
			// to the query as statistics dirs instead.
			StatisticsManager.getInstance().runStatistics(new JobStatus(), members, FIRST, FIRST + 14 * DAY);

			// the third week: 30 events on Monday at 09:00, 13 on Tuesday, 11 on Wednesday, 8 on Thursday
			List week = new ArrayList();
			int[] nine = { 30, 13, 11, 8 };
			for (int d = 0; d < nine.length; d++)
				week.add(day(log, 14 + d, nine[d]));
			// Of hours 345 (30), 369 (13), 393 (11) and 417 (8), only 393, which is exactly on the
			// mean, is missing from the expected output.
			System.out.println("default=" + anomalies(new MinAnomalyTimeUnitResultLogic(), log, week));

			StatisticsTimeUnitResult base = new StatisticsTimeUnitResult();
			base.setMean(11);
			base.setStandardDeviation(1);
			StringBuilder alerts = new StringBuilder();
			// Against mean 11 and deviation 1: 30 is 19 deviations away (deviation3), 13 is
			// exactly 2 (deviation2, so the lower bound is inclusive), 8 is exactly 3 below
			// (deviation3) and 12 is 1 away (no alert, printed as "-").
			for (int value : new int[] { 30, 13, 8, 12 })
			{
				StatisticsTimeUnitResult unit = new StatisticsTimeUnitResult();
				unit.setMean(value);
				AnomalyAlert alert = new MinAnomalyTimeUnitResultLogic().getAnomalyAlert(unit, base);
				alerts.append(alert == null ? "-" : alert.getKey() + ":" + alert.getRiskWeight()).append(' ');
			}
			System.out.println("alerts=" + alerts.toString().trim());

			// a band of 5 standard deviations or more, above the mean only
			MinAnomalyTimeUnitResultLogic configured = new MinAnomalyTimeUnitResultLogic();
			// One band from 5 deviations up, with toDevFactor -1 and negative false, replaces the
			// default bands.
			configured.setConfiguration(XMLUtil.parseString("<AnomaliesComputationLogic classKey=\"" + configured.getClass().getName() + "\" id=\"five\">"
					+ "<AnomalyAlertDefinition classKey=\"zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition\" alertKey=\"far\" group=\"default\""
					+ " fromDevFactor=\"5\" toDevFactor=\"-1\" alertText=\"far off\" negative=\"false\" risk=\"3\"/></AnomaliesComputationLogic>"));
			List again = new ArrayList();
			// The fourth week starts on day 21, so the same counts fall at hour 21 * 24 + 9 = 513
			// and later, apart from the third week's hours.
			for (int d = 0; d < nine.length; d++)
				again.add(day(log, 21 + d, nine[d]));
			// Only 30 (19 deviations above) stays: 13 is only 2 deviations away and 8 is below the
			// mean, which this band skips.
			System.out.println("configured=" + anomalies(configured, log, again));
			System.exit(0);
		}
	}

	@Test
	public void hoursStrayingFromTheirMeanAreAnomalies() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// UTC makes FIRST a local midnight, so 09:00 lands at hour index 9 of each day.
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Scenario.class);
		// hour of the period: count / distance from the mean / above it
		assertEquals(out, "{345=30/19/true, 369=13/2/true, 417=8/3/false}", TestProduct.value(out, "default"));
		assertEquals(out, "deviation3:2.0 deviation2:1.0 deviation3:2.0 -", TestProduct.value(out, "alerts"));
		assertEquals(out, "{513=30/19/true}", TestProduct.value(out, "configured"));
	}

	@Test
	public void savedHourKeepsItsIdNameTypeAndCount() throws Exception
	{
		// Id, name, type and total are written into an XML document by getConfiguration and read
		// into a second instance by setConfiguration; the total comes back as the double 30.0.
		AnomalyTimeUnitResult unit = new AnomalyTimeUnitResult();
		unit.setId("app");
		unit.setName("app.log");
		unit.setType("Log");
		unit.setTotal(30);
		AnomalyTimeUnitResult loaded = new AnomalyTimeUnitResult();
		loaded.setConfiguration(unit.getConfiguration(XMLUtil.buildXml()));
		assertEquals("app app.log Log 30.0", loaded.getId() + " " + loaded.getName() + " " + loaded.getType() + " " + loaded.getTotal());
	}
}

package zalmerio.eye.computation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.knowledge.PatternSuggestionTest;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

/**
 * The dashboard computation of one log (LogComputationUnit over the aggregation of the log's
 * records), from just behind the licence check that guards reading the records: the log's events
 * counted over the period, per time slot, per filter and per match of the knowledge base, and aggregated by hours, days,
 * weeks and months, with the anomalies of the log's statistics.
 */
public class LogComputationUnitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the log as the site opens it, its records read from just behind the licence check */
	public static class BehindLicence extends LogBrowsingManager
	{
		protected RecordsMaskTableModel getEntries0(LinearDataQuery query)
		{
			return createTableModel(getRecordsResult(query), getRecordMask(), getCustomizationManager(), null);
		}
	}

	/** Adds to the log a filter of its errors (level ERROR), "errors". */
	public static FilterCollection errors(LogBrowsingManager lbm)
	{
		FilterCollection errors = new FilterCollection();
		errors.setId("errors");
		StringFilter filter = new StringFilter();
		filter.setIndexing(lbm.getRecordMask());
		filter.setColIndex(1);
		filter.addField(new FilterField("ERROR", false, false));
		errors.addFilter(filter);
		lbm.getFilterManager().addFilterCollection(errors);
		return errors;
	}

	/** The computation unit of the log, its records read from just behind the licence check. */
	public static LogComputationUnit unit(String id) throws Exception
	{
		LogComputationUnit unit = (LogComputationUnit) SiteManagment.getInstance().getLogBrowserManager(id).createComputationUnit(null);
		unit.lbm = new BehindLicence();
		unit.lbm.setConfiguration(SiteManagment.getInstance().getBrowserElem(id));
		return unit;
	}

	/** The query of the hour 10:00-11:00 of 2024-01-01 by quarters. */
	public static ComputationQuery quarters() throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ComputationQuery q = new ComputationQuery();
		q.setStartTime(f.parse("2024-01-01 10:00").getTime());
		q.setEndTime(f.parse("2024-01-01 11:00").getTime());
		q.setSteps(15 * 60000L);
		return q;
	}

	public static class Compute
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			LogComputationUnit unit = unit(id);
			errors(unit.lbm);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			ComputationResults r = unit.compute(quarters());
			System.out.println("total=" + r.getTotal());
			StringBuilder sb = new StringBuilder();
			ComputationResults[] slots = r.getResultsOverTime();
			for (int i = 0; i < slots.length; i++)
				sb.append(f.format(new java.util.Date(slots[i].getStartTime())).substring(11)).append(':').append(slots[i].getTotal()).append(' ');
			System.out.println("slots=" + sb.toString().trim());
			ComputationResults[] members = ((LogComputationResults) r).getMembersResults();
			for (int i = 0; i < members.length; i++)
				System.out.println("member " + members[i].getId() + "=" + members[i].getTotal() + (members[i].getResultsOverTime().length > 0
						? " " + f.format(new Date(members[i].getResultsOverTime()[0].getStartTime())).substring(11) : ""));
			System.out.println("knowledge=" + r.getTotalKnowledgeEvents());
			// the aggregated executions of the log
			for (String aggType : new String[] { "hourly", "daily", "weekly", "monthly" })
			{
				ExecutionResult[] executions = ComputationExecutionManager.getInstance().getExecutionInfo(1, id, aggType).getAllExecutionResults();
				StringBuilder e = new StringBuilder();
				for (int i = 0; i < executions.length; i++)
					e.append(f.format(new Date(executions[i].getStartTime()))).append('-').append(f.format(new Date(executions[i].getEndTime())))
							.append(':').append(LogComputationHelper.loadLogComputationResultsByExecutionId(1, id, executions[i].getExecutionId(), aggType)
									.getTotal()).append(' ');
				System.out.println("executions " + aggType + "=" + e.toString().trim());
			}
			System.exit(0);
		}
	}

	/** Computes the hour 10:00 in four runs of a quarter each, with hour merging on (with an argument, by the helper after the runs). */
	public static class MergeHour
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
			long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-01 10:00").getTime();
			for (int i = 0; i < 4; i++)
			{
				LogComputationUnit unit = unit(id);
				ComputationQuery q = new ComputationQuery();
				q.setStartTime(start + i * 15 * 60000L);
				q.setEndTime(q.getStartTime() + 15 * 60000L);
				q.setSteps(15 * 60000L);
				q.setMergeHourResults(args.length == 0);
				unit.compute(q);
				q.setMergeHourResults(true);
				if (args.length > 0 && i == 3)
					LogComputationHelper.mergeLogExecutions(1, q, id, 1);
			}
			ExecutionResult[] executions = ComputationExecutionManager.getInstance().getExecutionInfo(1, id).getAllExecutionResults();
			StringBuilder e = new StringBuilder();
			for (int i = 0; i < executions.length; i++)
				e.append(f.format(new Date(executions[i].getStartTime()))).append('-').append(f.format(new Date(executions[i].getEndTime())))
						.append(executions[i].isDirty() ? " dirty " : " ");
			System.out.println("executions=" + e.toString().trim());
			System.exit(0);
		}
	}

	/**
	 * The hour 14:00 of six Mondays computed in turn, up to 2024-01-01, then the hour 15:00 of that
	 * day: each run takes in the statistics that the runs before it stored and compares their hours
	 * with the log's base statistics.
	 */
	public static class Anomalies
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			long hour = 3600000L, last = 1704117600000L; // 2024-01-01 14:00 UTC
			for (int w = 5; w >= 0; w--)
				unit(id).compute(query(last - w * 7 * 24 * hour, hour));
			unit(id).compute(query(last + hour, hour));
			StatisticsResults base = StatisticsManager.getInstance().getStatisticsResultsById(id);
			System.out.println("mean=" + (base == null ? null : ((StatisticsTimeUnitResult) base.getResultByKey("5").getTimeUnitResults().get("DOW:2*;*H:14")).getMean()));
			SimpleDateFormat f = new SimpleDateFormat("HH:mm");
			for (String aggType : new String[] { "hourly", "daily" })
			{
				ExecutionResult[] executions = ComputationExecutionManager.getInstance().getExecutionInfo(1, id, aggType).getAllExecutionResults();
				for (int i = 0; i < executions.length; i++)
				{
					ComputationResults r = LogComputationHelper.loadLogComputationResultsByExecutionId(1, id, executions[i].getExecutionId(), aggType);
					if (r == null || r.getEndTime() <= last)
						continue;
					// the log's anomalies, its slots (events/anomalies) and its anomaly results
					StringBuilder sb = new StringBuilder().append(r.getTotalAnomalyEvents());
					ComputationResults[] slots = r.getResultsOverTime();
					for (int j = 0; j < slots.length; j++)
						sb.append(' ').append(f.format(new Date(slots[j].getStartTime()))).append(':').append(slots[j].getTotal()).append('/').append(slots[j].getTotalAnomalyEvents());
					ComputationResults[] members = ((LogComputationResults) r).getMembersResults();
					for (int j = 0; j < members.length; j++)
						if ("deviation".equals(members[j].getId()))
							sb.append(" deviation:").append(members[j].getTotal());
					System.out.println(aggType + "=" + sb);
				}
			}
			// the dashboard's load of 2023-11-01 to 2024-02-01 by weeks: its total and its weeks
			HealthReportRuntimeQuery q = DashboardDataManager.createReportRuntimeQuery(1698796800000L, 1706745600000L, null, null, null, null);
			q.setType(1);
			q.setSteps(7 * 24 * hour);
			ComputationResults weeks = ComputationResultsHelper.loadLogResults(q, id);
			StringBuilder sb = new StringBuilder().append(weeks.getTotal());
			for (ComputationResults slot : weeks.getResultsOverTime())
				sb.append(' ').append(slot.getTotal());
			System.out.println("weeks=" + sb);
			System.exit(0);
		}
	}

	/** The dashboard's query (the shipped step, 5 minutes) of the period from start. */
	public static ComputationQuery query(long start, long length)
	{
		ComputationQuery q = new ZalmeRioDashboardMultiJobBuilder() { ComputationQuery query() { return createDashboardQuery(); } }.query();
		q.setStartTime(start);
		q.setEndTime(start + length);
		return q;
	}

	/** A product root with the log app.log of events from 14:00 of six Mondays: 2 on each of the first five, 30 on 2024-01-01; one at 15:10 that day. */
	public static File anomalies(File dir) throws Exception
	{
		File root = TestProduct.make(dir);
		String[] mondays = { "2023-11-27", "2023-12-04", "2023-12-11", "2023-12-18", "2023-12-25", "2024-01-01" };
		StringBuilder lines = new StringBuilder();
		for (int w = 0; w < mondays.length; w++)
			for (int i = 0; i < (w == 5 ? 30 : 2); i++)
				lines.append(String.format("%s 14:%02d:00 [INFO] event %d%n", mondays[w], i, i));
		lines.append("2024-01-01 15:10:00 [INFO] event 30\n");
		TestProduct.write(root, "logs/app.log", lines.toString());
		return root;
	}

	/** A product root with the log app.log of 14 events from 10:00, one each three minutes (two of them OutOfMemoryErrors). */
	public static File root(File dir) throws Exception
	{
		File root = TestProduct.make(dir);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 14; i++)
			lines.append(String.format("2024-01-01 10:%02d:00 [%s] event %d%s%n", i * 3, i % 2 == 0 ? "INFO" : "ERROR", i, i == 7 || i == 9 ? " OutOfMemoryError" : ""));
		TestProduct.write(root, "logs/app.log", lines.toString());
		return root;
	}

	@Test
	public void findsTheAnomaliesOfTheLogsStatistics() throws Exception
	{
		String out = TestProduct.run(anomalies(tmp.getRoot()), new String[] { "-Duser.timezone=UTC" }, Anomalies.class);
		// the base statistics of the runs' own statistics executions: the mean of Monday 14:00, each
		// hour one value (not each 5-minute slot)
		assertEquals(out, "6.666666666666667", TestProduct.value(out, "mean"));
		// 2024-01-01: one anomaly, the 30 events of 14:00, counted by the log and by that hour (taken
		// in by the run of 15:00 with its first slot holding events, 15:10)
		assertEquals(out, "1 14:00:30/1 15:00:1/0 deviation:1", TestProduct.value(out, "hourly"));
		assertEquals(out, "1", TestProduct.value(out, "daily").split(" ")[0]);
	}

	@Test
	public void showsADaysAnomalyInTheSlotOfItsEvents() throws Exception
	{
		String out = TestProduct.run(anomalies(tmp.getRoot()), new String[] { "-Duser.timezone=UTC" }, Anomalies.class);
		// 2024-01-01 by days: one slot, cut to the log's period as its events' slot is
		assertEquals(out, "1 14:00:31/1 deviation:1", TestProduct.value(out, "daily"));
	}

	@Test
	public void countsEachEventOnceInTheWeeksOfTheDashboard() throws Exception
	{
		String out = TestProduct.run(anomalies(tmp.getRoot()), new String[] { "-Duser.timezone=UTC" }, Anomalies.class);
		// the 41 events once: the period's part-weeks, read from the days' executions, take no events of other days
		assertEquals(out, "41 2 2 2 2 2 31", TestProduct.value(out, "weeks"));
	}

	@Test
	public void mergesTheRunsOfAnHourPastIntoOne() throws Exception
	{
		// the quarters after the last event (10:39) were a step and more ago: no event may still come
		String out = TestProduct.run(root(tmp.getRoot()), MergeHour.class);
		assertEquals(out, "10:00:00.000-10:59:59.999", TestProduct.value(out, "executions"));
		out = TestProduct.run(root(tmp.newFolder()), MergeHour.class, "helper");
		assertEquals(out, "10:00:00.000-10:59:59.999", TestProduct.value(out, "executions"));
	}

	@Test
	public void countsTheLogsEventsOverTimeAndPerFilter() throws Exception
	{
		// 5 events in the first two quarters, 4 in the third
		File root = root(tmp.getRoot());
		PatternSuggestionTest.knowledge(root);
		String out = TestProduct.run(root, Compute.class);
		assertEquals(out, "14", TestProduct.value(out, "total"));
		// a quarter takes the events from its start to just before its end; the last quarter has none
		assertEquals(out, "10:00:5 10:15:5 10:30:4", TestProduct.value(out, "slots"));
		// the events of the log's filter
		assertEquals(out, "7", TestProduct.value(out, "member errors"));
		// the knowledge base's matches (two OutOfMemoryError events at 10:21 and 10:27), over time by the steps
		assertEquals(out, "2 10:15", TestProduct.value(out, "member Out of memory"));
		assertEquals(out, "2", TestProduct.value(out, "knowledge"));
		// the hours of the day and the months of the year, all 14 events (the hour is long past: none
		// kept apart as dirty, none counted twice)
		assertEquals(out, "2024-01-01 00:00-2024-01-01 23:59:14", TestProduct.value(out, "executions hourly"));
		assertTrue(out, TestProduct.value(out, "executions monthly").contains("2024-01-01 00:00-2024-12-31 23:59:14"));
		// the days of the month and the weeks of the year
		assertTrue(out, TestProduct.value(out, "executions daily").contains("2024-01-01 00:00-2024-01-31 23:59:14"));
		assertTrue(out, TestProduct.value(out, "executions weekly").contains("2024-01-01 00:00-2024-12-31 23:59:14"));
	}
}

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
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The dashboard computation of one log (LogComputationUnit over the aggregation of the log's
 * records), from just behind the licence check that guards reading the records: the log's events
 * counted over the period, per time slot and per filter, and aggregated by hours and months.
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

	public static class Compute
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			LogComputationUnit unit = (LogComputationUnit) SiteManagment.getInstance().getLogBrowserManager(id).createComputationUnit(null);
			unit.lbm = new BehindLicence();
			unit.lbm.setConfiguration(SiteManagment.getInstance().getBrowserElem(id));
			// a filter of the log: its errors
			FilterCollection errors = new FilterCollection();
			errors.setId("errors");
			StringFilter filter = new StringFilter();
			filter.setIndexing(unit.lbm.getRecordMask());
			filter.setColIndex(1);
			filter.addField(new FilterField("ERROR", false, false));
			errors.addFilter(filter);
			unit.lbm.getFilterManager().addFilterCollection(errors);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			ComputationQuery q = new ComputationQuery();
			q.setStartTime(f.parse("2024-01-01 10:00").getTime());
			q.setEndTime(f.parse("2024-01-01 11:00").getTime());
			q.setSteps(15 * 60000L);
			ComputationResults r = unit.compute(q);
			System.out.println("total=" + r.getTotal());
			StringBuilder sb = new StringBuilder();
			ComputationResults[] slots = r.getResultsOverTime();
			for (int i = 0; i < slots.length; i++)
				sb.append(f.format(new java.util.Date(slots[i].getStartTime())).substring(11)).append(':').append(slots[i].getTotal()).append(' ');
			System.out.println("slots=" + sb.toString().trim());
			ComputationResults[] members = ((LogComputationResults) r).getMembersResults();
			for (int i = 0; i < members.length; i++)
				System.out.println("member " + members[i].getId() + "=" + members[i].getTotal());
			// the aggregated executions of the log
			for (String aggType : new String[] { "hourly", "monthly" })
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

	@Test
	public void countsTheLogsEventsOverTimeAndPerFilter() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		StringBuilder lines = new StringBuilder();
		// 14 events from 10:00, one each three minutes: 5 in the first two quarters, 4 in the third
		for (int i = 0; i < 14; i++)
			lines.append(String.format("2024-01-01 10:%02d:00 [%s] event %d%n", i * 3, i % 2 == 0 ? "INFO" : "ERROR", i));
		TestProduct.write(root, "logs/app.log", lines.toString());
		String out = TestProduct.run(root, Compute.class);
		assertEquals(out, "14", TestProduct.value(out, "total"));
		// a quarter takes the events from its start to just before its end; the last quarter has none
		assertEquals(out, "10:00:5 10:15:5 10:30:4", TestProduct.value(out, "slots"));
		// the events of the log's filter
		assertEquals(out, "7", TestProduct.value(out, "member errors"));
		// the hours of the day and the months of the year, of the events up to the last one (the
		// events after it may still come: kept apart as dirty)
		assertTrue(out, TestProduct.value(out, "executions hourly").contains("2024-01-01 00:00-2024-01-01 23:59:14"));
		assertTrue(out, TestProduct.value(out, "executions monthly").contains("2024-01-01 00:00-2024-12-31 23:59:14"));
	}
}

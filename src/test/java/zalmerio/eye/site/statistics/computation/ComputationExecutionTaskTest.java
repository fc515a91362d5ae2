/*
 * Checks the dashboard computation task and its maintenance task, each scenario in a separate JVM.
 * Run seeds two logs, only one of them used in the dashboard, with an old execution, a recent
 * execution and a serialized result file each. It then calls the task, its serialized-result
 * clean-up and the maintenance task, and finally builds and queues the dashboard job the task
 * would run and sums what that job computed. Scheduled starts the web application and fires the
 * task's scheduled job the way the scheduler does. Each main prints key=value lines that the tests
 * parse and ends its JVM with System.exit.
 */
package zalmerio.eye.site.statistics.computation;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorExecutionManager;
import zalmerio.eye.computation.impl.LogComputationHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The dashboard computation task (refused by the licence; from just behind the check, its run of
 * the dashboard jobs and its clean-up of a run's serialized results) and the maintenance task that
 * removes old executions.
 */
public class ComputationExecutionTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Run
	{
		/**
		 * Lists the names of the log's type-1 executions, separated by spaces; a null array gives
		 * an empty string.
		 */
		static String executions(String logId)
		{
			ExecutionResult[] results = ComputationExecutionManager.getInstance().getExecutionResults(
					new ComputationExecutionQuery(1, "Log", logId, null), null);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; results != null && i < results.length; i++)
				sb.append(results[i].getName()).append(' ');
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			// app is used in the dashboard, while other opts out with useInDashboard false. The
			// printed results show that both the clean-up and the maintenance touch only app.
			String app = SiteTestLogs.addPagedLog("app", "app.log", null);
			String other = SiteTestLogs.addLog("other", "other.log", "useInDashboard=\"false\"");
			ComputationExecutionManager mgr = ComputationExecutionManager.getInstance();
			long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
			for (String id : new String[] { app, other })
			{
				// The old execution ended nine days ago, which is past the five-day deletion
				// interval the test configures; the recent one ended an hour ago.
				mgr.addExecutionResult(1, id, new ExecutionResult("e1", "old", "health", null, now - 10 * day, now - 9 * day));
				mgr.addExecutionResult(1, id, new ExecutionResult("e2", "recent", "health", null, now - 2 * 3600000, now - 3600000));
				File dir = new File(mgr.getBaseDir(1, id), "computationExecutions");
				dir.mkdirs();
				// A serialized result of run 77, named by the run id followed by Ser.gz, for the
				// clean-up call below.
				new File(dir, "77Ser.gz").createNewFile();
			}

			ComputationExecutionTask task = new ComputationExecutionTask();
			task.execute();
			// The licence refuses the run, so no monitor execution is recorded and the last
			// timestamp stays at or below zero.
			System.out.println("refused=" + (mgr.getLastMonitorExecutionTimestamp() <= 0));
			// Removes run 77's file for dashboard logs only, which is why the output is false for
			// app and true for other.
			task.deleteComputationExecutionSearlizedResults("77");
			System.out.println("serialized=" + new File(mgr.getBaseDir(1, app), "computationExecutions/77Ser.gz").exists() + ","
					+ new File(mgr.getBaseDir(1, other), "computationExecutions/77Ser.gz").exists());

			// Removes app's old execution but keeps both of other's, so the printout shows
			// "recent" for app and "old recent" for other.
			new ComputationExecutionMaintenanceTask().execute();
			System.out.println("app=" + executions(app));
			System.out.println("other=" + executions(other));

			// the task's computation run, from just behind its check: the dashboard group job of
			// the monitored members over the default time rule (the last 30 days), queued
			ComputationConfiguration conf = ComputationConfiguration.getInstance();
			DateFilter ddf = (DateFilter) conf.getDefaultExecutionTimeRule().getByName("DateFilter").get(0);
			// Applies the task's rounding to the default rule's date filter before recomputing its
			// minimum, so the job's span starts where the task's own run would start.
			ddf.setRoundMilliseconds(ComputationExecutionTask.MS_TO_ROUND);
			ddf.updateMinTime();
			ZalmeRioDashboardMultiJobBuilder builder = new ZalmeRioDashboardMultiJobBuilder();
			builder.setStartTime(ddf.getMinDate().getTime());
			builder.setEndTime(ddf.getMaxDate().getTime());
			builder.setComputationExecutionId("88");
			builder.setMembersOnly(mgr.getMonitoredMembers(conf));
			builder.setHostsOnly(mgr.getMonitoredHosts(conf));
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			ZalmeRioJobsManager.getInstance().addJob(job);
			// Polls for at most 60 seconds (600 waits of 100 ms). If the job is still running
			// after that, the total read below can come out short.
			for (int i = 0; i < 600 && !job.isJobCompleted(); i++)
				Thread.sleep(100);
			// Sums the totals of every stored execution of app; an execution whose results load as
			// null adds zero.
			ExecutionResult[] runs = ComputationExecutionManager.getInstance().getExecutionInfo(1, app).getAllExecutionResults();
			long total = 0;
			for (ExecutionResult r : runs)
			{
				ComputationResults results = LogComputationHelper.loadLogComputationResultsByExecutionId(1, app, r.getExecutionId(), null);
				total += results == null ? 0 : results.getTotal();
			}
			System.out.println("computed=" + total);
			System.exit(0);
		}
	}

	/** The started server: the shipped schedule of the task, and its job run as Quartz runs it. */
	public static class Scheduled
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp();
			long now = System.currentTimeMillis();
			long next = ComputationMonitorExecutionManager.getInstance().getNextExecutionTime();
			// Prints true only if the next run falls on a quarter-hour boundary, later than now
			// and no more than 15 minutes ahead.
			System.out.println("next=" + (next % (15 * 60000L) == 0 && next > now && next <= now + 15 * 60000L));
			((ActionJob) ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("healthMonitor").getDetails().getXpoJob()).execute();
			// The task registered as healthMonitor is a ComputationExecutionTask, and running its
			// job still records no monitor execution.
			System.out.println("refused=" + XpoTaskManager.getInstance().getXpoTaskById("healthMonitor").getClass().getSimpleName() + " "
					+ (ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp() <= 0));
			System.exit(0);
		}
	}

	@Test
	public void theStartedServerSchedulesTheComputationEveryQuarterHour() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		// The web application is added first because Scheduled starts it to read the shipped
		// schedule.
		String out = TestProduct.run(root, Scheduled.class);
		// the health job the computation's configuration names, next at the coming quarter hour
		assertEquals(out, "true", TestProduct.value(out, "next"));
		// its run stops at the licence check (its run from just behind the check: the test below)
		assertEquals(out, "ComputationExecutionTask true", TestProduct.value(out, "refused"));
	}

	@Test
	public void cleansUpRunsAndRemovesOldExecutionsOfDashboardLogs() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// executions older than 5 days are removed
		TestProduct.write(root, "conf/general/computationConfig.xml",
				"<ComputationConfig dataDeletionInterval=\"5\" dataDeletionIntervalUnit=\"5\" dataDeletionGracePeriod=\"0\"/>");
		// three events of three days ago, read from just behind the log paging's check
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Three days back falls inside the 30-day default time rule the run uses, so all three
		// lines are counted.
		long then = System.currentTimeMillis() - 3 * 24 * 3600000L;
		TestProduct.write(root, "logs/app.log", f.format(then) + " [INFO] a\n" + f.format(then + 60000) + " [ERROR] b\n"
				+ f.format(then + 120000) + " [INFO] c\n");
		String out = TestProduct.run(root, Run.class);
		assertEquals(out, "true", TestProduct.value(out, "refused"));
		// app's file was removed; other's file remains because other is not in the dashboard.
		assertEquals(out, "false,true", TestProduct.value(out, "serialized"));
		assertEquals(out, "recent", TestProduct.value(out, "app"));
		assertEquals(out, "old recent", TestProduct.value(out, "other"));
		// the run counted the three events of the log
		assertEquals(out, "3", TestProduct.value(out, "computed"));
	}
}

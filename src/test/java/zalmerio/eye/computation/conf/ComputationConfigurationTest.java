/*
 * Loads the computation settings from the shipped file overlaid by the user file, then changes
 * three of them, saves, and reads them back through new instances. The test writes
 * healthReportJobId and dataDeletionInterval=30 in the shipped file, and complete and 7 in the
 * user file, so the loaded line must show the user values winning. The scenario also asks the
 * monitor execution manager when the health job, scheduled every 15 minutes, runs next. It waits
 * first for the missed run to pass, then checks the answer three ways.
 */
package zalmerio.eye.computation.conf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorExecutionManager;

/**
 * The computation settings: the shipped file with the user's overlay over it, and the user's
 * changes saved to the overlay and read back on the next start; when the health job the settings
 * name runs next.
 */
public class ComputationConfigurationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Settings
	{
		static String show(ComputationConfiguration c)
		{
			// Joins the job id, the missing-data policy and the deletion interval, the three
			// values the test compares before and after the save.
			return c.getHealthReportJobId() + "," + c.getMissingDataUserPolicy() + "," + c.getDataDeletionInterval();
		}

		public static void main(String[] args) throws Exception
		{
			ComputationConfiguration c = ComputationConfiguration.getInstance();
			System.out.println("loaded=" + show(c));
			c.setMissingDataUserPolicy(ComputationConfiguration.MISSING_DATA_USER_POLICY_IGNORE);
			c.setDataDeletionInterval(14);
			c.setMergeHourResults(false);
			c.save();
			// A new instance re-reads both files, so the values seen here are the ones save wrote,
			// not the ones held in memory.
			System.out.println("reloaded=" + show(new ComputationConfiguration()));
			System.out.println("mergeHours=" + new ComputationConfiguration().isMergeHourResults());
			// when the health job (every 15 minutes) runs next, by its trigger and by its intervals
			ComputationMonitorExecutionManager monitor = ComputationMonitorExecutionManager.getInstance();
			long now = System.currentTimeMillis();
			// the missed run fires at once; the scheduler then moves the trigger on
			for (int i = 0; i < 50 && monitor.getNextExecutionTime() < now; i++)
				Thread.sleep(100);
			long next = monitor.getNextExecutionTime();
			long toNext = monitor.getTimeToNextExecution();
			// The first value checks that next is a multiple of 900,000 ms, lies after now, and is
			// at most 15 minutes ahead. The second checks that now plus the time to next is within
			// 1.5 s of it. The third is whether the monitor is active.
			System.out.println("next=" + (next % (15 * 60000L) == 0 && next > now && next <= now + 15 * 60000L) + " " + (Math.abs(now + toNext - next) < 1500)
					+ " " + monitor.isActive());
			System.exit(0);
		}
	}

	@Test
	public void theUsersSettingsOverlayTheShippedOnes() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/computationConfig.xml",
				"<ComputationConfig healthReportJobId=\"health\" dataDeletionInterval=\"30\"/>");
		TestProduct.write(root, "conf/general/computationConfig.user.xml", "<ComputationConfig missingDataUserPolicy=\"complete\" dataDeletionInterval=\"7\"/>");
		// The trigger fires every 15 minutes from start date 0, so its start is in the past;
		// misfireInstruction 1 is what the scenario's wait for the missed run relies on.
		TestProduct.write(root, "conf/automation/scheduler.xml", "<Scheduler><ScheduleOp state=\"1\"><JobDetails id=\"health\" name=\"Health\""
				+ " jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\"><JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" actionId=\"health\"/>"
				+ "</JobDetails><Trigger classKey=\"zalmerio.eye.scheduler.XpoCronTrigger\" name=\"health\" group=\"DEFAULT\" jobName=\"health\""
				+ " jobGroup=\"DEFAULT\" cronexp=\"0 0/15 * * * ?\" startDate=\"0\" misfireInstruction=\"1\"/></ScheduleOp></Scheduler>");
		String out = TestProduct.run(root, Settings.class);
		assertEquals(out, "health,complete,7", TestProduct.value(out, "loaded"));
		assertEquals(out, "health,ignore,14", TestProduct.value(out, "reloaded"));
		// a flag the user turned off stays off
		assertEquals(out, "false", TestProduct.value(out, "mergeHours"));
		// after the missed run (its start lies in the past), the next quarter hour, by the scheduler
		// and as counted from the job's intervals
		assertEquals(out, "true true true", TestProduct.value(out, "next"));
	}
}

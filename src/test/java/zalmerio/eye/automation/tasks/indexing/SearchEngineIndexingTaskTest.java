/*
 * Runs the Scenario main through TestProduct.run and asserts on the name=value lines it prints.
 * The scenario registers a log that uses indexing and runs the delta task the way a schedule
 * would, through an ActionJob, then prints whether the log got indexed. It then calls executeJobs
 * on the same task, fetched by id from the task manager, and polls until the jobs it queued have
 * indexed the log. The test writes the task with id delta into conf/automation/xpotasks.xml before
 * the run, so the id the job and the lookup use must match that file.
 */
package zalmerio.eye.automation.tasks.indexing;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The indexing schedule's task (delta indexing of the logs that use indexing): run as a schedule
 * runs it (an ActionJob of the task) it is refused by the licence stand-in; from just behind its
 * check it queues the indexing jobs, which the jobs manager runs.
 */
public class SearchEngineIndexingTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// The useIndexing attribute is what puts this log among the logs the indexing task
			// covers.
			String app = SiteTestLogs.addLog("app", "app.log", "useIndexing=\"true\"");
			IndexedObject log = new IndexedObject(app);
			ActionJob job = new ActionJob();
			job.setActionrId("delta");
			// The value printed here is expected to be false: the run through the job leaves the
			// log unindexed.
			job.execute();
			System.out.println("scheduled=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(log));

			((SearchEngineIndexingTask) XpoTaskManager.getInstance().getXpoTaskById("delta")).executeJobs();
			// The jobs are only queued by executeJobs and run later, so this polls every 100 ms
			// for at most 300 tries, about 30 s, and stops as soon as the log reads as indexed.
			for (int i = 0; i < 300 && !SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(log); i++)
				Thread.sleep(100);
			System.out.println("behind=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(log));
			// System.exit ends the process even if threads of the jobs manager are still alive.
			System.exit(0);
		}
	}

	@Test
	public void indexesTheLogsOnTheIndexingSchedule() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout"));
		TestProduct.write(root, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"" + SearchEngineIndexingTask.class.getName()
				+ "\" id=\"delta\" name=\"Delta indexing\" isIncremental=\"true\" state=\"1\"/></XpoTaskManager>");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "false", TestProduct.value(out, "scheduled"));
		assertEquals(out, "true", TestProduct.value(out, "behind"));
	}
}

package zalmerio.eye.automation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.BlockingQueue;

/**
 * The worker that runs queued tasks, paused and resumed.
 */
public class TasksExecutionManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A paused worker, resumed just after it saw the pause and before it started waiting, then
	 * given a task: prints whether the task ran.
	 */
	public static class Resume
	{
		public static void main(String[] args) throws Exception
		{
			zalmerio.config.Configuration.getInstance();
			BlockingQueue q = new BlockingQueue(10);
			TasksExecutionManager.ExecutionThread t = TasksExecutionManager.getInstance().new ExecutionThread(q);
			t.setDaemon(true);
			t.pauseExecution();
			synchronized (t)
			{
				t.start();
				// the worker has left its run loop and stands at the lock it waits on
				while (t.getState() != Thread.State.BLOCKED)
					Thread.sleep(10);
				t.executeTasks();
			}
			final CountDownLatch ran = new CountDownLatch(1);
			q.push(new XpoTask()
			{
				public void execute()
				{
					ran.countDown();
				}
			});
			System.out.println("ran=" + ran.await(10, TimeUnit.SECONDS));
			System.exit(0);
		}
	}

	@Test
	public void aWorkerResumedAsItPausesRunsTheNextTask() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Resume.class);
		assertTrue(out, out.contains("ran=true"));
	}
}

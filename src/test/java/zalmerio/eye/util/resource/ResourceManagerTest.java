package zalmerio.eye.util.resource;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * Background work run on the threads the resource manager grants, as the limits of
 * conf/general/resourceManager.xml set them; threads are given back when the work ends.
 */
public class ResourceManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A unit of work that records how many units run at the same time. */
	static class Work implements ResourceConsumer
	{
		static final AtomicInteger running = new AtomicInteger();
		static final AtomicInteger max = new AtomicInteger();
		static final AtomicInteger done = new AtomicInteger();

		public void run(ResourceConsumptionInfo info) throws Exception
		{
			max.accumulateAndGet(running.incrementAndGet(), Math::max);
			Thread.sleep(150);
			running.decrementAndGet();
			done.incrementAndGet();
		}

		public void stop()
		{
		}

		public void dispose()
		{
		}
	}

	/** Runs 6 units for consumer args[0] on the 6 threads asked for; with a host args[1], only asks. */
	public static class Run
	{
		public static void main(String[] args) throws Exception
		{
			if (args.length > 1)
			{
				ThreadsResourceRequest request = new ThreadsResourceRequest(args[0], 6);
				request.setHost(args[1]);
				System.out.println("host=" + ((ThreadsResource) ResourceManager.getInstance().getResource(request)).getNumberOfThreads());
				return;
			}
			SimpleResourceConsumersQueue queue = new SimpleResourceConsumersQueue();
			for (int i = 0; i < 6; i++)
				queue.push(new Work());
			new ThreadsUtilization(args[0], 6, queue).run();
			String key = "THREADS*;*" + args[0];
			System.out.println("result=" + Work.done + "," + Work.max + ","
					+ ResourceManager.getInstance().getResourceByKey(key));
		}
	}

	@Test
	public void threadsAreLimitedPerConsumerAndGivenBack() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/resourceManager.xml", "<ResourceManager>"
				+ "<ResourceLimitation classKey=\"zalmerio.eye.util.resource.ThreadsResourceLimitation\" consumer=\"indexer\" maxThreads=\"2\" maxThreadsPerHost=\"1\"/>"
				+ "<ResourceLimitation classKey=\"zalmerio.eye.util.resource.ThreadsResourceLimitation\" consumer=\"default\" maxThreads=\"3\"/>"
				+ "</ResourceManager>");
		String out = TestProduct.run(root, Run.class, "indexer");
		assertEquals(out, "6,2,null", TestProduct.value(out, "result"));
		// no limitation of its own: the request takes the default one
		out = TestProduct.run(root, Run.class, "reports");
		assertEquals(out, "6,3,null", TestProduct.value(out, "result"));
		// a host with no limitation of its own gets the per-host maximum
		out = TestProduct.run(root, Run.class, "indexer", "h1");
		assertEquals(out, "1", TestProduct.value(out, "host"));
	}
}

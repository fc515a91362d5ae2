package zalmerio.eye.scheduler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.TestProduct;

/**
 * The schedules of conf/automation/scheduler.xml run by Quartz: an ActionJob fires and runs its
 * automation task (a URL task pinging a server on loopback).
 */
public class SchedulerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			final List<String> hits = new ArrayList<String>();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				synchronized (hits)
				{
					hits.add(exchange.getRequestURI().getPath());
					hits.notifyAll();
				}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
			File root = new File(".");
			TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.http.HttpAccount\""
					+ " id=\"web\" name=\"web\" Url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/ping\"/></AddressBook>");
			TestProduct.write(root, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.url.URLTask\""
					+ " id=\"t1\" name=\"ping\" HttpAccountId=\"web\" state=\"1\"/></XpoTaskManager>");
			TestProduct.write(root, "conf/automation/scheduler.xml", "<Scheduler><ScheduleOp state=\"1\">"
					+ "<JobDetails id=\"op1\" name=\"ping job\" jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\">"
					+ "<JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" actionId=\"t1\"/></JobDetails>"
					+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoSimpleTrigger\" name=\"op1\" group=\"DEFAULT\" jobName=\"op1\""
					+ " jobGroup=\"DEFAULT\" startDate=\"" + (System.currentTimeMillis() + 1000) + "\" repeatCount=\"0\" repeatInterval=\"1000\"/>"
					+ "</ScheduleOp></Scheduler>");

			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			System.out.println("op=" + mgr.getScheduedOp("op1").getDetails().getPresName());
			synchronized (hits)
			{
				long end = System.currentTimeMillis() + 20000;
				while (hits.isEmpty() && System.currentTimeMillis() < end)
					hits.wait(500);
			}
			System.out.println("hits=" + hits);
			server.stop(0);
			System.exit(0);
		}
	}

	@Test
	public void quartzFiresTheScheduledTask() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("ping job", TestProduct.value(out, "op"));
		assertEquals("[/ping]", TestProduct.value(out, "hits"));
	}
}

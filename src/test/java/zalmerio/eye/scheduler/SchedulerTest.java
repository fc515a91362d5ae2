/*
 * Exercises the Quartz-backed scheduler both in child JVMs and in-process. The first scenario
 * starts an HTTP server on a free loopback port and writes an address book, a URL task and a
 * one-shot schedule aimed at it. It then obtains the scheduling manager and waits up to twenty
 * seconds for the job to hit the server. The second scenario checks that both triggers of one
 * operation reach Quartz and that an empty configuration removes them. The remaining tests
 * round-trip triggers through XML and through JobBuilder without starting a scheduler.
 */
package zalmerio.eye.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronExpression;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.TestProduct;
import zalmerio.eye.scheduler.ui.JobBuilder;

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
			// Port 0 lets the system pick a free port; the address book below reads the real port
			// from getAddress, so the account URL points at this server.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// The handler runs on the server's thread: it records the path under the list's lock,
			// wakes the waiting main thread, then answers 200 with no body (length -1).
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
			// startDate is epoch milliseconds one second ahead and repeatCount is 0, so the
			// trigger fires once, shortly after the manager has loaded the file.
			TestProduct.write(root, "conf/automation/scheduler.xml", "<Scheduler><ScheduleOp state=\"1\">"
					+ "<JobDetails id=\"op1\" name=\"ping job\" jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\">"
					+ "<JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" actionId=\"t1\"/></JobDetails>"
					+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoSimpleTrigger\" name=\"op1\" group=\"DEFAULT\" jobName=\"op1\""
					+ " jobGroup=\"DEFAULT\" startDate=\"" + (System.currentTimeMillis() + 1000) + "\" repeatCount=\"0\" repeatInterval=\"1000\"/>"
					+ "</ScheduleOp></Scheduler>");

			// All three configuration files are written before this first call, so the manager
			// finds them when it loads.
			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			System.out.println("op=" + mgr.getScheduedOp("op1").getDetails().getPresName());
			synchronized (hits)
			{
				// The wait is bounded: if nothing arrives within 20 seconds the loop ends and hits
				// prints [], so the test fails instead of hanging; wait(500) releases the lock so
				// the handler can add a hit.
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

	/** an operation with two triggers, then a configuration without it */
	public static class TwoTriggers
	{
		public static void main(String[] args) throws Exception
		{
			// The text stops at name= so the two triggers differ only by name, "a" and "b"; both
			// start an hour ahead (3600000 ms), so neither fires during the run.
			String trigger = "<Trigger classKey=\"zalmerio.eye.scheduler.XpoSimpleTrigger\" group=\"DEFAULT\" jobName=\"op2\" jobGroup=\"DEFAULT\" startDate=\""
					+ (System.currentTimeMillis() + 3600000L) + "\" repeatCount=\"0\" repeatInterval=\"1000\" name=";
			TestProduct.write(new File("."), "conf/automation/scheduler.xml", "<Scheduler><ScheduleOp state=\"1\">"
					+ "<JobDetails id=\"op2\" name=\"two\" jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\">"
					+ "<JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" actionId=\"t1\"/></JobDetails>"
					+ trigger + "\"a\"/>" + trigger + "\"b\"/></ScheduleOp></Scheduler>");
			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			// Quartz's own scheduler is fetched from its repository by name, so the trigger counts
			// come from Quartz rather than from the manager's view.
			Scheduler quartz = SchedulerRepository.getInstance().lookup("XPLGSchedMgr");
			System.out.println("triggers=" + quartz.getTriggersOfJob("op2", "DEFAULT").length);
			// An empty Scheduler element holds no operations, so applying it is expected to
			// unschedule op2 along with both of its triggers.
			mgr.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<Scheduler/>"))).getDocumentElement(), false);
			System.out.println("after removal=" + quartz.getTriggersOfJob("op2", "DEFAULT").length);
			System.exit(0);
		}
	}

	@Test
	public void schedulesEveryTriggerAndUnschedulesARemovedOperation() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, TwoTriggers.class);
		assertEquals(out, "2", TestProduct.value(out, "triggers"));
		assertEquals(out, "0", TestProduct.value(out, "after removal"));
	}

	@Test
	public void aSavedSimpleTriggerKeepsItsStartAndEnd() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		XpoSimpleTrigger simple = new XpoSimpleTrigger();
		simple.setName("t");
		simple.setGroup("DEFAULT");
		simple.setJobName("op");
		simple.setJobGroup("DEFAULT");
		// Distinct, non-default start and end times show that both values survive getConfiguration
		// followed by setConfiguration on a new trigger.
		simple.setStartTime(new Date(1000000L));
		simple.setEndTime(new Date(2000000L));
		XpoSimpleTrigger loaded = new XpoSimpleTrigger();
		loaded.setConfiguration(simple.getConfiguration(doc));
		assertEquals(new Date(1000000L), loaded.getStartTime());
		assertEquals(new Date(2000000L), loaded.getEndTime());
	}

	/**
	 * Sends a cron expression through JobBuilder. The builder is filled from a one-trigger
	 * operation by updateFromOp, then buildXpoSchedOp makes a new operation, and the expression of
	 * its first trigger is returned.
	 */
	static String rebuild(String cron) throws Exception
	{
		XpoCronTrigger trigger = new XpoCronTrigger();
		trigger.setCronExpression(cron);
		XpoJobDetails details = new XpoJobDetails();
		details.setId("op");
		XpoScheduledOperation op = new XpoScheduledOperation();
		op.setDetails(details);
		op.getTriggers().add(trigger);
		JobBuilder builder = new JobBuilder(op);
		builder.updateFromOp();
		return ((XpoCronTrigger) builder.buildXpoSchedOp().getTriggers().get(0)).getCronExpression();
	}

	@Test
	public void rebuildsACronScheduleWithAMinuteListOrRange() throws Exception
	{
		// The six-field input comes back with a seventh field, "*", for the year.
		assertEquals("0 5,35 * * * ? *", rebuild("0 5,35 * * * ?"));
		// past the range's end, the next fire is in the next hour
		Calendar at = Calendar.getInstance();
		at.set(Calendar.MINUTE, 45);
		assertEquals(new CronExpression("0 10-40 * * * ?").getNextValidTimeAfter(at.getTime()),
				new CronExpression(rebuild("0 10-40 * * * ?")).getNextValidTimeAfter(at.getTime()));
	}

	@Test
	public void aScheduleWithoutAnEndDateDoesNotEnd() throws Exception
	{
		JobBuilder builder = new JobBuilder();
		builder.setId("op");
		builder.setSimple(true);
		builder.setIntervalTime("1");
		builder.setIntervalTimeUnit(JobBuilder.MINUTES);
		// With the iteration count "unlim" and no end date set, the built simple trigger must
		// carry a null end time.
		builder.setIterationNumber("unlim");
		assertNull(((Trigger) builder.buildXpoSchedOp().getTriggers().get(0)).getEndTime());
	}
}

package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioReportJobBuilder;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * A saved report scheduled through ReportsManager: Quartz fires its ReportJob, which the licence
 * stand-in stops; from just behind that check the report's queue job generates and saves the
 * report, then its verifier (conf/verifier.xml of the report) mails the result on success.
 */
public class ReportJobTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			String log = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			ReportsManager mgr = ReportsManager.getInstance();
			Report report = AggBuilderHelper.createAggReportForLog("Aggregation",
					SiteManagment.getInstance().getLogBrowserManager(log), true, false, false, -1, false, false).buildReport();
			mgr.addNewReport("Aggregation", report);
			String id = report.getId();
			File conf = new File("reports/saved/" + id + "/conf");
			TestProduct.write(conf, "report.xml", TestProduct.read(new File(conf, "report.xml")).replace("</Report>",
					"<ScheduleOp state=\"1\"><JobDetails id=\"rep1\" name=\"report job\" jobClass=\"zalmerio.eye.reports.ReportJob\" type=\"report\">"
							+ "<JobTag classKey=\"zalmerio.eye.reports.ReportJob\"/></JobDetails>"
							+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoSimpleTrigger\" name=\"rep1\" group=\"DEFAULT\" jobName=\"rep1\""
							+ " jobGroup=\"DEFAULT\" startDate=\"" + (System.currentTimeMillis() + 1000) + "\" repeatCount=\"0\" repeatInterval=\"1000\"/>"
							+ "</ScheduleOp></Report>"));
			TestProduct.write(conf, "verifier.xml", "<Verifier classKey=\"zalmerio.eye.reports.ReportVerifier\" id=\"rv\" name=\"report check\">"
					+ "<Listener classKey=\"zalmerio.eye.verifiers.VerifierTasksListener\"><SuccesTasks><Task taskId=\"m1\"/></SuccesTasks></Listener>"
					+ "<Tasks><xpoTask classKey=\"zalmerio.eye.automation.tasks.mail.MailTask\" id=\"m1\" name=\"mail\" MailAccountToId=\"ops@localhost\""
					+ " MailAccountFromId=\"zalmerio@localhost\" MailSubject=\"report done\"/></Tasks></Verifier>");

			final List<String> fired = new ArrayList<String>();
			ZalmeRioScheduleFactory.getSchdulingManager();
			Scheduler quartz = SchedulerRepository.getInstance().lookup("XPLGSchedMgr");
			quartz.addGlobalJobListener(new JobListener()
			{
				public String getName()
				{
					return "test";
				}

				public void jobToBeExecuted(JobExecutionContext context)
				{
				}

				public void jobExecutionVetoed(JobExecutionContext context)
				{
				}

				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e)
				{
					synchronized (fired)
					{
						fired.add(context.getJobDetail().getJobClass().getSimpleName());
						fired.notifyAll();
					}
				}
			});
			mgr.initReportsScheduler();
			synchronized (fired)
			{
				long end = System.currentTimeMillis() + 20000;
				while (fired.isEmpty() && System.currentTimeMillis() < end)
					fired.wait(200);
			}
			System.out.println("fired=" + fired + " runtimes=" + mgr.getReportById(id).getRuntimeReports().length);

			// the queue job ReportJob.execute adds once its licence check has passed
			ZalmeRioReportJobBuilder builder = new ZalmeRioReportJobBuilder();
			builder.setReportId(id);
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			long end = System.currentTimeMillis() + 30000;
			while (mgr.getLastReportRuntime(id) == null && System.currentTimeMillis() < end)
				Thread.sleep(200);
			ReportRuntime runtime = mgr.getLastReportRuntime(id);
			System.out.println("runtime=" + runtime.getId() + " status=" + runtime.getStatus());
			System.out.println("saved=" + TestProduct.read(new File(runtime.getBaseFile(), "Case_0.log")).split("\\*;\\*")[5]);
			Thread.sleep(Long.parseLong(args[0]));
			System.exit(0);
		}
	}

	@Test
	public void scheduledReportIsGeneratedSavedAndMailed() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			String out = ReportsTestSupport.runWithMail(tmp.getRoot(), mail, "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n"
					+ "2024-01-01 10:02:00 [ERROR] disk full\n", Scenario.class, "3000");
			// Quartz fired the job; the licence stand-in stopped it before any run
			assertEquals(out, "[ReportJob] runtimes=0", TestProduct.value(out, "fired"));
			String runtime = TestProduct.value(out, "runtime");
			assertEquals(out, "status=0", runtime.substring(runtime.indexOf(' ') + 1));
			assertEquals(out, "3", TestProduct.value(out, "saved"));
			MimeMessage[] mails = mail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("report done", mails[0].getSubject());
			assertEquals("ops@localhost", mails[0].getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(mails[0]);
			assertTrue(body, body.contains("aggView.jsp?id=Aggregation_") && body.contains("&rt=" + runtime.substring(0, runtime.indexOf(' '))));
		}
		finally
		{
			mail.stop();
		}
	}
}

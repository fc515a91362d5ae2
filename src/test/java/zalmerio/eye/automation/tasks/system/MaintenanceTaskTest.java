/*
 * Runs the shipped maintenance job and, separately, the reports clean-up and configuration
 * re-check tasks, each in a scenario the tests read printed values from. Scenario points the
 * product's mail settings at a GreenMail SMTP server on loopback and plants temp files, some
 * back-dated three days. It then runs the ActionJob the shipped schedule maintenance holds, prints
 * which files remain, and prints the one mail received. Recheck builds an aggregation report that
 * keeps one result, generates three, and runs the reports task. It then writes a new schedule and
 * runs the re-check once right away and once after the start-up window.
 */
package zalmerio.eye.automation.tasks.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.ScheduledTasksTest;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * The shipped maintenance task, on its shipped system schedule, run as its scheduled job runs it:
 * old temp files and old monitor properties go, fresh ones stay, and the licence alert the
 * refused licence raises is mailed to the admin (GreenMail on loopback).
 */
public class MaintenanceTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// Port 0 gives GreenMail a free port, which the rewrite below copies into SmtpPort.
			GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
			mail.start();
			File conf = new File("conf/general/Zalmerio.xml");
			String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
			xml = xml.replaceAll("SmtpHost=\"[^\"]*\"", "SmtpHost=\"127.0.0.1\"").replaceAll("SmtpPort=\"[^\"]*\"", "SmtpPort=\"" + mail.getSmtp().getPort() + "\"")
					.replaceAll("systemMailAddress=\"[^\"]*\"", "systemMailAddress=\"zalmerio@test.local\"")
					.replaceAll("adminMail=\"[^\"]*\"", "adminMail=\"admin@test.local\"");
			Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			File here = new File(".").getAbsoluteFile();
			// Three days in milliseconds, 3 × 24 × 3600 × 1000 = 259,200,000. The 3L keeps the
			// product in long arithmetic.
			long old = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
			TestProduct.write(here, "temp/old.tmp", "x");
			new File(here, "temp/old.tmp").setLastModified(old);
			// new.tmp keeps its current time, so it must survive while the back-dated files go.
			TestProduct.write(here, "temp/new.tmp", "x");
			TestProduct.write(here, "temp/verifiers/mon1/props/old.props", "x");
			new File(here, "temp/verifiers/mon1/props/old.props").setLastModified(old);

			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			// The job is taken from the shipped schedule named maintenance, so it runs with the
			// settings that schedule gives it.
			ActionJob job = (ActionJob) mgr.getScheduedOp("maintenance").getDetails().getXpoJob();
			job.execute();
			// The expected false,true,false means the old temp file and the old monitor property
			// file were deleted and the fresh temp file was kept.
			System.out.println("temp=" + new File(here, "temp/old.tmp").exists() + "," + new File(here, "temp/new.tmp").exists() + ","
					+ new File(here, "temp/verifiers/mon1/props/old.props").exists());
			mail.waitForIncomingEmail(10000, 1);
			MimeMessage[] received = mail.getReceivedMessages();
			// received[0] assumes at least one mail arrived; the test expects exactly one, to the
			// admin address, with the licence subject.
			System.out.println("alert=" + received.length + "," + received[0].getAllRecipients()[0] + "," + received[0].getSubject());
			mail.stop();
			System.exit(0);
		}
	}

	@Test
	public void maintenanceCleansTempAndMailsTheLicenceAlert() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "false,true,false", TestProduct.value(out, "temp"));
		assertEquals(out, "1,admin@test.local,ZalmeRio license not valid", TestProduct.value(out, "alert"));
	}

	/** The reports' clean-up and the configuration re-check, each from conf/automation/xpotasks.xml as its ActionJob runs it */
	public static class Recheck
	{
		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			String app = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			TestProduct.rootMembers(here, "<ModuleMember id=\"" + app + "\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\"/>");
			Report report = AggBuilderHelper.createAggReportForLog("Aggregation", SiteManagment.getInstance().getLogBrowserManager(app), true, false, true, 1, false, false).buildReport();
			// With one report to keep, the three generated results should drop to one when the
			// reports task runs.
			report.setReportsToKeep(1);
			ReportsManager.getInstance().addNewReport("Aggregation", report);
			for (int i = 0; i < 3; i++)
				report.getGenerator().generateReport().saveData();
			TestProduct.write(here, "conf/automation/xpotasks.xml", "<XpoTaskManager>"
					+ ScheduledTasksTest.task("reports", XpoReportsMaintenanceTask.class, "", "")
					+ ScheduledTasksTest.task("changed", ZalmeRioConfigurationChanged.class, "", "") + "</XpoTaskManager>");
			// This runs the reports task by its id, after the file written above defines reports
			// and changed.
			ScheduledTasksTest.run("reports");
			System.out.println("reports=" + report.getRuntimeReports().length);

			// another node adds a schedule; the re-check does nothing in the first 10 s after the start
			File scheduler = new File(here, "conf/automation/scheduler.xml");
			TestProduct.write(here, "conf/automation/scheduler.xml", "<Scheduler><ScheduleOp state=\"1\"><JobDetails id=\"nightly\" name=\"nightly\" "
					+ "jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\"><JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" actionId=\"reports\"/></JobDetails>"
					+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoCronTrigger\" name=\"nightly\" group=\"DEFAULT\" jobName=\"nightly\" jobGroup=\"DEFAULT\" "
					+ "cronexp=\"0 0 3 * * ?\"/></ScheduleOp></Scheduler>");
			// The file's time is set 2 s ahead so that it is newer than the configuration the
			// scheduler loaded.
			scheduler.setLastModified(System.currentTimeMillis() + 2000);
			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			ScheduledTasksTest.run("changed");
			// This is read after the first re-check, which runs inside the first 10 s after start;
			// the test expects false here.
			boolean early = mgr.getScheduedOp("nightly") != null;
			// The sleep lasts until 10.5 s after the configuration's start time, and is clamped at
			// zero. If the start was 3 s ago, it sleeps 7.5 s.
			Thread.sleep(Math.max(0, Configuration.getInstance().getStartedTime() + 10500 - System.currentTimeMillis()));
			ScheduledTasksTest.run("changed");
			System.out.println("changed=" + early + "," + (mgr.getScheduedOp("nightly") != null));
			System.exit(0);
		}
	}

	@Test
	public void reportResultsBeyondTheKeptNumberGoAndChangedSchedulesAreReloaded() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		// The two log lines give the aggregation report events to build its results from.
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n");
		ReportsTestSupport.reports(root);
		String out = TestProduct.run(root, Recheck.class);
		assertEquals(out, "1", TestProduct.value(out, "reports"));
		assertEquals(out, "false,true", TestProduct.value(out, "changed"));
	}
}

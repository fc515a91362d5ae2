/*
 * Defines a mail alert on a log's dashboard results and checks that the log's group monitor fires
 * it. The Alert scenario computes the log's quarter-hour results through a BehindLicence manager
 * in which errors weigh risk 8. It then builds the alert from request parameters with
 * ComputationVerifierHelper and a MultiComputationVerifierBuilder, and runs the monitor on those
 * results. The test runs GreenMail in its own process and points the product's mail server at it.
 * After the run it checks the printed values, the received mail, and the alert's properties file
 * under conf/alerts/dashboard/props.
 */
package zalmerio.eye.computation.conf.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnitTest;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * A dashboard alert of a log, defined through the alert page's helper (a mail to send when the
 * log's risk reaches a level), checked by the log's group monitor (MultiComputationVerifier) on
 * the log's computed dashboard results: the rule met, the alert mailed to GreenMail.
 */
public class DashboardAlertTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Alert
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("app", "app.log", null);
			// The unit is created by the log's own manager and then given the log's id.
			LogComputationUnit unit = (LogComputationUnit) SiteManagment.getInstance().getLogBrowserManager(id).createComputationUnit(null);
			unit.setLbmId(id);
			LogComputationUnitTest.BehindLicence lbm = new LogComputationUnitTest.BehindLicence();
			lbm.setConfiguration(SiteManagment.getInstance().getBrowserElem(id));
			// the log's errors: risk 8 when any (the risk levels the computation knows)
			FilterComputationDefUnit def = new FilterComputationDefUnit();
			def.setType("risk");
			def.setWeight(8);
			LogComputationUnitTest.errors(lbm).setDefUnit("risk", def);
			// The private lbm field is set through reflection so that compute runs through the
			// BehindLicence manager, which carries the risk definition added above.
			java.lang.reflect.Field f = LogComputationUnit.class.getDeclaredField("lbm");
			f.setAccessible(true);
			f.set(unit, lbm);
			// With every error weighing 8, the highest weight of the results is 8.0, which is
			// printed as risk.
			ComputationResults results = unit.compute(LogComputationUnitTest.quarters());
			System.out.println("risk=" + results.getMaxWeight());

			// the alert page: mail ops when the log's risk reaches level 5 (logs only)
			MultiComputationVerifier multi = new MultiComputationVerifier();
			multi.setId("logMonitor");
			multi.setXplgObjectType("Log");
			multi.setXplgObjectId(id);
			MultiComputationVerifierBuilder builder = new MultiComputationVerifierBuilder();
			builder.setMultiVerifier(multi);
			// updateFromVerifier loads the builder from the monitor before the helper adds to it,
			// and updateBuilder below writes the builder's verifiers back into the monitor.
			builder.updateFromVerifier();
			Map<String, String> params = new HashMap<String, String>();
			params.put("to", "ops@localhost");
			params.put("subject", "dashboard alert");
			params.put("body", "the log has problems");
			params.put("enabled", "true");
			// The threshold level comes from args[0]; the test passes 5, the level the High
			// threshold in its configuration names.
			params.put("DefaultThreshold_threshold", args[0]);
			params.put("logsProblems", "1");
			ErrorModel errModel = new ErrorModel();
			// The request carries only the parameters above. The returned verifier must be the one
			// the monitor ends up holding, which the defined line checks by identity.
			ComputationVerifier ver = ComputationVerifierHelper.createMailComputationVerifierTask(
					TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]), errModel, true, builder);
			builder.updateBuilder();
			System.out.println("defined=" + multi.getInternalVerifiers().size() + "," + (multi.getInternalVerifiers().get(0) == ver));

			multi.setCompResults(results);
			// The monitor is executed on the results set just before, so the child's failure
			// reflects the risk of 8 against level 5.
			VerifierResult result = multi.execute(null, true);
			System.out.println("failed=" + result.getChildAt(0).isFailure());
			System.out.println("group=" + result.isFailure());
			// The 3 s pause gives any mail still being sent time to finish before System.exit ends
			// the process.
			Thread.sleep(3000);
			System.exit(0);
		}
	}

	@Test
	public void aMetRuleMailsTheAlert() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			File root = TestProduct.make(tmp.getRoot());
			ReportsTestSupport.mailServer(root, mail.getSmtp().getPort());
			// One health type named Risk and one threshold named High at 5, the names the alert
			// file is expected to carry.
			TestProduct.write(root, "conf/general/computationConfig.xml", "<ComputationConfig><HealthConfig type=\"risk\" name=\"Risk\"/>"
					+ "<HealthThreshold name=\"High\" threshold=\"5\"/></ComputationConfig>");
			StringBuilder lines = new StringBuilder();
			// Fourteen lines, three minutes apart, from 10:00 to 10:39; the odd-numbered ones are
			// ERROR, which gives seven errors.
			for (int i = 0; i < 14; i++)
				lines.append(String.format("2024-01-01 10:%02d:00 [%s] event %d%n", i * 3, i % 2 == 0 ? "INFO" : "ERROR", i));
			TestProduct.write(root, "logs/app.log", lines.toString());
			String out = TestProduct.run(root, Alert.class, "5");
			assertEquals(out, "8.0", TestProduct.value(out, "risk"));
			assertEquals(out, "1,true", TestProduct.value(out, "defined"));
			assertEquals(out, "true", TestProduct.value(out, "failed"));
			// the group monitor fails with its failing child
			assertEquals(out, "true", TestProduct.value(out, "group"));
			// waitForIncomingEmail is given 10 s for the one mail; its subject, recipient and body
			// must match the request parameters.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage[] mails = mail.getReceivedMessages();
			assertEquals("dashboard alert", mails[0].getSubject());
			assertEquals("ops@localhost", mails[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mails[0]), GreenMailUtil.getBody(mails[0]).contains("the log has problems"));
			// the alert raised, as the dashboard's alerts list reads it
			File[] alerts = new File(root, "conf/alerts/dashboard/props").listFiles();
			assertEquals(1, alerts.length);
			String alert = TestProduct.read(alerts[0]);
			assertTrue(alert, alert.contains("[Risk]=8.0") && alert.contains("[Severity]=High") && alert.contains("[ZalmeRioObjectName]=app"));
		}
		finally
		{
			mail.stop();
		}
	}
}

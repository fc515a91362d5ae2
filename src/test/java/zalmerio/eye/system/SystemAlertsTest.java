/*
 * Raises an error alert with a mail addressed to the admin and to one extra address, plus an info
 * alert without mail. It then adds two system messages and prints them as an RSS element. The test
 * points the mail configuration at a GreenMail SMTP server on loopback. It checks the alert count,
 * the feed text, the alerts log, and that exactly one mail reached each recipient.
 */
package zalmerio.eye.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import javax.mail.internet.MimeMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;

/**
 * A system alert is logged and mailed to the admin address (and to its own addresses), through a
 * loopback SMTP server; system messages are kept and given as the RSS feed.
 */
public class SystemAlertsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Alert
	{
		public static void main(String[] args) throws Exception
		{
			// Loads the configuration before any alert is built.
			zalmerio.config.Configuration.getInstance();
			SystemAlert alert = new SystemAlert(SystemAlertsManager.SYSTEM_ALERT_LEVEL_ERROR, "CONFIGURATION", "disk full");
			// SystemAlertEmail is an inner class, so it is created through the alert it belongs
			// to.
			SystemAlert.SystemAlertEmail mail = alert.new SystemAlertEmail();
			mail.setSubject("ZalmeRio alert");
			mail.setBody("The disk is full");
			// Sending to the admin and adding one address gives two recipients, and the test
			// expects two mails, each with this subject and body.
			mail.setSendToAdmin(true);
			mail.addEmailAddress("ops@localhost");
			alert.setSendEmail(true);
			alert.setAlertEmail(mail);
			SystemAlertsManager.getInstance().addAlert(alert);
			// This info alert has no mail set, so it is expected only in the alerts log, bringing
			// the total to 2.
			SystemAlertsManager.getInstance().addAlert(SystemAlertsManager.SYSTEM_ALERT_LEVEL_INFO, "HOSTS", "no mail for this");
			System.out.println("alerts=" + SystemAlertsManager.getInstance().getSystemAlerts().length);

			ZalmeRioSystemMnager sys = ZalmeRioSystemMnager.getInstance();
			// The message for the appDetected key has its APPS_NAME placeholder filled with
			// Tomcat, which the feed is expected to show under the title "Applications detected".
			sys.getSystemMessages().addSystemMessage(
					sys.getConfig().getSystemMessage("appDetected", new String[] { "APPS_NAME" }, new String[] { "Tomcat" }, null));
			sys.getSystemMessages().addSystemMessage(sys.getConfig().getSystemMessage("noSuchKey", null, null, null));
			Element rss = sys.getSystemMessages().toRSSXML(sys.getSystemMessages().getAllSystemMessages(), "http://127.0.0.1/logeye/");
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rss), new StreamResult(w));
			// Line breaks are removed so the whole feed fits on one output line.
			System.out.println("rss=" + w.toString().replaceAll("[\r\n]", ""));
			System.exit(0);
		}
	}

	@Test
	public void alertIsLoggedAndMailedAndMessagesMakeTheFeed() throws Exception
	{
		// Port 0 lets GreenMail choose a free port, which is read back through
		// getSmtp().getPort().
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			File root = TestProduct.make(tmp.getRoot());
			File conf = new File(root, "conf/general/Zalmerio.xml");
			// Replaces the self-closed MailConfigSection element of the root's Zalmerio.xml so
			// mail goes to the loopback server without authentication.
			TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
					"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + smtp.getSmtp().getPort() + "\" SmtpIsAuth=\"false\""
							+ " systemMailAddress=\"zalmerio@localhost\" adminMail=\"admin@localhost\"/>"));
			TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "userMessage.enable=true\n");
			String out = TestProduct.run(root, Alert.class);
			assertEquals(out, "2", TestProduct.value(out, "alerts"));
			String rss = TestProduct.value(out, "rss");
			assertTrue(rss, rss.contains("<title>Applications detected</title>"));
			assertTrue(rss, rss.contains("The following applications were found on this machine: Tomcat"));

			String log = TestProduct.read(new File(root, "log/systemalerts.log"));
			assertTrue(log, log.contains("disk full"));
			assertTrue(log, log.contains("no mail for this"));

			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			for (MimeMessage m : mails)
			{
				assertEquals("ZalmeRio alert", m.getSubject());
				assertTrue(GreenMailUtil.getBody(m).contains("The disk is full"));
			}
			// Each recipient address is given in full, and exactly one mail is expected for each.
			assertEquals(1, smtp.getReceivedMessagesForDomain("admin@localhost").length);
			assertEquals(1, smtp.getReceivedMessagesForDomain("ops@localhost").length);
		}
		finally
		{
			// Stops the SMTP server in finally, whether or not the assertions passed.
			smtp.stop();
		}
	}
}

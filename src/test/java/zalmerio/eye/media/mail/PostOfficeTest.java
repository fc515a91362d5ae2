/*
 * Starts GreenMail with SMTP and POP3 on free loopback ports and points the product's mail
 * configuration at it by rewriting attributes of conf/general/Zalmerio.xml. A quick mail then goes
 * out through MailTask. An alert task runs once per argument, each time with its own task data.
 * POP3MailJob finally reads the mailbox back and passes each message to the listener set on it.
 * Index 0 of the received messages is taken as the quick mail, and index 1 + i as run i's mail.
 */
package zalmerio.eye.media.mail;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.mail.MailTask;

/**
 * An alert mail sent from the system address by the mail task through the SMTP server of the
 * mail configuration, then read back over POP3 by the mail job, which hands each message to its
 * listener.
 */
public class PostOfficeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3") });
			mail.start();
			mail.setUser("ops@test.local", "ops", "secret");
			// the mail job reads with the JVM's default mail session
			Properties props = new Properties();
			// This must come before anything else asks for the default session, because JavaMail
			// creates that session once, with the properties of the first call, and the mail job
			// uses it with this POP3 port.
			props.put("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));
			Session.getDefaultInstance(props, null);
			File conf = new File("conf/general/Zalmerio.xml");
			String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
			// Each regex replaces the whole quoted value of one attribute, whatever it held, so
			// the mail task sends through GreenMail from a known sender.
			xml = xml.replaceAll("SmtpHost=\"[^\"]*\"", "SmtpHost=\"127.0.0.1\"").replaceAll("SmtpPort=\"[^\"]*\"", "SmtpPort=\"" + mail.getSmtp().getPort() + "\"")
					.replaceAll("systemMailAddress=\"[^\"]*\"", "systemMailAddress=\"zalmerio@test.local\"");
			Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));

			MailTask.sendQuickMail("ops@test.local", "disk alert", "disk is full");
			// Waits up to ten seconds for the first message, so the read below does not race the
			// delivery.
			mail.waitForIncomingEmail(10000, 1);
			MimeMessage[] received = mail.getReceivedMessages();
			System.out.println("smtp=" + received.length + "," + received[0].getFrom()[0] + "," + received[0].getSubject());
			// args: the values of [HOST] in the task data of one alert task's successive runs
			MailTask task = new MailTask();
			task.setId("alert");
			task.setFromId(MailTask.SYSTEM_ADDRESS_ID);
			task.setToId("ops@test.local");
			task.setSubject("disk of [HOST] is full");
			for (int i = 0; i < args.length; i++)
			{
				Properties data = new Properties();
				data.setProperty("[HOST]", args[i]);
				task.setTaskData(new TaskData(data));
				task.execute();
				// The count is 2 + i because the quick mail arrived first; with no arguments the
				// loop does not run and only that one message is in the mailbox.
				mail.waitForIncomingEmail(10000, 2 + i);
				System.out.println("run" + i + "=" + mail.getReceivedMessages()[1 + i].getSubject());
			}

			final List<String> read = new ArrayList<String>();
			POP3MailJob job = new POP3MailJob();
			job.setMailServer("127.0.0.1");
			job.setUserName("ops");
			job.setPassword("secret");
			// the listener the mail service puts in the job's data map
			job.listener = new MailEventListener() {
				public void mailArrived(XplgMailEvent event)
				{
					try
					{
						read.add(event.getMessage().getSubject());
					}
					catch (Exception e)
					{
						// The exception text is recorded in place of the subject, so a failing
						// read shows up in the printed list.
						read.add(e.toString());
					}
				}
			};
			job.checkForMail();
			System.out.println("pop3=" + read);
			mail.stop();
			System.exit(0);
		}
	}

	@Test
	public void alertMailIsSentAndReadBack() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("1,zalmerio@test.local,disk alert", TestProduct.value(out, "smtp"));
		// This holds only when no task runs happened, which is why this test passes no arguments.
		assertEquals("[disk alert]", TestProduct.value(out, "pop3"));
	}

	@Test
	public void eachRunOfATaskMailsItsOwnTaskData() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class, "web1", "web2");
		assertEquals(out, "disk of web1 is full", TestProduct.value(out, "run0"));
		assertEquals(out, "disk of web2 is full", TestProduct.value(out, "run1"));
	}
}

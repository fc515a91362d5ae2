package zalmerio.eye.services.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.TestProduct;
import zalmerio.eye.services.XplgServiceManager;

/**
 * The messages-by-mail service of conf/general/services.xml, started by the service manager,
 * reads its POP3 mailbox on schedule, answers each ZalmeRioCommunicationMessage mail through the
 * handler its message names, and mails the reply back (POP3 and SMTP on loopback).
 */
public class CommunicationMailServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Service
	{
		public static void main(String[] args) throws Exception
		{
			// the product's mail jobs use the JVM's default mail session: it points POP3 at the test's port
			Properties props = new Properties();
			props.setProperty("mail.pop3.port", args[0]);
			Session.getDefaultInstance(props, null);
			XplgServiceManager.getInstance();
			Thread.sleep(Long.parseLong(args[1]));
			System.exit(0);
		}
	}

	static void send(GreenMail mail, String to, String from, String subject, Object text) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(from));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		msg.setSubject(subject);
		if (text instanceof MimeMultipart)
			msg.setContent((MimeMultipart) text);
		else
			msg.setText((String) text);
		Transport.send(msg);
	}

	@Test
	public void mailedMessageIsAnsweredByMail() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		try
		{
			mail.setUser("zalmerio@localhost", "zalmerio", "secret");
			File root = TestProduct.make(tmp.getRoot());
			TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"Application log\" type=\"Log\"/>");
			File conf = new File(root, "conf/general/Zalmerio.xml");
			TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
					"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + mail.getSmtp().getPort() + "\" SmtpIsAuth=\"false\""
							+ " systemMailAddress=\"zalmerio@localhost\" adminMail=\"admin@localhost\"/>"));
			File services = new File(root, "conf/general/services.xml");
			TestProduct.write(root, "conf/general/services.xml", TestProduct.read(services).replace("state=\"3\"", "state=\"1\"")
					.replace("mailServer=\"localhost\"", "mailServer=\"127.0.0.1\"").replace("password=\"\"", "password=\"secret\"")
					.replace("repeatInterval=\"60000\"", "repeatInterval=\"500\""));

			send(mail, "zalmerio@localhost", "ops@localhost", "ZalmeRioCommunicationMessage", "<ZalmeRioMessage><Property name=\"handlerKey\" value=\"getLogsList\"/></ZalmeRioMessage>");
			send(mail, "zalmerio@localhost", "ops@localhost", "ZalmeRioCommunicationMessage", "no message here");
			// data of a class neither of the JDK nor of the product is refused: that mail gets no answer
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
			out.writeObject(new InternetAddress("ops@localhost"));
			out.close();
			send(mail, "zalmerio@localhost", "ops@localhost", "ZalmeRioCommunicationMessage", "<ZalmeRioMessage><Property name=\"handlerKey\" value=\"getLogsList\"/>"
					+ "<Data encoding=\"base64\">" + java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</Data></ZalmeRioMessage>");
			// so is the message attached as XpoLognMessage.dat (gzipped) that carries it
			ZalmeRioMessage request = new ZalmeRioMessage();
			request.setHandlerKey("getLogsList");
			request.setData(new InternetAddress("ops@localhost"));
			bytes.reset();
			out = new java.io.ObjectOutputStream(new java.util.zip.GZIPOutputStream(bytes));
			out.writeObject(request);
			out.close();
			MimeBodyPart attached = new MimeBodyPart();
			attached.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), "application/octet-stream")));
			attached.setFileName("XpoLognMessage.dat");
			attached.setDisposition(Part.ATTACHMENT);
			MimeMultipart parts = new MimeMultipart();
			parts.addBodyPart(attached);
			send(mail, "zalmerio@localhost", "ops@localhost", "ZalmeRioCommunicationMessage", parts);
			// a mail of html alone is answered that it is not plain text
			MimeBodyPart page = new MimeBodyPart();
			page.setContent("<p>hello</p>", "text/html");
			MimeMultipart html = new MimeMultipart();
			html.addBodyPart(page);
			send(mail, "zalmerio@localhost", "ops@localhost", "ZalmeRioCommunicationMessage", html);
			send(mail, "zalmerio@localhost", "ops@localhost", "hello", "not for the service");

			TestProduct.run(root, Service.class, String.valueOf(mail.getPop3().getPort()), "3000");

			MimeMessage[] replies = mail.getReceivedMessagesForDomain("ops@localhost");
			assertEquals(3, replies.length);
			String reply = GreenMailUtil.getBody(replies[0]) + GreenMailUtil.getBody(replies[1]) + GreenMailUtil.getBody(replies[2]);
			assertEquals("Re:ZalmeRioCommunicationMessage", replies[0].getSubject());
			assertTrue(reply, reply.contains("<ZalmeRioMessage>"));
			String data = reply.substring(reply.indexOf("base64\">") + 8, reply.indexOf("</Data>"));
			Object[] logs = (Object[]) new java.io.ObjectInputStream(
					new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data))).readObject();
			assertEquals("[log1]", java.util.Arrays.toString(logs));
			assertEquals(reply, 3, reply.split("Problem in query").length);
		}
		finally
		{
			mail.stop();
		}
	}
}

package zalmerio.eye.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.telsh.TelShScriptsManager;
import zalmerio.eye.media.telsh.config.SshUtil;

/**
 * The command-line mains of the media, each run from a product root as its body does: the mail
 * main's server name points at a GreenMail on loopback through a hosts file.
 */
public class MediaMainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Mail
	{
		public static void main(String[] args) throws Exception
		{
			GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
			mail.start();
			PostOffice.main(args);
			mail.waitForIncomingEmail(10000, 1);
			MimeMessage m = mail.getReceivedMessages()[0];
			System.out.println("mail=" + m.getAllRecipients()[0] + "," + m.getSubject() + "," + m.getContentType().split(";")[0]);
			mail.stop();
			System.exit(0);
		}
	}

	public static class Db
	{
		public static void main(String[] args) throws Exception
		{
			// the main waits for a key at its end
			System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
			DBMedia.main(args);
			System.out.println("db=ended");
		}
	}

	@Test
	public void mainsRunTheirBodies() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "hosts", "127.0.0.1 mail.example\n");
		String mail = TestProduct.run(root, new String[] { "-Djdk.net.hosts.file=" + new File(root, "hosts") }, Mail.class);
		assertEquals(mail, "user@mail.example,test,multipart/related", TestProduct.value(mail, "mail"));

		// the host's own ssh configuration over the default one
		TestProduct.write(root, "conf/general/ssh/hosts/sshserver.example/ssh.xml", "<SshConfiguration id=\"sshserver.example\"><Properties>"
				+ "<Property key=\"terminalType\" value=\"vt220\"/><Property key=\"blockSize\" value=\"4096\"/>"
				+ "<Property key=\"lessVersionCommand\" value=\"less -V\"/></Properties></SshConfiguration>");
		assertEquals("vt220\n4096\nless -V", lines(TestProduct.run(root, SshUtil.class), 3));

		// the drivers of the shipped xpoDrivers.xml load without error
		TestProduct.run(root, XpoDriversManager.class);
		assertTrue(!TestProduct.read(new File(root, "log/zalmerio.log")).contains("ERROR zalmerio.eye.media.db.XpoDriversManager"));

		// the script API builds its arguments from the account's certificate: with none, connect fails and no script runs
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
				+ " id=\"1149548653359\" name=\"h\" NetAddress=\"127.0.0.1\" Port=\"22\" UserName=\"u\" Password=\"p\"/></AddressBook>");
		TestProduct.write(root, "bin/ssh/linux/sftp/openCon.sh", "#!/bin/sh\necho \"$@\" > " + new File(root, "ran.txt") + "\n");
		new File(root, "bin/ssh/linux/sftp/openCon.sh").setExecutable(true);
		assertEquals("false", lines(TestProduct.run(root, TelShScriptsManager.class), 1));
		assertTrue(!new File(root, "ran.txt").exists());

		// the Oracle driver is not at hand: the main ends without a connection
		String db = TestProduct.run(root, Db.class);
		assertEquals(db, "ended", TestProduct.value(db, "db"));
	}

	static String lines(String out, int n)
	{
		String[] all = out.trim().split("\r?\n");
		StringBuilder sb = new StringBuilder();
		for (int i = all.length - n; i < all.length; i++)
			sb.append(i > all.length - n ? "\n" : "").append(all[i]);
		return sb.toString();
	}
}

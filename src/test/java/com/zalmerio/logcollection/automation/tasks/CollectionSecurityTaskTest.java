/*
 * Checks the integrity of collected files from a main whose argument picks one of three runs.
 * Check builds a unit whose adapter writes through one FilePacketWriter with MD5 checksums into
 * out/, runs it once, and then alters the collected files. With no argument it prints the security
 * task's messages for an intact, a changed and a deleted file. With two it changes two files and
 * counts the reports. With mail it runs the whole task against a local GreenMail SMTP server
 * configured in the root.
 */
package com.zalmerio.logcollection.automation.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;

/**
 * The integrity check of collected files: a writer with a checksum algorithm records the digest of
 * what it wrote, and the security task reports a collected file changed or removed afterwards.
 */
public class CollectionSecurityTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Check
	{
		public static void main(String[] args) throws Exception
		{
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			// With two, the pattern a{string}.log matches both a1.log and a2.log, giving two
			// collected files; otherwise only app.log is collected.
			DefaultDSCollectionAdapterBuilder caBuilder = LogCollectionManagerTest.localFiles(cuBuilder, "applogs", args.length > 0 && args[0].equals("two") ? "a{string}.log" : "app.log");
			FilePacketWriter writer = new FilePacketWriter();
			writer.setId("secured");
			writer.setCheckSumAlgorithm("MD5");
			writer.setAddLineFeed(true);
			FileLocationInfo target = new FileLocationInfo();
			// Output goes under <root>/out/, and with [FILE_NAME] each collected file keeps its
			// source name, which is why app.log is found in out/<id>/0.
			target.setPath(new File("out").getAbsolutePath() + "/");
			target.setFileNamePattern("[FILE_NAME]");
			writer.setLocationInfo(target);
			List writers = new ArrayList();
			writers.add(writer);
			caBuilder.setWriters(writers);
			cuBuilder.setCuName("app");
			cuBuilder.updateBuilder();
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			String id = cuBuilder.getCu().getId();
			// The id is read before saving and the unit is then fetched back by it, so the run
			// below uses the unit the manager returns.
			units.saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			CollectionUnit cu = units.getCollectionUnit(id);
			cu.init();
			cu.start();
			cu.dispose();

			if (args.length > 0 && args[0].equals("two"))
			{
				// both collected files changed at the same moment
				long at = System.currentTimeMillis() + 5000;
				for (File f : new File("out/" + id + "/0").listFiles())
				{
					Files.write(f.toPath(), "changed\n".getBytes("UTF-8"));
					// Every file gets the same time, 5000 ms ahead of now, which differs from the
					// time it had when it was written.
					f.setLastModified(at);
				}
				// Counts the reports by splitting on the phrase: a message list holding two
				// reports splits into three pieces, and 3 - 1 = 2.
				System.out.println("wrong=" + (check(id).split("Wrong checksum").length - 1));
				System.exit(0);
			}
			File collected = new File("out/" + id + "/0/app.log").getAbsoluteFile();
			if (args.length > 0 && args[0].equals("mail"))
			{
				Files.write(collected.toPath(), "r1\nchanged\n".getBytes("UTF-8"));
				// The modification time is set 5000 ms ahead of now, so it is not equal to the
				// time the file had when it was collected.
				collected.setLastModified(System.currentTimeMillis() + 5000);
				new CollectionSecurityTask().execute();
				// the mail task runs on the tasks' execution queue
				Thread.sleep(3000);
				System.exit(0);
			}
			System.out.println("intact=" + check(id));
			// Only the second line changes, so the file still exists and starts with the same
			// record, but its MD5 no longer matches.
			Files.write(collected.toPath(), "r1\nchanged\n".getBytes("UTF-8"));
			collected.setLastModified(System.currentTimeMillis() + 5000);
			// The collected file's folder is replaced by DIR so the expected text does not depend
			// on the temporary folder; the message is expected to join folder and name with a
			// backslash.
			System.out.println("changed=" + check(id).replace(collected.getParent(), "DIR"));
			collected.delete();
			System.out.println("removed=" + check(id).replace(collected.getParent(), "DIR"));
			System.exit(0);
		}

		private static String check(String id)
		{
			List messages = new LinkedList();
			// validateCollectionFiles appends the messages for one unit to the given list,
			// starting with a Problems in <unit name>: line when anything is wrong; an intact unit
			// leaves the list empty, printed as [].
			new CollectionSecurityTask().validateCollectionFiles(LogCollectionManager.getInstance().getCollectionUnitsManager()
					.getCollectionUnit(id), messages, null, 0);
			return messages.toString();
		}
	}

	@Test
	public void mailsASummaryOfTheProblemsFound() throws Exception
	{
		// Port 0 lets the SMTP server take any free port on loopback, and the port actually taken
		// is written into the product's mail configuration.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			File root = root();
			File conf = new File(root, "conf/general/Zalmerio.xml");
			// Replaces the whole self-closing MailConfigSection element with one that points at
			// the test server without authentication.
			TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
					"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + mail.getSmtp().getPort() + "\" SmtpIsAuth=\"false\""
							+ " systemMailAddress=\"zalmerio@localhost\" adminMail=\"admin@localhost\"/>"));
			File system = new File(root, "collection/conf/system/system.xml");
			// Inserts a SecurityManager with one MailTask just before the closing
			// LogCollectionSystemMgr tag; its subject and body placeholders are filled in when the
			// task sends its summary.
			TestProduct.write(root, "collection/conf/system/system.xml", TestProduct.read(system).replace("</LogCollectionSystemMgr>",
					"<SecurityManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.mail.MailTask\" id=\"securityMail\" name=\"mail\""
							+ " MailAccountToId=\"ops@localhost\" MailAccountFromId=\"zalmerio@localhost\""
							+ " MailSubject=\"[SECURITY_MANAGER_MAIL_SUBJECT]\" MailBody=\"[MESSAGE]\"/></SecurityManager></LogCollectionSystemMgr>"));
			String out = TestProduct.run(root, Check.class, "mail");
			MimeMessage[] mails = mail.getReceivedMessages();
			assertEquals(out, 1, mails.length);
			assertEquals("Summary of ZalmeRio collection file integrity problems", mails[0].getSubject());
			String body = GreenMailUtil.getBody(mails[0]);
			assertEquals(body, true, body.startsWith("ZalmeRio detected following log collection problems:") && body.contains("Problems in app:")
					&& body.contains(" - Wrong checksum for file "));
		}
		finally
		{
			// Stops the server even when an assertion fails.
			mail.stop();
		}
	}

	private File root() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nExpiration=2099-12-31\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "r1\nr2\n");
		return root;
	}

	@Test
	public void reportsEveryCollectedFileChanged() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nExpiration=2099-12-31\nSignature=00AB\n");
		TestProduct.write(root, "applogs/a1.log", "r1\n");
		TestProduct.write(root, "applogs/a2.log", "r2\n");
		String out = TestProduct.run(root, Check.class, "two");
		assertEquals(out, "2", TestProduct.value(out, "wrong"));
	}

	@Test
	public void reportsCollectedFilesChangedOrRemoved() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nExpiration=2099-12-31\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "r1\nr2\n");
		String out = TestProduct.run(root, Check.class);
		assertEquals(out, "[]", TestProduct.value(out, "intact"));
		assertEquals(out, "[Problems in app:, Wrong checksum for file DIR\\app.log]", TestProduct.value(out, "changed"));
		assertEquals(out, "[Problems in app:, Collection file DIR\\app.log does not exist]", TestProduct.value(out, "removed"));
	}
}

/*
 * Covers the syslog sources in one child run over a temporary product root. First the default
 * internal daemon is created, saved and looked up by its id. Then a loopback SSH server plays a
 * host: its syslog.conf is read into rules, its daemon is signalled through the restart command in
 * syslogd.xml, and the chosen rules become collection units. The first unit is saved and run until
 * its data directory holds the copy of the rule's file.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;

import zalmerio.eye.TestProduct;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.helpers.SyslogCollectionHelper;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SshTestServer;

/**
 * The syslog sources: the default internal daemon listed and saved; the syslogd of a host over SSH
 * (MINA sshd on loopback): its rules read, the daemon signalled as syslogd.xml says, and one
 * collection unit made per chosen rule, which collects the rule's file over SSH.
 */
public class SyslogdOverSshTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Syslogs
	{
		public static void main(String[] args) throws Exception
		{
			SyslogsManager syslogs = SyslogsManager.getInstance();
			Syslog daemon = syslogs.createDefaultSyslog();
			syslogs.addSyslog(daemon);
			// save writes collection/conf/system/syslogs.xml, which the test checks for the
			// default id.
			syslogs.save();
			System.out.println("default=" + syslogs.getSyslog("defaultSyslogDaemon").getName() + " " + daemon.getType());

			SshServer sshd = SshTestServer.start(new File("."), "zal", "pw");
			// The remote shell runs /bin/sh under script, which gives it a terminal and flushes
			// its output at once (-f). The typescript is thrown away into /dev/null.
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			TelnetAccount account = new TelnetAccount();
			account.setNetAddress("127.0.0.1");
			account.setPort(sshd.getPort());
			account.setUserName("zal");
			account.setPassword("pw");
			account.setAccountName("syslog host");
			AddressBook.getInstance().addAccount(account);
			SyslogConfiguration conf = (SyslogConfiguration) SyslogdHelper.getConf(account);
			StringBuilder rules = new StringBuilder();
			for (SyslogConfEntry rule : ((SyslogConfData) conf.getConfData()).getEntries(3))
				rules.append(rule.getKey().replace(new File(".").getAbsoluteFile().getParent(), "ROOT")).append(' ');
			System.out.println("rules=" + rules.toString().trim());
			// Status 0 is asserted, and restarts must then hold a single 'reread 4242'.
			System.out.println("restart=" + SyslogdHelper.restartSyslogd(conf).getExecutionStatus());

			// '0,1' picks the first two rules. Each unit is named from the 'host' prefix and the
			// rule's selector, which gives 'host - all.info;mail.none' and 'host - mail'.
			CollectionUnit[] units = SyslogCollectionHelper.createCollectionUnits(account, "0,1", null, "host");
			System.out.println("units=" + units[0].getName() + "|" + units[1].getName());
			CollectionUnitsManager manager = LogCollectionManager.getInstance().getCollectionUnitsManager();
			// Only the first unit is saved and run, the one for var/messages.
			manager.saveCollectionUnit(units[0], new ZalmerioCollectionUnitAdminRequest(1));
			File[] collected = null;
			// a scheduled unit runs again: an SSH source's run now and then finds no file (the
			// remote shell session's timing), the next run collects it
			for (int i = 0; i < 3 && collected == null; i++)
			{
				CollectionUnit cu = manager.getCollectionUnit(units[0].getId());
				cu.init();
				cu.start();
				cu.dispose();
				// listFiles returns null while the unit's data directory does not exist yet, and
				// that null is what keeps the loop running.
				collected = new File("collection/data/" + units[0].getId() + "/0").listFiles();
			}
			System.out.println("collected=" + TestProduct.read(collected[0]).replace('\n', '|'));
			// System.exit ends the child JVM at once, even though the SSH server started above is
			// still running.
			System.exit(0);
		}
	}

	@Test
	public void readsTheRulesOfAHostOverSshAndCollectsThem() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		String dir = root.getAbsolutePath();
		// The file holds two rules and a comment line. The comment yields no rule, and the '-'
		// before the maillog path carries over into that rule's key.
		TestProduct.write(root, "etc/syslog.conf", "*.info;mail.none\t" + dir + "/var/messages\nmail.*\t-" + dir + "/var/maillog\n# a comment\n");
		TestProduct.write(root, "var/messages", "m1\nm2\n");
		TestProduct.write(root, "syslogd.pid", "4242\n");
		TestProduct.write(root, "collection/conf/general/syslog/syslogd.xml", "<Syslogd><Properties>"
				+ "<Property key=\"confFilePath\" value=\"" + dir + "/etc/syslog.conf\"/>"
				+ "<Property key=\"syslogdPidPath\" value=\"" + dir + "/syslogd.pid\"/>"
				+ "<Property key=\"restartCmd\" value=\"echo reread `cat [SYSLOG_PID]` &gt;&gt; " + dir + "/restarts\"/>"
				+ "</Properties></Syslogd>");
		String out = TestProduct.run(root, Syslogs.class);
		assertEquals(out, "Internal Syslog Daemon syslogd", TestProduct.value(out, "default"));
		assertEquals(true, TestProduct.read(new File(root, "collection/conf/system/syslogs.xml")).contains("id=\"defaultSyslogDaemon\""));
		assertEquals(out, "-::*.info;mail.none*::*ROOT/var/messages -::mail.**::*-ROOT/var/maillog", TestProduct.value(out, "rules"));
		assertEquals(out, "0", TestProduct.value(out, "restart"));
		assertEquals("reread 4242\n", TestProduct.read(new File(root, "restarts")));
		assertEquals(out, "host - all.info;mail.none|host - mail", TestProduct.value(out, "units"));
		// The optional leading '|' allows the copy to begin with a newline before m1 and m2.
		assertEquals(out, true, TestProduct.value(out, "collected").matches("\\|?m1\\|m2\\|"));
	}
}

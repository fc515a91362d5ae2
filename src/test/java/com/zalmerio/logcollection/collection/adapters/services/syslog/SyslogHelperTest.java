package com.zalmerio.logcollection.collection.adapters.services.syslog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.LogCollectionManagerTest;

import zalmerio.eye.TestProduct;
import zalmerio.eye.error.ErrorModel;

/**
 * The syslog rule form of the default (Unix) syslog daemon: a rule is added to syslog.conf under
 * the product's comment line, the daemon is told to reread it, and the rule is deleted again.
 */
public class SyslogHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Rules
	{
		public static void main(String[] args) throws Exception
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("syslogId", "defaultSyslogDaemon");
			// facility 2 (mail) with priorities 2 and 3 (crit, err), facility 4 (auth) with 6 (info)
			params.put("2-2", "true");
			params.put("2-3", "true");
			params.put("4-6", "true");
			params.put("logFilePath", "/var/log/app.log");
			ErrorModel errors = new ErrorModel();
			SyslogConfEntry rule = SyslogHelper.createSyslogConfEntry(request(params), errors);
			System.out.println("errors=" + errors.getErrorCount());
			System.out.println("added=" + TestProduct.read(new File("etc/syslog.conf")).replace('\n', '|'));

			params.clear();
			params.put("syslogId", "defaultSyslogDaemon");
			params.put("confEntryKey", rule.getKey());
			SyslogHelper.deleteSyslogConfEntry(request(params), errors);
			System.out.println("deleted=" + TestProduct.read(new File("etc/syslog.conf")).replace('\n', '|'));
			System.exit(0);
		}

		private static javax.servlet.http.HttpServletRequest request(Map<String, String> params)
		{
			return TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]);
		}
	}

	public static class Delete
	{
		public static void main(String[] args) throws Exception
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("syslogId", "defaultSyslogDaemon");
			params.put("confEntryKey", args[0]);
			SyslogHelper.deleteSyslogConfEntry(Rules.request(params), new ErrorModel());
			System.out.println("deleted=" + TestProduct.read(new File("etc/syslog.conf")).replace('\n', '|'));
			System.exit(0);
		}
	}

	private File root() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		String conf = new File(root, "etc/syslog.conf").getAbsolutePath();
		TestProduct.write(root, "collection/conf/general/syslog/syslogd.xml", "<Syslogd><Properties>"
				+ "<Property key=\"confFilePath\" value=\"" + conf + "\"/>"
				+ "<Property key=\"syslogdPidPath\" value=\"" + root.getAbsolutePath() + "/syslogd.pid\"/>"
				+ "<Property key=\"restartCmd\" value=\"echo reread `cat [SYSLOG_PID]` &gt;&gt; restarts\"/>"
				+ "</Properties></Syslogd>");
		TestProduct.write(root, "syslogd.pid", "4242\n");
		return root;
	}

	@Test
	public void addsAndDeletesARuleOfSyslogConf() throws Exception
	{
		File root = root();
		String original = "*.info;mail.none\t/var/log/messages\nmail.*\t-/var/log/maillog\n";
		TestProduct.write(root, "etc/syslog.conf", original);
		String out = TestProduct.run(root, Rules.class);
		assertEquals(out, "0", TestProduct.value(out, "errors"));
		assertEquals(out, original.replace('\n', '|') + "# Rule created by ZalmeRio|mail.err;auth.info\t/var/log/app.log|",
				TestProduct.value(out, "added"));
		assertEquals(out, original.replace('\n', '|'), TestProduct.value(out, "deleted"));
		assertEquals("reread 4242\nreread 4242\n", TestProduct.read(new File(root, "restarts")));
	}

	@Test
	public void deletingARuleOfItsOwnKeepsTheLineBeforeIt() throws Exception
	{
		File root = root();
		TestProduct.write(root, "etc/syslog.conf", "*.info;mail.none\t/var/log/messages\nmail.*\t-/var/log/maillog\n");
		String out = TestProduct.run(root, Delete.class, "-::mail.**::*-/var/log/maillog");
		assertEquals(out, "*.info;mail.none\t/var/log/messages|", TestProduct.value(out, "deleted"));
	}
}

package com.zalmerio.logcollection.collection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.collection.adapters.BatchAdapter;
import com.zalmerio.logcollection.util.streams.StreamInteractorFlow;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.DBSimpleLogBuilderTest;
import zalmerio.eye.admin.builders.OnlineDBSimpleLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.SshDSCollectionAdapterBuilder;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SshTestServer;
import zalmerio.eye.util.XMLUtil;

/**
 * Collection units over other sources, collected into the system's default writer: files of a
 * host over SSH (MINA sshd on loopback), an existing log of the site by its id, and a local log
 * made by a batch script that the unit's flow runs first, its prompts answered.
 */
public class CollectionSourcesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Collect
	{
		public static CollectionUnitBuilder unit(CollectionAdapterBuilder source, String name)
		{
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			cuBuilder.addCaBuilder(source);
			cuBuilder.setCuName(name);
			cuBuilder.updateBuilder();
			return cuBuilder;
		}

		/** Saves the unit, runs it, and gives what it collected. */
		static String run(CollectionUnit built) throws Exception
		{
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(built, new ZalmerioCollectionUnitAdminRequest(1));
			File[] collected = null;
			// a scheduled unit runs again: an SSH source's run now and then finds no file (the
			// remote shell session's timing), the next run collects it
			for (int i = 0; i < 3 && collected == null; i++)
			{
				CollectionUnit cu = units.getCollectionUnit(built.getId());
				cu.init();
				cu.start();
				cu.dispose();
				collected = new File("collection/data/" + built.getId() + "/0").listFiles();
			}
			return collected.length + " " + TestProduct.read(collected[0]).replace('\n', '|');
		}

		public static ArrayList files(String dir, String pattern)
		{
			NameExpression files = new NameExpression();
			files.setDirectory(new File(dir).getAbsolutePath() + "/");
			files.setZalmerioNamePatternsStr(pattern);
			ArrayList list = new ArrayList();
			list.add(files);
			return list;
		}

		/** An SSH source over an SSH server on loopback, its shell in a pseudo terminal, added to the address book. */
		public static SshDSCollectionAdapterBuilder ssh() throws Exception
		{
			SshServer sshd = SshTestServer.start(new File("."), "zal", "pw");
			sshd.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "/bin/sh", "/dev/null"));
			TelnetAccount account = new TelnetAccount();
			account.setNetAddress("127.0.0.1");
			account.setPort(sshd.getPort());
			account.setUserName("zal");
			account.setPassword("pw");
			account.setAccountName("log host");
			AddressBook.getInstance().addAccount(account);
			SshDSCollectionAdapterBuilder ssh = new SshDSCollectionAdapterBuilder();
			ssh.setAccount(account);
			return ssh;
		}

		public static void main(String[] args) throws Exception
		{
			SshDSCollectionAdapterBuilder ssh = ssh();
			ssh.setNameExprList(files("remote", "app.log"));
			System.out.println("ssh=" + run(unit(ssh, "ssh").getCu()));

			SimpleLogBrowserBuilder log = new SimpleLogBrowserBuilder();
			log.setID("log1");
			log.setName("app");
			NameExpression logFiles = new NameExpression();
			logFiles.setDirectory(new File("logs").getAbsolutePath());
			logFiles.setZalmerioNamePatternsStr("a.log");
			ArrayList list = new ArrayList();
			list.add(logFiles);
			log.setNameExprList(list);
			log.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			log.updateBuilder();
			SiteManagment.getAdminInstance().saveLogBrowser(log.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "log1.xml");
			LogCollectionAdapterBuilder byId = new LogCollectionAdapterBuilder();
			byId.setLbmId("log1");
			System.out.println("log=" + run(unit(byId, "bylog").getCu()));

			// the flow runs the script, then reads what it wrote
			DefaultDSCollectionAdapterBuilder local = new DefaultDSCollectionAdapterBuilder();
			local.setNameExprList(files("made", "made.log"));
			CollectionUnit cu = unit(local, "batch").getCu();
			// the script's two prompts, answered by the flow's steps 1 and 2
			BatchAdapter script = new BatchAdapter() {{
				flow = new StreamInteractorFlow();
				flow.addInputFlow(".*first\\? ", "m1\n", 1);
				flow.addInputFlow(".*second\\? ", "m2\n", 2);
			}};
			script.setId("script");
			script.setExePath("/bin/sh");
			script.setExeArgs(new File("make.sh").getAbsolutePath());
			script.setExeDir(new File(".").getAbsolutePath());
			CollectionAdapterTask first = new CollectionAdapterTask();
			first.setAdapter(script);
			first.setSynchronic(true);
			CollectionFlow flow = cu.getCollectionHandler().getFlow();
			flow.setTasks(new CollectionAdapterTask[] { first, flow.getTasks()[0] });
			System.out.println("batch=" + run(cu));
			System.exit(0);
		}
	}

	/** A database table (hsqldb) and an XML file, each a log of the site, collected by the log's id. */
	public static class Tables
	{
		public static void main(String[] args) throws Exception
		{
			DBMedia media = DBSimpleLogBuilderTest.events("events");
			DBAccount account = media.getAccount();
			account.setAccountName("events db");
			AddressBook.getInstance().addAccount(account);
			OnlineDBSimpleLogBuilder table = new OnlineDBSimpleLogBuilder();
			table.setID("events");
			table.setName("events");
			table.setAccount(account);
			table.setMedia(media);
			table.setQuery("SELECT * FROM EVENTS");
			table.setSeqColumns("0");
			table.setMaxRows(-1);
			table.updateBuilder();
			SiteManagment.getAdminInstance().saveLogBrowser(table.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "events.xml");
			LogCollectionAdapterBuilder byId = new LogCollectionAdapterBuilder();
			byId.setLbmId("events");
			System.out.println("table=" + Collect.run(Collect.unit(byId, "table").getCu()));

			XMLLogBrowserBuilder xml = new XMLLogBrowserBuilder();
			xml.setID("xlog");
			xml.setName("xlog");
			xml.setTagName("event");
			xml.setNameExprList(Collect.files("xlogs", "app.xml"));
			xml.buildElementsPatternInfo(XMLUtil.parseString("<event id=\"1\"><msg>x</msg></event>"));
			xml.updateBuilder();
			SiteManagment.getAdminInstance().saveLogBrowser(xml.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "xlog.xml");
			byId = new LogCollectionAdapterBuilder();
			byId.setLbmId("xlog");
			System.out.println("xml=" + Collect.run(Collect.unit(byId, "xml").getCu()));
			System.exit(0);
		}
	}

	@Test
	public void collectsADatabaseTableAndAnXmlFile() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "xlogs/app.xml", "<log>\n<event id=\"1\"><msg>started</msg></event>\n<event id=\"2\"><msg>failed</msg></event>\n</log>\n");
		// the rows' times are read in the zone of the machine and written as milliseconds, so the zone is fixed
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Tables.class);
		// a row a line, its columns between the log's delimiters
		assertEquals(out, "1 1704103200000*;*INFO*;*started|1704103260000*;*ERROR*;*failed|",
				TestProduct.value(out, "table"));
		// an element a line
		assertEquals(out, "1 <event id=\"1\"><msg>started</msg></event>|<event id=\"2\"><msg>failed</msg></event>|", TestProduct.value(out, "xml"));
	}

	@Test
	public void collectsOverSshFromALogAndAfterAScript() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "remote/app.log", "r1\nr2\n");
		TestProduct.write(root, "logs/a.log", "2024-01-01 10:00:00 [INFO] a1\n2024-01-01 10:02:00 [ERROR] a2\n");
		TestProduct.write(root, "make.sh", "mkdir -p made\nprintf 'first? '; read a\nprintf 'second? '; b=$(timeout 5 head -n 1)\n"
				+ "printf '%s\\n%s\\n' \"$a\" \"$b\" > made/made.log\n");
		String out = TestProduct.run(root, Collect.class);
		assertEquals(out, "1 r1|r2|", TestProduct.value(out, "ssh"));
		assertEquals(out, "1 2024-01-01 10:00:00 [INFO] a1|2024-01-01 10:02:00 [ERROR] a2|", TestProduct.value(out, "log"));
		assertEquals(out, "1 m1|m2|", TestProduct.value(out, "batch"));
	}
}

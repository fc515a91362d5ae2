package com.zalmerio.sdk.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;
import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;

/**
 * The SDK client of a third-party program, as SDKexample uses it, against the product's webapp on
 * loopback: it lists the modules and logs, adds a filter to a log, activates it and pages the
 * log's records through it.
 */
public class ZalmerioClientTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Sdk
	{
		public static void main(String[] args) throws Exception
		{
			// the site's log "log1"
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID("log1");
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + "log1.xml");
			// the site opens the log to read its records from just behind the licence check of its paging
			File conf = new File(SiteManagment.LOGS_CONF_DIR + "log1.xml");
			java.nio.file.Files.write(conf.toPath(), TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
					"classKey=\"" + SearchQueryExecuterTest.BehindLicence.class.getName() + "\"").getBytes("UTF-8"));
			int port = TestProduct.startWebapp();

			Properties prop = new Properties();
			prop.setProperty("host", "127.0.0.1");
			prop.setProperty("port", String.valueOf(port));
			prop.setProperty("context", "logeye");
			prop.setProperty("protocol", "http");
			prop.setProperty("user", "admin");
			prop.setProperty("password", "admin");
			ZalmerioClient client = new ZalmerioClientManager().createClient(prop);
			client.connect();
			ZalmerioManagementClient mgmt = client.getClientManagement();
			StringBuilder members = new StringBuilder();
			for (ModuleMemberClient m : mgmt.getModuleMembers())
				members.append(m.getId()).append(' ');
			System.out.println("members=" + members.toString().trim());

			ZalmerioLogClient log = mgmt.getZalmerioLogClient("log1");
			FilterCollectionClient filter = new FilterCollectionClient();
			filter.setName("errors");
			filter.addFilter(new StringFilterClient("ERROR", false, false));
			String id = log.addFilter(filter);
			log.activateFilter(id);
			for (FilterCollectionClient f : log.getFilters())
				if (id.equals(f.getId()))
					System.out.println("filter=" + f.getName() + " " + ((StringFilterClient) f.getFilters()[0]).getSearchString());
			// args: any, to page instead through a date filter with no max bound, fetched and sent back
			if (args.length > 0)
			{
				filter = new FilterCollectionClient();
				filter.setName("dates");
				filter.addFilter(new DateFilterClient(0, -1));
				id = log.addFilter(filter);
				for (FilterCollectionClient f : log.getFilters())
					if (id.equals(f.getId()))
						log.addFilter(f);
				log.activateFilter(id);
			}
			StringBuilder pages = new StringBuilder();
			for (LogClientResultSet page : new LogClientResultSet[] { log.getFirstResultSet(new LogClientQuery(1)),
					log.getNextResultSet(new LogClientQuery(1)), log.getLastResultSet(new LogClientQuery(1)) })
				for (int i = 0; i < page.size(); i++)
					pages.append(page.getRecord(i)[2]).append(page.getColumnsNumber()).append(' ');
			System.out.println("pages=" + pages.toString().trim());
			log.close();
			client.close();
			System.exit(0);
		}
	}

	@Test
	public void listsTheServersLogsAndAddsAFilterToOne() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"app\" type=\"Log\"/>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n"
				+ "2024-01-01 10:02:00 [WARN] r3\n2024-01-01 10:03:00 [ERROR] r4\n");
		String out = TestProduct.run(root, Sdk.class);
		assertEquals(out, "rootModule log1", TestProduct.value(out, "members"));
		assertEquals(out, "errors ERROR", TestProduct.value(out, "filter"));
		// pages of one record through the active filter: first, next, last
		assertEquals(out, "r23 r43 r43", TestProduct.value(out, "pages"));
	}

	@Test
	public void aDateFilterWithNoMaxKeepsItsRecordsWhenSentBack() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"app\" type=\"Log\"/>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n");
		String out = TestProduct.run(root, Sdk.class, "dates");
		assertEquals(out, "r13 r23 r23", TestProduct.value(out, "pages"));
	}
}

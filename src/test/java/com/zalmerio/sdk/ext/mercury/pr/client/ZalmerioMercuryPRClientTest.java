/*
 * Runs the pattern-report client against the product's webapp inside a child JVM and checks the
 * counts it returns. The test writes a log with one product root, then starts Ask in that root.
 * Ask registers the log, starts the webapp and connects the client. It asks for one total over the
 * hour and then for the same hour in half-hour slots. It prints both results as key=value lines,
 * and the test reads those lines back and compares them.
 */
package com.zalmerio.sdk.ext.mercury.pr.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.impl.LogComputationUnitTest;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The pattern-report client against the product's webapp on loopback: the server counts the
 * records of its log that hold the ip and the filter in the time range, in all and by periods,
 * and the client makes the links of the results absolute with the product's URL.
 */
public class ZalmerioMercuryPRClientTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Ask
	{
		public static void main(String[] args) throws Exception
		{
			String id = SiteTestLogs.addLog("web", "web.log", null);
			// the site reads the log's records from just behind the licence check
			File conf = new File(SiteManagment.LOGS_CONF_DIR + id + ".xml");
			// The conf file is rewritten under the working directory, which is the product root
			// the test passes to TestProduct.run.
			TestProduct.write(new File("."), "conf/logsconf/" + id + ".xml", TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
					"classKey=\"" + LogComputationUnitTest.BehindLicence.class.getName() + "\""));
			// The webapp's port is only known at run time, so host, port and zalmerioURL are all
			// built from it.
			int port = TestProduct.startWebapp();
			Properties prop = new Properties();
			prop.setProperty("host", "127.0.0.1");
			prop.setProperty("port", String.valueOf(port));
			prop.setProperty("context", "logeye");
			prop.setProperty("protocol", "http");
			prop.setProperty("user", "admin");
			prop.setProperty("password", "admin");
			prop.setProperty("zalmerioURL", "http://127.0.0.1:" + port + "/logeye");
			ZalmerioMercuryPRClient client = new ZalmerioMercuryPRClient(prop);
			client.connect();
			try
			{
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// Both bounds come from the same formatter, so start and end are in the JVM's
				// default time zone, like the times in the log.
				long start = f.parse("2024-01-01 10:00").getTime(), end = f.parse("2024-01-01 11:00").getTime();
				PRAggResult all = client.getAggResult("10.1.1.1", "status=500", null, start, end);
				// The port and the log id change on every run, so they are replaced before
				// printing. String.valueOf prints "null" if no link came back.
				System.out.println("all=" + all.getValues() + " " + String.valueOf(all.getReturnLink()).replace(port + "", "PORT").replace(id, "ID"));
				StringBuilder slots = new StringBuilder();
				// A slot of 30 * 60000 = 1,800,000 ms splits 10:00–11:00 into 10:00–10:30 and
				// 10:30–11:00. Each slot is printed as HH:mm-HH:mm followed by its values.
				for (PRAggResult r : client.getAggResultOverTime("10.1.1.1", "status=500", null, start, end, 30 * 60000L))
					slots.append(f.format(r.getStartTime()).substring(11)).append('-').append(f.format(r.getEndTime()).substring(11))
							.append(r.getValues()).append(' ');
				System.out.println("slots=" + slots.toString().trim());
			}
			catch (Exception e)
			{
				// The stack trace goes to the captured output, which the asserts show as their
				// failure message.
				e.printStackTrace();
			}
			client.close();
			// Exits explicitly so the child JVM ends whatever threads the webapp left running.
			System.exit(0);
		}
	}

	@Test
	public void theServerCountsTheRecordsOfTheIpAndFilter() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "logs/web.log", "2024-01-01 10:00:00 [INFO] 10.1.1.1 GET /a status=200\n"
				+ "2024-01-01 10:10:00 [ERROR] 10.1.1.1 GET /b status=500\n2024-01-01 10:20:00 [ERROR] 10.2.2.2 GET /c status=500\n"
				+ "2024-01-01 10:40:00 [ERROR] 10.1.1.1 GET /d status=500\n2024-01-01 10:50:00 [ERROR] 10.1.1.10 GET /f status=500\n2024-01-01 11:30:00 [ERROR] 10.1.1.1 GET /e status=500\n");
		String out = TestProduct.run(root, Ask.class);
		assertEquals(out, "{web=2} http://127.0.0.1:PORT/logeye/loggers/logview.jsp?logid=ID", TestProduct.value(out, "all"));
		// One match falls in each slot: 10:10 in the first, 10:40 in the second.
		assertEquals(out, "10:00-10:30{web=1} 10:30-11:00{web=1}", TestProduct.value(out, "slots"));
	}
}

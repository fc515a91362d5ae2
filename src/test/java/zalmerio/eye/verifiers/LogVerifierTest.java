package zalmerio.eye.verifiers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioMonitorJobBuilder;
import zalmerio.eye.util.XMLUtil;

/**
 * A log monitor run by the job queue (as VerifierJob queues it once the licence allows): it checks
 * the new records of a log against its filter and its failures run the alert task, with the
 * monitor's placeholders; a run with no new matching record raises nothing.
 */
public class LogVerifierTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			final List<String> hits = new ArrayList<String>();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				synchronized (hits)
				{
					hits.add(exchange.getRequestURI().getPath());
				}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
			File root = new File(".").getAbsoluteFile();
			File log = new File(root, "logs/app.log");
			TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n2024-01-01 10:02:00 [INFO] r3\n");
			writeLogConfiguration(log.getParentFile());
			TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.http.HttpAccount\""
					+ " id=\"web\" name=\"web\" Url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/alert/[MONITOR_NAME]/[VERIFIER_STATUS]\"/></AddressBook>");
			TestProduct.write(root, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.url.URLTask\""
					+ " id=\"t1\" name=\"alert\" HttpAccountId=\"web\" state=\"1\"/><xpoTask classKey=\"zalmerio.eye.automation.tasks.url.URLTask\""
					+ " id=\"t2\" name=\"clear\" HttpAccountId=\"web\" state=\"1\"/></XpoTaskManager>");
			TestProduct.write(root, "conf/verifiers/mon1.xml", "<Verifier classKey=\"zalmerio.eye.verifiers.LogVerifier\" id=\"mon1\""
					+ " name=\"errors\" logId=\"log1\" logFilterId=\"errors\" ruleType=\"0\" recordsAmount=\"0\" runFromLastLocation=\"true\">"
					+ "<Listener classKey=\"zalmerio.eye.verifiers.VerifierTasksListener\"><FailTasks><Task taskId=\"t1\"/></FailTasks></Listener>"
					+ "</Verifier>");

			for (int run = 0; run < 3; run++)
			{
				if (run == 2)
					Files.write(log.toPath(), "2024-01-01 10:03:00 [ERROR] r4\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
				ZalmeRioMonitorJobBuilder builder = new ZalmeRioMonitorJobBuilder();
				builder.setMonitorId("mon1");
				ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
				// the job leaves the queue once the monitor ran; its alert task then runs on the tasks thread
				long end = System.currentTimeMillis() + 20000;
				do
					Thread.sleep(200);
				while (!ZalmeRioJobsManager.getInstance().getCurrentJobs().isEmpty() && System.currentTimeMillis() < end);
				Thread.sleep(1500);
				synchronized (hits)
				{
					System.out.println("run" + run + "=" + hits);
				}
			}
			// a clearing with two clearing tasks runs each once per properties file of the monitor's sent alerts
			Verifier mon = VerifierManager.getInstance().getVerfierFromId("mon1");
			File props = new VerifierEvent(mon, null).getPropertiesDir();
			TestProduct.write(props, "prop_1", "");
			TestProduct.write(props, "prop_2", "");
			VerifierTasksListener clearing = new VerifierTasksListener();
			clearing.setVerifier(mon);
			clearing.addTaskOnClearing("gone"); // a deleted task
			clearing.addTaskOnClearing("t1");
			clearing.addTaskOnClearing("t2");
			hits.clear();
			clearing.handleClearing(new VerifierEvent(mon, null));
			Thread.sleep(1500);
			synchronized (hits)
			{
				System.out.println("clearing=" + hits.size() + "," + props.list().length);
			}
			server.stop(0);
			System.exit(0);
		}

		static void writeLogConfiguration(File dir) throws Exception
		{
			MultiFilesDataSource ds = new MultiFilesDataSource();
			ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(), new ArrayList(Arrays.asList("app.log")),
					new ArrayList(Arrays.asList("app.log"))))));
			PatternsParser parser = new PatternsParser();
			parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser("{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}") });
			MultiPatternsParser parsers = new MultiPatternsParser();
			parsers.setPatternsParsers(new PatternsParser[] { parser });
			LogRecordBuilder recordBuilder = new LogRecordBuilder();
			recordBuilder.setDataSource(ds);
			recordBuilder.setPatternParser(parsers);
			LinearRecordsBuilder recordsBuilder = new LinearRecordsBuilder();
			recordsBuilder.setLinearRecordBuilder(recordBuilder);
			DefaultLinearDataBuilder builder = new DefaultLinearDataBuilder();
			builder.setLinearRecordsBuilder(recordsBuilder);
			FilterManager filters = new FilterManager();
			FilterCollection errors = new FilterCollection();
			errors.setId("errors");
			errors.setName("errors");
			StringFilter filter = new StringFilter();
			filter.setIndexing(new RecordMask());
			filter.setColIndex(1);
			filter.addField(new FilterField("ERROR", false, false));
			errors.addFilter(filter);
			filters.addFilterCollection(errors);
			LogBrowsingManager lbm = new LogBrowsingManager();
			lbm.setID("log1");
			lbm.setName("app");
			lbm.setLinearDataBuilder(builder);
			lbm.setFilterManager(filters);
			Document doc = XMLUtil.buildXml();
			Element root = XMLUtil.createZalmerioElement(doc);
			doc.appendChild(root);
			root.appendChild(lbm.getConfiguration(doc));
			new File("conf/logsconf").mkdirs();
			XMLUtil.saveXml(doc, new File("conf/logsconf/log1.xml"));
		}
	}

	@Test
	public void newErrorRecordsRaiseTheAlertTask() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("[/alert/errors/1]", TestProduct.value(out, "run0"));
		assertEquals("[/alert/errors/1]", TestProduct.value(out, "run1"));
		assertEquals("[/alert/errors/1, /alert/errors/1]", TestProduct.value(out, "run2"));
		assertEquals(out, "4,0", TestProduct.value(out, "clearing"));
	}
}

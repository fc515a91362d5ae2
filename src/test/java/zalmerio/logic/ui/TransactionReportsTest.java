/*
 * Drives AppPerReportModel over the stored transactions in a separate process and checks its
 * counts, its SLA and its chart files. The Report main prints COUNTS, SLA, CHART and FROM_EPOCH
 * lines. Before the run, the test creates defaultroot/logeye/temp under the product root, where
 * the charts are written.
 */
package zalmerio.logic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The application performance report over transactions stored on hsqldb (shipped schema and
 * SQL): counts of a paradigm's finished and failed transactions in a time range, their SLA, and
 * the chart of a paradigm's hourly counts drawn as a PNG image under the site's temp folder.
 */
public class TransactionReportsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Report {
		public static void main(String[] args) throws Exception {
			DataSessionRuntime online = LogicTestProduct.storeTransactions();
			long now = System.currentTimeMillis();
			AppPerReportModel model = new AppPerReportModel(online);
			String good = model.getCountForTransaction("7", now - 3600000L, now);
			String bad = model.getErrorCountForTransaction("7", now - 3600000L, now);
			// Counts for paradigm "7" cover the last hour, and the count over all transactions
			// covers the last six hours; the test expects 2/1/3.
			System.out.println("COUNTS=" + good + "/" + bad + "/" + model.getCountForAllTransaction(now - 6 * 3600000L, now));
			// The SLA takes the two count strings as they were returned, here "2" and "1", which
			// the test expects to give 75.0.
			System.out.println("SLA=" + model.createSLANumberForTransaction(good, bad));
			String path = model.createChartForTransaction("7", now - 3 * 3600000L, now);
			// The chart comes back as a URL under the site's HTTP path; swapping that prefix for
			// the site root gives the image file, whose length must exceed 1000 bytes.
			File image = new File(Configuration.ZALMERIO_SITE_ROOT + path.substring(Configuration.ZALMERIO_SITE_HTTP_PATH.length()));
			System.out.println("CHART=" + path.startsWith(Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/") + " " + image.length());
			// charts from the epoch: their hourly windows end at the bound
			System.out.println("FROM_EPOCH=" + model.createChartForTransaction("7", 0, 2 * 3600000L).endsWith(".png") + " "
					+ model.createSLAForAllTransaction(0, 2 * 3600000L).endsWith(".png"));
			System.exit(0);
		}
	}

	@Test
	public void countsSlaAndChartOfAParadigm() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		LogicTestProduct.withDataDb(root);
		new File(root, "defaultroot/logeye/temp").mkdirs();
		String out = TestProduct.run(root, Report.class);
		assertEquals(out, "2/1/3", TestProduct.value(out, "COUNTS"));
		assertEquals(out, "75.0", TestProduct.value(out, "SLA"));
		String chart = TestProduct.value(out, "CHART");
		assertTrue(out, chart.startsWith("true ") && Long.parseLong(chart.substring(5)) > 1000);
		assertEquals(out, "true true", TestProduct.value(out, "FROM_EPOCH"));
	}
}

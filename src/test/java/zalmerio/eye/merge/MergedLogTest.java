/*
 * Verifies that two file logs merged into one view come back interleaved by timestamp, and that
 * records appended after a full read are still picked up. twoLogs writes a.log and b.log whose
 * records alternate minute by minute. Scenario.main defines a simple log over each file, merges
 * them with MergedLogBrowserBuilder and prints pages of the result. It then saves both logs in the
 * site and merges them again through MergeAdminHelper. Grown.main reads the merged data source to
 * its end, appends a record to a.log, calls update and prints the next record read.
 */
package zalmerio.eye.merge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.util.NameExpression;

/**
 * Two file logs merged the way the merge page builds a merged log (MergedLogBrowserBuilder), and
 * paged through as the log view pages: the records of both logs come interleaved by time.
 */
public class MergedLogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		/**
		 * Defines a log whose name and ID are both id, reading logs/<id>.log under the working
		 * directory. The pattern parses a date, a level from DEBUG;INFO;WARN;ERROR and a message,
		 * so each line twoLogs writes becomes one record. updateBuilder runs after every setter
		 * and before the manager is taken.
		 */
		static LogBrowsingManager define(String id) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName(id);
			builder.setID(id);
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr(id + ".log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			return builder.getLogBrowserManager();
		}

		/** log id and message of each record of the page */
		static String page(MergedLogBrowserManager merged, int number, int type)
		{
			StringBuilder sb = new StringBuilder();
			// createQuery(number, type) asks for number records. The expected lines show type 4
			// giving the first page, 0 the following page and 3 the last page.
			for (Object o : merged.getRecordsResult(merged.createQuery(number, type)).getRecords())
			{
				Record r = (Record) o;
				// the merged columns: the date, then the level and message of each log
				Object message = r.getFieldAt(2) != null ? r.getFieldAt(2) : r.getFieldAt(4);
				sb.append(r.getSourceID()).append(':').append(message).append(' ');
			}
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
			builder.setName("ab");
			builder.setExternalLbms(new LogBrowsingManager[] { define("a"), define("b") });
			builder.updateBuilder();
			MergedLogBrowserManager merged = builder.getMergeLogBrowser();
			// All three calls use the same merged manager, so next continues after first: four
			// records a1 to b2, then the remaining a3 and b3. last, asking for three, gives b2 a3
			// b3.
			System.out.println("first=" + page(merged, 4, 4));
			System.out.println("next=" + page(merged, 4, 0));
			System.out.println("last=" + page(merged, 3, 3));
			// the merged view of a link naming several site logs (as the log view helper asks)
			new File(SiteManagment.LOGS_CONF_DIR).mkdirs();
			for (String id : new String[] { "a", "b" })
				SiteManagment.getAdminInstance().saveLogBrowser(define(id), SiteManagment.LOGS_CONF_DIR + id + ".xml");
			// Merges the logs saved under ids a and b, as a link naming several site logs does.
			// Its first page must match the one built directly above.
			merged = MergeAdminHelper.getMergeLogsFromLogs(new String[] { "a", "b" }, "External Log View", "Merge filter log", "ext");
			System.out.println("site=" + page(merged, 4, 4));
			System.exit(0);
		}
	}

	public static class Grown
	{
		public static void main(String[] args) throws Exception
		{
			MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
			builder.setName("ab");
			builder.setExternalLbms(new LogBrowsingManager[] { Scenario.define("a"), Scenario.define("b") });
			builder.updateBuilder();
			// The merged data source is reached through the default linear data builder, so it can
			// be read one record at a time outside paging.
			MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource) builder.getMergeLogBrowser().getDefaultLinearDataBuilder().getLinearDataSource();
			// goStart rewinds before reading, and the loop counts records until nextLogResult
			// returns null: three per log, six in all.
			ds.goStart();
			int read = 0;
			while (ds.nextLogResult() != null)
				read++;
			System.out.println("read=" + read);
			File a = new File("logs/a.log");
			long modified = a.lastModified();
			// Appends a4 at 10:06, later than every record already read, so it falls after the end
			// of the merged order.
			java.nio.file.Files.write(a.toPath(), "2024-01-01 10:06:00 [INFO] a4\n".getBytes("UTF-8"),
					java.nio.file.StandardOpenOption.APPEND);
			// a later write, as when the log grows a while after it was read
			a.setLastModified(modified + 2000);
			// update is called only after both the size and the modification time of a.log have
			// changed. The next read should then give a4 rather than null.
			ds.update();
			LogDataSourceResult next = ds.nextLogResult();
			System.out.println("grown=" + (next == null ? null : ((Record) next.getValue()).getFieldAt(2)));
			System.exit(0);
		}
	}

	/** A product root with logs a and b, whose records alternate by time. */
	private File twoLogs() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// Records alternate a, b once a minute from 10:00 to 10:05; a3 is ERROR, b2 is WARN and
		// the rest are INFO.
		TestProduct.write(root, "logs/a.log", "2024-01-01 10:00:00 [INFO] a1\n2024-01-01 10:02:00 [INFO] a2\n2024-01-01 10:04:00 [ERROR] a3\n");
		TestProduct.write(root, "logs/b.log", "2024-01-01 10:01:00 [INFO] b1\n2024-01-01 10:03:00 [WARN] b2\n2024-01-01 10:05:00 [INFO] b3\n");
		return root;
	}

	@Test
	public void recordsAppendedAfterTheEndAreReadOn() throws Exception
	{
		File root = twoLogs();
		String out = TestProduct.run(root, Grown.class);
		// Six records are read before the append, and the first record read after update is a4.
		assertEquals(out, "6", TestProduct.value(out, "read"));
		assertEquals(out, "a4", TestProduct.value(out, "grown"));
	}

	@Test
	public void interleavesTheLogsByTime() throws Exception
	{
		File root = twoLogs();
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "a:a1 b:b1 a:a2 b:b2", TestProduct.value(out, "first"));
		assertEquals(out, "a:a3 b:b3", TestProduct.value(out, "next"));
		// The last page of three starts at b2, so it is counted back from the end rather than
		// aligned to pages of four.
		assertEquals(out, "b:b2 a:a3 b:b3", TestProduct.value(out, "last"));
		assertEquals(out, "a:a1 b:b1 a:a2 b:b2", TestProduct.value(out, "site"));
	}
}

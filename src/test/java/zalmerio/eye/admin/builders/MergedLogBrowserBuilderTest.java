/*
 * Checks the two merge modes of MergedLogBrowserBuilder over two saved file logs whose times
 * interleave. Merge.main first saves the logs app and db. It then builds one merged view with
 * updateBuilder and a second with updateAutomaticBuilder, both from the saved ids, and prints each
 * view. Other tests also call Merge.log to set up a saved local log.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.NameExpression;

/**
 * Two site logs of different columns merged into one view by time: side by side (each log's
 * columns kept) and automatic (columns of the same name and type folded into one).
 */
public class MergedLogBrowserBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Merge
	{
		/** Saves a local log of logs/&lt;file&gt; with the record pattern under conf/logsconf, named as its id. */
		public static void log(String id, String file, String pattern) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID(id);
			builder.setName(id);
			NameExpression files = new NameExpression();
			// Resolved against the run's working directory, the product folder where the test
			// writes logs/.
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr(file);
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern(pattern);
			builder.updateBuilder();
			// Saving is what lets a merge builder find the log later by its id alone.
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + id + ".xml");
		}

		/**
		 * Prints the mask's column names, then each record's fields from index 1 on. Field 0 is
		 * left out, so the merged date never enters the output.
		 */
		static String view(LogBrowsingManager lbm)
		{
			RecordMask mask = lbm.getRecordMask();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mask.getCulomnsNumber(); i++)
				sb.append(mask.getMaskColumn(i).getName()).append(' ');
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				sb.append(Arrays.asList(f).subList(1, f.length)).append(';');
			}
			return sb.toString();
		}

		public static void main(String[] args) throws Exception
		{
			log("app", "app.log", "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			log("db", "db.log", "{date:Date,yyyy-MM-dd HH:mm:ss} {string:Message} {number:Code}");
			MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
			builder.setName("both");
			builder.setLogsToMergeIds(new String[] { "app", "db" });
			builder.updateBuilder();
			System.out.println("naive=" + view(builder.getMergeLogBrowser()));
			// A fresh builder, so nothing from the naive build carries into the automatic one.
			builder = new MergedLogBrowserBuilder();
			builder.setName("both");
			builder.setLogsToMergeIds(new String[] { "app", "db" });
			builder.updateAutomaticBuilder();
			System.out.println("automatic=" + view(builder.getMergeLogBrowser()));
			System.exit(0);
		}
	}

	@Test
	public void mergesTwoLogsByTime() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] a1\n2024-01-01 10:02:00 [ERROR] a2\n");
		TestProduct.write(root, "logs/db.log", "2024-01-01 10:01:00 b1 7\n2024-01-01 10:03:00 b2 9\n");
		String out = TestProduct.run(root, Merge.class);
		// In the naive view each log keeps its own columns, so Message appears twice and a row has
		// nulls under the other log's columns, e.g. [null, null, b1, 7] for the db line. Rows
		// alternate app, db, app, db because the four lines are ordered by time.
		assertEquals(out, "Date Level Message Message Code [INFO, a1, null, null];[null, null, b1, 7];[ERROR, a2, null, null];[null, null, b2, 9];",
				TestProduct.value(out, "naive"));
		// In the automatic view the two Message columns fold into one, so four columns remain and
		// each row has a single null, under Level or Code.
		assertEquals(out, "Date Message Level Code [a1, INFO, null];[b1, null, 7];[a2, ERROR, null];[b2, null, 9];",
				TestProduct.value(out, "automatic"));
	}
}

/*
 * Defines a file log with SimpleLogBrowserBuilder, saves it as conf/logsconf/<id>.xml, and reopens
 * it in the same child JVM through a fresh SiteManagment. The scenario prints the manager's class
 * and name and, when given an argument, a quick-search result. Then it prints five pages, each
 * asked with createQuery(number, type) against the same manager, so each page follows from where
 * the previous one left it. The tests write 25 lines or 3 lines to logs/app.log and compare the
 * printed messages with the expected runs.
 */
package zalmerio.eye;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.util.NameExpression;

/**
 * A file log saved as conf/logsconf/&lt;id&gt;.xml, read back through the site as a
 * LogBrowsingManager and paged through (first, next, last, previous pages), from just behind the
 * licence check of the log view; with an argument, also quick-searched for it.
 */
public class LogBrowsingManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Page {
		public static void main(String[] args) throws Exception {
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {string:Message}");
			builder.updateBuilder();
			LogBrowsingManager defined = builder.getLogBrowserManager();
			String id = defined.getId();
			SiteManagment.getAdminInstance().saveLogBrowser(defined, SiteManagment.LOGS_CONF_DIR + id + ".xml");
			// The builder's manager is disposed before the read below, which goes through the
			// saved file alone.
			defined.dispose();

			// the site reads the log from its file, without starting the product
			LogBrowsingManager lbm = new SiteManagment().getLogBrowserManager(id);
			System.out.println("class=" + lbm.getClass().getName() + " name=" + lbm.getName());
			// The quick search runs only when an argument is passed, and it runs before any
			// paging.
			if (args.length > 0) {
				// the probe query of the log view's quick search for args[0]
				LinearDataQuery query = lbm.createQuery(10, 4);
				// The filter takes the term exactly as passed, false for its second flag, and the
				// log's own whole-word setting and record mask.
				query.setFilter(new QuickSearchFilter(args[0], false, lbm.isUseWholeWords(), lbm.getRecordMask()));
				System.out.println("found=" + messages(lbm, query));
			}
			// With 25 records, m0..m9 comes first, then m10..m19 and the remaining m20..m24.
			// Asking for the last 5 gives m20..m24 again, and the previous page of 10 then goes
			// back to m10..m19.
			System.out.println("first=" + messages(lbm, 10, 4));
			System.out.println("next=" + messages(lbm, 10, 0));
			System.out.println("next2=" + messages(lbm, 10, 0));
			System.out.println("last=" + messages(lbm, 5, 3));
			System.out.println("prev=" + messages(lbm, 10, 1));
			lbm.dispose();
			System.exit(0);
		}

		private static String messages(LogBrowsingManager lbm, int number, int type) {
			return messages(lbm, lbm.createQuery(number, type));
		}

		private static String messages(LogBrowsingManager lbm, LinearDataQuery query) {
			// In the pattern, field 0 is Date, 1 is Level and 2 is Message, so each record adds
			// its message to the comma-joined result.
			List records = lbm.getRecordsResult(query).getRecords();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < records.size(); i++) {
				Object[] fields = ((Record) records.get(i)).getAllFields();
				sb.append(i > 0 ? "," : "").append(fields[2]);
			}
			return sb.toString();
		}
	}

	/**
	 * range(0, 9) gives "m0,m1,…,m9", the text one full page should print.
	 */
	private static String range(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			sb.append(i > from ? "," : "").append("m").append(i);
		}
		return sb.toString();
	}

	@Test
	public void pagesThroughALogReadFromItsConfigurationFile() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		StringBuilder log = new StringBuilder();
		// Minutes 00 to 24 carry messages m0 to m24; %n ends each line with the platform
		// separator.
		for (int i = 0; i < 25; i++) {
			log.append(String.format("2024-01-01 10:%02d:00 [INFO] m%d%n", i, i));
		}
		TestProduct.write(root, "logs/app.log", log.toString());

		String out = TestProduct.run(root, Page.class);

		assertEquals(out, "zalmerio.eye.LogBrowsingManager name=app", TestProduct.value(out, "class"));
		assertEquals(out, range(0, 9), TestProduct.value(out, "first"));
		assertEquals(out, range(10, 19), TestProduct.value(out, "next"));
		assertEquals(out, range(20, 24), TestProduct.value(out, "next2"));
		assertEquals(out, range(20, 24), TestProduct.value(out, "last"));
		assertEquals(out, range(10, 19), TestProduct.value(out, "prev"));
	}

	@Test
	public void quickSearchFindsTheRecordsHoldingTheTerm() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] timeout\n"
				+ "2024-01-01 10:01:00 [INFO] ERROR disk\n"
				+ "2024-01-01 10:02:00 [INFO] ERROR timeout\n");

		// an upper-case word ending in OR is no OR separator
		String out = TestProduct.run(root, Page.class, "ERROR timeout");
		// Only the third record holds both ERROR and timeout, and neither one-word match on the
		// other lines is printed.
		assertEquals(out, "ERROR timeout", TestProduct.value(out, "found"));
	}
}

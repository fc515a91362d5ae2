/*
 * Builds a log over logs/app.log, saves two of its records into a snapshot, and reads the snapshot
 * back as a log of its own. The read-back uses a new Snapshot object that has only the name and
 * base directory, so the printed records come from what was saved. With the argument "add" or
 * "remove", Snap also adds records at both ends or removes the last record twice. The tests check
 * the snapshot id, the saved text, the time order and what survives a repeated removal.
 */
package zalmerio.eye.snapshot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.NameExpression;

/**
 * Records of a log saved into a named snapshot, and the snapshot browsed later as a log of its
 * own.
 */
public class SnapshotTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Snap
	{
		/**
		 * Reads the first page of records and asks for each record's original data to be attached
		 * to the result.
		 */
		private static List records(LogBrowsingManager lbm)
		{
			LinearDataQuery query = lbm.createQuery(10, 4);
			query.setAddOriginalDataToResult(true);
			return lbm.getRecordsResult(query).getRecords();
		}

		private static LogBrowsingManager appLog() throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			// Only lines that start with this date and bracketed level begin a record. The
			// indented trace line therefore joins r2's message, which is why the tests expect "r2/
			// trace of r2".
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			return builder.getLogBrowserManager();
		}

		/** The snapshot as a log of its own, from what was saved. */
		private static Snapshot saved(Snapshot snap)
		{
			// Copying only the name and base directory makes every read go through the stored data
			// rather than the in-memory records of the snapshot being built.
			Snapshot saved = new Snapshot();
			saved.setName(snap.getName());
			saved.setBaseDir(snap.getBaseDir());
			return saved;
		}

		private static String text(Snapshot snap)
		{
			StringBuilder text = new StringBuilder();
			for (Object o : records(saved(snap).getLogView()))
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				// Field 1 is the level and field 2 is the message. Newlines become '/' so a
				// multi-line message stays on one output line, which TestProduct.value can read.
				text.append(f[1]).append('|').append(String.valueOf(f[2]).replace('\n', '/')).append(';');
			}
			return text.toString();
		}

		public static void main(String[] args) throws Exception
		{
			LogBrowsingManager lbm = appLog();
			List recs = records(lbm);

			Snapshot snap = new Snapshot();
			snap.setName("errors");
			// The snapshot returned by the manager is used from here on, and the test expects its
			// id to start with "errors_".
			snap = SnapshotManager.getInstance().addSnapshot(snap);
			// Records 1 and 2 are r2, the ERROR record with its trace line, and r3, the WARN
			// record.
			snap.addToSnapshot(lbm, recs.get(1));
			snap.addToSnapshot(lbm, recs.get(2));
			System.out.println("id=" + snap.getId());
			System.out.println("records=" + text(snap));
			if (args.length > 0 && args[0].equals("add"))
			{
				// one record older than the snapshot's first and one newer than its last, in one flush
				snap.addToSnapshot(lbm, recs.get(0), false);
				snap.addToSnapshot(lbm, recs.get(3), false);
				snap.flushData();
				System.out.println("added=" + text(snap));
			}
			if (args.length > 0 && args[0].equals("remove"))
			{
				Snapshot saved = saved(snap);
				List shown = records(saved.getLogView());
				// The last shown record is r3, and its data reference is removed twice.
				DataReference last = ((LogRecord) shown.get(shown.size() - 1)).getDataReference();
				saved.removeFromSnapshot(new DataReference[] { last });
				// The second removal names a record that is already gone, and the test expects r2
				// to remain.
				saved.removeFromSnapshot(new DataReference[] { last });
				System.out.println("left=" + text(snap));
			}
			System.exit(0);
		}
	}

	/**
	 * Four records, of which r2 spans two lines because its trace line has no date.
	 */
	private static final String APP_LOG = "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n  trace of r2\n"
			+ "2024-01-01 10:02:00 [WARN] r3\n2024-01-01 10:03:00 [DEBUG] r4\n";

	@Test
	public void savesRecordsAndBrowsesThemAsALog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", APP_LOG);
		String out = TestProduct.run(root, Snap.class);
		assertEquals(out, true, TestProduct.value(out, "id").startsWith("errors_"));
		assertEquals(out, "ERROR|r2/  trace of r2;WARN|r3;", TestProduct.value(out, "records"));
	}

	@Test
	public void startsBesideASnapshotWhoseConfigurationIsUnreadable() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", APP_LOG);
		// Another snapshot's folder with a cut-off snapshot.xml sits beside the new one, and the
		// test expects the new snapshot's records to be unaffected.
		TestProduct.write(root, "platform/snapshots/old_1/conf/snapshot.xml", "<Snapshot");
		String out = TestProduct.run(root, Snap.class);
		assertEquals(out, "ERROR|r2/  trace of r2;WARN|r3;", TestProduct.value(out, "records"));
	}

	@Test
	public void keepsTimeOrderWhenAnOlderAndANewerRecordAreAddedTogether() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", APP_LOG);
		String out = TestProduct.run(root, Snap.class, "add");
		assertEquals(out, "INFO|r1;ERROR|r2/  trace of r2;WARN|r3;DEBUG|r4;", TestProduct.value(out, "added"));
	}

	@Test
	public void removingARecordAgainKeepsTheOthers() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", APP_LOG);
		String out = TestProduct.run(root, Snap.class, "remove");
		assertEquals(out, "ERROR|r2/  trace of r2;", TestProduct.value(out, "left"));
	}
}

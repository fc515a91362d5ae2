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
		private static List records(LogBrowsingManager lbm)
		{
			LinearDataQuery query = lbm.createQuery(10, 4);
			query.setAddOriginalDataToResult(true);
			return lbm.getRecordsResult(query).getRecords();
		}

		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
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
			List recs = records(lbm);

			Snapshot snap = new Snapshot();
			snap.setName("errors");
			snap = SnapshotManager.getInstance().addSnapshot(snap);
			snap.addToSnapshot(lbm, recs.get(1));
			snap.addToSnapshot(lbm, recs.get(2));
			System.out.println("id=" + snap.getId());

			// browse it as a log of its own, from what was saved
			Snapshot saved = new Snapshot();
			saved.setName("errors");
			saved.setBaseDir(snap.getBaseDir());
			StringBuilder text = new StringBuilder();
			for (Object o : records(saved.getLogView()))
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				text.append(f[1]).append('|').append(String.valueOf(f[2]).replace('\n', '/')).append(';');
			}
			System.out.println("records=" + text);
			System.exit(0);
		}
	}

	@Test
	public void savesRecordsAndBrowsesThemAsALog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n  trace of r2\n"
				+ "2024-01-01 10:02:00 [WARN] r3\n");
		String out = TestProduct.run(root, Snap.class);
		assertEquals(out, true, TestProduct.value(out, "id").startsWith("errors_"));
		assertEquals(out, "ERROR|r2/  trace of r2;WARN|r3;", TestProduct.value(out, "records"));
	}
}

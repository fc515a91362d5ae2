/*
 * Defines a local file log in a child run from the record pattern given as its argument. The run
 * prints the log's columns and records, reads the definition back into a second builder, then
 * saves the log and reopens it through the site. define writes two files, and only app1.log
 * matches the name pattern, so the line in other.log must never appear. If the builder rejects the
 * pattern, the run stops after printing error=, which the second test looks for.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.NameExpression;

/**
 * A local file log defined from a directory, a file name and a record pattern, as the log pages
 * and the wizards define it; then read back into a new builder the way the edit page does, and
 * saved under conf/logsconf and opened from there.
 */
public class SimpleLogBrowserBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			// the builder of the log type the new-log page picks
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app{string}.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern(args[0]);
			try
			{
				// updateBuilder is where a bad pattern is rejected, before any log manager exists.
				builder.updateBuilder();
			}
			catch (ZalmerioBuilderException e)
			{
				System.out.println("error=" + e.getMessage());
				return;
			}
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			RecordMask mask = lbm.getRecordMask();
			StringBuilder cols = new StringBuilder();
			for (int i = 0; i < mask.getCulomnsNumber(); i++)
				cols.append(mask.getMaskColumn(i).getName()).append(':').append(mask.getMaskColumn(i).getClass().getSimpleName()).append(' ');
			System.out.println("columns=" + cols.toString().trim());
			// the records as the log view gets them, from just behind its licence check
			StringBuilder recs = new StringBuilder();
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				// Newlines in the message become '/', since a record's continuation line would
				// otherwise split the printed line. The trace of r2 shows up as r2/  trace of r2.
				recs.append(f[1]).append('|').append(String.valueOf(f[2]).replace('\n', '/')).append(';');
			}
			System.out.println("records=" + recs);
			SimpleLogBrowserBuilder edit = new SimpleLogBrowserBuilder();
			// The edit builder starts from the log manager alone, so the files line shows what
			// updateFromLogBrowserManager recovers from it.
			edit.setLogBrowserManager(lbm);
			edit.updateFromLogBrowserManager();
			System.out.println("pattern=" + LogAdminHelper.getZalmerioPattern(lbm));
			System.out.println("files=" + ((NameExpression) edit.getNameExprList().get(0)).getZalmerioNamePatternsStr());
			// saved under conf/logsconf as the site's save does just behind its licence check, and
			// opened again from there
			SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + lbm.getId() + ".xml");
			LogBrowsingManager saved = SiteManagment.getInstance().getLogBrowserManager(lbm.getId());
			// 2 is the record count of app1.log after reopening; the continuation line belongs to
			// the second record.
			System.out.println("saved=" + saved.getName() + " " + saved.getRecordsResult(saved.createQuery(10, 4)).getRecords().size());
			// the product's own threads would keep the JVM running
			System.exit(0);
		}
	}

	private String define(String pattern) throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// The indented third line has no date, so it is read as part of the ERROR record.
		TestProduct.write(root, "logs/app1.log", "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n  trace of r2\n");
		TestProduct.write(root, "logs/other.log", "2024-01-01 10:02:00 [WARN] not this file\n");
		return TestProduct.run(root, Define.class, pattern);
	}

	@Test
	public void definesALogFromItsPatternAndReadsItBack() throws Exception
	{
		String pattern = "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}";
		String out = define(pattern);
		assertEquals(out, "Date:DateMask Level:PriorityMask Message:StringMask", TestProduct.value(out, "columns"));
		assertEquals(out, "INFO|r1;ERROR|r2/  trace of r2;", TestProduct.value(out, "records"));
		assertEquals(out, pattern, TestProduct.value(out, "pattern"));
		assertEquals(out, "app{string}.log", TestProduct.value(out, "files"));
		assertEquals(out, "app 2", TestProduct.value(out, "saved"));
	}

	@Test
	public void rejectsAPatternWithAnUnknownField() throws Exception
	{
		String out = define("{date:Date,yyyy-MM-dd HH:mm:ss} {noSuchField}");
		// Only the presence of an error line is checked, not its text.
		assertEquals(out, true, TestProduct.value(out, "error") != null);
	}
}

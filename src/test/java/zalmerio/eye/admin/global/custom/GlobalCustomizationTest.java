/*
 * Checks the site-wide customizations and filter sets kept under conf/general. Globals opens logs
 * through Merge.log and SiteManagment, and publishes one log's column layout and an ERROR filter
 * globally. It prints what a log with the same columns picks up and what a log with other columns
 * picks up. It then edits and touches the files on disk and checks that checkForUpdate reloads
 * them. Unreadable shows that reading a half-written filters file loses none of the sets already
 * in memory.
 */
package zalmerio.eye.admin.global.custom;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilderTest;
import zalmerio.eye.admin.global.filters.FilterSet;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;

/**
 * A global customization (column order) saved from one log reaches every site log of the same
 * columns, and only those; a global filter reaches the logs it fits; a change of the files on disk
 * is picked up.
 */
public class GlobalCustomizationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Globals
	{
		/**
		 * All logs opened here read the same logs/app.log; only the id and pattern differ.
		 */
		static LogBrowsingManager log(String id, String pattern) throws Exception
		{
			MergedLogBrowserBuilderTest.Merge.log(id, "app.log", pattern);
			return SiteManagment.getInstance().getLogBrowserManager(id);
		}

		static String filters(LogBrowsingManager lbm)
		{
			StringBuilder sb = new StringBuilder();
			for (Object o : lbm.getFilterManager().getFilterCollections())
				sb.append(((FilterCollection) o).getName()).append(' ');
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			String pattern = "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}";
			LogBrowsingManager first = log("first", pattern);
			// the message shown first, the level hidden
			CustomizationManager cust = first.getCustomizationManager();
			// The second array is indexed like the first. Column 0 shows at position 2, column 1
			// is hidden by -1, and column 2 shows at position 0.
			cust.setCustomizationColumns(new int[] { 0, 1, 2 }, new int[] { 2, -1, 0 });
			// Published with the mask of first, which is what a log of the same columns is matched
			// against.
			GlobalCustomization.getInstance().putCustomizationMgr("message first", "", cust, first.getRecordMask());
			FilterManager fm = new FilterManager();
			FilterCollection errors = new FilterCollection();
			errors.setId("errors");
			errors.setName("Errors");
			StringFilter level = new StringFilter(first.getRecordMask());
			// Column 1 is Level in this pattern; the filter looks for the text ERROR.
			level.setColIndex(1);
			level.addField(new FilterField("ERROR", false, false));
			errors.addFilter(level);
			fm.addFilterCollection(errors);
			GlobalFilters.getInstance().putFilterMgr("Errors", "", fm, first.getRecordMask());

			LogBrowsingManager same = log("same", pattern);
			CustomizationManager sameCust = same.getCustomizationManager();
			// Opened after publishing, same must carry the global name and the 2,-1,0 layout, and
			// its filter list shows the set with the (G)_ prefix.
			System.out.println("same=" + sameCust.getGlobalCustomName() + " " + sameCust.getCustomizedColFromIndex(0) + ","
					+ sameCust.getCustomizedColFromIndex(1) + "," + sameCust.getCustomizedColFromIndex(2) + " " + filters(same));
			LogBrowsingManager other = log("other", "{number:Code} {string:Message}");
			System.out.println("other=" + other.getCustomizationManager().getGlobalCustomName() + "|" + filters(other));

			// Nothing changed on disk since the puts, so both checks report false.
			System.out.println("unchanged=" + GlobalFilters.getInstance().checkForUpdate(true) + ","
					+ GlobalCustomization.getInstance().checkForUpdate(true));
			// the file edited on disk (here: the set renamed)
			File conf = new File("conf/general/globalFilters.xml");
			TestProduct.write(new File("."), conf.getPath(), TestProduct.read(conf).replace("name=\"Errors\"", "name=\"Failures\""));
			// The modification time is pushed 5 s ahead, so the edited file counts as newer than
			// the last read even on a file system with coarse timestamps.
			conf.setLastModified(System.currentTimeMillis() + 5000);
			// Prints true for the reload, then the first set of the sorted list, which is the
			// renamed one.
			System.out.println("changed=" + GlobalFilters.getInstance().checkForUpdate(true) + " "
					+ ((FilterSet) GlobalFilters.getInstance().getSortedFilterList().get(0)).name);
			// the layout changed and saved again for the same columns, then read back from the file
			cust.setCustomizationColumns(new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 });
			GlobalCustomization.getInstance().putCustomizationMgr("message first", "", cust, first.getRecordMask());
			new File("conf/general/globalCustom.xml").setLastModified(System.currentTimeMillis() + 5000);
			// The saved layout is read back from the file; same, opened earlier, must now show the
			// identity order 0,1,2.
			GlobalCustomization.getInstance().checkForUpdate(true);
			System.out.println("resaved=" + sameCust.getCustomizedColFromIndex(0) + "," + sameCust.getCustomizedColFromIndex(1) + ","
					+ sameCust.getCustomizedColFromIndex(2));
			System.exit(0);
		}
	}

	/** The filters file read while another node is writing it, then a set added once it is whole. */
	public static class Unreadable
	{
		public static void main(String[] args) throws Exception
		{
			GlobalFilters filters = GlobalFilters.getInstance();
			// A set put before the damage; it must survive the failed read below.
			filters.putFilterMgr("Kept", "", new FilterManager(), null);
			File conf = new File("conf/general/globalFilters.xml");
			String whole = TestProduct.read(conf);
			// Half of the text stands for the file while another node is still writing it.
			TestProduct.write(new File("."), conf.getPath(), whole.substring(0, whole.length() / 2));
			conf.setLastModified(System.currentTimeMillis() + 5000);
			filters.checkForUpdate(true);
			TestProduct.write(new File("."), conf.getPath(), whole);
			Thread.sleep(5);
			// This save writes the set list out again, so the stored file must hold both sets.
			filters.putFilterMgr("New", "", new FilterManager(), null);
			StringBuilder sb = new StringBuilder();
			for (Object o : filters.getSortedFilterList())
				sb.append(((FilterSet) o).name).append(' ');
			// Splitting on "<FilterSet " gives one piece more than there are sets, so stored=3
			// means two sets on disk.
			System.out.println("sets=" + sb.toString().trim() + " stored=" + TestProduct.read(conf).split("<FilterSet ").length);
			System.exit(0);
		}
	}

	@Test
	public void aFileReadWhileWrittenLosesNoSet() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Unreadable.class);
		assertEquals(out, "Kept New stored=3", TestProduct.value(out, "sets"));
	}

	@Test
	public void globalSettingsReachTheLogsOfTheSameColumns() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n");
		String out = TestProduct.run(root, Globals.class);
		assertEquals(out, "message first 2,-1,0 (G)_Errors", TestProduct.value(out, "same"));
		// the customization is bound to the columns; a text filter fits any log with a text column
		assertEquals(out, "|(G)_Errors", TestProduct.value(out, "other"));
		assertEquals(out, "false,false", TestProduct.value(out, "unchanged"));
		assertEquals(out, "true Failures", TestProduct.value(out, "changed"));
		assertEquals(out, "0,1,2", TestProduct.value(out, "resaved"));
		assertEquals(true, new File(root, "conf/general/globalCustom.xml").exists());
	}
}

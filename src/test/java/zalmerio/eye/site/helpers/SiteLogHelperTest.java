/*
 * Runs SiteLogHelper in a product process against two generated logs. Link parameters become a
 * request map, crateLog turns the map into a log view, and the messages on the view's first page
 * are printed after the log's name. This is done for a lookup by name, a lookup by id with a
 * search query, and an unknown name.
 */
package zalmerio.eye.site.helpers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserEnvironment;

/**
 * A log view built from the parameters of a link: the log by name or id, and a search query as a
 * transient filter.
 */
public class SiteLogHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class View
	{
		static String view(String... params) throws Exception
		{
			// Parameters come as name/value pairs, and each value is wrapped in a one-element
			// array, as in a servlet parameter map. An odd count throws
			// ArrayIndexOutOfBoundsException at params[i + 1].
			Map<String, String[]> map = new HashMap<String, String[]>();
			for (int i = 0; i < params.length; i += 2)
				map.put(params[i], new String[] { params[i + 1] });
			LogBrowsingManager lbm = SiteLogHelper.crateLog(new LogCreationRequest(SiteLogHelper.createParametersMapFromRequest(map),
					new UserEnvironment()));
			// No log matched the parameters, as happens for the name nosuch.
			if (lbm == null)
				return "none";
			List records = lbm.getRecordsResult(lbm.createQuery(20, 4)).getRecords();
			StringBuilder sb = new StringBuilder(lbm.getName()).append(':');
			for (Object r : records)
				sb.append(((Record) r).getAllFields()[2]).append(' ');
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", null);
			SiteTestLogs.addLog("db", "db.log", null);
			System.out.println("byName=" + view("logName", "app"));
			System.out.println("search=" + view("logId", app, "searchQuery", "timeout"));
			System.out.println("unknown=" + view("logName", "nosuch"));
			System.exit(0);
		}
	}

	@Test
	public void buildsTheLogViewOfALink() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done"));
		TestProduct.write(root, "logs/db.log", SiteTestLogs.lines(10, "WARN slow query"));
		String out = TestProduct.run(root, View.class);
		assertEquals(out, "app:started timeout in db done", TestProduct.value(out, "byName"));
		// The search keeps only the one app record that contains timeout.
		assertEquals(out, "app:timeout in db", TestProduct.value(out, "search"));
		assertEquals(out, "none", TestProduct.value(out, "unknown"));
	}
}

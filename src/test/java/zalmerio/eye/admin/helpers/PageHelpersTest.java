/*
 * Runs the admin page helpers in a separate product process against a temporary installation and
 * checks the key=value lines that process prints. The test builds the installation, reserves a
 * free port, registers the enterprise nodes on it, then runs Helpers.main there with the port as
 * its argument. Helpers.main works in a fixed order. First come the date-filter cases, each
 * printing a range, a relative gap or a refusal message. Next the dashboard flag is set and then
 * cleared, with the saved flags read back after each step. Last, the webapp starts and the node
 * status helper prints its map, which the test parses from the end of the output.
 */
package zalmerio.eye.admin.helpers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilderTest;
import zalmerio.eye.cloud.CloudMgrTest;
import zalmerio.eye.data.filters.DateFilter;

/**
 * The small helpers of the admin pages: a date filter from the date form's fields, the dashboard
 * flag of a module's logs, and the status page of the enterprise nodes (each node's
 * tools/patches/systemAndPatchInfo.jsp).
 */
public class PageHelpersTest
{
	/**
	 * Each test gets its own product root, and the folder is removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Helpers
	{
		static LogBrowsingManager log(String id) throws Exception
		{
			// Defines a log under the given id over logs/app.log with a date-and-message pattern,
			// then returns the manager the site singleton holds for that id.
			MergedLogBrowserBuilderTest.Merge.log(id, "app.log", "{date:Date,yyyy-MM-dd HH:mm:ss} {string:Message}");
			return SiteManagment.getInstance().getLogBrowserManager(id);
		}

		static String dateFilter(LogBrowsingManager lbm, String... params)
		{
			// The form mimics a servlet parameter map: every value is a one-element String array.
			// params alternate name and value, so an odd count would index past the end of the
			// array.
			Map form = new HashMap();
			for (int i = 0; i < params.length; i += 2)
				form.put(params[i], new String[] { params[i + 1] });
			try
			{
				// Any exception is caught below and its message becomes the result, so a refused
				// range or time value can be compared like a normal result.
				DateFilter df = DateFilterHelper.createDateFilter(form, null, lbm.getRecordMask());
				// A filter with no minimum date is a relative one and is shown as "last " plus its
				// gap; a TimeText of 3 hours gives "last 3". Any other filter is shown through the
				// helper's from-to string.
				return df.getMinDate() == null ? "last " + df.getTimeGap() : DateFilterHelper.getFromToDisplayString(df);
			}
			catch (Exception e)
			{
				return e.getMessage();
			}
		}

		static String flags() throws Exception
		{
			// Each flag is true only if that log's saved XML contains useInDashboard="true"; the
			// two flags are joined with a comma, as in "true,false".
			return TestProduct.read(new File("conf/logsconf/log1.xml")).contains("useInDashboard=\"true\"") + ","
					+ TestProduct.read(new File("conf/logsconf/log2.xml")).contains("useInDashboard=\"true\"");
		}

		public static void main(String[] args) throws Exception
		{
			LogBrowsingManager lbm = log("log1");
			log("log2");
			// The maximum flag is "on" rather than "true" and is still honoured. The expected
			// display string has no seconds.
			System.out.println("limits=" + dateFilter(lbm, "Dates", "TimeLimRadio", "DateMinFilterActive", "true", "DateMinimum",
					"01/02/2024 10:00:00", "DateMaxFilterActive", "on", "DateMaximum", "01/03/2024 11:30:00"));
			// The minimum here is later than the maximum, so the helper throws and its message is
			// printed.
			System.out.println("reversed=" + dateFilter(lbm, "Dates", "TimeLimRadio", "DateMinFilterActive", "true", "DateMinimum",
					"01/04/2024 10:00:00", "DateMaxFilterActive", "true", "DateMaximum", "01/03/2024 10:00:00"));
			System.out.println("last=" + dateFilter(lbm, "Dates", "TimeUnitRadio", "TimeText", "3", "TimeUnit", "hours"));
			// A negative count is refused, and the message quotes the value given.
			System.out.println("negative=" + dateFilter(lbm, "Dates", "TimeUnitRadio", "TimeText", "-1", "TimeUnit", "hours"));

			// Setting the flag on the root module itself marks every log under it, so the next
			// line prints true,true.
			DashboardAdminHelper.updateUseInDashboard("Module", "rootModule", "Module", "rootModule", true, null);
			System.out.println("module=" + flags());
			// Clearing the flag for log2 alone leaves log1 marked, giving true,false.
			DashboardAdminHelper.updateUseInDashboard("Module", "rootModule", "Log", "log2", false, null);
			System.out.println("log=" + flags());

			// The webapp listens on the port the test reserved and gave to the nodes, so the
			// status helper below reaches this same process.
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			EnterpriseStatusHelper.main(new String[0]);
		}
	}

	@Test
	public void dateFiltersDashboardFlagsAndNodeStatus() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 r1\n");
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"log1\" type=\"Log\"/><ModuleMember id=\"log2\" name=\"log2\" type=\"Log\"/>");
		TestProduct.write(root, "temp/patches/backup/p1/patchDesc.txt", "version=4.3\nbuild=1700\ndescription=fix\n");
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed at once so the
		// webapp can bind the port later.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// Writes the enterprise node configuration that points the nodes at this port.
		CloudMgrTest.nodes(root, port);
		String out = TestProduct.run(root, Helpers.class, String.valueOf(port));
		assertEquals(out, "01/02/2024 10:00 - 01/03/2024 11:30", TestProduct.value(out, "limits"));
		assertEquals(out, "The 'from' date filed is bigger than the 'to' date filed.", TestProduct.value(out, "reversed"));
		assertEquals(out, "last 3", TestProduct.value(out, "last"));
		assertEquals(out, "The time filed must be a valid number (-1)", TestProduct.value(out, "negative"));
		assertEquals(out, "true,true", TestProduct.value(out, "module"));
		assertEquals(out, "true,false", TestProduct.value(out, "log"));
		// the node that answers gives its patches, one row each; the other none
		String status = out.substring(out.lastIndexOf('{'));
		assertEquals(out, true, status.startsWith("{up=[[4.3, 1700, fix, "));
		assertEquals(out, false, status.contains("down"));
	}
}

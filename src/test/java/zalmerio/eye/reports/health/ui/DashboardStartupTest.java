/*
 * Starts the product's webapp in a child JVM and prints two key=value lines for the test to read
 * back. The first line shows whether start-up launched its activity dumper thread and created the
 * management. The second shows whether the dashboard is valid and cached after an explicit cache
 * update. The test expects the site to start but the dashboard to stay invalid and uncached.
 */
package zalmerio.eye.reports.health.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;

/**
 * The server's start (the webapp's start servlet, InitializationService: the site and its
 * management started) and its dashboard step: the dashboard cache is built at start-up only for
 * the licensed Analytics component, so under the refused licence it stays unbuilt, also when the
 * start-up's cache update runs.
 */
public class DashboardStartupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Start
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp();
			// started by the start servlet, before this JVM asks the site for anything
			boolean dumper = false;
			// Scans every live thread of the JVM, so "started" begins with true only if some
			// ZalmeRioSystemActivityDumper thread is running by now.
			for (Thread t : Thread.getAllStackTraces().keySet())
				dumper |= t instanceof ZalmeRioSystemActivityDumper;
			ZalmerioManagment mgmt = SiteManagment.getInstance().getZalmerioManagment();
			System.out.println("started=" + dumper + " " + (mgmt != null));
			// the cache update the start-up runs on its own thread for a licensed dashboard
			DashboardDataManager.getInstance().updateCache();
			// Prints whether the management reports a valid dashboard whose component exists, and
			// whether updateCache left cacheResults non-null; mgmt must be non-null here or this
			// line throws.
			System.out.println("dashboard=" + mgmt.isDashboardValidAndComponentExists() + " " + (DashboardDataManager.getInstance().cacheResults != null));
			System.exit(0);
		}
	}

	@Test
	public void theStartServletStartsTheSiteButTheRefusedLicenceBuildsNoDashboardCache() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		String out = TestProduct.run(root, Start.class);
		// The whole child output is the assertion message, so a failed match shows every line the
		// scenario printed.
		assertEquals(out, "true true", TestProduct.value(out, "started"));
		assertEquals(out, "false false", TestProduct.value(out, "dashboard"));
	}
}

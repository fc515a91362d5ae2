package zalmerio.eye.site;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.site.portal.UserPortalManager;
import zalmerio.eye.site.statistics.computation.ComputationExecutionTask;

/**
 * The command-line mains of the site part, each run from a product root as its body does.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainsRunTheirBodies() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// the portal form of the shipped userPortal.xml
		String portal = TestProduct.run(root, UserPortalManager.class);
		assertTrue(portal, portal.contains("Search for") && portal.contains("<input id=\"searchText\" name=\"searchText\" />"));
		// the search string splitting of the main's own input
		TestProduct.run(root, UserSearch.class);
		// the dashboard computation is refused by the licence: the run ends and queues no job
		String computation = TestProduct.run(root, ComputationExecutionTask.class);
		assertTrue(computation, computation.contains("end in "));
		assertTrue(computation, !TestProduct.read(new File(root, "log/audit.log")).contains("running computation"));
	}
}

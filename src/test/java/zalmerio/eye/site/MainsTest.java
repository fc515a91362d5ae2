/*
 * Runs three mains in child processes from a fresh product root and checks their output. The
 * portal manager prints the search form. The Search wrapper runs UserSearch.main and then prints
 * how a search string is split and rewritten. The computation task ends without writing a
 * computation to the audit log.
 */
package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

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

	/** UserSearch.main, then the split its body computes (and drops) */
	public static class Search
	{
		public static void main(String[] args) throws Exception
		{
			UserSearch.main(args);
			// The split keeps each bracketed group whole, '|' included, giving one element per
			// group.
			System.out.println("split=" + Arrays.toString(new UserSearch().splitSearchString("(1386201|1386204) (1386201|info)")));
			// terms outside the brackets are kept, joined by the "or" beside them
			UserSearch search = new UserSearch();
			search.setSearchString("error or (timeout or db) warn");
			// Each word is quoted, "or" becomes OR and the bare space before warn becomes AND, so
			// "error or (timeout or db) warn" becomes "error" OR "timeout" OR "db" AND "warn".
			search.updateSearchTerm();
			System.out.println("term=" + search.getSearchString());
			System.exit(0);
		}
	}

	@Test
	public void mainsRunTheirBodies() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// the portal form of the shipped userPortal.xml
		String portal = TestProduct.run(root, UserPortalManager.class);
		assertTrue(portal, portal.contains("Search for") && portal.contains("<input id=\"searchText\" name=\"searchText\" />"));
		// the search string splitting of the main's own input: it ends cleanly and prints nothing
		// of its own; its body splits the string into its two bracketed groups
		String search = TestProduct.run(root, Search.class);
		assertTrue(search, !search.contains("Exception"));
		assertEquals(search, "[(1386201|1386204), (1386201|info)]", TestProduct.value(search, "split"));
		assertEquals(search, "\"error\" OR \"timeout\" OR \"db\" AND \"warn\"", TestProduct.value(search, "term"));
		// the dashboard computation is refused by the licence: the run ends and queues no job
		String computation = TestProduct.run(root, ComputationExecutionTask.class);
		assertTrue(computation, computation.contains("end in "));
		// The audit log is the evidence that no computation started.
		assertTrue(computation, !TestProduct.read(new File(root, "log/audit.log")).contains("running computation"));
	}
}

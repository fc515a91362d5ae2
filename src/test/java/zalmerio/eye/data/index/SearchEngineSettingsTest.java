/*
 * Runs Settings in a separate product process that TestProduct prepares in the temporary folder,
 * then reads back its name=value lines. Settings prints the values the SearchEngineManager
 * singleton loaded, changes results per page and saves, then writes the index and search adapter
 * configuration to the indexing file and loads it into a new SearchAndIndexManager. Before the
 * run, the test writes the user's settings file and renames the adapter ids in indexing.xml, so
 * the adapters can only be found under the new ids.
 */
package zalmerio.eye.data.index;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The search engine settings: the shipped searchEngine.xml with the user's file over it, and the
 * settings saved to the user's file; the index and search adapters of indexing.xml, saved and read again.
 */
public class SearchEngineSettingsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Settings
	{
		public static void main(String[] args) throws Exception
		{
			SearchEngineManager mgr = SearchEngineManager.getInstance();
			System.out.println("loaded=" + mgr.getConfiguration().getResultsPerPage() + "," + mgr.getConfiguration().getMinDeltaToIndex());
			File user = new File(SearchEngineManager.SEARCH_ENGINE_USER_FILE);
			mgr.getConfiguration().setResultsPerPage(40);
			mgr.save();
			// The save counts as done only when the user file's text holds the new attribute.
			System.out.println("saved=" + TestProduct.read(user).contains("resultsPerPage=\"40\""));
			// the adapters of conf/general/indexing.xml, by their ids there, saved and loaded again
			org.w3c.dom.Document doc = zalmerio.eye.util.XMLUtil.buildXml();
			doc.appendChild(mgr.getSearchAndIndexManager().getConfiguration(doc));
			// The current adapter configuration replaces the indexing file, and load reads it back
			// into a separate manager.
			zalmerio.eye.util.XMLUtil.saveXml(doc, new File(SearchAndIndexManager.INDEXING_FILE));
			SearchAndIndexManager adapters = new SearchAndIndexManager();
			adapters.load();
			// "idx" and "srch" exist only because the test renamed the adapters, so looking up the
			// default adapter id is expected to give null.
			System.out.println("adapters=" + adapters.getIndexManager().getAdapterById("idx").getClass().getSimpleName() + ","
					+ adapters.getSearchManager().getAdapterById("srch").getClass().getSimpleName() + ","
					+ adapters.getIndexManager().getAdapterById(IndexingManager.DEFAULT_INDEXING_ADAPTER));
			System.exit(0);
		}
	}

	@Test
	public void theUsersSettingsOverlayTheShippedOnes() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// The user file sets resultsPerPage to 20; the expected output shows that its minDelta
		// does not replace the shipped value.
		TestProduct.write(root, "conf/general/searchEngine.user.xml", "<SearchEngine><SearchEngineConfiguration resultsPerPage=\"20\" minDelta=\"0\"/></SearchEngine>");
		// Both quoted ids are replaced with the quotes included, so only attribute values that
		// exactly match the old ids change.
		TestProduct.write(root, "conf/general/indexing.xml", TestProduct.read(new File(root, "conf/general/indexing.xml"))
				.replace("\"DefaultIndexAdapter\"", "\"idx\"").replace("\"DefaultSearchAdapter\"", "\"srch\""));
		String out = TestProduct.run(root, Settings.class);
		// the user's results per page, the shipped least change to index
		assertEquals(out, "20,1000000", TestProduct.value(out, "loaded"));
		assertEquals(out, "true", TestProduct.value(out, "saved"));
		assertEquals(out, "DefaultIndexer,DefaultSearcher,null", TestProduct.value(out, "adapters"));
	}
}

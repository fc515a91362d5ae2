package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioPatternTokenFilter;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.XMLUtil;

/**
 * A file log indexed the way the indexing jobs index it (LogIndexerRunner and the default index
 * adapter), searched the way the search page searches (UserSearch over the default searcher),
 * indexed again after it grew, its index housekept (optimized, its searcher warmed, deleted),
 * indexed again as the first-time actions index it, and swept when marked for deletion.
 */
public class LogIndexingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String LINES = "2024-01-01 10:00:00 [INFO] started service took 10\n2024-01-01 10:01:00 [ERROR] disk full on sda took 30\n"
			+ "2024-01-01 10:02:00 [INFO] all good took 20\n2024-01-01 10:03:00 [WARN] disk slow took 5\n2024-01-01 10:04:00 [ERROR] network down took 50\n";

	public static class Scenario
	{
		static void index(boolean create) throws Exception
		{
			index("app", create);
		}

		static void index(String id, boolean create) throws Exception
		{
			LogIndexerRunner runner = new LogIndexerRunner();
			LogIndexingRequest request = new LogIndexingRequest(id, create);
			// the added records are indexed in a segment of their own
			request.setDoOptimization(create);
			runner.setRequest(request);
			runner.run(null);
		}

		/** The matched records of the search in the log, over time as the search page asks */
		static long search(String text) throws Exception
		{
			UserSearch search = new UserSearch();
			search.setSearchString(text);
			search.setLogs(new String[] { "app" });
			search.setOnlyIndexed(true);
			search.setUseQueryFilterParser(true);
			search.setQuickGroupByLogs(false);
			search.updateSourcesToQueries();
			search.doSearch();
			SearchResults results = search.getResults();
			long hits = 0;
			for (int i = 0; i < results.length(); i++)
				hits += ((LogSearchResult) results.getResult(i)).getSearchTermFrequency();
			return hits;
		}

		public static void main(String[] args) throws Exception
		{
			SearchQueryExecuterTest.definedLog("app", SearchQueryExecuterTest.PATTERN);
			index(true);
			File dir = new File(DefaultIndexingHelper.getIndexDirectory("app"));
			System.out.println("maxDate=" + DefaultIndexingHelper.loadIndexMaxRef(dir).getProperty("maxDate"));
			for (int i = 0; i < args.length; i++)
				System.out.println("search " + args[i] + "=" + search(args[i]));

			Files.write(new File("logs/app.log").toPath(), "2024-01-01 10:10:00 [ERROR] disk full again took 70\n".getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			index(false);
			System.out.println("numDocs=" + DefaultIndexingHelper.loadIndexMaxRef(dir).getProperty("numDocs"));
			System.out.println("again ERROR=" + search("ERROR"));

			// housekeeping: the index's segments merged, the cached searchers warmed at the start
			// (its one-minute delay cut short), the index deleted (licence-gated; behind its check)
			boolean merged = IndexReader.open(FSDirectory.open(dir), true).isOptimized();
			IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			adapter.setIndexingRequest(new LogIndexingRequest("app", false));
			adapter.optimize();
			System.out.println("optimized=" + merged + "," + IndexReader.open(FSDirectory.open(dir), true).isOptimized() + " " + search("ERROR"));
			System.out.println("cached=" + (SearchEngineManager.getInstance().removeSearcherWrapper("app") != null));
			SearchEngineManager.getInstance().initSearchers();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().endsWith("SearchersInitiation"))
				{
					t.interrupt();
					t.join();
				}
			System.out.println("warmed=" + (SearchEngineManager.getInstance().removeSearcherWrapper("app") != null));
			LogsIndexerRunner runner = SearchEngineManager.getInstance().createIndexerRunner();
			runner.setSynchronic(true);
			System.out.println("delete=" + runner.deleteIndex("app") + "," + dir.exists());
			runner.deleteLogIndex("app");
			System.out.println("deleted=" + !dir.exists());
			// indexed as the first-time actions index the logs of an application: licence-gated;
			// from just behind its check, the indexing jobs it queues run by the jobs manager
			LogsIndexerRunner first = new LogsIndexerRunner();
			first.setSynchronic(true);
			System.out.println("first=" + first.executeIndexing(new String[] { "app" }));
			first.logsIds = new String[] { "app" };
			first.executeIndexingJobs();
			IndexedObject app = new IndexedObject("app");
			for (int i = 0; i < 300 && !SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(app); i++)
				Thread.sleep(100);
			System.out.println("firstBehind=" + search("ERROR"));

			// the sweep of the indexes marked for deletion
			new File(dir.getParentFile(), "app.del").createNewFile();
			SearchEngineManager.getInstance().checkForUpdate();
			for (int i = 0; i < 100 && dir.exists(); i++)
				Thread.sleep(100);
			System.out.println("swept=" + !dir.exists() + " indexed=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(new IndexedObject("app")));
			System.exit(0);
		}
	}

	@Test
	public void indexesSearchesRecordsAndIndexesOnlyWhatWasAdded() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", LINES);
		String out = TestProduct.run(root, Scenario.class, "ERROR", "disk", "ERROR AND disk", "NOT ERROR", "\"disk full\"", "dis*", "nothing", "Took > 20", "Level != ERROR", "Took > 40 OR Took < 10");
		// the last record of the file is indexed too (10:04)
		assertEquals(out, "1704103440000", TestProduct.value(out, "maxDate"));
		assertEquals(out, "2", TestProduct.value(out, "search ERROR"));
		assertEquals(out, "2", TestProduct.value(out, "search disk"));
		// both words in one record, not just in one block
		assertEquals(out, "1", TestProduct.value(out, "search ERROR AND disk"));
		assertEquals(out, "3", TestProduct.value(out, "search NOT ERROR"));
		assertEquals(out, "1", TestProduct.value(out, "search \"disk full\""));
		assertEquals(out, "2", TestProduct.value(out, "search dis*"));
		assertEquals(out, "0", TestProduct.value(out, "search nothing"));
		// columns: a number compared in its column, and a column not equal to a value
		assertEquals(out, "2", TestProduct.value(out, "search Took > 20"));
		assertEquals(out, "3", TestProduct.value(out, "search Level != ERROR"));
		// two comparisons on one column joined by OR are not merged into one range
		assertEquals(out, "2", TestProduct.value(out, "search Took > 40 OR Took < 10"));
		assertEquals(out, "2", TestProduct.value(out, "numDocs"));
		assertEquals(out, "3", TestProduct.value(out, "again ERROR"));
		assertEquals(out, "false,true 3", TestProduct.value(out, "optimized"));
		assertEquals(out, "true", TestProduct.value(out, "cached"));
		assertEquals(out, "true", TestProduct.value(out, "warmed"));
		assertEquals(out, "false,true", TestProduct.value(out, "delete"));
		assertEquals(out, "true", TestProduct.value(out, "deleted"));
		assertEquals(out, "false", TestProduct.value(out, "first"));
		assertEquals(out, "3", TestProduct.value(out, "firstBehind"));
		assertEquals(out, "true indexed=false", TestProduct.value(out, "swept"));
	}

	/**
	 * NOT searches over a log indexed in two segments (its block of 10:10 added later), and over
	 * its merged index with that block's document deleted.
	 */
	public static class NotSearches
	{
		public static void main(String[] args) throws Exception
		{
			SearchQueryExecuterTest.definedLog("app", SearchQueryExecuterTest.PATTERN);
			Scenario.index(true);
			Files.write(new File("logs/app.log").toPath(), "2024-01-01 10:10:00 [ERROR] disk full again took 70\n".getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			Scenario.index(false);
			for (int i = 0; i < args.length; i++)
				System.out.println("two segments " + args[i] + "=" + Scenario.search(args[i]));
			IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			adapter.setIndexingRequest(new LogIndexingRequest("app", false));
			adapter.optimize();
			IndexReader reader = IndexReader.open(FSDirectory.open(new File(DefaultIndexingHelper.getIndexDirectory("app"))), false);
			// the scorer of NOT net* is on the document it returned last, the unmatched block of 10:10
			Scorer notNet = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery(new PrefixQuery(new Term("contents", "xplgnotnet")),
					new RecordMask(), null, true, null).query.weight(new IndexSearcher(reader)).scorer(reader, true, false);
			System.out.println("scorer=" + notNet.nextDoc() + notNet.nextDoc() + " " + notNet.docID());
			reader.deleteDocument(1);
			reader.close();
			// the searcher the merge left cached is dropped, so the searches see the deletion
			SearchEngineManager.getInstance().removeSearcherWrapper("app");
			for (int i = 0; i < args.length; i++)
				System.out.println("deleted " + args[i] + "=" + Scenario.search(args[i]));
			System.exit(0);
		}
	}

	@Test
	public void notSearchesOverSegmentsAndDeletedDocuments() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", LINES);
		String out = TestProduct.run(root, NotSearches.class, "WARN OR NOT net*", "WARN OR NOT network", "WARN OR NOT \"network down\"");
		// every record but "network down"
		assertEquals(out, "5", TestProduct.value(out, "two segments WARN OR NOT net*"));
		assertEquals(out, "5", TestProduct.value(out, "two segments WARN OR NOT network"));
		assertEquals(out, "5", TestProduct.value(out, "two segments WARN OR NOT \"network down\""));
		// and none of the deleted block
		assertEquals(out, "4", TestProduct.value(out, "deleted WARN OR NOT net*"));
		assertEquals(out, "4", TestProduct.value(out, "deleted WARN OR NOT network"));
		assertEquals(out, "4", TestProduct.value(out, "deleted WARN OR NOT \"network down\""));
		assertEquals(out, "01 1", TestProduct.value(out, "scorer"));
	}

	/** The start and end dates of each indexed block, as its document keeps them. */
	public static class BlockDates
	{
		public static void main(String[] args) throws Exception
		{
			SearchQueryExecuterTest.definedLog("app", SearchQueryExecuterTest.PATTERN);
			Scenario.index(true);
			IndexReader reader = IndexReader.open(FSDirectory.open(new File(DefaultIndexingHelper.getIndexDirectory("app"))), true);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < reader.maxDoc(); i++)
				sb.append(reader.document(i).get("startDate")).append('-').append(reader.document(i).get("endDate")).append(';');
			System.out.println("blocks=" + sb);
			System.exit(0);
		}
	}

	/** A block whose records all carry its start time ends at that time, not at the next block's. */
	@Test
	public void blockEndsAtItsOwnLastRecord() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started took 1\n2024-01-01 10:00:00 [INFO] ready took 2\n"
				+ "2024-01-01 10:06:00 [ERROR] failed took 3\n");
		String out = TestProduct.run(root, BlockDates.class);
		assertEquals(out, "202401011000-202401011000;202401011006-202401011006;", TestProduct.value(out, "blocks"));
	}

	/** The pattern filter passes the tokens its configured pattern matches (by default those with a letter). */
	@Test
	public void patternTokenFilterUsesItsConfiguredPattern() throws Exception
	{
		ZalmerioPatternTokenFilter letters = new ZalmerioPatternTokenFilter(new WhitespaceTokenizer(new StringReader("took 30")));
		assertEquals("took", letters.next().termText());
		assertNull(letters.next());
		Element conf = XMLUtil.buildXml().createElement("TokenFilter");
		conf.setAttribute(ZalmerioPatternTokenFilter.PATTERN, "[0-9]+");
		ZalmerioPatternTokenFilter numbers = new ZalmerioPatternTokenFilter(new WhitespaceTokenizer(new StringReader("took 30")));
		numbers.setConfiguration(conf);
		assertEquals("30", numbers.next().termText());
		assertNull(numbers.next());
	}

	/**
	 * Two indexed logs searched at once (UserSearch hands them to LogsSearcher, one searcher a log),
	 * and the terms of a log's index completed from a prefix as the log view completes them.
	 */
	public static class SeveralLogs
	{
		public static void main(String[] args) throws Exception
		{
			SearchQueryExecuterTest.definedLog("app", SearchQueryExecuterTest.PATTERN);
			SearchQueryExecuterTest.definedLog("db", SearchQueryExecuterTest.PATTERN);
			Scenario.index("app", true);
			Scenario.index("db", true);
			UserSearch search = new UserSearch();
			search.setSearchString("disk");
			search.setLogs(new String[] { "app", "db" });
			search.setOnlyIndexed(true);
			search.setUseQueryFilterParser(true);
			search.setQuickGroupByLogs(false);
			search.updateSourcesToQueries();
			search.doSearch();
			java.util.Map<String, Long> hits = new java.util.TreeMap<String, Long>();
			for (int i = 0; i < search.getResults().length(); i++)
			{
				LogSearchResult result = (LogSearchResult) search.getResults().getResult(i);
				hits.merge(result.getLogId(), result.getSearchTermFrequency(), Long::sum);
			}
			System.out.println("hits=" + hits);

			zalmerio.eye.logview.LogViewIndexHelper terms = new zalmerio.eye.logview.LogViewIndexHelper();
			terms.setPath(DefaultIndexingHelper.getIndexDirectory("app"));
			for (String prefix : new String[] { "d", "di" })
			{
				terms.setPrefixText(prefix);
				terms.readPrefixTokens();
				java.util.List<String> tokens = new ArrayList<String>();
				while (!tokens.contains(zalmerio.eye.logview.LogViewIndexHelper.FINISHED_STR))
				{
					String[] got = terms.getPrefixTokens();
					if (got != null)
						tokens.addAll(java.util.Arrays.asList(got));
					Thread.sleep(20);
				}
				System.out.println("terms " + prefix + "=" + tokens);
			}
			System.exit(0);
		}
	}

	@Test
	public void searchesSeveralLogsAndCompletesTheTermsOfAnIndex() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", LINES);
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/>"
				+ "<ModuleMember id=\"db\" name=\"db\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/db.log", "2024-01-01 11:00:00 [WARN] disk quota near took 1\n2024-01-01 11:01:00 [INFO] backup done took 2\n");
		String out = TestProduct.run(root, SeveralLogs.class);
		assertEquals(out, "{app=2, db=1}", TestProduct.value(out, "hits"));
		assertEquals(out, "[disk, down, [FINISHED]]", TestProduct.value(out, "terms d"));
		assertEquals(out, "[disk, [FINISHED]]", TestProduct.value(out, "terms di"));
	}
}

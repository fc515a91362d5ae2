/*
 * Runs a search over an indexed log in a child JVM and prints what the page would show. That
 * covers the hit count, the page's records, and the over-time chart's image path and map. It then
 * prints the same records, and the table events, from a model that reads the log from just behind
 * the licence check. Each model is polled until its running mode reads 0 before results are read.
 * A second test checks how a result element splits a two-month range into slots for a three-week
 * step.
 */
package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.SearchGraphQuery;
import zalmerio.eye.search.ui.SearchGraphResult;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;

/**
 * The search page over an indexed log: the model runs the search on its runner's thread, gives the
 * hits and the matched records of the page, and its over-time chart is drawn as a PNG with an
 * image map.
 */
public class SearchPageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a search model whose searched log is read from just behind the licence check */
	public static class BehindLicenceModel extends SearchModel
	{
		/**
		 * Builds the usual resource manager, then adds a log browser for "app" configured from the
		 * site's browser element, so the search reads the log through it.
		 */
		protected void createResourceManager()
		{
			super.createResourceManager();
			LogBrowsingManager lbm = new SearchQueryExecuterTest.BehindLicence();
			lbm.setConfiguration(SiteManagment.getInstance().getBrowserElem("app"));
			resourceMgr.getLogsResourcesManager().addSearchedLbm(new SearchedLbm("app", lbm));
		}
	}

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// The pattern defines three fields (date, level, message), so the getFieldAt(2) calls
			// below read the message.
			SearchQueryExecuterTest.indexedLog("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");

			zalmerio.eye.search.ui.SearchModelRequest request = new zalmerio.eye.search.ui.SearchModelRequest();
			request.setUserContext(SystemUserConext.getSystemUserContext());
			request.setSearchQuery(args[0]);
			request.setFixedInterval("allData");
			SearchModel model = SearchModelHelper.getSearchModel(request);
			// Polls at most 300 times at 100 ms, about 30 s; if the runner is still busy then, the
			// reads below see whatever the result holds at that point.
			for (int i = 0; i < 300 && model.getRunningMode() != 0; i++)
				Thread.sleep(100);
			SearchResult result = model.getCurrentResult();
			// The hit count comes from the result's root element, so it can be 2 while the page's
			// records stay empty.
			System.out.println("hits=" + result.getRootNodeResultElement().getSearchTermFrequency());
			StringBuilder records = new StringBuilder();
			List page = result.getCurrentPageRecords();
			for (int i = 0; page != null && i < page.size(); i++)
				records.append(((SearchResultRecord) page.get(i)).getRecord().getFieldAt(2)).append(';');
			System.out.println("records=" + records);

			SearchGraphQuery query = new SearchGraphQuery();
			query.setWidth(400);
			query.setHeight(200);
			query.setImageMapName("searchMap");
			query.setGenerateImage(true);
			// Asks for a 400x200 image with an image map named searchMap; map prints true only if
			// the returned map text contains that name.
			SearchGraphResult graph = SearchViewHelper.generateTotalXYChart(result, query);
			System.out.println("image=" + graph.getImagePath());
			System.out.println("map=" + (graph.getMapStr() != null && graph.getMapStr().indexOf("searchMap") != -1));

			// the page's table model, fed from the query's result model (records read from just
			// behind the licence check)
			SearchModel behind = new BehindLicenceModel();
			behind.setSearchTerm(args[0]);
			behind.setFixedInterval("allData", false);
			// updateModel starts the search much as getSearchModel does above, so this model is
			// polled the same way before its result is read.
			behind.updateModel(null, SystemUserConext.getSystemUserContext());
			for (int i = 0; i < 300 && behind.getRunningMode() != 0; i++)
				Thread.sleep(100);
			StringBuilder behindRecords = new StringBuilder();
			for (Object record : behind.getCurrentResult().getCurrentPageRecords())
				behindRecords.append(((SearchResultRecord) record).getRecord().getFieldAt(2)).append(';');
			System.out.println("records behind=" + behindRecords);
			StringBuilder events = new StringBuilder();
			// The events come from the result's table data model for the current page, and are
			// expected in the same order as the page records.
			for (Object event : behind.getCurrentResult().getTableDataModel().getCurrentPageEvents())
				events.append(((SearchDataModelRecordEvent) event).getRecResult().getRecord().getFieldAt(2)).append(';');
			System.out.println("events=" + events);
			System.exit(0);
		}
	}

	@Test
	public void searchesAndDrawsTheHitsOverTime() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started service\n2024-01-01 10:01:00 [ERROR] disk full\n"
				+ "2024-01-01 10:02:00 [INFO] all good\n2024-01-01 10:04:00 [ERROR] network down\n");
		String out = TestProduct.run(root, Scenario.class, "ERROR");
		assertEquals(out, "2", TestProduct.value(out, "hits"));
		// the matched records are read through the log's view: none under the refused licence, both
		// from just behind its check
		assertEquals(out, "", TestProduct.value(out, "records"));
		// Newest first: "network down" at 10:04 comes before "disk full" at 10:01.
		assertEquals(out, "network down;disk full;", TestProduct.value(out, "records behind"));
		String image = TestProduct.value(out, "image");
		// The image path is relative to defaultroot/logeye under the root, and the file there must
		// exist and be non-empty.
		assertTrue(out, image != null && new File(root, "defaultroot/logeye/" + image).length() > 0);
		assertEquals(out, "true", TestProduct.value(out, "map"));
		assertEquals(out, "network down;disk full;", TestProduct.value(out, "events"));
	}

	/**
	 * The timeout fails the test if slot computation does not return within a minute.
	 */
	@Test(timeout = 60000)
	public void slotsOfAThreeWeekStepCoverTheRange()
	{
		SearchResultElement element = new SearchResultElement();
		// The range runs from the current month's start to getMonthStartTime(start, 2) plus one
		// day (86400000 ms), and three slot starts are expected over it.
		long start = DateUtil.getMonthStartTime(System.currentTimeMillis());
		element.setStartTime(start);
		element.setEndTime(DateUtil.getMonthStartTime(start, 2) + 86400000L);
		// 21 days in milliseconds: 21 x 86400000 = 1814400000.
		element.setSteps(21 * 86400000L);
		element.updateStartTimesBySlots();
		// a step over two weeks runs by calendar months
		assertEquals(3, element.getStartTimesBySlots().length);
	}
}

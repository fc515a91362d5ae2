package zalmerio.eye.remote;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.reports.PagedLog;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * A log of another server (the product's webapp on loopback, its api pages) listed, checked, added
 * as a remote log the way the remote log page adds it (RemoteLogBuilder), browsed and searched
 * through its proxy, aggregated by the other server (its log read there from just behind the
 * licence check), its dashboard computed, and its session on the other server closed.
 */
public class RemoteLogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the proxy of a remote log, paged from just behind the licence check */
	public static class PagedProxy extends ProxyLogBrowser
	{
		protected RecordsMaskTableModel getEntries0(LinearDataQuery query)
		{
			return createTableModel(getRecordsResult(query), getRecordMask(), getCustomizationManager(), null);
		}
	}

	public static class Remote
	{
		public static void main(String[] args) throws Exception
		{
			String port = String.valueOf(TestProduct.startWebapp());
			// the other server's log, indexed
			SearchQueryExecuterTest.definedLog("app", "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			// the other server opens its log as a log read from just behind the licence check
			Path conf = new File(SiteManagment.LOGS_CONF_DIR + "app.xml").toPath();
			Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replaceFirst("classKey=\"" + LogBrowsingManager.class.getName(),
					"classKey=\"" + PagedLog.class.getName()).getBytes(StandardCharsets.UTF_8));
			LogIndexerRunner runner = new LogIndexerRunner();
			runner.setRequest(new LogIndexingRequest("app", true));
			runner.run(null);

			ModuleMember[] logs = RemoteApiHelper.getLogListFromHost("127.0.0.1", "logeye", port, "admin", "admin");
			System.out.println("logs=" + logs.length + " " + logs[0].getId());
			System.out.println("verify=" + RemoteApiHelper.logVerification("127.0.0.1", "logeye", port, "admin", "admin", "http", "app") + ","
					+ RemoteApiHelper.logVerification("127.0.0.1", "logeye", port, "admin", "admin", "http", "nope"));

			RemoteLogBuilder remote = new RemoteLogBuilder();
			remote.setHostAddr("127.0.0.1");
			remote.setPort(port);
			remote.setRemoteContext("logeye");
			remote.setUserName("admin");
			remote.setPassword("admin");
			remote.setRemoteLogId("app");
			remote.setName("");
			remote.updateBuilder();
			LogBrowsingManager built = remote.getLogBrowserManager();
			SiteManagment.getAdminInstance().saveLogBrowser(built, SiteManagment.LOGS_CONF_DIR + built.getId() + ".xml");
			// this server reads the remote log from just behind the licence check too
			conf = new File(SiteManagment.LOGS_CONF_DIR + built.getId() + ".xml").toPath();
			Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replaceFirst("classKey=\"" + ProxyLogBrowser.class.getName() + "\"",
					Matcher.quoteReplacement("classKey=\"" + PagedProxy.class.getName() + "\"")).getBytes(StandardCharsets.UTF_8));
			LogBrowsingManager proxy = SiteManagment.getInstance().getLogBrowserManager(built.getId());
			StringBuilder sb = new StringBuilder();
			for (Object o : proxy.getRecordsResult(proxy.createQuery(10, 4)).getRecords())
				sb.append(((Record) o).getFieldAt(2)).append(',');
			System.out.println("page=" + proxy.getName() + " " + sb);
			ProxyDataBuilder pds = (ProxyDataBuilder) proxy.getDefaultLinearDataBuilder();
			LinearDataSource ds = pds.getLinearDataSource();
			ds.goStart();
			System.out.println("first=" + (ds.next().getValue() != null) + " ref=" + (ds.getRef() != null));

			ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(pds.getComMgr(), "app");
			SearchResults results = searcher.search(new LogSearchQuery(new String[] { "app" }, "",
					SearchTermConverter.createSearchTerm("ERROR", 3, 3, false, 1, false), true, true, false));
			long hits = 0;
			for (int i = 0; i < results.length(); i++)
				hits += ((LogSearchResult) results.getResult(i)).getSearchTermFrequency();
			System.out.println("search=" + searcher.isIndexed(new IndexedObject("app")) + " " + hits);

			// the log's values and counts aggregated by the other server
			LogAggregationConf aggConf = new LogAggregationConf();
			aggConf.setContentIndexToAgg(new int[] { 1 });
			aggConf.setNumeric(false);
			aggConf.setFilters(false);
			aggConf.setKnowledge(false);
			aggConf.setExpression(false);
			aggConf.setSimilarity(false);
			TimeFrameAggregatorResult all = new RemoteAggregator(pds.getComMgr(), "app").getAggResults(aggConf).getAllTimeFrameResult();
			System.out.println("aggregate=" + all.getTotal() + new TreeSet(new AggregationManager(aggConf).getCaresult(all).getResultData("1").getParameterKeys()));

			// the remote log's dashboard computed (its size is not known here)
			ComputationQuery q = new ComputationQuery();
			q.setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-01 10:00").getTime());
			q.setEndTime(q.getStartTime() + 3600000L);
			q.setSteps(15 * 60000L);
			ComputationResults computed = ((LogComputationUnit) proxy.createComputationUnit(null)).compute(q);
			System.out.println("computed=" + (computed == null ? null : String.valueOf(computed.getTotal())));

			String session = pds.getComMgr().getSessionId();
			boolean open = RemoteSessionMgr.getInstance().getSession(session) != null;
			pds.dispose();
			System.out.println("session=" + open + "," + (RemoteSessionMgr.getInstance().getSession(session) != null));
			System.exit(0);
		}
	}

	/** With security on: a user whose password has characters a URL query reads otherwise. */
	public static class Secured
	{
		public static void main(String[] args) throws Exception
		{
			String port = String.valueOf(TestProduct.startWebapp());
			SearchQueryExecuterTest.definedLog("app", "{string:Message}");
			WebSecurityManager.getInstance().setUser(null, new ZalmerioUser("carol"), "a+b&c");
			System.out.println("logs=" + RemoteApiHelper.getLogListFromHost("127.0.0.1", "logeye", port, "carol", "a+b&c").length);
			System.out.println("verify=" + RemoteApiHelper.logVerification("127.0.0.1", "logeye", port, "carol", "a+b&c", "http", "app"));
			// the queries of the addresses this side asks, as the connection hands them to the cookie handler
			StringBuilder queries = new StringBuilder();
			CookieHandler.setDefault(new CookieManager() {
				public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws java.io.IOException {
					queries.append(uri.getRawQuery());
					return super.get(uri, headers);
				}
			});
			LogBrowsingManager conf = new ProxyLogBrowser().getLbmFromRemote("http", "127.0.0.1", port, "logeye", "app", "carol", "a+b&c");
			System.out.println("conf=" + conf.getName() + " " + queries);
			System.exit(0);
		}
	}

	@Test
	public void userWithAnyPasswordListsTheLogsOfAnotherServer() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(new File(root, "conf/general/Zalmerio.xml")).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		TestProduct.rootMembers(root, "<ModuleMember id=\"app\" name=\"app\" type=\"Log\"/>");
		String out = TestProduct.run(root, Secured.class);
		assertEquals(out, "1", TestProduct.value(out, "logs"));
		assertEquals(out, "true", TestProduct.value(out, "verify"));
		// the configuration is asked for with the user's name and password in the request's body, not its address
		assertEquals(out, "app null", TestProduct.value(out, "conf"));
	}

	@Test
	public void listsBrowsesAndSearchesALogOfAnotherServer() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.rootMembers(root, "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n"
				+ "2024-01-01 10:02:00 [INFO] good\n2024-01-01 10:03:00 [ERROR] down\n");
		String out = TestProduct.run(root, Remote.class);
		assertEquals(out, "1 app", TestProduct.value(out, "logs"));
		assertEquals(out, "true,false", TestProduct.value(out, "verify"));
		assertEquals(out, "app started,disk full,good,down,", TestProduct.value(out, "page"));
		assertEquals(out, "true ref=true", TestProduct.value(out, "first"));
		assertEquals(out, "true 2", TestProduct.value(out, "search"));
		assertEquals(out, "4[error, info]", TestProduct.value(out, "aggregate"));
		assertEquals(out, "4", TestProduct.value(out, "computed"));
		assertEquals(out, "true,false", TestProduct.value(out, "session"));
	}
}

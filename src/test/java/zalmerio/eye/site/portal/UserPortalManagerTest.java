package zalmerio.eye.site.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentationRequest;

/**
 * The user portal: its search form from the shipped portal definition and template, the submitted
 * values made a request, the search of the indexed logs (none found while the licence stand-in
 * refuses indexing; then indexed from just behind that check, the logs read from just behind the
 * log view's check), the export the portal's runner makes of the log found, the portal filter on
 * a log and the snapshot of its records.
 */
public class UserPortalManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Portal
	{
		static String messages(LogBrowsingManager lbm)
		{
			StringBuilder sb = new StringBuilder();
			for (Object r : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
				sb.append(((Record) r).getAllFields()[2]).append(';');
			return sb.toString();
		}

		static Map<String, String[]> params()
		{
			Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("searchText", new String[] { "timeout" });
			return params;
		}

		static UserContext ctx()
		{
			UserContext ctx = new UserContext();
			ctx.setAdmin(true);
			return ctx;
		}

		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addPagedLog("app", "app.log", "useIndexing=\"true\"");
			String db = SiteTestLogs.addPagedLog("db", "db.log", "useIndexing=\"true\"");
			UserPortalManager portal = UserPortalManager.getInstance();
			System.out.println("searchedRefused=" + portal.createSearchPortalLogBrowserManager(params(), ctx(), null));
			// the logs indexed from just behind the indexing job's licence check
			for (String id : new String[] { app, db })
			{
				LogIndexerRunner runner = new LogIndexerRunner();
				runner.setRequest(new LogIndexingRequest(id, true));
				runner.run(null);
			}

			Map<String, String[]> params = params();
			UserContext ctx = ctx();
			UserPortalLbmRequest request = portal.createDisplayItemRequest(params, ctx);
			System.out.println("request=" + request.getHtmlDisplayItemsArr().length + "," + request.getHtmlDisplayItemsArr()[0].getValue());
			// the form shown again with the values of the last search
			HtmlDisplayItemRepresentationRequest rep = new HtmlDisplayItemRepresentationRequest();
			rep.setUserContext(ctx);
			rep.setLastUserPortalLbmRequest(request);
			System.out.println("form=" + portal.getDisplayItemHtml(rep).replace("\n", " "));
			// both logs match: their merged log, built by the portal, is refused by its own paging's
			// licence check (no rows: none found); one log matching, its records and its export as
			// the portal's runner makes it, in the site's temp folder
			System.out.println("merged=" + portal.createSearchPortalLogBrowserManager(params, ctx, null));
			params.put("searchText", new String[] { "lock" });
			System.out.println("searched=" + messages(portal.createSearchPortalLogBrowserManager(params, ctx, null)));
			HttpServletRequest http = new HttpServletRequestWrapper(TestProduct.request(new HashMap<String, String>(),
					new HashMap<String, String>(), null, null, new HttpSession[1]))
			{
				public Map getParameterMap()
				{
					return params;
				}
			};
			UserEnvironment.getUserContext(http).setAdmin(true);
			UserPortalSearchRunner export = portal.createRunner(http, UserPortalSearchRunner.EXPORT_ACTION, null);
			export.run();
			String[] done = export.getExecutionMessage().split(";");
			java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(ArchiveService.getTempSiteRootDir(), done[1]));
			java.util.zip.ZipEntry entry = zip.entries().nextElement();
			System.out.println("export=" + done[0] + "," + entry.getName() + "," + new String(zip.getInputStream(entry).readAllBytes()).replace("\n", "|"));

			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(app);
			portal.updateFilter(request, lbm);
			System.out.println("filtered=" + messages(lbm));
			Map<String, String> form = new HashMap<String, String>();
			form.put("name", "timeouts");
			Snapshot snapshot = portal.createSnapshot(lbm, TestProduct.request(form, new HashMap<String, String>(), null, null, new HttpSession[1]), null);
			System.out.println("snapshot=" + snapshot.getName() + "," + snapshot.getId().startsWith("timeouts_") + ","
					+ messages(snapshot.getLogView()));
			System.exit(0);
		}
	}

	public static class Resources
	{
		public static void main(String[] args) throws Exception
		{
			StringBuilder sb = new StringBuilder();
			for (zalmerio.eye.util.ui.html.ScriptItem s : UserPortalManager.getInstance().getAllScriptItems())
				sb.append(s.getSrc()).append(';');
			for (zalmerio.eye.util.ui.html.CssItem c : UserPortalManager.getInstance().getAllCssItems())
				sb.append(c.getHref()).append(';');
			System.out.println("resources=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void collectsTheScriptsAndStyleSheetsOfTheDisplayItems() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/ui/portal/userPortal.xml", "<Portal><HtmlDisplayItem classKey=\"zalmerio.eye.util.ui.html.HtmlTextBox\""
				+ " id=\"searchText\" name=\"searchText\" type=\"text\"><ScriptItems><ScriptItem src=\"search.js\"/></ScriptItems>"
				+ "<CssItems><CssItem href=\"search.css\"/></CssItems></HtmlDisplayItem></Portal>");
		String out = TestProduct.run(root, Resources.class);
		assertEquals(out, "search.js;search.css;", TestProduct.value(out, "resources"));
	}

	@Test
	public void searchesFromThePortalFormAndKeepsASnapshot() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done",
				"WARN timeout again"));
		TestProduct.addWebapp(root);
		TestProduct.write(root, "logs/db.log", SiteTestLogs.lines(11, "INFO open", "ERROR lock timeout"));
		String out = TestProduct.run(root, Portal.class);
		assertEquals(out, "1,timeout", TestProduct.value(out, "request"));
		assertTrue(out, TestProduct.value(out, "form").startsWith("<form name=\"userPortalForm\" method=\"post\">"));
		assertTrue(out, TestProduct.value(out, "form").contains("Search for</span></td><td style=\"width:120;padding-top:10\" >"
				+ "<input id=\"searchText\" name=\"searchText\" value=\"timeout\" />"));
		assertEquals(out, "null", TestProduct.value(out, "searchedRefused"));
		assertEquals(out, "null", TestProduct.value(out, "merged"));
		assertEquals(out, "lock timeout;", TestProduct.value(out, "searched"));
		// the portal exports as CSV
		String export = TestProduct.value(out, "export");
		assertTrue(out, export.matches("export,db_\\d+\\.csv,\"Date\",\"Level\",\"Message\",\\|\"2024-01-01 11:01:00\",\"ERROR\",lock timeout\\|"));
		assertEquals(out, "timeout in db;timeout again;", TestProduct.value(out, "filtered"));
		// the snapshot keeps the records of the filtered log
		assertEquals(out, "timeouts,true,timeout in db;timeout again;", TestProduct.value(out, "snapshot"));
	}
}

package zalmerio.eye.site.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentationRequest;

/**
 * The user portal: its search form from the shipped portal definition and template, the submitted
 * values made a request, the search of the indexed logs (the licence stand-in refuses indexing, so
 * none is found), and, from just behind that, the portal filter on a log; the snapshot of a search
 * is made, its records copied through the licence-gated log view.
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

		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", null);
			UserPortalManager portal = UserPortalManager.getInstance();

			Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("searchText", new String[] { "timeout" });
			UserContext ctx = new UserContext();
			ctx.setAdmin(true);
			UserPortalLbmRequest request = portal.createDisplayItemRequest(params, ctx);
			System.out.println("request=" + request.getHtmlDisplayItemsArr().length + "," + request.getHtmlDisplayItemsArr()[0].getValue());
			// the form shown again with the values of the last search
			HtmlDisplayItemRepresentationRequest rep = new HtmlDisplayItemRepresentationRequest();
			rep.setUserContext(ctx);
			rep.setLastUserPortalLbmRequest(request);
			System.out.println("form=" + portal.getDisplayItemHtml(rep).replace("\n", " "));
			System.out.println("searched=" + portal.createSearchPortalLogBrowserManager(params, ctx, null));

			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(app);
			portal.updateFilter(request, lbm);
			System.out.println("filtered=" + messages(lbm));
			Map<String, String> form = new HashMap<String, String>();
			form.put("name", "timeouts");
			HttpServletRequest http = TestProduct.request(form, new HashMap<String, String>(), null, null, new HttpSession[1]);
			Snapshot snapshot = portal.createSnapshot(lbm, http, null);
			// the records are copied through the licence-gated log view: the snapshot stays empty
			System.out.println("snapshot=" + snapshot.getName() + "," + snapshot.getId().startsWith("timeouts_") + ","
					+ (snapshot.getLogView() == null));
			System.exit(0);
		}
	}

	@Test
	public void searchesFromThePortalFormAndKeepsASnapshot() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done",
				"WARN timeout again"));
		String out = TestProduct.run(root, Portal.class);
		assertEquals(out, "1,timeout", TestProduct.value(out, "request"));
		assertTrue(out, TestProduct.value(out, "form").startsWith("<form name=\"userPortalForm\" method=\"post\">"));
		assertTrue(out, TestProduct.value(out, "form").contains("Search for</span></td><td style=\"width:120;padding-top:10\" >"
				+ "<input id=\"searchText\" name=\"searchText\" value=\"timeout\" />"));
		assertEquals(out, "null", TestProduct.value(out, "searched"));
		assertEquals(out, "timeout in db;timeout again;", TestProduct.value(out, "filtered"));
		assertEquals(out, "timeouts,true,true", TestProduct.value(out, "snapshot"));
	}
}

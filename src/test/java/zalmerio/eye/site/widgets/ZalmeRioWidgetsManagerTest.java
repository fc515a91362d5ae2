package zalmerio.eye.site.widgets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.view.AggCaseResultViewer;
import zalmerio.eye.reports.agg.result.view.AggReportViewer;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.site.startup.LogsDataGenerator;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**
 * Dashboards and their gadgets: the widgets and dashboard layouts read from conf/ui/widgets, the
 * data request each log gadget makes for its pre-computation, and the data of each kind of log
 * gadget got through its handler (the records read from just behind the log view's licence check),
 * of a report gadget and of the analytics gadgets; the search gadgets' data from an indexed log.
 */
public class ZalmeRioWidgetsManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Dashboards
	{
		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addPagedLog("app", "app.log", null);
			TestProduct.write(new File("."), "conf/ui/widgets/layout/system/portal/ops.xml", "<WidgetsView id=\"ops\" name=\"Operations\""
					+ " type=\"portal\"><WidgetsContainer classKey=\"" + PortalWidgetsViewContainer.class.getName() + "\">"
					+ "<PortalWidgetsLayout id=\"col1\"><Gadget id=\"errors\" title=\"Errors\" specUrl=\"portal/gadgets/logAndFilterTable.xml\">"
					+ "<UserPrefs><![CDATA[xplg_logId:{value:\"" + app + "\"},xplg_maxNumOfRecords:{value:\"10\"}]]></UserPrefs></Gadget>"
					+ "<Gadget id=\"notes\" title=\"Notes\" specUrl=\"portal/gadgets/notes.xml\"/></PortalWidgetsLayout>"
					+ "</WidgetsContainer></WidgetsView>");
			ZalmeRioWidgetsManager widgets = ZalmeRioWidgetsManager.getIntsance();
			WidgetsView ops = widgets.getWidgetsView("portal", "ops");
			StringBuilder gadgets = new StringBuilder();
			for (PortalGadget g : ((PortalWidgetsViewContainer) ops.getContainer()).getAllGadgets())
				gadgets.append(g.getTitle()).append(':').append(g.getGadgetType()).append(',')
						.append(g.getGadgetLogs() == null ? null : g.getGadgetLogs().contains(app)).append(';');
			System.out.println("dashboards=" + widgets.getAllDashboards().length + "," + ops.getName() + "," + gadgets);
			System.out.println("widget=" + widgets.getWidget("export").getName());

			List requests = WidgetsDataHelper.getAllPortalGadgetsRequests(true);
			WidgetDataHandlerRequest pre = (WidgetDataHandlerRequest) requests.get(0);
			System.out.println("precompute=" + requests.size() + "," + pre.getGadgetIds() + "," + pre.getParam("xplg_logId").equals(app));

			UserContext ctx = new UserContext();
			ctx.setAdmin(true);
			StringBuilder kinds = new StringBuilder();
			for (String type : new String[] { "logAndFilterTable", "logAndFilterEvents", "logAndFilterOverTime", "noSuchGadget" })
			{
				WidgetDataRequest request = new WidgetDataRequest();
				request.setGadgetId("g_" + type);
				request.setGadgetType(type);
				request.setUserContext(ctx);
				request.addParam("xplg_logId", app);
				request.addParam("xplg_timeUnit", "year");
				request.addParam("xplg_timeAmount", "5");
				WidgetDataResponse response = widgets.getWidgetsDataManager().getWidgetData(request);
				kinds.append(response == null ? "none" : response.getStatus() + ":" + response.getDataObject().getClass().getSimpleName()
						+ ":" + ((UISearchDataResult) response.getDataObject()).getSearchResultEvents().size());
				if (response != null && response.getDataObject() instanceof UISearchOverTimeDataResult)
				{
					// the slots' counts and the total of the over-time gadget
					UISearchDataResult overTime = (UISearchDataResult) response.getDataObject();
					for (Object slot : overTime.getSearchResultEvents())
						kinds.append(Arrays.toString(((SearchDataModelSlotEvent) slot).getRealData()));
					kinds.append(Arrays.toString(((SearchDataModelSlotEvent) overTime.getTotalEvent()).getRealData()));
				}
				kinds.append(';');
			}
			System.out.println("data=" + kinds);
			// a request without a gadget id (nothing to wait for) is run too
			WidgetDataRequest anonymous = new WidgetDataRequest();
			anonymous.setGadgetType("logAndFilterTable");
			anonymous.setUserContext(ctx);
			anonymous.addParam("xplg_logId", app);
			anonymous.addParam("xplg_timeUnit", "year");
			anonymous.addParam("xplg_timeAmount", "5");
			WidgetDataResponse unnamed = widgets.getWidgetsDataManager().getWidgetData(anonymous);
			System.out.println("unnamed=" + (unnamed == null ? "none" : ((UISearchDataResult) unnamed.getDataObject()).getSearchResultEvents().size()));

			// a report gadget: a table case of the log's quick report (generated from the log
			// read from just behind its check), and the analytics gadgets of alerts and problems
			LogsDataGenerator generator = new LogsDataGenerator(new LogsDataGeneratorQuery(false, false, true));
			generator.init();
			generator.generateReport(app);
			Report report = (Report) ReportsManager.getInstance().getAllReports().get(0);
			AggReportViewer viewer = new AggReportViewer();
			viewer.setReport(report);
			viewer.setReportRuntime((AggReportRuntime) report.getLastReportRuntime());
			viewer.init();
			AggCaseResultViewer first = viewer.getReportResults()[0];
			StringBuilder others = new StringBuilder(first.getType() + "," + first.getId() + ";");
			for (String type : new String[] { "report", "analyticsRecentAlerts", "analyticsRecentLogProblems" })
			{
				WidgetDataRequest request = new WidgetDataRequest();
				request.setGadgetId("g_" + type);
				request.setGadgetType(type);
				request.setUserContext(ctx);
				request.addParam("xplg_reportId", report.getId());
				request.addParam("xplg_caseId", first.getType() + "#xplg_case_type#table#xplg_response_type#" + first.getId());
				UIDataResult data = (UIDataResult) widgets.getWidgetsDataManager().getWidgetData(request).getDataObject();
				others.append(data.getClass().getSimpleName()).append(':').append(data instanceof UIReportTableDataResult
						? ((UIReportTableDataResult) data).getTableModel().getRowsCount() : data.getErrorMessage()).append(';');
			}
			System.out.println("others=" + others);
			System.exit(0);
		}
	}

	@Test
	public void loadsDashboardsAndGetsTheDataOfTheirGadgets() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout"));
		TestProduct.write(root, "conf/ui/widgets/components/system/export/widget.xml", "<Widget id=\"export\" name=\"Export\"/>");
		String out = TestProduct.run(root, Dashboards.class);
		// the log gadget knows its log; a gadget of a kind without handler has no data request
		assertEquals(out, "1,Operations,Errors:logAndFilterTable,true;Notes:notes,null;", TestProduct.value(out, "dashboards"));
		assertEquals(out, "Export", TestProduct.value(out, "widget"));
		assertEquals(out, "1,[errors],true", TestProduct.value(out, "precompute"));
		// the log's two records, in a table and as events, read from just behind the log view's check,
		// and counted over time (the default, ungrouped view): one slot of 2, total 2
		assertEquals(out, "0:UISearchTableDataResult:2;0:UISearchRecordsDataResult:2;0:UISearchOverTimeDataResult:1[2][2];none;",
				TestProduct.value(out, "data"));
		// the report's case (the log's filters) in a table; no alerts nor problems computed
		assertEquals(out, "2", TestProduct.value(out, "unnamed"));
		assertEquals(out, "logAgg,Filters;UIReportTableDataResult:1;UISearchDataResult:No alerts exist;UISearchDataResult:No problems were found;",
				TestProduct.value(out, "others"));
	}

	/**
	 * The indexed log "app" of logs/app.log, indexed by the search part's indexer (the indexing job
	 * is licence-gated: this is just behind its check). Its module is written by {@link #indexedLogModule}.
	 */
	public static void indexedLog() throws Exception
	{
		SearchQueryExecuterTest.indexedLog(SiteTestLogs.PATTERN);
	}

	public static void indexedLogModule(File root) throws Exception
	{
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout", "INFO done", "ERROR disk full"));
	}

	public static class Searches
	{
		public static void main(String[] args) throws Exception
		{
			indexedLog();
			UserContext ctx = new UserContext();
			ctx.setAdmin(true);
			StringBuilder kinds = new StringBuilder();
			String link = null;
			for (String type : new String[] { "searchResultTable", "searchResultChart", "searchResultEvents", "searchResultOverTime",
					"dataSummaryTable" })
			{
				WidgetDataRequest request = new WidgetDataRequest();
				request.setGadgetId("g_" + type);
				request.setGadgetType(type);
				request.setUserContext(ctx);
				request.addParam("xplg_searchQuery", type.equals("dataSummaryTable") ? "ERROR | sum searchSummary.column.total as Errors" : "ERROR");
				request.addParam("xplg_timeUnit", "year");
				request.addParam("xplg_timeAmount", "5");
				request.addParam("xplg_viewGroupType", "Log");
				WidgetDataResponse response = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetData(request);
				UISearchDataResult data = (UISearchDataResult) response.getDataObject();
				kinds.append(data.getClass().getSimpleName()).append(':').append(response.getStatus()).append(':');
				if (data instanceof UISearchOverTimeDataResult)
					for (Object slot : data.getSearchResultEvents())
						for (Object row : ((SearchDataModelSlotEvent) slot).getRowsModel().getRows())
						{
							kinds.append(Arrays.toString(((SearchResultTableDataRow) row).getRealData()));
							link = ((SearchResultTableDataRow) row).getLinkWrapper().getLinks()[0];
						}
				else
					kinds.append(data.toString().replaceAll("\\s+", " ").trim());
				kinds.append(';');
			}
			System.out.println("search=" + kinds);
			System.out.println("link=" + URLDecoder.decode(link.substring(link.indexOf('=') + 1, link.indexOf('&')), "UTF-8"));
			System.exit(0);
		}
	}

	@Test
	public void getsTheDataOfSearchGadgetsFromTheIndex() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		indexedLogModule(root);
		String out = TestProduct.run(root, Searches.class);
		// the matches counted from the index (in a table, a chart, a time slot by log and a data
		// summary of a query); the events are records read through the licence-gated log view: none
		assertEquals(out, "UISearchTableDataResult:0:event 0 = {log=app , Count=2.0};UISearchTableDataResult:0:event 0 = {log=app , Sum=2.0};"
				+ "UISearchRecordsDataResult:0:;UISearchOverTimeDataResult:0:[app, app, 2.0];UISearchTableDataResult:0:event 0 = {Errors=2.0};",
				TestProduct.value(out, "search"));
		// a time slot's row of a log links to the query in that log
		assertEquals(out, "(ERROR) in log.app", TestProduct.value(out, "link"));
	}

	public static class UserConfiguration
	{
		public static void main(String[] args) throws Exception
		{
			System.out.println("includer=" + ZalmeRioWidgetsConfiguration.getInstance().getGadgetIncluder());
			WidgetDataHandlerRequest request = new WidgetDataHandlerRequest();
			request.addParam("xplg_timeUnit", "hour");
			request.addParam("xplg_timeAmount", "2");
			System.out.println("expiration=" + ZalmeRioWidgetsConfiguration.getInstance().getQueryExpirationPeriod(request));
			System.exit(0);
		}
	}

	@Test
	public void loadsTheWidgetsConfigurationWithAUserFile() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/widgetsConfig.xml", "<WidgetsConfiguration><QueriesTimeConfigurations useCache=\"false\">"
				+ "<QueryTimeConfiguration queryTimeRange=\"-1\" executionFrequency=\"60000\" expirationPeriod=\"600000\"/></QueriesTimeConfigurations>"
				+ "<GadgetIncluder>gadgets.jsp</GadgetIncluder></WidgetsConfiguration>");
		TestProduct.write(root, "conf/general/widgetsConfig.user.xml", "<WidgetsConfiguration><QueriesTimeConfigurations useCache=\"true\"/>"
				+ "</WidgetsConfiguration>");
		String out = TestProduct.run(root, UserConfiguration.class);
		assertEquals(out, "gadgets.jsp", TestProduct.value(out, "includer"));
		assertEquals(out, "600000", TestProduct.value(out, "expiration"));
	}
}

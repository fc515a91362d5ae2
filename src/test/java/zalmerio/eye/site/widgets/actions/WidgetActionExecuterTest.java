package zalmerio.eye.site.widgets.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManagerTest;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowExeTask;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowRequest;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowResult;
import zalmerio.eye.util.XMLUtil;

/**
 * The actions of widgets, each named by the action.xml of its widget: the export of a log's records
 * to an XML file of the site's temp folder (records read from just behind the log view's check), and
 * a flow that runs a program with the request's values (the program task is licence-gated; it is
 * run from just behind its check).
 */
public class WidgetActionExecuterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The flow's program task, its task made as the flow makes it. */
	public static class Behind extends WidgetFlowExeTask
	{
		ExeTask create(WidgetFlowRequest request) throws Exception
		{
			return createExeTask(request, new WidgetFlowResult());
		}
	}

	public static class Actions
	{
		static WidgetActionRequest request(String resultType, String... params)
		{
			WidgetActionRequest request = new WidgetActionRequest();
			HashMap map = new HashMap();
			for (int i = 0; i < params.length; i += 2)
				map.put(params[i], params[i + 1]);
			request.setParams(map);
			UserContext ctx = new UserContext();
			ctx.setAdmin(true);
			request.setContext(ctx);
			request.setResultType(resultType);
			request.setBaseUrl("/logeye/");
			return request;
		}

		public static void main(String[] args) throws Exception
		{
			SiteTestLogs.addPagedLog("app", "app.log", null);
			ZalmeRioWidgetsManager widgets = ZalmeRioWidgetsManager.getIntsance();

			WidgetActionResponse export = widgets.createActionExecuter("export").executeAction(request("xml", "logName", "app"));
			File xml = (File) export.getData();
			System.out.println("export=" + export.getRedirectPage().startsWith("/logeye/temp/widgets/app") + ","
					+ xml.getParentFile().equals(new File("defaultroot/logeye/temp/widgets").getAbsoluteFile()) + ","
					+ TestProduct.read(xml).replaceAll("\\s+", " ").trim());

			WidgetActionResponse run = widgets.createActionExecuter("runner").executeAction(request(null, "name", "night"));
			System.out.println("run=" + run.getError() + "," + new File("out.txt").exists());
			System.out.println("none=" + widgets.createActionExecuter("plain").executeAction(request(null)).getError());

			// the program task of the flow, with the request's values, from just behind its check
			Behind behind = new Behind();
			behind.setConfiguration(XMLUtil.getFirstElementByTagName(XMLUtil.parseXML(
					new File(widgets.getWidget("runner").getWidgetDirectory(), "action.xml").getAbsolutePath()).getDocumentElement(), "FlowTask"));
			WidgetFlowRequest flowRequest = new WidgetFlowRequest();
			flowRequest.getAttributes().put("name", "night");
			ExeTask task = behind.create(flowRequest);
			task.executeExe();
			System.out.println("behind=" + task.getExeArgs() + "," + TestProduct.read(new File("out.txt")).trim());
			System.exit(0);
		}
	}

	@Test
	public void runsTheActionsOfWidgets() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout"));
		String dir = "conf/ui/widgets/components/system/";
		TestProduct.write(root, dir + "export/widget.xml", "<Widget id=\"export\" name=\"Export\"/>");
		TestProduct.write(root, dir + "export/action.xml", "<WidgetAction classKey=\"zalmerio.eye.site.widgets.actions.tasks.api.WidgetAPIAction\"/>");
		TestProduct.write(root, dir + "runner/widget.xml", "<Widget id=\"runner\" name=\"Runner\"/>");
		TestProduct.write(root, dir + "runner/action.xml", "<WidgetAction classKey=\"zalmerio.eye.site.widgets.actions.tasks.WidgetFlowAction\""
				+ " inputParams=\"name\"><FlowTask classKey=\"zalmerio.eye.site.widgets.actions.tasks.WidgetFlowExeTask\">"
				+ "<xpoTask exePath=\"/bin/sh\" exeArgs=\"run.sh [INPUT_name]\" exeDir=\"" + root.getAbsolutePath() + "\"/></FlowTask></WidgetAction>");
		TestProduct.write(root, "run.sh", "echo \"report $1\" > out.txt\n");
		TestProduct.write(root, dir + "plain/widget.xml", "<Widget id=\"plain\" name=\"Plain\"/>");
		String out = TestProduct.run(root, Actions.class);
		// the records, read from just behind the log view's licence check
		assertEquals(out, "true,true,<?xml version=\"1.0\" encoding=\"UTF-8\"?> <ZalmeRioDataTransform>"
				+ " <DataRecord logName=\"app\"><Date>2024-01-01 10:00:00</Date><Level>INFO</Level><Message>started</Message></DataRecord>"
				+ " <DataRecord logName=\"app\"><Date>2024-01-01 10:01:00</Date><Level>ERROR</Level><Message>timeout</Message></DataRecord>"
				+ " </ZalmeRioDataTransform>",
				TestProduct.value(out, "export"));
		// the program task is refused by the licence stand-in
		assertEquals(out, "null,false", TestProduct.value(out, "run"));
		assertEquals(out, "No Action was found", TestProduct.value(out, "none"));
		assertEquals(out, "run.sh night,report night", TestProduct.value(out, "behind"));
	}

	/**
	 * The search API action on an indexed log (indexed from just behind the indexing job's licence
	 * check): a search term and time range given, and a blank search term.
	 */
	public static class SearchApi
	{
		public static void main(String[] args) throws Exception
		{
			ZalmeRioWidgetsManagerTest.indexedLog();
			WidgetActionResponse found = ZalmeRioWidgetsManager.getIntsance().createActionExecuter("searchApi").executeAction(
					Actions.request("xml", "searchQuery", "ERROR", "startTime", "1704067200000", "endTime", "1704153600000"));
			File xml = (File) found.getData();
			System.out.println("search=" + found.getError() + "," + found.getRedirectPage().matches("/logeye/temp/widgets/apiQuery\\d+\\.xml") + ","
					+ xml.getParentFile().equals(new File("defaultroot/logeye/temp/widgets").getAbsoluteFile()) + "," + TestProduct.read(xml).length());
			WidgetActionResponse empty = ZalmeRioWidgetsManager.getIntsance().createActionExecuter("searchApi").executeAction(
					Actions.request("xml", "searchQuery", " "));
			System.out.println("empty=" + empty.getError());
			WidgetActionResponse counted = ZalmeRioWidgetsManager.getIntsance().createActionExecuter("searchApi").executeAction(
					Actions.request("xml", "searchQuery", "ERROR | sum searchSummary.column.total | show column.sum as Count", "startTime", "1704067200000", "endTime", "1704153600000"));
			System.out.println("count=" + TestProduct.read((File) counted.getData()).replaceAll("\\s+", " ").trim());
			System.exit(0);
		}
	}

	@Test
	public void searchApiExportsTheMatchedRecords() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		ZalmeRioWidgetsManagerTest.indexedLogModule(root);
		TestProduct.write(root, "conf/ui/widgets/components/system/searchApi/widget.xml", "<Widget id=\"searchApi\" name=\"Search\"/>");
		TestProduct.write(root, "conf/ui/widgets/components/system/searchApi/action.xml",
				"<WidgetAction classKey=\"zalmerio.eye.site.widgets.actions.tasks.api.WidgetSearchAPIAction\"/>");
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, SearchApi.class);
		// the export holds the page events of the search's result model: the matched records are
		// read through the licence-gated log view (none, an empty file); a query summing the
		// index's counts gives its table
		assertEquals(out, "null,true,true,0", TestProduct.value(out, "search"));
		assertEquals(out, "No result was found for null", TestProduct.value(out, "empty"));
		assertEquals(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <ZalmeRioDataTransform> <DataRecord ><Count>2.0</Count></DataRecord>"
				+ " </ZalmeRioDataTransform>", TestProduct.value(out, "count"));
	}
}

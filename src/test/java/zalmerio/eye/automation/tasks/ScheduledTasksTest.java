package zalmerio.eye.automation.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.Comparator;

import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.FTPSimpleBuilder;
import zalmerio.eye.automation.tasks.download.DownloadFileTask;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.automation.tasks.export.ExportModuleTask;
import zalmerio.eye.automation.tasks.indexing.IndexingTask;
import zalmerio.eye.automation.tasks.reports.ReportTask;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.automation.tasks.widgets.WidgetsDataGenerationTask;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.MediaTransferTest;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.remote.RemoteSessionMgr;
import zalmerio.eye.remote.Session;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**
 * The scheduled tasks beyond maintenance, each defined in conf/automation/xpotasks.xml and run as
 * its Quartz job (ActionJob) runs it, from just behind the licence check (test subclasses named
 * as the task classes): a report generated, a folder exported to a file-system media, a log
 * indexed, a log downloaded over FTP (MINA FtpServer on loopback), a folder scanned into logs,
 * idle remote sessions closed and the dashboards' gadget data pre-computed.
 */
public class ScheduledTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/*
	 * Each task's execute() runs its work inline after the licence check (which the stand-in always
	 * refuses); these subclasses run that work, as the task's execute() does past the check, with no
	 * licence method touched.
	 */
	public static class Report1 extends ReportTask
	{
		public void execute()
		{
			for (Object id : reportsIds)
			{
				ReportRuntime runtime = ReportsManager.getInstance().getReportById((String) id).getGenerator().generateReport();
				if (runtime != null)
					runtime.saveData();
			}
		}
	}
	public static class Export1 extends ExportModuleTask
	{
		public void execute()
		{
			try { exportFlow.executeToMedia(); } catch (Exception e) { throw new RuntimeException(e); }
		}
	}
	public static class Index1 extends IndexingTask
	{
		Element conf;
		public void setConfiguration(Element elem) { super.setConfiguration(elem); conf = elem; }
		public void execute()
		{
			IndexAdapter indexer = (IndexAdapter) Configurator.createInstance(XMLUtil.getFirstElementByTagName(conf, "IndexAdapter"));
			for (Object o : XMLUtil.getChildsElementsByTagName(XMLUtil.getFirstElementByTagName(conf, LOGS_ELE), LOG_ELE))
			{
				LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(((Element) o).getAttribute(LOG_ID_ATT));
				if (indexer.setIndexingRequest(new LogIndexingRequest(lbm, false)))
					indexer.index();
				lbm.dispose();
			}
		}
	}
	public static class Download1 extends DownloadFileTask
	{
		public void execute()
		{
			for (Object id : logsToDownload.keySet())
			{
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager((String) id);
				try
				{
					IntervalDataSource source = (IntervalDataSource) lbm.getDefaultLinearDataBuilder().getLinearDataSource();
					source.setAllowUseInBackground(false);
					source.initPumper();
					source.startPumpingData();
				}
				catch (Exception e) { throw new RuntimeException(e); }
				lbm.dispose();
			}
		}
	}
	public static class Scan1 extends ScanTask
	{
		public void execute()
		{
			status = new MultiJobStatus();
			updateWizardInfo(getScanPath(), getScanConf());
			executeScan(getScanPath(), getHost(), getScanConf(), null, null);
		}
	}
	/** just behind the licence and dashboards checks */
	public static class Widgets1 extends WidgetsDataGenerationTask { public void execute() { executeJobs(); } }

	public static String task(String id, Class c, String attributes, String body)
	{
		return "<xpoTask classKey=\"" + c.getName() + "\" id=\"" + id + "\" name=\"" + id + "\" state=\"1\" " + attributes + ">" + body + "</xpoTask>";
	}

	public static void run(String id)
	{
		ActionJob job = new ActionJob();
		job.setActionrId(id);
		job.execute();
	}

	public static class Scenario
	{
		static String members(Module module) throws Exception
		{
			StringBuilder sb = new StringBuilder();
			for (Object o : module.getModuleMembers())
			{
				ModuleMember m = (ModuleMember) o;
				sb.append(m.getName()).append(' ');
			}
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			File here = new File(".").getAbsoluteFile();
			String app = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			TestProduct.rootMembers(here, "<ModuleMember id=\"" + app + "\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/>");
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(app);
			Report report = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, true, false, true, 1, false, false).buildReport();
			ReportsManager.getInstance().addNewReport("Aggregation", report);

			FTPSimpleBuilder ftp = new FTPSimpleBuilder();
			FTPAccount account = new FTPAccount();
			account.setNetAddress("127.0.0.1");
			account.setPort(Integer.parseInt(args[0]));
			account.setUserName("zal");
			account.setPassword("pw");
			ftp.setName("remote");
			ftp.setAccount(account);
			ftp.setMedia(MediaManager.newInstace().getMediaByAccount(account));
			ftp.setRefreshInterval(0);
			NameExpression files = new NameExpression();
			files.setDirectory("/");
			files.setZalmerioNamePatternsStr("app{string}.log");
			ftp.setNameExprList(new ArrayList(Arrays.asList(files)));
			ftp.setRecordPattern(ReportsTestSupport.PATTERN);
			ftp.updateBuilder();
			LogBrowsingManager remote = ftp.getLogBrowserManager();
			// saved as the builder saves it, from just behind the licence check of SiteAdministrator.addLogBrowser
			ftp.saveLogBrowserHandle(remote, null, null);
			SiteManagment.getAdminInstance().saveLogBrowser(remote, SiteManagment.LOGS_CONF_DIR + remote.getId() + ".xml");
			remote.dispose();

			TestProduct.write(here, "conf/ui/widgets/layout/system/portal/ops.xml", "<WidgetsView id=\"ops\" name=\"Operations\" type=\"portal\">"
					+ "<WidgetsContainer classKey=\"" + PortalWidgetsViewContainer.class.getName() + "\"><PortalWidgetsLayout id=\"col1\">"
					+ "<Gadget id=\"errors\" title=\"Errors\" specUrl=\"portal/gadgets/logAndFilterTable.xml\"><UserPrefs><![CDATA[xplg_logId:{value:\""
					+ app + "\"},xplg_maxNumOfRecords:{value:\"10\"}]]></UserPrefs></Gadget></PortalWidgetsLayout></WidgetsContainer></WidgetsView>");
			TestProduct.write(here, "conf/automation/xpotasks.xml", "<XpoTaskManager>"
					+ task("report", Report1.class, "", "<Report id=\"" + report.getId() + "\"/>")
					+ task("export", Export1.class, "", "<ExportFlow class=\"zalmerio.eye.pack.ExportModuleFlow\" moduleId=\"rootModule\">"
							+ "<Media classKey=\"zalmerio.eye.media.fs.FSManager\" overwrite=\"true\"><Account classKey=\"zalmerio.eye.media.fs.FSAccount\" Location=\""
							+ new File(here, "exported").getPath() + "\"/></Media><Modules><Module id=\"rootModule\"/></Modules><Logs><Log id=\"" + app
							+ "\"/></Logs></ExportFlow>")
					+ task("index", Index1.class, "", "<IndexAdapter classKey=\"zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer\"/>"
							+ "<Logs><Log id=\"" + app + "\"/></Logs>")
					+ task("download", Download1.class, "", "<FileToDownload><Log id=\"" + remote.getId() + "\"/></FileToDownload>")
					+ task("scan", Scan1.class, "scanPath=\"" + new File(here, "scan").getPath() + "\" parentModuleId=\"rootModule\"",
							"<ScanConfiguration filesToInclude=\"*.log\"/>")
					+ task("widgets", Widgets1.class, "", "")
					+ task("sessions", zalmerio.eye.automation.tasks.system.ZalmeRioRemoteSessionMaintenanceTask.class, "", "")
					+ "</XpoTaskManager>");

			run("report");
			System.out.println("report=" + ReportsManager.getInstance().getReportById(report.getId()).getRuntimeReports().length);
			new File(here, "exported").mkdirs();
			run("export");
			System.out.println("export=" + Arrays.toString(new File(here, "exported").list()));
			run("index");
			System.out.println("index=" + DefaultIndexingHelper.loadIndexMaxRef(new File(DefaultIndexingHelper.getIndexDirectory(app))).getProperty("numDocs"));
			// the log's definition fetched its files once already: only the task's fetch is looked for
			File pumped = new File(here, "temp/externalData/" + remote.getId());
			if (pumped.exists())
				Files.walk(pumped.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			run("download");
			System.out.println("download=" + new File(pumped, "Location_0/app1.log").exists());
			run("scan");
			System.out.println("scan=" + members(SiteManagment.getInstance().getModuleFromId("rootModule")) + ","
					+ new File(SiteManagment.LOGS_CONF_DIR).list((d, n) -> n.startsWith("access_")).length);

			Session idle = new Session();
			Session fresh = new Session();
			RemoteSessionMgr.getInstance().registerSession(idle, "idle");
			RemoteSessionMgr.getInstance().registerSession(fresh, "fresh");
			idle.lastAccessTime -= 31 * 60 * 1000;
			run("sessions");
			System.out.println("sessions=" + (RemoteSessionMgr.getInstance().getSession("idle") != null) + ","
					+ (RemoteSessionMgr.getInstance().getSession("fresh") != null));

			WidgetDataHandlerRequest request = (WidgetDataHandlerRequest) WidgetsDataHelper.getAllPortalGadgetsRequests(true).get(0);
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
			boolean before = cache.getResult(request.getKey()) != null;
			run("widgets");
			long end = System.currentTimeMillis() + 20000;
			do
				Thread.sleep(200);
			while (!ZalmeRioJobsManager.getInstance().getCurrentJobs().isEmpty() && System.currentTimeMillis() < end);
			System.out.println("widgets=" + before + "," + (cache.getResult(request.getKey()) != null));
			System.exit(0);
		}
	}

	@Test
	public void scheduledTasksDoTheirWork() throws Exception
	{
		File remote = tmp.newFolder("remote");
		TestProduct.write(remote, "app1.log", "2024-01-01 10:00:00 [INFO] r1\n");
		FtpServer server = MediaTransferTest.ftpServer(remote);
		try
		{
			File root = TestProduct.make(tmp.newFolder("root"));
			TestProduct.addWebapp(root);
			TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
			ReportsTestSupport.reports(root);
			TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n");
			TestProduct.write(root, "scan/web/access.log", "a\n");
			String out = TestProduct.run(root, Scenario.class, String.valueOf(MediaTransferTest.port(server)));
			assertEquals(out, "1", TestProduct.value(out, "report"));
			assertEquals(out, "[rootModule.zip]", TestProduct.value(out, "export"));
			assertEquals(out, "1", TestProduct.value(out, "index"));
			assertEquals(out, "true", TestProduct.value(out, "download"));
			assertEquals(out, "app scan,1", TestProduct.value(out, "scan"));
			assertEquals(out, "false,true", TestProduct.value(out, "sessions"));
			assertEquals(out, "false,true", TestProduct.value(out, "widgets"));
		}
		finally
		{
			server.stop();
		}
	}
}

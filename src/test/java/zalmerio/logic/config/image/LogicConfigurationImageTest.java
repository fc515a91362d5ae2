/*
 * Tests that a configuration image exported from one product root brings a transaction paradigm,
 * its project and the project's workspace into a second, empty root. Export builds an order
 * paradigm, a workspace and a data session that holds the paradigm, and a report over them. It
 * collects what to export with ConfigurationImageBuilder and adds the logic items with
 * LogicConfigurationImageBuilder, which shares the first builder's packing unit ids map. It then
 * writes the archive to args[0]. Import reads that archive into root "b" and prints every
 * paradigm's routine and edge counts and every workspace/session pair. The test compares the two
 * printouts.
 */
package zalmerio.logic.config.image;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.pack.ImportFlow;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.reports.agg.admin.TranAggCaseBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * A configuration image of a transaction aggregation report exported with the report's paradigm and
 * project (and the project's workspace), packed by the logic part of the image, into an archive
 * that another product root imports.
 */
public class LogicConfigurationImageTest {

	/**
	 * Each run gets a fresh temporary folder, so roots "a" and "b" and the archive never meet
	 * files from an earlier run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Exports the image into the archive args[0] */
	public static class Export {
		public static void main(String[] args) throws Exception {
			// Loading the product gives the controller that owns workspaces and data sessions.
			// Workspaces and sessions are added through it, so they are known when the image
			// builder looks for them.
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			UITransactionParadigmBuilder order = LogicTestProduct.createOrder();
			String tranId = order.getTransactionParadigm().getId();
			System.out.println("TRAN Order routines " + order.getRoutines().size() + " edges " + order.getEdges().size());
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			DataSession ds = new DataSession();
			ds.setName("Orders");
			ctrl.addDataSession(ds, ws.getId());
			// Ties the paradigm to the session, so the report over the session reaches the
			// paradigm.
			ctrl.addTransactionToSessionParadigm(ds.getId(), tranId);
			// the image holds a transaction aggregation report over the project's paradigm; its logic items
			// are added as ConfigurationImageBuilder adds them from just behind its TransactionExpo licence check
			ConfigurationImageBuilder builder = new ConfigurationImageBuilder();
			builder.setReportsToExp(map(report(ds.getId(), tranId).getId()));
			builder.update();
			ConfigurationImageBuilder logic = new LogicConfigurationImageBuilder();
			// The logic builder is handed the same packing unit ids map, so its items land in the
			// image that builder.getConfImage() returns later.
			logic.setPackingUnitIdsMap(builder.getPackingUnitIdsMap());
			logic.update();
			// Prints three equality checks and the sorted log ids. The test expects "IMAGE
			// truetruetrue[dbLog, webLog]": exactly the paradigm, the session and the workspace
			// are exported, and both logs. The TreeSet makes the log order fixed.
			System.out.println("IMAGE " + builder.getTransToExp().keySet().equals(Collections.singleton(tranId)) + builder.getProjToExp().keySet().equals(Collections.singleton(ds.getId()))
					+ builder.getWsToExp().keySet().equals(Collections.singleton(ws.getId())) + new TreeSet(builder.getLogsToExp().keySet()));
			ConfigurationImage image = builder.getConfImage();
			image.setName("Sales image");
			image.setModule(SiteManagment.getInstance().getModuleFromId("rootModule"));
			// The archive the publisher produces is copied to the path the test chose. Files.copy
			// without options fails if that file already exists.
			Files.copy(image.execute(image.getConfigurationPublisher("default")).toPath(), new File(args[0]).toPath());
			System.exit(0);
		}

		static Report report(String projectId, String tranId) throws Exception {
			// Starts from the "TxExpoAggregation" template and adds one transaction case for the
			// given project and paradigm.
			AggReportBuilder builder = new AggReportBuilder((AggReport) ReportsManager.getInstance().getReportTemplateById("TxExpoAggregation"));
			TranAggCaseBuilder tran = new TranAggCaseBuilder();
			AggCaseDefinition def = new AggCaseDefinition();
			def.setName("Orders");
			def.setType(AggReportBuilder.TRAN_CASE_TYPE);
			tran.setCaseDef(def);
			tran.setProjectId(projectId);
			tran.setTransactionParaigmId(tranId);
			tran.setAggConf(new TransactionAggregationConf());
			builder.addReportTypeBuilder(tran);
			Report report = builder.buildReport();
			// The report is registered under its template, so its id can be looked up when the
			// image is built.
			ReportsManager.getInstance().addNewReport("TxExpoAggregation", report);
			return report;
		}

		static HashMap map(String id) {
			// Each id maps to itself, copied into a HashMap.
			return new HashMap(Collections.singletonMap(id, id));
		}
	}

	public static class Import {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			ImportFlow flow = new ImportFlow();
			flow.setFile(new File(args[0]));
			// Imports into the root module of root "b" and prints the result. The test checks the
			// paradigm and project lines that follow, not this flag.
			System.out.println("imported=" + flow.executeImportConfigurationImage(SiteManagment.getInstance().getModuleFromId("rootModule"), false));
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();) {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
				// Loads the graph from the imported repository, so the printed counts show what
				// actually arrived.
				b.loadTransactionGraph(tran.getId());
				System.out.println("TRAN " + tran.getName() + " routines " + b.getRoutines().size() + " edges " + b.getEdges().size());
			}
			Workspace[] ws = ctrl.getWorkspaces();
			for (int i = 0; i < ws.length; i++) {
				// Prints each workspace/session pair by name, for example "PROJECT Sales/Orders".
				DataSession[] ds = ctrl.getDataSessionsByWorkspace(ws[i].getId());
				for (int j = 0; j < ds.length; j++)
					System.out.println("PROJECT " + ws[i].getName() + "/" + ds[j].getName());
			}
			System.exit(0);
		}
	}

	File root(String name) throws Exception {
		File root = LogicTestProduct.make(tmp.newFolder(name));
		// Each product root gets a "temp" folder before it is used.
		new File(root, "temp").mkdirs();
		return root;
	}

	@Test
	public void paradigmAndProjectGoFromOneRootToAnother() throws Exception {
		File export = new File(tmp.getRoot(), "image.zip");
		String exported = TestProduct.run(root("a"), Export.class, export.getAbsolutePath());
		// Keeps the first "TRAN ..." line of the export output, for example "TRAN Order routines 2
		// edges N". If no such line is printed, indexOf returns -1 and substring throws.
		String tran = exported.substring(exported.indexOf("TRAN ")).split("\r?\n")[0];
		assertTrue(exported, tran.startsWith("TRAN Order routines 2 edges "));
		assertTrue(exported, exported.contains("IMAGE truetruetrue[dbLog, webLog]"));
		String out = TestProduct.run(root("b"), Import.class, export.getAbsolutePath());
		// The import must print the same line exactly, so the imported paradigm has the same
		// routine and edge counts as the exported one.
		assertTrue(out, out.contains(tran));
		assertTrue(out, out.contains("PROJECT Sales/Orders"));
	}
}

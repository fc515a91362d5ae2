/*
 * Builds a product root holding two small logs, runs Detect apart through TestProduct.run, and
 * checks the tagged lines it prints ("models=", "saved=", "project=") with TestProduct.value.
 * Detect makes each log's paging go through SearchQueryExecuterTest.BehindLicence, then drives the
 * wizard through its steps in order: log ids, log data, key columns, detector, detection, models.
 * The wizard is then handed to a TxDetectdgmBuilder, which saves the paradigm and creates the
 * workspace and session that the last checks read from the shared repository and CtrlMgr.
 */
package zalmerio.logic.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.detect.TxModel;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * The older detection wizard over two logs whose records share a key in column 1 (read from just
 * behind the log paging's licence check): the detected chain "web" then "db" becomes one model,
 * saved as a transaction paradigm of two routines joined by an edge, in a new workspace and
 * project.
 */
public class TxDetectionWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Detect {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			String[] ids = { "web", "db" };
			for (int i = 0; i < ids.length; i++) {
				LogicTestProduct.defineLog(ids[i]);
				// The path is relative to the working directory of the run. The file is read and
				// rewritten after defineLog, so the class swap lands in the log definition that
				// was just written.
				File conf = new File("conf/logsconf/" + ids[i] + ".xml");
				TestProduct.write(new File("."), conf.getPath(), TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
						"classKey=\"" + SearchQueryExecuterTest.BehindLicence.class.getName() + "\""));
			}
			// The calls below keep this order: each step uses what the one before prepared, and
			// the key columns can only be set once the log data exists.
			TxDetectionWizard wizard = new TxDetectionWizard();
			wizard.setLogIds(ids);
			wizard.prepareLogData();
			wizard.setColKeysForId("web", new String[] { "1" });
			wizard.setColKeysForId("db", new String[] { "1" });
			wizard.prepareDetector();
			wizard.executeDetection();
			TxModel[] models = wizard.buildModelsFromGraph();
			// Prints the model count and whether the image file of the first model exists on disk;
			// the test expects "1 true".
			System.out.println("models=" + models.length + " " + new File(models[0].getImageDesc().getImageFile()).isFile());

			TxDetectdgmBuilder builder = new TxDetectdgmBuilder(wizard);
			// Maps model id "0", the one model found, to the name under which it is saved. The
			// singleton map is copied into a HashMap so the builder gets a mutable map.
			builder.setTxModelIdsAndNames(new HashMap(Collections.singletonMap("0", "Checkout")));
			builder.setWorkspaceName("Detected");
			builder.setSessionName("Detected");
			builder.createEnvironment();
			// Each saved paradigm is loaded back by a fresh UI builder so its routines and edges
			// are counted from storage rather than from the detection objects.
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();) {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
				b.loadTransactionGraph(tran.getId());
				System.out.println("saved=" + tran.getName() + " routines " + b.getRoutines().size() + " edges " + b.getEdges().size());
			}
			// The workspace is found by the name given to the builder, and the name of the first
			// paradigm of its first session is printed.
			Workspace ws = ctrl.getWorkspaceByName("Detected");
			DataSession[] ds = ctrl.getDataSessionsByWorkspace(ws.getId());
			System.out.println("project=" + ds.length + " " + BrainConfigurationRepository.getRepository().getTransactionParadigmById(
					ds[0].getTransParadigmIds()[0]).getName());
			// Ends the JVM at once, whatever threads the product started, so TestProduct.run gets
			// its output.
			System.exit(0);
		}
	}

	@Test
	public void detectedChainIsSavedAsAParadigm() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		new File(root, "defaultroot/logeye/temp").mkdirs();
		// Each key shows up in web first and in db shortly after: u1 at 10:00:00 then 10:00:01,
		// and u2 at 10:00:05 then 10:00:07. This gives the chain web then db.
		TestProduct.write(root, "logs/web.log", "2024-01-01 10:00:00 [u1] get\n2024-01-01 10:00:05 [u2] get\n");
		TestProduct.write(root, "logs/db.log", "2024-01-01 10:00:01 [u1] select\n2024-01-01 10:00:07 [u2] select\n");
		String out = TestProduct.run(root, Detect.class);
		// The output of the run is the assertion message, so a failure shows everything it
		// printed.
		assertEquals(out, "1 true", TestProduct.value(out, "models"));
		assertEquals(out, "Checkout routines 2 edges 2", TestProduct.value(out, "saved"));
		assertEquals(out, "1 Checkout", TestProduct.value(out, "project"));
	}
}

/*
 * Checks how one cluster node sees changes made by another, using two product roots. Save, run in
 * root a, saves the transaction Order there. Recheck, run in root b, first checks with nothing
 * changed, then copies that saved file into b's repository and records a run of session paradigm
 * "0". Next it runs the configuration-changed task's checks in order and prints each result as a
 * tagged line for the test to find. A last check after the reload must report no change.
 */
package zalmerio.logic;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.exe.OnlineExeMgr;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;

/**
 * A node of a cluster re-checks the logic configuration (the checks of the licence-gated
 * configuration-changed task): a transaction saved by another node into the shared repository is
 * seen as a change and loaded, as is a run the other node recorded; without a change nothing is
 * reloaded.
 */
public class ClusterRecheckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Save {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			LogicTestProduct.createOrder();
			System.exit(0);
		}
	}

	/** Loads, then finds the transaction file args[0] and a run of the other node in the shared repository */
	public static class Recheck {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			// At this point b's transactions directory is empty, so the check returns false and no
			// paradigm names are printed.
			System.out.println("UNCHANGED " + cm.CheckForupdateConfiguration(true) + " " + names());
			// Waiting over a second steps past the one-second time resolution that some file
			// systems keep, so the copied file can be told apart from the state seen at load.
			Thread.sleep(1100);
			File from = new File(args[0]);
			Files.copy(from.toPath(), new File("conf/logic/repository/transactions", from.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			// COPY_ATTRIBUTES keeps the old modification time of root a's file, so the time is
			// then set to now to make the file newer than the load.
			new File("conf/logic/repository/transactions", from.getName()).setLastModified(System.currentTimeMillis());
			// and a run of the online project recorded by the other node
			DataSessionRuntime run = new DataSessionRuntime();
			run.setDataSesParadigmId("0");
			// The run is written through the XML handler, the way the other node's copy would
			// record it; getCtrlMgr().checkForChanged later picks it up, so RUNS prints 1.
			new CtrlMgrXMLHandler().addRuntimeDataSession(run);
			// the configuration-changed task's checks, behind its licence check
			System.out.println("ACCOUNT " + cm.checkForAccountChange());
			System.out.println("CHANGED " + cm.CheckForupdateConfiguration(true) + " " + names());
			// The three change checks after CheckForupdateConfiguration run in this order,
			// matching the configuration-changed task.
			cm.getCtrlMgr().checkForChanged();
			DataServicesConfiguration.getInstance().checkForFileChanged();
			OnlineExeMgr.getInstace().checkForConfigurationChanged();
			System.out.println("RUNS " + cm.getCtrlMgr().getDataSessionRuntimeForSessionPgm("0").length);
			// Nothing has changed since the reload above, so the check returns false; the test
			// expects "AGAIN false".
			System.out.println("AGAIN " + cm.CheckForupdateConfiguration(false));
			System.exit(0);
		}

		/**
		 * The names are joined with no separator, so the single paradigm prints as "[Order]" and
		 * none prints as "[]".
		 */
		static String names() {
			StringBuilder sb = new StringBuilder("[");
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();)
				sb.append(((TransactionParadigm) it.next()).getName());
			return sb.append("]").toString();
		}
	}

	@Test
	public void transactionSavedByAnotherNodeIsLoaded() throws Exception {
		File a = LogicTestProduct.make(tmp.newFolder("a"));
		TestProduct.run(a, Save.class);
		// After Save the directory holds only the Order file; an empty or missing directory would
		// throw here.
		File saved = new File(a, "conf/logic/repository/transactions").listFiles()[0];
		File b = LogicTestProduct.make(tmp.newFolder("b"));
		// Recheck copies into this directory, so it must exist before the child starts.
		new File(b, "conf/logic/repository/transactions").mkdirs();
		String out = TestProduct.run(b, Recheck.class, saved.getAbsolutePath());
		assertTrue(out, out.contains("UNCHANGED false []"));
		assertTrue(out, out.contains("ACCOUNT false"));
		assertTrue(out, out.contains("CHANGED true [Order]"));
		assertTrue(out, out.contains("RUNS 1"));
		assertTrue(out, out.contains("AGAIN false"));
	}
}

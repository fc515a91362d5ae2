/*
 * Edits, saves, reloads and deletes a transaction paradigm through UITransactionParadigmBuilder
 * and UITransactionParadigmHelper. Each nested main runs as its own process over the same product
 * folder, so Load and Delete see only what Save wrote into conf/logic/repository/transactions. The
 * first test chains Save, Load, Delete and Load again. The second builds a graph where one routine
 * is the target of two edges, and checks that reloading yields three routines.
 */
package zalmerio.logic.ui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.TestProduct;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * A transaction paradigm edited as a graph (routines, edge, key function) and saved into the XML
 * repository, then loaded by the logic configuration of a new start.
 */
public class TransactionParadigmEditTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Save {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			// createOrder gives the Order paradigm whose Web and Db routines and Web->Db edge the
			// Load run prints back.
			UITransactionParadigmBuilder b = LogicTestProduct.createOrder();
			ModuleMemberPermissions perms = new ModuleMemberPermissions();
			perms.addEditMember("ops");
			b.getTransactionParadigm().setTransactionPermissions(perms);
			UITransactionParadigmHelper.save(b);
			System.out.println("SAVED " + b.getTransactionParadigm().getId());
			System.exit(0);
		}
	}

	public static class Load {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			// Every paradigm in the repository is rebuilt by its id into a fresh builder, so the
			// printed graph is the one read from its XML file.
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();) {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
				b.loadTransactionGraph(tran.getId());
				System.out.println("TRAN " + tran.getName() + " editors " + tran.getTransactionPermissions().getEditMembers());
				for (Iterator r = b.getRoutines().iterator(); r.hasNext();) {
					RoutineParadigm routine = (RoutineParadigm) r.next();
					System.out.println("ROUTINE " + routine.getName() + " log " + b.getDataSourceByRoutineId(routine.getId()).getLbmId()
							+ " keys " + routine.getIncomingRoutineFunctionEdge().length);
				}
				for (Iterator e = b.getEdges().iterator(); e.hasNext();) {
					System.out.println("EDGE " + ((NodesEdgeParadigm) e.next()).getName());
				}
			}
			System.exit(0);
		}
	}

	/** Two first routines, each followed by a third: saved, then loaded back as a copy */
	public static class SharedTarget {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
			b.setEditTransaction(true);
			b.createNewTransaction();
			// Makes two starting routines, the first under the id "newdummy1". The target "new" on
			// the next line makes a third routine, which the second edge then reaches by its id
			// instead of creating another.
			NodeModelParadigm web = b.setDummyAs("newdummy1", "routine"), api = b.setDummyAs(null, "routine");
			NodeModelParadigm db = b.addNewEdgeToRoutines(web.getId(), "routine", "new", "routine").getTargetParadigm();
			b.addNewEdgeToRoutines(api.getId(), "routine", db.getId(), "routine");
			// Every routine gets the log "webLog" as its data source before the save.
			for (Iterator r = b.getRoutines().iterator(); r.hasNext();)
				b.getDataSourceByRoutineId(((RoutineParadigm) r.next()).getId()).setLbmId("webLog");
			UITransactionParadigmHelper.save(b);
			// Reloading into the same builder must list db once even though two edges lead to it,
			// giving 3.
			b.loadTransactionGraph(b.getTransactionParadigm().getId());
			System.out.println("ROUTINES " + b.getRoutines().size());
			System.exit(0);
		}
	}

	/** Takes the editors' permission off the paradigm, then deletes it, and resets the configuration */
	public static class Delete {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
			TransactionParadigm tran = (TransactionParadigm) rep.getTransactionsParadigms().iterator().next();
			UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
			b.loadTransactionGraph(tran.getId());
			// Dropping the editor and saving rewrites the file, which is then read to check that
			// "ops" is gone. The path is relative, so it resolves against the process's working
			// directory, the folder the test lists under root.
			b.getTransactionParadigm().getTransactionPermissions().removeEditMember("ops");
			UITransactionParadigmHelper.save(b);
			System.out.println("FILE " + TestProduct.read(new File("conf/logic/repository/transactions/" + tran.getId() + ".xml")).contains("ops"));
			// Deletes the file first, then the in-memory entry, then resets the manager; after
			// that no paradigm and no workspace are expected.
			rep.getTranConfigBuilder().deleteTransactionParadigm(tran);
			rep.removeTransactionParadigm(tran);
			cm.reset();
			System.out.println("LEFT " + rep.getTransactionsParadigms().size() + " " + cm.getCtrlMgr().getWorkspaces().length);
			System.exit(0);
		}
	}

	@Test
	public void savedParadigmLoadsWithItsGraph() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String saved = TestProduct.run(root, Save.class);
		assertTrue(saved, saved.contains("SAVED Order_"));
		String[] files = new File(root, "conf/logic/repository/transactions").list();
		assertTrue(files.length == 1 && files[0].startsWith("Order_") && files[0].endsWith(".xml"));
		String out = TestProduct.run(root, Load.class);
		assertTrue(out, out.contains("TRAN Order editors [ops]"));
		assertTrue(out, out.contains("ROUTINE Web log webLog keys 0"));
		assertTrue(out, out.contains("ROUTINE Db log dbLog keys 1"));
		assertTrue(out, out.contains("EDGE Web->Db"));

		out = TestProduct.run(root, Delete.class);
		// Delete must leave no file and an empty repository, and a later Load prints no TRAN line.
		assertTrue(out, out.contains("FILE false") && out.contains("LEFT 0 0"));
		assertEquals(0, new File(root, "conf/logic/repository/transactions").list().length);
		assertFalse(out, TestProduct.run(root, Load.class).contains("TRAN "));
	}

	@Test
	public void routineReachedFromTwoFirstRoutinesLoadsOnce() throws Exception {
		String out = TestProduct.run(LogicTestProduct.make(tmp.getRoot()), SharedTarget.class);
		assertTrue(out, out.contains("ROUTINES 3"));
	}
}

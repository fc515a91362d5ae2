package zalmerio.logic.ui.admin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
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
			System.out.println("SAVED " + LogicTestProduct.createOrder().getTransactionParadigm().getId());
			System.exit(0);
		}
	}

	public static class Load {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();) {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
				b.loadTransactionGraph(tran.getId());
				System.out.println("TRAN " + tran.getName());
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

	@Test
	public void savedParadigmLoadsWithItsGraph() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String saved = TestProduct.run(root, Save.class);
		assertTrue(saved, saved.contains("SAVED Order_"));
		String[] files = new File(root, "conf/logic/repository/transactions").list();
		assertTrue(files.length == 1 && files[0].startsWith("Order_") && files[0].endsWith(".xml"));
		String out = TestProduct.run(root, Load.class);
		assertTrue(out, out.contains("TRAN Order"));
		assertTrue(out, out.contains("ROUTINE Web log webLog keys 0"));
		assertTrue(out, out.contains("ROUTINE Db log dbLog keys 1"));
		assertTrue(out, out.contains("EDGE Web->Db"));
	}
}

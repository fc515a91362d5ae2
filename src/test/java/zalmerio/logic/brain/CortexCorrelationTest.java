/*
 * Runs Correlate apart and checks its printed lines. Correlate builds the Order paradigm and its
 * cortex, starts the cortex, and feeds three records one second apart: Web k1, Web k2, Db k1.
 * After each record it prints the transaction returned, its topology status and whether the
 * session repository still holds it as a vertex. After a pause the cortex is stopped, and the
 * files written under the session's data directory for the paradigm are counted.
 */
package zalmerio.logic.brain;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * The records of two logs correlated by the cortex into transactions of "Order" by their key: a
 * transaction stays open until its last routine comes, then closes and is written to the file
 * repository of the session.
 */
public class CortexCorrelationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Correlate {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			TransactionParadigm order = LogicTestProduct.createOrder().getTransactionParadigm();
			HashMap atomics = LogicTestProduct.atomicIds(order.getId());
			String web = (String) atomics.get("Web"), db = (String) atomics.get("Db");
			Cortex cortex = LogicTestProduct.cortex(order.getId());
			BrainSessionDataRepository rep = cortex.getDataRep();
			// Started before any record is fed, so that closed transactions can be written during
			// the 1500 ms pause taken before stop.
			cortex.start();
			String[][] events = { { web, "k1" }, { web, "k2" }, { db, "k1" } };
			for (int i = 0; i < events.length; i++) {
				Transaction[] trans = cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById(events[i][0]),
						1000000L + i * 1000, events[i][1]));
				// Being a vertex of the session repository is what the output calls open.
				System.out.println("EVENT " + events[i][1] + " -> " + trans[0].getId() + " topology " + trans[0].getStatusByType("1").getStatus()
						+ " open " + rep.containsVertex(trans[0]));
			}
			Thread.sleep(1500);
			cortex.stop();
			File dir = new File("conf/logic/repository/data/0/" + order.getId());
			// list() gives null when the directory was never created, which is counted as 0.
			System.out.println("WRITTEN " + (dir.list() == null ? 0 : dir.list().length));
			System.exit(0);
		}
	}

	@Test
	public void recordsOfTwoLogsBecomeTransactionsByKey() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Correlate.class);
		// indexOf finds the first line for k1, the one from its Web record; 12 is the length of
		// "EVENT k1 -> ".
		String k1 = out.substring(out.indexOf("EVENT k1 -> ") + 12).split(" ")[0];
		String k2 = out.substring(out.indexOf("EVENT k2 -> ") + 12).split(" ")[0];
		assertTrue(out, !k1.equals(k2));
		assertTrue(out, out.contains("EVENT k1 -> " + k1 + " topology 1 open true"));
		assertTrue(out, out.contains("EVENT k2 -> " + k2 + " topology 1 open true"));
		// The Db record for k1 returns the same id as its Web record, now at topology 2 and out of
		// the repository.
		assertTrue(out, out.contains("EVENT k1 -> " + k1 + " topology 2 open false"));
		assertTrue(out, out.contains("WRITTEN 1"));
	}
}
